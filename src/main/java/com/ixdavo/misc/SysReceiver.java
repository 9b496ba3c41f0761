/*
 * Each intent is matched against its action in turn and handled inline. Only the boot and restart
 * paths start or restart components; the unlock event and the time zone change are only logged.
 */
package com.ixdavo.misc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.ixdavo.MyApplication;
import com.ixdavo.v700.DateUtils;
import com.ixdavo.v700.LogUtils;
import com.ixdavo.v700.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Handles boot, the com.ixdavo.broadcast events, time zone changes and screen on/off.
 */
public class SysReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // An intent without an action is ignored, which also lets the later branches call
        // getAction again without a null check.
        if (TextUtils.isEmpty(action)) {
            return;
        }
        if (action.equals("android.intent.action.BOOT_COMPLETED")) {
            // Boot service
            LogUtils.INSTANCE.d("initApp", "SysReceiver BOOT_COMPLETED");
            Intent i = new Intent(context, SysTalk.class);
            // SysTalk is started as a service with an explicit intent naming its class.
            context.startService(i);
        } else if (action.equals("com.ixdavo.broadcast")) {
            String event = intent.getStringExtra("event");
            // com.ixdavo.broadcast intents are expected to carry an "event" extra.
            if (event.equals("com.ixdavo.panel.unlock")) {
                // The unlock event is only logged; no unlock is done here.
                Log.i("unlock1", "unlock  ???______SysReceiver_____000000000000000000000______" + intent.toString());
            } else if (event.equals("com.ixdavo.talk.panel.restart")) {
                //manage app restart
                LogUtils.INSTANCE.d("SysReceiver", "com.ixdavo.talk.panel.restart");
                // The restart event hands off to MyApplication.restartHome.
                MyApplication.getInstance().restartHome();
            }
        } else if (action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
            LogUtils.INSTANCE.d("SysReceiver", Intent.ACTION_TIMEZONE_CHANGED);
            String timeZoneID = intent.getStringExtra("time-zone");
            String current_time = intent.getStringExtra("current_time");
            // ntp_enable reads -1 when the extra is absent.
            int ntp_enable = intent.getIntExtra("ntp_enable", -1);
            LogUtils.INSTANCE.d("SysReceiver", "" + timeZoneID);
            LogUtils.INSTANCE.d("SysReceiver", "" + current_time);
            LogUtils.INSTANCE.d("SysReceiver", "" + ntp_enable);

            // The time logged comes from DateUtils.getDate and is formatted by SimpleDateFormat in
            // the process's default time zone.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = DateUtils.getDate();
            LogUtils.INSTANCE.d("SysReceiver", "" + date.getTime());
            String dateString = formatter.format(date);
            LogUtils.INSTANCE.d("SysReceiver", "" + dateString);
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            LogUtils.INSTANCE.d("SysReceiver", "Screen off, enable breath light.");
            // Screen off turns the breath light on; the screen-on branch below turns it off again.
            utils.setBreathLight(true);
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            LogUtils.INSTANCE.d("SysReceiver", "Screen on, disable breath light.");
            utils.setBreathLight(false);
        }
    }
}
