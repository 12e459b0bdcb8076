/*
 * Helpers for 8-bit grey images held as one byte per pixel, row by row from the top, in an array
 * of width*height bytes. They check sharpness, write and read uncompressed 8-bit palette BMP files
 * with rows in bottom-up order, copy assets to disk, and pass a Bitmap through an Intent as JPEG
 * bytes. LoadBitmapFromFilename gets an asset's size from BitmapFactory and then fills a buffer
 * through LoadBitmap, which expects the 1078-byte header and palette that SaveBitmap writes. Most
 * methods log failures instead of throwing.
 */
package com.dorlaro.printmaker;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtilities {

    /**
     * Samples 15 rows at height*k/16. For each row it adds up the squared difference between the
     * pixels left and right of every column from width/8 to 7*width/8, then divides by the full
     * width. The first row above 256 returns false. Example: width 800 gives columns 100..700,
     * which is 601 columns; a difference of 20 at each gives 601*400/800=300, so the image is not
     * blurry, while a difference of 10 gives 75.
     */
    public static boolean ImageTooBlurry(byte[] ImageBytes, int iWidth, int iHeight, String TAG) {
        int iX1=iWidth/8;
        int iX2=iWidth*7/8;
        int iSum,iY,iTemp1,iTemp2;
        iSum = 0;
        for (int iAttempt=1;iAttempt<=15;iAttempt++) {
            iSum = 0;
            iY = iHeight*iAttempt/16; //lines (1/16,2/16,3/16,4/16..15/16)
            for (int ix=iX1;ix<=iX2;ix++) {
                // Masking turns the signed byte into the range 0..255 before subtracting.
                iTemp1 = 0x000000FF & ImageBytes[(iY*iWidth)+ix - 1];//left pixel
                iTemp2 = 0x000000FF & ImageBytes[(iY*iWidth)+ix + 1];//right pixel
                iTemp1 = iTemp1-iTemp2;
                iTemp1 = iTemp1*iTemp1;
                iSum += iTemp1;//sum differences
            }
            iSum = iSum/iWidth;
            Log.i(TAG, "ImageTooBlurry measuring Sum=" + iSum + " for line Y=" + iY);
            if (iSum>256) {
                return(false);//not too blurry
            }
        }
        return(true);//every line's sum is at most 256 so image is too blurry
    }//method ImageTooBlurry

    /**
     * Stores the value in little-endian order, as BMP fields need; 0x00080001 becomes 01 00 08 00,
     * which reads as the two words planes=1 and bits=8.
     */
    private static void PutLongInBytes(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte)(value & 0xff);
        bytes[offset + 1] = (byte)((value >> 8) & 0xff);
        bytes[offset + 2] = (byte)((value >> 16) & 0xff);
        bytes[offset + 3] = (byte)((value >> 24) & 0xff);
    }

    /**
     * Rows of ImageBytes are taken top-down and written bottom-up, because a BMP with a positive
     * height stores its last row first.
     */
    public static void SaveBitmap(byte[] ImageBytes, int iWidth, int iHeight, String BitmapName, String TAG, File storageDir) {
        try {
            int i, ptr;
            //=====================color bitmap bytes=========================
            byte[] colorBitmap = new byte[1078];//54 bytes plus 1024 color prefix
            //bf mark
            colorBitmap[0] = (byte)'B';
            colorBitmap[1] = (byte)'M';
            //bf size
            PutLongInBytes(colorBitmap, 2, 0x436+(iWidth*iHeight));
            //bf res1,res2 long=0
            PutLongInBytes(colorBitmap, 6, 0);
            //bi offset number of bytes before image data
            PutLongInBytes(colorBitmap, 10, 0x436);
            //bi size size of remainder of structure 28h=40dec
            PutLongInBytes(colorBitmap, 14, 0x28);
            //bi width and height
            PutLongInBytes(colorBitmap, 18, iWidth);    //width
            PutLongInBytes(colorBitmap, 22, iHeight);   //height
            //bi planes word=1,bi bitcnt word=8
            PutLongInBytes(colorBitmap, 26, 0x00080001);
            //bi comp=type of compression long=0 means no compression
            PutLongInBytes(colorBitmap, 30, 0);
            //bi sizeimage = long=xres*yres
            PutLongInBytes(colorBitmap, 34, 0);
            //bi xpelspermeter  =300dpi=11811pixels per meter resolution
            PutLongInBytes(colorBitmap, 38, 11811);
            //bi ypelspermeter = long=11811
            PutLongInBytes(colorBitmap, 42, 11811);
            //bi clrused,long=0
            PutLongInBytes(colorBitmap, 46, 0);
            //bi clrimp long=0
            PutLongInBytes(colorBitmap, 50, 0);
            //=================================================================
            //add color palette
            for (i=0;i<256;i++) {
                switch (i+4) {
                    case 3: //Yellow
                        colorBitmap[54+(i*4)] = (byte)0x00;        //blue
                        colorBitmap[54+(i*4)+1] = (byte)0xFF;      //green
                        colorBitmap[54+(i*4)+2] = (byte)0xFF;      //red
                        break;
                    case 2: //Blue
                        colorBitmap[54+(i*4)] = (byte)0xFF;        //blue
                        colorBitmap[54+(i*4)+1] = (byte)0x00;      //green
                        colorBitmap[54+(i*4)+2] = (byte)0x00;      //red
                        break;
                    case 1: //Green
                        colorBitmap[54+(i*4)] = (byte)0x00;        //blue
                        colorBitmap[54+(i*4)+1] = (byte)0xFF;      //green
                        colorBitmap[54+(i*4)+2] = (byte)0x00;      //red
                        break;
                    case 0: //Red
                        colorBitmap[54+(i*4)] = (byte)0x00;        //blue
                        colorBitmap[54+(i*4)+1] = (byte)0x00;      //green
                        colorBitmap[54+(i*4)+2] = (byte)0xFF;      //red
                        break;
                    default:
                        colorBitmap[54+(i*4)] = (byte)i;       //blue
                        colorBitmap[54+(i*4)+1] = (byte)i;     //green
                        colorBitmap[54+(i*4)+2] = (byte)i;     //red
                        break;
                }
            }//for i=0 to 255
            //==================================================
            File bitmapFile = new File(storageDir, BitmapName);
            FileOutputStream fos = new FileOutputStream(bitmapFile);
            //write bmp color header
            fos.write(colorBitmap);
            //==================
            //write bmp data bytes
            for (ptr=0;ptr<iHeight;ptr++) {
                // With ptr=0 this writes source row iHeight-1, so the bottom row comes first in
                // the file.
                fos.write(ImageBytes,(iHeight-1-ptr)*iWidth,iWidth);
            }
            fos.close();//write binary file
        } catch (Exception ex) {
            Log.e(TAG, "SaveBitmap: " + ex.getMessage());
        }
    }//method SaveBitmap

    /**
     * Header and palette are read into the start of ImageBytes and then written over by the pixel
     * rows, so the array must hold at least 1078 bytes. The header is not checked; the file must
     * match SaveBitmap's layout.
     */
    public static void LoadBitmap(AssetManager am, byte[] ImageBytes, int iWidth, int iHeight, String BitmapName, String TAG) {
        try {
            int ptr;
            DataInputStream file = new DataInputStream(am.open(BitmapName));
            // skip 54 bytes of header info plus 1024 byte color palette
            file.readFully(ImageBytes,0,1078);
            //read bmp data bytes
            for (ptr=0;ptr<iHeight;ptr++) {
                // Undoes the bottom-up order: the first row in the file fills the last row of
                // ImageBytes.
                file.readFully(ImageBytes,(iHeight-1-ptr)*iWidth,iWidth);
            }
            file.close();
        } catch (Exception ex) {
            Log.e(TAG, "LoadBitmap: " + ex.getMessage());
        }
    }//method LoadBitmap

    /**
     * Copies until read returns -1; neither stream is closed here.
     */
    static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    /**
     * An existing target file is left as it is and never refreshed, and a null AssetManager skips
     * the copy; the output directory must already exist.
     */
    public static void PlaceAssetFileOnDisk(String filename, String outputDirectoryName, AssetManager am, String TAG) {
        String newFileName = outputDirectoryName + "/" + filename;

        File file_check = new File(newFileName);
        if((file_check.exists() == false)&&(am != null)) {
            try {
                InputStream in = am.open(filename);
                File outFile = new File(newFileName);
                OutputStream out = new FileOutputStream(outFile);
                if (in != null) {
                    copyFile(in, out);
                    in.close();
                    out.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Failed to copy asset file: " + filename, e);
            }
        }
    }

    public static void SendBitmapDataToIntent(Intent intent, Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        // The key is the resource id number turned into text, not the string resource's value;
        // GetBitmapDataFromIntent must build the same key.
        intent.putExtra(String.valueOf(R.string.EXTRAS_BITMAPDATA), byteArray);
    }

    public static Bitmap GetBitmapDataFromIntent(Intent intent) {
        // Expects the extra that SendBitmapDataToIntent stored, as JPEG bytes that BitmapFactory
        // decodes.
        return BitmapFactory.decodeByteArray(intent.getByteArrayExtra(String.valueOf(R.string.EXTRAS_BITMAPDATA)), 0, intent.getByteArrayExtra(String.valueOf(R.string.EXTRAS_BITMAPDATA)).length);
    }

    public static byte[] LoadBitmapFromFilename(AssetManager am, String filename, String TAG) {
        byte[] imageData = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream asset = am.open(filename);   // the bounds of the asset that LoadBitmap reads
            BitmapFactory.decodeStream(asset, null, options);
            asset.close();
            // One byte per pixel, matching the layout LoadBitmap fills.
            imageData = new byte[options.outWidth * options.outHeight];
            //use custom Load Bitmap
            LoadBitmap(am, imageData, options.outWidth, options.outHeight, filename, TAG);
        } catch (Exception ex) {
            Log.e(TAG, "LoadBitmapFromFilename: " + ex.getMessage());
        }
        // Null if the asset could not be opened or measured; if LoadBitmap fails it only logs, so
        // the array may come back partly filled.
        return imageData;
    }
}//end ImageUtilities class
