/*
 * Replaces an app's packaged strings and string arrays with translations from a chosen language
 * file, and keeps the lists of available custom languages in XML list files. loadCustomLang reads
 * a list file, selects one entry and fills two maps, keyed by resource entry name, from that
 * entry's file matched against the en_US resources. The getString-style getters then consult those
 * maps and fall back to packaged resources when the default language is selected or a translation
 * is missing. The save, edit and remove methods keep a cached LCD or web list and rewrite the
 * whole list file on each change. The sample generators pair defaultLocale and localeNow texts in
 * the key format the loader reads, and replaceResources installs a ProxyResources into the context
 * by reflection.
 */
package com.ixdavo.base.language;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.TextUtils;
import android.util.Xml;

import com.ixdavo.base.base.Dxml;
import com.ixdavo.base.utils.FileUtil;
import com.ixdavo.base.utils.LogUtil;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class LangManager {
    private static final String TAG = LangManager.class.getSimpleName();

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile LangManager instance;

    private LangManager() {
    }

    /**
     * Checks once without the lock for the common case, then again inside the lock, so two threads
     * racing on the first call still create only one instance.
     */
    public static LangManager getInstance() {
        if (instance == null) {
            synchronized (LangManager.class) {
                if (instance == null) {
                    instance = new LangManager();
                }
            }
        }
        return instance;
    }

    /**
     * Translated single strings keyed by resource entry name (for example "ok" for R.string.ok).
     * loadCustomLang fills it and getString and getStyleableString read it. It is cleared on every
     * reload or reset.
     */
    private Map<String, String> langStringMap = new HashMap<>();
    /**
     * Translated arrays keyed by resource entry name. getStringArray and getStyleableStringArray
     * read them through mergeStringArray.
     */
    private Map<String, String[]> langStringArrayMap = new HashMap<>();
    /**
     * The active language. A fresh LangObj has isDefaultLang true, which makes every getter return
     * the packaged resource untouched.
     */
    private LangObj mSelectedLangObj = new LangObj();
    /**
     * In-memory copies of the two language lists. Each is loaded from its list file on the first
     * save or remove, and then kept in step with what is written.
     */
    private List<LangObj> mLangLcdDataList = new ArrayList<>();
    private List<LangObj> mLangWebDataList = new ArrayList<>();

    /**
     * Reverts to a default LangObj and empties both maps, so every getter falls back to packaged
     * resources.
     */
    public void resetToDefaultLang() {
        mSelectedLangObj = new LangObj();
        langStringMap.clear();
        langStringArrayMap.clear();
    }

    /**
     * An entry is selected only when customLangPosition indexes an existing entry. Otherwise the
     * previous selection, possibly the default, stays; if it has no fileName, both maps are left
     * empty. langMax limits how many list slots are read.
     */
    public void loadCustomLang(Context context, Field[] stringFields, Field[] arrayFields, String langListPath, int langMax, int customLangPosition) {
        langStringMap.clear();
        langStringArrayMap.clear();

        List<LangObj> langObjs = loadLangList(langListPath, langMax);
        LogUtil.INSTANCE.d(TAG, "loadCustomLang langObjs: " + langObjs.size());
        if (!langObjs.isEmpty()) {
            if (customLangPosition < langObjs.size()) {
                LangObj langObj = langObjs.get(customLangPosition);
                setSelectedLang(langObj);
            }
        }
        for (LangObj langObj : langObjs) {
            LogUtil.INSTANCE.d(TAG, "loadCustomLang LangObj: " + langObj.toString());
        }
        LogUtil.INSTANCE.d(TAG, "loadCustomLang mSelectedLangObj: " + mSelectedLangObj.toString());
        // Only the selected entry's file is read, and it is resolved under /ixdavo/data/lang/.
        if (!TextUtils.isEmpty(mSelectedLangObj.fileName)) {
            // The stored fileName is appended to this fixed directory, e.g. fileName "french"
            // becomes /ixdavo/data/lang/french.
            Map<String, LangValue> langValueMap = loadLangLcdData(context, stringFields, arrayFields, "/ixdavo/data/lang/" + mSelectedLangObj.fileName);
            // Entries are split by type into the two maps; a value with any other type is dropped.
            for (String key : langValueMap.keySet()) {
                LangValue langValue = langValueMap.get(key);
                if (LangValue.LANG_VALUE_TYPE_STRING.equals(langValue.type)) {
                    langStringMap.put(key, langValue.value);
                } else if (LangValue.LANG_VALUE_TYPE_ARRAY.equals(langValue.type)) {
                    langStringArrayMap.put(key, langValue.values);
                }
            }
            Iterator<Map.Entry<String, String>> iterator = langStringMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                String langKey = entry.getKey();
                String langValue = entry.getValue();
                LogUtil.INSTANCE.d(TAG, "getStringData Key: " + langKey + ", Value: " + langValue);
            }
        }
    }


    public void loadLang(File file) {

    }


    /**
     * Copies index, isDefaultLang, lang, name and fileName into the held object instead of keeping
     * the caller's reference; id is not copied.
     */
    public void setSelectedLang(LangObj langObj) {
        if (mSelectedLangObj == null) {
            mSelectedLangObj = new LangObj();
        }
        mSelectedLangObj.index = langObj.index;
        mSelectedLangObj.isDefaultLang = langObj.isDefaultLang;
        mSelectedLangObj.lang = langObj.lang;
        mSelectedLangObj.name = langObj.name;
        mSelectedLangObj.fileName = langObj.fileName;
    }

    /**
     * Returns an empty string rather than null when the selection has no file.
     */
    public String getSelectedFileName() {
        if (mSelectedLangObj != null && mSelectedLangObj.fileName != null) {
            return mSelectedLangObj.fileName;
        }
        return "";
    }

    /**
     * Resolves the entry name of resId and returns the translation stored under it. A missing or
     * empty translation, or the default language, yields the packaged string.
     */
    public String getString(Resources resources, int resId) {
        if (mSelectedLangObj.isDefaultLang) {
            return resources.getString(resId);
        }
        String keyName = resources.getResourceEntryName(resId);
        String value = langStringMap.get(keyName);
        if (TextUtils.isEmpty(value)) {
            return resources.getString(resId);
        }
        return value;
    }


    public String getStyleableString(TypedArray typedArray, int styleableResId) {
        LogUtil.INSTANCE.d(TAG, "getStyleableString styleableResId:" + styleableResId);
        if (mSelectedLangObj.isDefaultLang) {
            return typedArray.getString(styleableResId);
        }
        // getResourceId returns 0 when the attribute holds a literal string instead of a @string
        // reference. Such a literal has no entry name and is returned as written.
        int target = typedArray.getResourceId(styleableResId, 0);
        if (target == 0) {
            return typedArray.getString(styleableResId);
        }
        String keyName = typedArray.getResources().getResourceEntryName(target);
        LogUtil.INSTANCE.d(TAG, "getStyleableString keyName:" + keyName);
        String value = langStringMap.get(keyName);
        if (TextUtils.isEmpty(value)) {
            return typedArray.getString(styleableResId);
        }
        return value;
    }

    public String[] getStringArray(Resources resources, int resId) {
        LogUtil.INSTANCE.d(TAG, "getStringArray resId:" + resId);
        // The packaged array is read first because it is both the default-language result and the
        // base that mergeStringArray fills gaps from.
        String[] defaultValues = resources.getStringArray(resId);
        if (mSelectedLangObj.isDefaultLang) {
            return defaultValues;
        }
        String keyName = resources.getResourceEntryName(resId);
        String[] strings = langStringArrayMap.get(keyName);
        return mergeStringArray(defaultValues, strings);
    }

    public String[] getStyleableStringArray(TypedArray typedArray, int styleableResId) {
        LogUtil.INSTANCE.d(TAG, "getStyleableStringArray styleableResId:" + styleableResId);
        // The attribute must reference an array resource; its id gives both the packaged default
        // and the entry name used as the map key.
        int target = typedArray.getResourceId(styleableResId, -1);
        String[] defaultValues = typedArray.getResources().getStringArray(target);
        if (mSelectedLangObj.isDefaultLang) {
            return defaultValues;
        }
        String resourceEntryName = typedArray.getResources().getResourceEntryName(target);
        LogUtil.INSTANCE.d(TAG, "getStyleableString resourceEntryName:" + resourceEntryName);
        String[] strings = langStringArrayMap.get(resourceEntryName);
        return mergeStringArray(defaultValues, strings);
    }

    /**
     * Example: defaults ["A","B","C"] with custom ["x",""] give ["x","B","C"]. Equal lengths
     * return the custom array as is, empty entries included. A null default array yields the
     * custom array, or an empty one.
     */
    private String[] mergeStringArray(String[] defaultArrays, String[] customArrays) {
        if (defaultArrays == null) {
            return (customArrays != null) ? customArrays : new String[0];
        }
        if (customArrays == null || customArrays.length == 0) {
            return defaultArrays;
        }
        // 如果长度不一致，以默认长度为准，自定义值缺失或为空的位置用默认值补齐
        if (customArrays.length == defaultArrays.length) {
            return customArrays;
        }
        String[] merged = new String[defaultArrays.length];
        for (int i = 0; i < defaultArrays.length; i++) {
            if (i < customArrays.length && !TextUtils.isEmpty(customArrays[i])) {
                merged[i] = customArrays[i];
            } else {
                merged[i] = defaultArrays[i];
            }
        }
        LogUtil.INSTANCE.d(TAG, "mergeStringArray customLen:" + customArrays.length + " defaultLen:" + defaultArrays.length);
        return merged;
    }


    /**
     * Writes a ProxyResources built around the current Resources into the private mResources
     * fields of ContextImpl and of its LoadedApk. The context must itself be a ContextImpl, not a
     * wrapper such as an Activity, for the field set to succeed. Any Throwable is caught and only
     * logged; a failure after the first set leaves just the ContextImpl field replaced.
     */
    @SuppressLint("SoonBlockedPrivateApi")
    public void replaceResources(Context context) {
        try {
            Resources defaultResources = context.getResources();
            ProxyResources proxyResources = new ProxyResources(defaultResources);
            Class<?> contextImplClass = Class.forName("android.app.ContextImpl");
            Field mResourcesField = contextImplClass.getDeclaredField("mResources");
            mResourcesField.setAccessible(true);
            mResourcesField.set(context, proxyResources);
            Field mPackageInfoField = contextImplClass.getDeclaredField("mPackageInfo");
            mPackageInfoField.setAccessible(true);
            Object mPackageInfo = mPackageInfoField.get(context);
            Class<?> loadedApkClass = Class.forName("android.app.LoadedApk");
            Field mResField = loadedApkClass.getDeclaredField("mResources");
            mResField.setAccessible(true);
            mResField.set(mPackageInfo, proxyResources);
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtil.INSTANCE.d(TAG, "replaceResources Throwable:" + e + "   \n " + e.getMessage());
        }
    }

    /**
     * The Web and LCD variants differ only in which cached list they pass on; the caller chooses
     * the list file path.
     */
    public void saveWebLang(LangObj langObj, int langMax, String langListPath) {
        saveLang(langObj, langMax, mLangWebDataList, langListPath);
    }

    public void editWebLang(LangObj langObj, String langListPath) {
        editLang(langObj, mLangWebDataList, langListPath);
    }

    public void removeWebLang(LangObj langObj, int langMax, String langListPath) {
        removeLang(langObj, langMax, mLangWebDataList, langListPath);
    }

    public void saveLcdLang(LangObj langObj, int langMax, String langListPath) {
        saveLang(langObj, langMax, mLangLcdDataList, langListPath);
    }

    public void editLcdLang(LangObj langObj, String langListPath) {
        editLang(langObj, mLangLcdDataList, langListPath);
    }

    public void removeLcdLang(LangObj langObj, int langMax, String langListPath) {
        removeLang(langObj, langMax, mLangLcdDataList, langListPath);

    }

    /**
     * An empty cache is first filled from the file, so the new entry is appended after the stored
     * ones. If the list already holds langMax entries, the call neither adds nor writes. Otherwise
     * the whole list is rewritten as slots in list order, e.g. two stored entries plus the new one
     * become custom_0, custom_1 and custom_2.
     */
    public void saveLang(LangObj langObj, int langMax, List<LangObj> langObjList, String langListPath) {
        Dxml p = new Dxml();
        if (langObjList.isEmpty()) {
            langObjList.addAll(loadLangList(langListPath, langMax));
        }
        if (langObjList.size() < langMax) {
            langObjList.add(langObj);
            for (int i = 0; i < langObjList.size(); i++) {
                LangObj obj = langObjList.get(i);
                String path = "/lang/custom_" + i;
                p.setText(path + "/lang_custom_id", obj.id);
                p.setText(path + "/lang_custom_file", obj.fileName);
                p.setText(path + "/lang_custom_name", obj.name);
                p.setText(path + "/lang_custom_lang", obj.lang);
            }
            try {
                // FileOutputStream truncates the list file, so the file ends up holding exactly
                // the slots built above. I/O errors are printed and not passed to the caller.
                FileOutputStream out = new FileOutputStream(langListPath);
                out.write(p.toString().getBytes());
                out.flush();
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the given list in order, replacing the file; the list is not stored in either cache.
     */
    public void saveLangList(List<LangObj> langObjList, int langMax, String langListPath) {
        Dxml p = new Dxml();
        for (int i = 0; i < langObjList.size(); i++) {
            LangObj obj = langObjList.get(i);
            String path = "/lang/custom_" + i;
            p.setText(path + "/lang_custom_id", obj.id);
            p.setText(path + "/lang_custom_file", obj.fileName);
            p.setText(path + "/lang_custom_name", obj.name);
            p.setText(path + "/lang_custom_lang", obj.lang);
        }
        try {
            FileOutputStream out = new FileOutputStream(langListPath);
            out.write(p.toString().getBytes());
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites every cached entry and substitutes langObj where the ids match. The cache is not
     * loaded from the file here, so with an empty cache the file is rewritten from no entries.
     */
    public void editLang(LangObj langObj, List<LangObj> langObjList, String langListPath) {
        Dxml p = new Dxml();
        for (int i = 0; i < langObjList.size(); i++) {
            LangObj obj = langObjList.get(i);
            // Match is by id. Both the written file and langObjList carry langObj. An obj with a
            // null id throws here.
            if (obj.id.equals(langObj.id)) {
                langObjList.set(i, langObj);
                obj = langObj;
            }
            String path = "/lang/custom_" + i;
            p.setText(path + "/lang_custom_id", obj.id);
            p.setText(path + "/lang_custom_file", obj.fileName);
            p.setText(path + "/lang_custom_name", obj.name);
            p.setText(path + "/lang_custom_lang", obj.lang);
        }
        try {
            FileOutputStream out = new FileOutputStream(langListPath);
            out.write(p.toString().getBytes());
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps each entry whose id differs from langObj.id, so all entries sharing that id are
     * dropped. retainAll then trims the cache to those same objects, and the survivors are
     * renumbered: removing custom_1 of three writes the old custom_2 as custom_1.
     */
    public void removeLang(LangObj langObj, int langMax, List<LangObj> langObjList, String langListPath) {
        if (langObjList.isEmpty()) {
            langObjList.addAll(loadLangList(langListPath, langMax));
        }
        List<LangObj> temp = new ArrayList<>();
        for (int i = 0; i < langObjList.size(); i++) {
            LangObj obj = langObjList.get(i);
            if (!obj.id.equals(langObj.id)) {
                temp.add(obj);
            }
        }
        langObjList.retainAll(temp);
        Dxml p = new Dxml();
        for (int i = 0; i < temp.size(); i++) {
            LangObj obj = temp.get(i);
            String path = "/lang/custom_" + i;
            p.setText(path + "/lang_custom_id", obj.id);
            p.setText(path + "/lang_custom_file", obj.fileName);
            p.setText(path + "/lang_custom_name", obj.name);
            p.setText(path + "/lang_custom_lang", obj.lang);
        }
        try {
            FileOutputStream out = new FileOutputStream(langListPath);
            out.write(p.toString().getBytes());
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Reads slots custom_0 to custom_(langMax-1) and keeps those with a non-empty id. index
     * records the slot number, so gaps in the file leave gaps in index values. A missing file or a
     * failed parse yields an empty list. Entries read here are marked non-default, and lang is
     * requested with "en_US" as the fallback argument.
     */
    public List<LangObj> loadLangList(String langListPath, int langMax) {
        List<LangObj> langList = new ArrayList<>();
        File langFile = new File(langListPath);
        if (!langFile.exists()) {
            return langList;
        }
        try {
            langList.clear();
            FileInputStream in = new FileInputStream(langListPath);
            Dxml p = new Dxml();
            boolean isParse = p.parse(in);
            LogUtil.INSTANCE.d(TAG, "loadLangList p.parse(in):" + isParse);
            if (isParse) {
                for (int i = 0; i < langMax; i++) {
                    String path = "/lang/custom_" + i;
                    String id = p.getText(path + "/lang_custom_id");
                    LogUtil.INSTANCE.d(TAG, "loadLangList id:" + id);
                    if (!TextUtils.isEmpty(id)) {
                        LangObj obj = new LangObj();
                        obj.isDefaultLang = false;
                        obj.index = i;
                        obj.id = id;
                        obj.fileName = p.getText(path + "/lang_custom_file");
                        obj.name = p.getText(path + "/lang_custom_name");
                        obj.lang = p.getText(path + "/lang_custom_lang", "en_US");
                        langList.add(obj);
                    }
                }
            }
            in.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return langList;
    }

    /**
     * Builds the result over the en_US resources. Each string and array field that resolves yields
     * one entry, taken from the custom file when it has a match and from en_US otherwise, so the
     * result has exactly the default map's keys.
     */
    public Map<String, LangValue> loadLangLcdData(Context context, Field[] stringFields, Field[] arrayFields, String fileName) {
        Locale defaultLocale = new Locale("en", "US");
        Map<String, LangValue> resultMap = new HashMap<>();
        // en_US is the fixed base here, whatever the device locale, because the custom file keys
        // its strings by these English texts.
        Map<String, LangValue> defaultMap = getDeviceLang(context, stringFields, arrayFields, defaultLocale);
        try {
            HashMap<String, LangValue> customMap = LangIniParser.parseNoSection(fileName);
            for (String key : defaultMap.keySet()) {
                LangValue defaultValueObj = defaultMap.get(key);
                LangValue customValueObj;
                // Arrays are looked up by entry name, but strings by their English text, matching
                // the "English = translation" lines that generateSampleFile writes. Strings
                // sharing the same English text therefore get the same translation.
                if (LangValue.LANG_VALUE_TYPE_ARRAY.equals(defaultValueObj.type)) {
                    customValueObj = customMap.get(key);
                } else {
                    customValueObj = customMap.get(defaultValueObj.value);
                }
                LogUtil.INSTANCE.d(TAG, "loadLangLcdData key:" + key + "   customValue:" + customValueObj);
                if (customValueObj == null) {
                    resultMap.put(key, defaultValueObj);
                } else {
                    resultMap.put(key, customValueObj);
                }
            }
        } catch (IOException e) {
            // A failure to read or parse the language file is rethrown unchecked, so it propagates
            // out of loadCustomLang.
            throw new RuntimeException(e);
        }
        return resultMap;
    }


    /**
     * Produces one line per string as "default text = localeNow text" and one line per array item
     * as "name[i]=text"; with defaultLocale en_US these are the key forms loadLangLcdData looks
     * up. Line order follows HashMap iteration. The text is saved to fileName and also returned.
     */
    public String generateSampleFile(Context context, Field[] stringFields, Field[] arrayFields, Locale defaultLocale, Locale localeNow, String fileName) {
        Map<String, LangValue> defaultMap = getDeviceLang(context, stringFields, arrayFields, defaultLocale);
        Map<String, LangValue> nowMap = getDeviceLang(context, stringFields, arrayFields, localeNow);
        StringBuilder sb = new StringBuilder();
        for (String key : defaultMap.keySet()) {
            LangValue defaultValueObj = defaultMap.get(key);
            LangValue nowValueObj = nowMap.get(key);
            if (LangValue.LANG_VALUE_TYPE_STRING.equals(defaultValueObj.type)) {
                String defaultValue = defaultValueObj.value;
                String nowValue = nowValueObj.value;
                sb.append(defaultValue);
                sb.append(" = ");
                sb.append(nowValue);
                sb.append("\n");
            } else if (LangValue.LANG_VALUE_TYPE_ARRAY.equals(defaultValueObj.type)) {
                for (int i = 0; i < defaultValueObj.values.length; i++) {
                    // If localeNow's array is missing or has a different length, each item falls
                    // back to the defaultLocale text; e.g. 3 default items against 2 translated
                    // ones give all 3 defaults.
                    if (nowValueObj.values == null || nowValueObj.values.length != defaultValueObj.values.length) {
                        sb.append(key).append("[").append(i).append("]=").append(defaultValueObj.values[i]);
                        sb.append("\n");
                    } else {
                        sb.append(key).append("[").append(i).append("]=").append(nowValueObj.values[i]);
                        sb.append("\n");
                    }
                }
            }
        }
        FileUtil.saveFile(sb.toString(), fileName);
        return sb.toString();
    }

    /**
     * Same pairing as generateSampleFile, but ordered by the names in the app_strings_en.xml
     * asset, or by the string fields then the array fields when that asset gives no names. The
     * text lines go to fileName. The returned JSON maps each default text, or name[i], to its
     * translation; a repeated default text keeps only the last translation.
     */
    public String generateSampleFileToJson(Context context, Field[] stringFields, Field[] arrayFields, Locale defaultLocale, Locale localeNow, String fileName) {
        Map<String, LangValue> defaultMap = getDeviceLang(context, stringFields, arrayFields, defaultLocale);
        Map<String, LangValue> nowMap = getDeviceLang(context, stringFields, arrayFields, localeNow);
        // Only names of <string> elements are collected, so an array reaches the output only
        // through the field fallback or when the asset lists its name.
        List<String> orderedAppStringNames = loadAppStringNamesFromAssets(context);
        if (orderedAppStringNames.isEmpty()) {
            for (Field field : stringFields) {
                orderedAppStringNames.add(field.getName());
            }
            for (Field field : arrayFields) {
                orderedAppStringNames.add(field.getName());
            }
        }
        StringBuilder sb = new StringBuilder();
        JsonObject jsonObject = new JsonObject();
        for (String key : orderedAppStringNames) {
            LangValue defaultValueObj = defaultMap.get(key);
            LangValue nowValueObj = nowMap.get(key);
            // A key missing from either locale, such as an asset name with no matching field, is
            // skipped.
            if (defaultValueObj == null || nowValueObj == null) {
                continue;
            }
            if (LangValue.LANG_VALUE_TYPE_STRING.equals(defaultValueObj.type)) {
                String defaultValue = defaultValueObj.value;
                String nowValue = nowValueObj.value;
                sb.append(defaultValue);
                sb.append(" = ");
                sb.append(nowValue);
                sb.append("\n");
                jsonObject.addProperty(defaultValue, nowValue);
            } else if (LangValue.LANG_VALUE_TYPE_ARRAY.equals(defaultValueObj.type)) {
                for (int i = 0; i < defaultValueObj.values.length; i++) {
                    String s1 = new String();
                    String s2 = new String();
                    if (nowValueObj.values == null || nowValueObj.values.length != defaultValueObj.values.length) {
                        sb.append(key).append("[").append(i).append("]=").append(defaultValueObj.values[i]);
                        sb.append("\n");
                        s1 += key + "[" + i + "]";
                        s2 = defaultValueObj.values[i];
                    } else {
                        sb.append(key).append("[").append(i).append("]=").append(nowValueObj.values[i]);
                        sb.append("\n");
                        s1 += key + "[" + i + "]";
                        s2 = nowValueObj.values[i];
                    }
                    jsonObject.addProperty(s1, s2);
                }
            }
        }
        FileUtil.saveFile(sb.toString(), fileName);
        return jsonObject.toString();
    }

    /**
     * Scans lang/app_strings_en.xml in document order and collects the non-empty name attribute of
     * each <string> element. A null context returns an empty list, and a read or parse error
     * returns whatever was collected before it.
     */
    private List<String> loadAppStringNamesFromAssets(Context context) {
        List<String> orderedNames = new ArrayList<>();
        if (context == null) {
            return orderedNames;
        }
        Context assetContext = (context.getApplicationContext() != null) ? context.getApplicationContext() : context;
        InputStream inputStream = null;
        try {
            inputStream = assetContext.getAssets().open("lang/app_strings_en.xml");
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(inputStream, "UTF-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && "string".equals(parser.getName())) {
                    String name = parser.getAttributeValue(null, "name");
                    if (!TextUtils.isEmpty(name)) {
                        orderedNames.add(name);
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            LogUtil.INSTANCE.e(TAG, "loadAppStringNamesFromAssets: " + e.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return orderedNames;
    }


    /**
     * Each Field must be a static int holding a resource id; getInt(null) reads it and the field
     * name becomes the key. A field that fails to read or resolve is printed and skipped, so the
     * map can have fewer entries than there are fields.
     */
    public Map<String, LangValue> getDeviceLang(Context context, Field[] stringFields, Field[] arrayFields, Locale locale) {
        Map<String, LangValue> map = new HashMap<>();
        Context localeContext = createLocaleContext(context, locale);
        Resources resources = localeContext.getResources();
        for (Field field : stringFields) {
            try {
                int resId = field.getInt(null);
                String key = field.getName();
                String value = resources.getString(resId);
                LangValue langValueObj = new LangValue();
                langValueObj.type = LangValue.LANG_VALUE_TYPE_STRING;
                langValueObj.value = value;
                map.put(key, langValueObj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        for (Field field : arrayFields) {
            try {
                int resId = field.getInt(null);
                String key = field.getName();
                String[] values = resources.getStringArray(resId);
                LangValue langValueObj = new LangValue();
                langValueObj.type = LangValue.LANG_VALUE_TYPE_ARRAY;
                langValueObj.values = values;
                map.put(key, langValueObj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * Copies the current configuration before setting the locale so the app's own Resources
     * configuration is not changed; the returned context resolves resources for the given locale.
     */
    public static Context createLocaleContext(Context context, Locale locale) {
        Resources res = context.getResources();
        Configuration conf = new Configuration(res.getConfiguration());
        conf.setLocale(locale);
        return context.createConfigurationContext(conf);
    }

    /**
     * From API 24 (N) the configuration holds a locale list whose first entry is the primary
     * locale; earlier versions expose a single locale field.
     */
    public static Locale getCurrentLocale(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0);
        } else {
            return context.getResources().getConfiguration().locale;
        }
    }


}
