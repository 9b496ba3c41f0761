package com.ixdavo.misc;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.ixdavo.api.ApiDevent;
import com.ixdavo.control4.SysControl4Util;
import com.ixdavo.talkhelper.TalkHelper;
import com.ixdavo.misc.cloud.CloudHelper;
import com.ixdavo.misc.contacts.ContactsEvent;
import com.ixdavo.misc.contacts.Phonebook;
import com.ixdavo.misc.contacts.PhonebookG;
import com.ixdavo.misc.forward.ForwardEvent;
import com.ixdavo.misc.forward.ForwardHelper;
import com.ixdavo.model.ApiServiceImpl;
import com.ixdavo.model.SysConcierge;
import com.ixdavo.model.access.AccessEvent;
import com.ixdavo.model.accessGroup.AccessGroupHelper;
import com.ixdavo.model.group.GroupHelper;
import com.ixdavo.model.password.PasswordEvent;
import com.ixdavo.model.password.PasswordServiceImpl;
import com.ixdavo.model.person.PersonHelper;
import com.ixdavo.v700.ConfigLoader;
import com.ixdavo.v700.LogUtils;
import com.ixdavo.v700.Model;
import com.ixdavo.v700.NtpServer;
import com.ixdavo.v700.SearchToolDmsg;
import com.ixdavo.v700.TFCardManager;
import com.ixdavo.v700.dmsg;
import com.ixdavo.v700.web.WebEvent;
import com.ixdavo.v700.web.WebServiceImpl;
import com.ixdavo.widget.UnlockRelaySelectDialog;

import com.ixdavo.panel.TamperAlarmActivity;
import com.ixdavo.setup.TimeRebootDialog;
import com.ixdavo.v700.sys;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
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
    /** False while the timed-reboot countdown runs (TimeRebootDialog clears and restores it). */
    public static boolean isRebootFlag = true;

    /** Keys pressed (or sent by the web key debug), oldest first. */
    public static final ConcurrentLinkedQueue<String> Keys = new ConcurrentLinkedQueue<>();

    /** IP conflict state: result 0 is fine, anything else is a conflict with the device of the given MAC. */
    public static final class ipErr {
        public static int result = 0;
        public static String mac = "";
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /** Once a second: the stores' deferred saves and the sleep schedule. */
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            SysFace.INSTANCE.process();
            SysNameDial.process();
            SysSleep.process();
            checkTimeReboot(SysTalk.this);
            mHandler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        // Started first (at boot, or before the launcher): the home screens' pre-load, migration before the config.
        if (!ConfigLoader.isInitialized()) {
            if (Model.INSTANCE.needMigrate()) OverseaMigrator.run();
            ConfigLoader.initialize();
            HomePageHelper.INSTANCE.load();
        }
        sys.applyLanguage();
        SysAccess.load();
        SysCallLog.load();
        SysUnlockLog.load();
        SysAd.load();
        SysPasswd.load();
        SysPhonebook.load();
        Phonebook.load();
        PhonebookG.INSTANCE.load();
        SysNameDial.load();
        SysSleep.load();
        SysHttpEvent.INSTANCE.load();
        SysWebRelayAction.INSTANCE.load();
        SysConcierge.load();
        ForwardHelper.INSTANCE.load();
        VideoHelper.INSTANCE.load();
        SysUser.INSTANCE.load();
        SysFace.INSTANCE.load();
        SysFacee.INSTANCE.load();
        PersonHelper.INSTANCE.load();
        GroupHelper.INSTANCE.loadGroups();
        AccessGroupHelper.INSTANCE.load();
        mFaceBoot = true;

        WebEvent.INSTANCE.setup(WebServiceImpl.INSTANCE);
        ContactsEvent.INSTANCE.setup();
        ForwardEvent.INSTANCE.setup(ForwardHelper.INSTANCE);
        TalkSetupEvent.INSTANCE.setup();
        PasswordEvent.INSTANCE.setup(PasswordServiceImpl.INSTANCE);
        AccessEvent.INSTANCE.setup();
        ApiDevent.INSTANCE.setup(ApiServiceImpl.INSTANCE);
        TalkHelper.INSTANCE.setTalkHelperCallback(TalkHelperCallback.INSTANCE);
        dmsg.start("/ui");

        SearchToolDmsg.start("/searchTool");
        NtpServer.INSTANCE.start();
        if (SysSpecial.threeParty.control4 == 1) {
            SysControl4Util.init();
        }
        TFCardManager.init(this);
        CloudHelper.INSTANCE.mqttStart();
        if (Model.INSTANCE.needMigrate()) {
            OverseaMigrator.runIfPending();
        }
        mHandler.post(mTick);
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

    /** The daily reboot (SysSpecial.reboot_set, set on the misc setup screen): at its time the countdown shows, then reboots. */
    public static void checkTimeReboot(Context context) {
        if (SysSpecial.reboot_set.enable != 1 || !isRebootFlag) return;
        if (new SimpleDateFormat("HH:mm", Locale.US).format(new Date()).equals(SysSpecial.reboot_set.rebootTrueTime)) {
            new TimeRebootDialog(context).builder().setMessage(5).show();
        }
    }

    /** The device's tamper switch (/ui/v170/tamper): the alarm screen, when the tamper alarm is on. */
    public static void tamper() {
        if (sys.other.tamper_alarm != 1 || mContext == null || TamperAlarmActivity.isShowing()) return;
        new Handler(Looper.getMainLooper()).post(() -> mContext.startActivity(
                new Intent(mContext, TamperAlarmActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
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
