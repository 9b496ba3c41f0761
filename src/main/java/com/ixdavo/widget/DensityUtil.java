package com.ixdavo.widget;

import android.content.Context;

import com.ixdavo.base.utils.DensityUtils;

/** The name the widgets and setup screens use for DensityUtils.dp2px. */
public class DensityUtil {
    public static int dip2px(Context context, float dp) {
        return DensityUtils.INSTANCE.dp2px(context, dp);
    }
}
