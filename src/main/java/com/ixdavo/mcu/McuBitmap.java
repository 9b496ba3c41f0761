/*
 * Bitmap element placed and loaded from the owning screen's style: load reads x, y and a file
 * name, then decodes that asset below mResUrl, and draw paints it through McuFB.
 */
package com.ixdavo.mcu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public class McuBitmap extends McuObject {
    protected Bitmap bmp = null;

    public McuBitmap(McuLabel c) {
        super(c);
    }

    @Override
    public void load(String url) {
        if (null == mCtx) return;
        x = mCtx.mStyle.getInt(url + "/x", 0);
        y = mCtx.mStyle.getInt(url + "/y", 0);
        try {
            // The style path is replaced by the asset path; if opening throws, bmp keeps its
            // previous image although x and y are already updated.
            url = mCtx.mResUrl + "/" + mCtx.mStyle.getText(url + "/bitmap");
            InputStream is = mCtx.getAssets().open(url);
            bmp = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void draw() {
        // Nothing is drawn until a decode has produced a bitmap.
        if (null == bmp) return;
        McuFB.drawBitmap(x, y, bmp);
    }
}
