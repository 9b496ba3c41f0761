package com.ixdavo.ysy.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Shows short centred messages through one shared Toast, created from the first non-null Context
 * and then reused. A new message replaces the text already on screen instead of queueing another
 * toast.
 */
public class Toasts {
    static private Toast toast;

    static public void show(Context c, int id) {
        if (c == null) return;
        show(c, c.getString(id));
    }

    static public void show(Context c, String msg) {
        if (c == null) return;

        if (null == toast) {
            toast = Toast.makeText(c, msg, Toast.LENGTH_SHORT);
        }
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setText(msg);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }
}
