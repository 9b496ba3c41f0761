/*
 * Bitmap bar that shows only the part of its image proportional to mValue out of mMax. It draws a
 * white RGB_565 copy with the selected columns filled in from the source.
 */
package com.ixdavo.mcu;

import android.graphics.Bitmap;

public class McuProgress extends McuBitmap {
    public int mValue = 0;
    public int mMax = 100;
    public int mDirect = 0;

    public McuProgress(McuLabel c) {
        super(c);
    }

    @Override
    public void draw() {
        // An mMax of 0 draws nothing, which also avoids dividing by zero below.
        if ((null == bmp) || (mMax == 0)) return;
        Bitmap mybmp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(),Bitmap.Config.RGB_565);
        mybmp.eraseColor(0xffffffff);
        int xx;
        if (mDirect != 0) {
            // Example: width 200, mValue 30, mMax 100 gives xx 60. Columns 0..59 are copied
            // (inclusive), or 140..199 when mDirect is non-zero.
            xx = bmp.getWidth() - mValue * bmp.getWidth() / mMax;
        } else {
            xx = mValue * bmp.getWidth() / mMax;
        }

        // Values above mMax copy every column, and mValue 0 copies none in either direction; a new
        // bitmap is built on each draw.
        for (int x = 0; x < bmp.getWidth(); x++) {
            if (mDirect != 0) {
                if (x >= xx) {
                    for (int y = 0; y < bmp.getHeight(); y++) {
                        int p = bmp.getPixel(x, y);
                        mybmp.setPixel(x, y, p);
                    }
                }
            } else {
                if (x < xx) {
                    for (int y = 0; y < bmp.getHeight(); y++) {
                        int p = bmp.getPixel(x, y);
                        mybmp.setPixel(x, y, p);
                    }
                }
            }
        }
        McuFB.drawBitmap(x, y, mybmp);
    }
}
