/*
 * Base screen for the keypad UI: it resolves a localized asset folder, parses that folder's
 * style.xml into mStyle and draws a list of McuObject items through McuFB. Subclasses call load()
 * before loading their objects, because the objects read their positions from mStyle. They then
 * add() the objects in paint order, later ones over earlier ones, and call draw() after each
 * change.
 */
package com.ixdavo.mcu;

import android.content.res.Configuration;
import android.os.Bundle;

import com.ixdavo.panel.BaseLabel;
import com.ixdavo.v700.dxml;

import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class McuLabel extends BaseLabel {
    private List<McuObject> mObjs = new LinkedList<>();
    public String mResUrl = null;
    public dxml mStyle = new dxml();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mObjs.clear();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mObjs.clear();
    }

    /**
     * Chinese locales use language_country, such as zh_TW; every other language falls back to
     * zh_CN.
     */
    protected String root() {
        Configuration config = getResources().getConfiguration();
        String language = config.locale.getLanguage();
        String country = config.locale.getCountry();
        if (language.equalsIgnoreCase("zh")) {
            return language + "_" + country;
        } else if (language.equalsIgnoreCase("en")) {
        }
        return "zh_CN";
    }

    protected void load(String url) {
        // Example: load("/main") gives mResUrl "zh_CN/main" and parses "zh_CN/main/style.xml"; a
        // missing file only prints a stack trace and leaves mStyle as it was.
        mResUrl = root() + url;
        url = mResUrl + "/style.xml";
        try {
            InputStream is = getAssets().open(url);
            mStyle.parse(is);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void add(McuObject obj) {
        mObjs.add(obj);
    }

    protected void draw() {
        McuFB.flush();
        Iterator<McuObject> it = mObjs.iterator();
        while (it.hasNext()) {
            McuObject obj = it.next();
            // visible holds Android View constants; only VISIBLE, which is 0, is drawn, so GONE
            // items are skipped.
            if (0 == obj.visible) {
                obj.draw();
            }
        }
        McuFB.draw();
    }
}
