/*
 * Keeps the ad page settings in static fields. The fields are filled from apps.xml when the class
 * is first used and again on each load call. Save writes them back.
 */
package com.ixdavo.misc;

import com.ixdavo.v700.dxml;

/** The advertising page: /apps/ad/{enable,url,timeout} in /ixdavo/cfg/apps.xml. */
public class SysAd {
    public static String path = "/ixdavo/cfg/apps.xml";
    public static int enable = 0;
    public static String url = "";
    public static int timeout = 10;

    static {
        load();
    }

    public static void load() {
        dxml p = new dxml();
        // If the file can't be loaded, every field keeps its current value, so the defaults above
        // survive a missing file.
        if (!p.load(path)) return;
        enable = p.getInt("/apps/ad/enable", enable);
        url = p.getText("/apps/ad/url", url);
        timeout = p.getInt("/apps/ad/timeout", timeout);
    }

    /** Writes the ad block and keeps the rest of apps.xml. */
    public static void save() {
        dxml p = new dxml();
        p.load(path);
        p.setInt("/apps/ad/enable", enable);
        p.setText("/apps/ad/url", url);
        p.setInt("/apps/ad/timeout", timeout);
        p.save(path);
    }
}
