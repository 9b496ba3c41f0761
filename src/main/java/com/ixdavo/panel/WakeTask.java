package com.ixdavo.panel;

import android.content.Context;
import android.os.PowerManager;

import com.ixdavo.MyApplication;

/**
 * Keeps the screen lit: each acquire() (a key, a card, a face, a call) turns the screen on and
 * holds it bright for WAKE_MS more; after that the system's screen-off timeout applies.
 */
public class WakeTask {
    private static final long WAKE_MS = 30000L;
    private static PowerManager.WakeLock sLock;

    @SuppressWarnings("deprecation")
    public static synchronized void acquire() {
        PowerManager pm = power();
        if (pm == null) return;
        if (sLock == null) {
            sLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.ON_AFTER_RELEASE, "panel:WakeTask");
            sLock.setReferenceCounted(false);
        }
        sLock.acquire(WAKE_MS);
    }

    public static boolean isScreenOn() {
        PowerManager pm = power();
        return pm == null || pm.isInteractive();
    }

    private static PowerManager power() {
        Context context = MyApplication.getInstance();
        return context == null ? null : (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }
}
