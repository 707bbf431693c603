package com.peldetor.id.owner.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.gentatekno.myutils.AppDir;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Turns a bitmap into a 1-bit black-and-white BMP for the receipt printer, written as NAME.bmp in
 * the app's OWNER directory. A pixel prints black when it is mostly opaque and darker than mid
 * grey.
 */
public class BitmapConvertor {

    private final Context context;

    public interface OnConvert {
        void onFinish();
    }

    public BitmapConvertor(Context context) {
        this.context = context;
    }

    /**
     * Converts the top-left width x height pixels of the bitmap and calls onFinish once the file
     * is written (also when writing failed: the caller checks that the file exists).
     */
    public void convertBitmap(Bitmap bitmap, int width, int height, String name, OnConvert onConvert) {
        int rowSize = ((width + 31) / 32) * 4; // rows are padded to whole 4-byte words
        int dataOffset = 14 + 40 + 8;
        int fileSize = dataOffset + rowSize * height;
        byte[] bmp = new byte[fileSize];
        bmp[0] = 'B';
        bmp[1] = 'M';
        putInt(bmp, 2, fileSize);
        putInt(bmp, 10, dataOffset);
        putInt(bmp, 14, 40);         // BITMAPINFOHEADER size
        putInt(bmp, 18, width);
        putInt(bmp, 22, height);     // positive: rows stored bottom-up
        bmp[26] = 1;                 // planes
        bmp[28] = 1;                 // bits per pixel
        putInt(bmp, 34, rowSize * height);
        putInt(bmp, 38, 2835);       // 72 dpi
        putInt(bmp, 42, 2835);
        putInt(bmp, 46, 2);          // palette size
        // Palette: index 0 black, index 1 white.
        bmp[58] = (byte) 255;
        bmp[59] = (byte) 255;
        bmp[60] = (byte) 255;
        for (int y = 0; y < height; y++) {
            int rowStart = dataOffset + (height - 1 - y) * rowSize;
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                int gray = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                boolean black = Color.alpha(pixel) >= 128 && gray < 128;
                if (!black) {
                    bmp[rowStart + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        File file = new File(new AppDir(context, "OWNER").rootDir(), name + ".bmp");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bmp);
        } catch (IOException e) {
            file.delete();
        }
        onConvert.onFinish();
    }

    private static void putInt(byte[] b, int offset, int value) {
        b[offset] = (byte) value;
        b[offset + 1] = (byte) (value >> 8);
        b[offset + 2] = (byte) (value >> 16);
        b[offset + 3] = (byte) (value >> 24);
    }
}
