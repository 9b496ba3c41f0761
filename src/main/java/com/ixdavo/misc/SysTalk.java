package com.ixdavo.misc;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.ixdavo.v700.LogUtils;
import com.ixdavo.widget.UnlockRelaySelectDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The app's background Service, and the shared state and helpers the other classes read through it.
 */
public class SysTalk extends Service {
    public static final String TAG = "SysTalk";

    public static Context mContext;
    public static boolean mFaceBoot = false;
    public static boolean isRebootFlag = false;

    /** Keys pressed (or sent by the web key debug), oldest first. */
    public static final ConcurrentLinkedQueue<String> Keys = new ConcurrentLinkedQueue<>();

    /** IP conflict state: result 0 is fine, anything else is a conflict with the device of the given MAC. */
    public static final class ipErr {
        public static int result = 0;
        public static String mac = "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void sendBroadcastWithAction(String action) {
        if (mContext == null) return;
        mContext.sendBroadcast(new Intent(action));
    }

    /** A key or touch from the user: the open screens restart their timeouts. */
    public static void touch(String key) {
        LogUtils.INSTANCE.d(TAG, "touch " + key);
        sendBroadcastWithAction("action_ui_touch_event");
    }

    /** Shows the relay selector on the main thread when a choice is needed, else unlocks at once through cb. */
    public static void showUnlockRelaySelectIfNeeded(String[] relays, ArrayList<SysAccess.LockItem> locks,
            kotlin.jvm.functions.Function2<String[], ArrayList<SysAccess.LockItem>, kotlin.Unit> cb) {
        new Handler(Looper.getMainLooper()).post(() ->
                UnlockRelaySelectDialog.Companion.showIfNeeded(mContext, relays, locks, cb));
    }

    /** Tamper alarm: the talk screen ends its call. */
    public static void tBroadcast() {
        sendBroadcastWithAction("action_tamper_alarm_event");
    }

    /** Puts a link at httpLink (under the web root) to the data file real. */
    public static void toSoftLink(String real, String httpLink) {
        File link = new File(httpLink);
        File dir = link.getParentFile();
        if (dir != null) dir.mkdirs();
        try {
            Files.deleteIfExists(link.toPath());
            Files.createSymbolicLink(link.toPath(), new File(real).toPath());
        } catch (Exception e) {
            LogUtils.INSTANCE.e(TAG, "toSoftLink " + httpLink + " -> " + real + ": " + e);
        }
    }

    /** The file's text, or null when it can't be read. */
    public static String readFile(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            LogUtils.INSTANCE.e(TAG, "readFile " + path + ": " + e);
            return null;
        }
    }

    /** The file's text, or "" when it can't be read. */
    public static String readFileSafe(String path) {
        String s = readFile(path);
        return s == null ? "" : s;
    }
}
