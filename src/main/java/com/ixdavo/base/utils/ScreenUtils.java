/*
 * Reads a forced orientation value from an XML config file under a fixed base path, returning 0
 * when the file fails to load.
 */
package com.ixdavo.base.utils;

import android.util.Log;

import com.ixdavo.base.base.Dxml;

public class ScreenUtils {
    private static String TAG = "ScreenUtils";
    public static String odmBasePath = "/ixdavo/bin";
    /**
     * Built once when the class is initialized, so later changes to odmBasePath do not update
     * these derived paths.
     */
    public static String odmXmlPath = odmBasePath + "/odm.xml";
    public static String logoPath = odmBasePath + "/logo";
    public static String logoTmpPath = odmBasePath + "/logo_tmp";
    public static String changeBootSh = odmBasePath + "/change_bootlogo2.sh";

    //odm.xml
    public static int getOdm(String from){
        Dxml p = new Dxml();
        int odm = 0;
        if (p.load(odmXmlPath)) {
            odm = p.getInt("/sys/forced_orientation", 0);
        }
        Log.d(TAG, "get odm from " + from + " direction = " + odm);
        return odm;
    }
}
