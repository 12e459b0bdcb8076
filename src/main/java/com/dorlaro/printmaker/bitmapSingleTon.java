/*
 * Holds one Bitmap for the whole process. The instance is created lazily with double-checked
 * locking on a volatile field, so all threads share it; setBitmap replaces the held bitmap, and
 * passing null clears it.
 */
package com.dorlaro.printmaker;

import android.graphics.Bitmap;

public class bitmapSingleTon{
    private static volatile bitmapSingleTon INSTANCE;
    private Bitmap m_Bitmap =null;

    private bitmapSingleTon(){}

    public static bitmapSingleTon getInstance(){
        if(INSTANCE==null){
            synchronized(bitmapSingleTon.class 	 ){
                if(INSTANCE==null)
                    INSTANCE = new bitmapSingleTon();
            }
        }
        return(INSTANCE);
    }//method getInstance

    public boolean hasBitmap(){
        return(m_Bitmap !=null);
    }

    public Bitmap getBitmap(){
        return (m_Bitmap);
    }//method getBitmap

    public void setBitmap(Bitmap bm) {
        m_Bitmap=bm;
    }
}//end bitmapSingleTon class
