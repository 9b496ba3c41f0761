/*
 * An Application subclass that keeps a static handle to itself and swaps language resources and
 * installs MultiDex while its base context is attached. On creation it starts an accessibility
 * service and, on some models, replaces the default font or listens for screen on/off broadcasts.
 * On every trim-memory callback, restartHome checks the most recent running task and, if it
 * belongs to the desktop package, starts one of two home activities.
 */
package com.ixdavo;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.ixdavo.base.language.LangManager;
import com.ixdavo.misc.SysReceiver;
import com.ixdavo.misc.SysTalk;
import com.ixdavo.panel.HomeActivity;
import com.ixdavo.panel.SysAccessibilityService;
import com.ixdavo.port.PortHomeActivity;
import com.ixdavo.v700.Constants;
import com.ixdavo.v700.LogUtils;
import com.ixdavo.v700.Model;
import com.ixdavo.widget.FontsOverride;

import java.util.List;

public class MyApplication extends Application {

    /**
     * Set in onCreate, so getInstance returns null to any caller that runs before the application
     * is created.
     */
    private static MyApplication myApplication;

    private final static String TAG = MyApplication.class.getSimpleName();

    public static MyApplication getInstance() {
        return myApplication;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Runs on the raw base context before super.attachBaseContext, so the language resources
        // are replaced before this application is bound to it.
        LangManager.getInstance().replaceResources(base);
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so that classes in secondary dex files
        // can load.
        MultiDex.install(this);
    }

    private SysReceiver sysReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        myApplication = this;

        Intent intent = new Intent(this, SysAccessibilityService.class);
        startService(intent);
        SysAccessibilityService.enableAccessibilityServices(this);

        LogUtils.INSTANCE.d("initApp", "VERSION_TYPE：904");

        // The asset font is applied only on big-screen models or Android 10, as Model reports
        // them.
        if (Model.INSTANCE.isBigScreen(this) || Model.INSTANCE.isAndroid10()) {
            LogUtils.INSTANCE.d("initApp", "设置了字体");
            FontsOverride.replaceSystemDefaultFont(this, "fonts/customfont.ttf");
        }

        if (Model.INSTANCE.is907D()) {
            sysReceiver = new SysReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            registerReceiver(sysReceiver, filter);
            LogUtils.INSTANCE.d("initApp", "registerReceiver SCREEN_ON/OFF");
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        LogUtils.INSTANCE.e("按了Home键", "按了Home键" + level);
        // Called at every trim level, so any trim request may bring a home activity forward.
        restartHome();
    }

    public void restartHome() {
        LogUtils.INSTANCE.d(TAG, "restartHome");
        ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // 通过调用ActivityManager的getRunningTasks()方法获得正在运行的任务
        List<ActivityManager.RunningTaskInfo> taskInfoList = mActivityManager.
                getRunningTasks(100);
        Log.e(TAG, "taskInfoList：" + taskInfoList.size());
        for (ActivityManager.RunningTaskInfo appProcessInfo : taskInfoList) {
            Log.e(TAG, "进程Task：" + (appProcessInfo.topActivity == null ? null : appProcessInfo.topActivity.getPackageName()));
        }
        // Index 0 is the most recently active task; with no tasks or no top activity the method
        // returns without launching anything.
        if (taskInfoList.isEmpty() || taskInfoList.get(0).topActivity == null) {
            return;
        }
        String pName = taskInfoList.get(0).topActivity.getPackageName();
        if (pName.equals("com.ixdavo.desktop")) {
            LogUtils.INSTANCE.d(TAG, "restartHome1");
            // Both branches need SysTalk.mContext set: touch mode starts PortHomeActivity and the
            // other mode starts HomeActivity.
            if (SysTalk.mContext != null && Constants.INSTANCE.isTouch()) {
                Intent intent = new Intent(this, PortHomeActivity.class);
                // NEW_TASK is needed because the start comes from the application context rather
                // than an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else if (SysTalk.mContext != null) {
                Intent intent = new Intent(this, HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }
}
