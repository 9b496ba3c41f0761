/*
 * Shows a tamper alarm screen that reports the event through SysAccess, plays the alarm twice and
 * then returns home on its own. A worker thread plays the sound and waits, then posts the final
 * navigation to the main thread through mHandler. A static flag, read through isShowing, marks
 * whether the screen exists.
 */
package com.ixdavo.panel;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.ixdavo.misc.Sound;
import com.ixdavo.misc.SysAccess;
import com.ixdavo.misc.SysTalk;
import com.ixdavo.panel.talk.TalkActivity;

public class TamperAlarmActivity extends Activity {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private static volatile boolean sShowing = false;

    public static boolean isShowing() {
        return sShowing;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tamper_alarm);

        // 设置显示标志
        sShowing = true;

        // 播放两次报警声后自动关闭
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                SysAccess.sendTramp();
                // Each pass plays the alarm and then sleeps 2 s, so the close is posted after the
                // second sleep. That is about 4 s, plus any time Sound.play blocks.
                for (int i = 0; i < 2; i++) {
                    Sound.play(Sound.alarm, false, Sound.VOLUME_TYPE_ALARM, "tamper_alarm");
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (i == 1) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Skips navigation if the activity is already closing, for example
                                // when it was left before the alarm ended.
                                if (isFinishing()) return;
                                HomeActivity.Companion.backHome(TamperAlarmActivity.this);
                                TamperAlarmActivity.this.finish();
                            }
                        });
                    }
                }
            }
        });
        t.setName("talk-TamperAlarm");
        t.start();
        SysTalk.tBroadcast();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes any open talk screen each time this screen resumes.
        Context context= TalkActivity.Companion.getMContext();
        if (context instanceof TalkActivity) {
            TalkActivity talkActivity= (TalkActivity) context;
            if (!talkActivity.isFinishing()) {
                talkActivity.back();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared here rather than in onPause, so isShowing stays true while the alarm is only
        // covered by another screen.
        sShowing = false;
        super.onDestroy();
    }
}
