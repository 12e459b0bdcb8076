package com.dorlaro.printmaker;

class StringUtilities {
    //strip out HTML tags replacing with a space
    public static String RemoveHtmlTags(String input) {
        String output = "";
        //strip out all HTML tags</*TAG>
        boolean StrippingOutHTMLtags = false;
        for (int iptr=0;iptr<input.length();iptr++) {
            char c = input.charAt(iptr);
            switch (c) {
                case '<':
                    StrippingOutHTMLtags = true;
                    break;
                case '>':
                    //replace /TAG> with a space
                    StrippingOutHTMLtags = false;
                    output = output + ' ';
                    break;
                default:
                    if (!StrippingOutHTMLtags)
                        output = output + input.charAt(iptr);
                    break;
            }
        }//for
        return (output);
    }//method RemoveHtmlTags
}
