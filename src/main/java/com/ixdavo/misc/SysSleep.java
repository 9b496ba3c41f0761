/*
 * Tracks whether the device is in its sleep period and passes that state to the key light, the LED
 * mode and the apps module. process() is the polling entry point. At most once per minute it asks
 * DateUtils for the state, runs changeLight() and changeLed(), then copies isSleeping into
 * oldSleeping before notifying apps. Transitions are found by comparing the two flags.
 * checkSleeping() clears the timestamp so the next process() call evaluates at once.
 */
package com.ixdavo.misc;

import com.ixdavo.panel.WakeTask;
import com.ixdavo.v700.Constants;
import com.ixdavo.v700.DateUtils;
import com.ixdavo.v700.dmsg;
import com.ixdavo.v700.dxml;
import com.ixdavo.v700.sys;
import com.ixdavo.v700.utils;

public final class SysSleep {
    public static int enable = 1;
    public static String start = "";
    public static String end = "";
    public static String week = "";
    /**
     * Result of the latest evaluation. oldSleeping keeps the previous result until changeLight()
     * and changeLed() have run.
     */
    public static boolean isSleeping = false;
    public static boolean oldSleeping = false;
    /**
     * Time of the last evaluation in milliseconds. At 0, the next process() call runs, because the
     * current time minus 0 is far above 60000.
     */
    public static long sleepingTs = 0L;

    public static void load() {
        dmsg sender = new dmsg();
        dxml xml = new dxml();
        xml.parse(sender.mBody);
        // A missing enable key reads as 0. The text fields keep their current values when their
        // keys are absent.
        enable = xml.getInt("/params/enable", 0);
        start = xml.getText("/params/start", start);
        end = xml.getText("/params/end", end);
        week = xml.getText("/params/week", week);
    }

    public static void save() {
        dxml xml = new dxml();
        dmsg sender = new dmsg();
        xml.setInt("/params/enable", enable);
        xml.setText("/params/start", start);
        xml.setText("/params/end", end);
        xml.setText("/params/week", week);
    }

    public static void reset() {
        SysSleep.enable = 0;
        SysSleep.start = "";
        SysSleep.end = "";
        SysSleep.week = "";
    }

    public static void process() {
        // Math.abs means a clock moved back by a minute or more also starts a new evaluation.
        if (Math.abs(System.currentTimeMillis() - sleepingTs) >= 60000L) {
            SysSleep.isSleeping = DateUtils.isSleeping();
            changeLight();
            changeLed();
            // Must come after changeLight(), which needs the old and new flags to differ in order
            // to see a sleep or wake edge.
            SysSleep.oldSleeping = SysSleep.isSleeping;
            changeApps();
            sleepingTs = System.currentTimeMillis();
        }
    }

    public static void changeApps() {
        dxml xml = new dxml();
        dmsg sender = new dmsg();
        xml.setInt("/params/isSleeping", SysSleep.isSleeping ? 1 : 0);
        sender.to("/apps/isSleeping/write", xml.toString());
    }

    public static void changeLight() {
        if (!Constants.INSTANCE.isTouch()) {
            // The key light is switched only on non-touch models while the screen is off. On
            // waking it is turned on only when SysSpecial.ir.enable is 0.
            if (!WakeTask.isScreenOn()) {
                if (oldSleeping && !isSleeping) {                                  // 睡眠 -> 唤醒
                    if (SysSpecial.ir.enable == 0) {                               // 若光感关闭，则打开按键灯
                        utils.keyLight(true);
                    }
                } else if (!oldSleeping && isSleeping) {                           // 唤醒 -> 睡眠
                    utils.keyLight(false);                                         // 关闭按键灯
                }
            }
        }
    }

    public static void changeLed() {
        if (isSleeping) {                                                          // 睡眠
            // Mode 2 is written and saved once per sleep period. Later polls find it already set
            // and skip the save.
            if (sys.light.mode != 2) {
                sys.light.mode = 2;                                                // 准备睡眠态灯
                sys.save();                                                        // 保存按键灯
            }
        } else {                                                                   // 唤醒
            if (sys.light.mode != sys.light.real_mode) {                           // 睡眠灯需要切换
                sys.light.mode = sys.light.real_mode;                              // 恢复睡眠前状态灯
                sys.save();                                                        // 保存按键灯
            }
        }
    }

    public static void checkSleeping() {
        sleepingTs = 0L;
    }
}
