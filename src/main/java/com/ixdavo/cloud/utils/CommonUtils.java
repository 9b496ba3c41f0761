package com.ixdavo.cloud.utils;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class CommonUtils {

    public static String getLocalMac() {
        return com.ixdavo.v700.utils.getLocalMac();
    }

    /** The bitmap as JPEG in one line of base64 (for a data: URI); recycle frees the bitmap afterwards. */
    public static String image2Base64(Bitmap bitmap, boolean recycle) {
        if (bitmap == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        if (recycle) bitmap.recycle();
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
