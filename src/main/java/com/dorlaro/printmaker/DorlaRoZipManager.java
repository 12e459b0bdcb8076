/*
 * Writes a byte range out as Embedded.zip in a web directory, then reads it back as a zip and
 * extracts every entry under that directory. It returns the name of the first .htm, .html or .txt
 * entry, or an empty string when there is none. While that one entry is streamed, the text read so
 * far is searched again for speak and nativelanguage tag pairs, and the results go into two fields
 * that the getters expose afterwards. Any exception is logged and makes the call return null.
 */
package com.dorlaro.printmaker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DorlaRoZipManager {
    /**
     * Text between the first <speak> and </speak> of the scanned entry, lowercased; it is not
     * reset at the start of unZip, so it keeps the old value when no text entry is found.
     */
    String m_speakableText = "";
    /**
     * Replaced only by a non-empty nativelanguage tag, so the last value found carries over into
     * later calls.
     */
    String m_NativeLanguage = "ENGLISH";

    public String GetSpeakableText() {
        return m_speakableText;
    }

    public String GetNativeLanguage() {
        // Uppercased because values parsed in unZip come from lowercased text.
        return m_NativeLanguage.toUpperCase();
    }

    /**
     * Checks only the text after the last dot, ignoring case: "a.b.HTML" gives true, "README"
     * gives false.
     */
    static boolean FileExtensionIsHTML(String entityName) {
        int dotPos = entityName.lastIndexOf(".");
        if (dotPos == -1)
            return false;
        String extension = entityName.substring(dotPos+1).toLowerCase();
        return (extension.equals("htm") || extension.equals("html"));
    }

    static boolean FileExtensionIsTXT(String entityName) {
        int dotPos = entityName.lastIndexOf(".");
        if (dotPos == -1)
            return false;
        String extension = entityName.substring(dotPos+1).toLowerCase();
        return (extension.equals("txt"));
    }

    /**
     * Uses the first index of each tag, found separately; for "a<speak>hi</speak>" pos1=1 and
     * pos2=10, so substring(8,10) gives "hi". A missing start tag, or a stop tag that is missing
     * or comes before the start tag, gives "".
     */
    public String FindHTMLTag(String text, String StartTag, String StopTag) {
        int pos1 = text.indexOf(StartTag);
        int pos2;
        if (pos1 >= 0) {
            pos2 = text.indexOf(StopTag);
            if (pos2 > pos1) {
                return text.substring(pos1 + StartTag.length(), pos2);
            }
        }
        return "";
    }

    /**
     * startIndex and embeddedFileLength must lie inside embeddedFileBytes, and webDir must exist,
     * or the write throws and null is returned.
     */
    public String unZip(byte[] embeddedFileBytes, int startIndex, int embeddedFileLength, String webDir) {
        String filename = "Embedded.zip";
        try {
            //create output file
            OutputStream outputFileStream;
            File outputFile = new File(webDir, filename);
            // The archive is staged on disk first and then reopened for reading.
            outputFileStream = new FileOutputStream(outputFile);
            //write and close
            outputFileStream.write(embeddedFileBytes, startIndex, embeddedFileLength);
            outputFileStream.close();

            //open input file and file zip input stream
            InputStream inputFileStream = new FileInputStream(outputFile);
            ZipInputStream inputZipStream = new ZipInputStream(inputFileStream);
            //prepare
            ZipEntry ze = inputZipStream.getNextEntry();
            byte[] buffer = new byte[10240];
            int len;
            //unzip entities as html files
            int GetTextWhenAvailable = 0;
            String returniFrame = "";
            // The trailing separator keeps a sibling directory such as "web2" from passing the
            // prefix test for "web"; an entry that resolves outside throws, and files already
            // written stay on disk.
            String webDirPath = new File(webDir).getCanonicalPath() + File.separator;
            while (ze != null) {
                String entityName = ze.getName();
                File newFile = new File(webDir, entityName);
                if (!newFile.getCanonicalPath().startsWith(webDirPath))
                    throw new IOException("Entry outside the web directory: " + entityName);
                if (ze.isDirectory()) {
                    newFile.mkdirs();
                    ze = inputZipStream.getNextEntry();
                    continue;
                }
                // Creates folders for nested entries such as "docs/page.html" that come without
                // their own directory entry.
                newFile.getParentFile().mkdirs();
                outputFileStream = new FileOutputStream(newFile);
                // Only the first HTML or text entry becomes the result and is searched for tags;
                // later ones are just written out.
                if (returniFrame.isEmpty() && (FileExtensionIsHTML(entityName) || FileExtensionIsTXT(entityName))) {
                    returniFrame = entityName;
                    GetTextWhenAvailable = 1;
                } else {
                    GetTextWhenAvailable = 0;
                }
                Arrays.fill(buffer,(byte) 0);
                // Chunks are collected here so that a tag split across two 10240-byte reads is
                // still found.
                ByteArrayOutputStream textSoFar = new ByteArrayOutputStream();
                while ((len = inputZipStream.read(buffer)) > 0) {
                    outputFileStream.write(buffer, 0, len);
                    if (GetTextWhenAvailable != 0) {
                        //find <speak> and </speak> tags in all of the text read so far
                        String text= new String( buffer ).toLowerCase();
                        textSoFar.write(buffer, 0, len);
                        String allText = textSoFar.toString().toLowerCase();
                        // This is recomputed after every chunk, so once both tags have been read
                        // it holds the first pair in the whole entry.
                        m_speakableText = FindHTMLTag(allText,"<speak>","</speak>");
                        String nativeLanguage = FindHTMLTag(allText,"<nativelanguage>","</nativelanguage>");
                        if (!nativeLanguage.isEmpty())
                            m_NativeLanguage = nativeLanguage;
                        //mark HTML content with a leading "*"
                        if (text.contains("<html>"))
                          returniFrame = "*" + returniFrame;
                    }
                    Arrays.fill(buffer,(byte) 0);
                }
                outputFileStream.close();
                ze = inputZipStream.getNextEntry();
            }
            inputZipStream.closeEntry();
            inputZipStream.close();
            return (returniFrame);
        } catch (Exception ex) {
            Logger.getLogger(DorlaRoZipManager.class.getName()).log(Level.SEVERE, null, ex);
            return (null);
        }
    }
}
