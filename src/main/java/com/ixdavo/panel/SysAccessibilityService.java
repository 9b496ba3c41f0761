/*
 * Intercepts hardware keys so that holding a reset key for five seconds sends a reset message over
 * dmsg, and swallows volume-down. onKeyEvent passes the reset keys to doResetCmd, which arms a
 * one-shot timer on key down and cancels it on key up. The timer is a static field shared by every
 * instance and is also cancelled in onInterrupt.
 */
package com.ixdavo.panel;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import com.ixdavo.v700.Model;
import com.ixdavo.v700.dmsg;
import com.ixdavo.v700.sys;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SysAccessibilityService extends AccessibilityService {
    private static final String TAG = "SysAccessibilityService";
    private static ScheduledThreadPoolExecutor timer = null;

    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        Log.e(TAG, "keyCode = " + keyCode + " event = " + event);
        // Returning true consumes the event so it is not passed on. Only keys not matched here
        // fall through to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_UNKNOWN:
                // Configuration is reloaded on each unknown key so the model check reflects
                // current settings. On other models the key is still consumed but does nothing.
                sys.load();
                Log.e(TAG, "isS414 = " + Model.INSTANCE.isS414() + "; model is = " + sys.special_advanced.model);
                if (Model.INSTANCE.isS414()) {
                    doResetCmd(event.getAction());
                }
                return true;
            case KeyEvent.KEYCODE_F1:
                doResetCmd(event.getAction());
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;
            default:
        }
        return super.onKeyEvent(event);
    }


    private void doResetCmd(int action) {
        // While the key is held, key repeat sends more ACTION_DOWN events, and the null check
        // keeps them from restarting the countdown. Holding for 5 s fires once; releasing at 3 s
        // cancels it.
        if (action == KeyEvent.ACTION_DOWN && timer == null) {
            timer = new ScheduledThreadPoolExecutor(1);
            timer.schedule(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, "/ui/web/reset/write");
                    new dmsg().to("/ui/web/reset/write", null);
                }
            }, 5000, TimeUnit.MILLISECONDS);
        } else if (action == KeyEvent.ACTION_UP) {
            if (timer != null) {
                // After the reset has fired, the timer stays set until key up, so only a release
                // re-arms the next long press.
                timer.shutdownNow();
                timer = null;
            }
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

    }

    @Override
    public void onInterrupt() {
        if (timer != null) {
            timer.shutdownNow();
            timer = null;
        }
    }

    public static void enableAccessibilityServices(Context context) {
        // Replaces the whole enabled-services list with this one service, and needs the
        // WRITE_SECURE_SETTINGS permission.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.ixdavo.panel/com.ixdavo.panel.SysAccessibilityService"); //相关服务，有多个用:隔开
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Log.e(TAG, "enableAccessibilityServices = ");
    }
}
