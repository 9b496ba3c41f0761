package com.ixdavo.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

/** Makes a font from the assets the default of every view that does not set its own. */
public class FontsOverride {
    private static final String TAG = "FontsOverride";

    public static void replaceSystemDefaultFont(Context context, String fontAssetPath) {
        Typeface typeface;
        try {
            typeface = Typeface.createFromAsset(context.getAssets(), fontAssetPath);
        } catch (RuntimeException e) {
            Log.e(TAG, "font not found: " + fontAssetPath);
            return;
        }
        // The framework's static defaults are what views fall back to.
        for (String name : new String[]{"DEFAULT", "DEFAULT_BOLD", "SANS_SERIF", "SERIF", "MONOSPACE"}) {
            replaceField(name, typeface);
        }
    }

    private static void replaceField(String name, Typeface typeface) {
        try {
            Field field = Typeface.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, typeface);
        } catch (Exception e) {
            Log.e(TAG, "replace " + name + ": " + e);
        }
    }
}
