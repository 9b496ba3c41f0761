/*
 * Keypad-driven home screen that dials a room, unlocks with a password or opens setup, rendering
 * each state as bitmaps and text drawn through McuFB. Three modes share one input buffer, data: 0
 * builds a call target, 1 checks an unlock or elevator password, and 2 checks the admin password
 * before starting McuSetup. In call mode, sys.panel.mode picks the flat key_unit entry or the
 * key_wall building, unit and room steps tracked by select. onKey updates state and then redraws;
 * onTimer returns idle screens to mode 0 and shows IP error details from SysTalk.ipErr.
 */
package com.ixdavo.mcu;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.ixdavo.misc.Sound;
import com.ixdavo.misc.SysAccess;
import com.ixdavo.misc.SysPasswd;
import com.ixdavo.misc.SysSpecial;
import com.ixdavo.misc.SysTalk;
import com.ixdavo.model.access.AccessHelper;
import com.ixdavo.panel.R;
import com.ixdavo.panel.talk.TalkActivity;
import com.ixdavo.v700.sys;
import com.ixdavo.v700.utils;

public class McuMain extends McuLabel {
    /**
     * Objects are added in onCreate in this order, which is also the draw order; mBkg goes first
     * so later items paint over it.
     */
    private McuBitmap mBkg = new McuBitmap(this);
    private McuText mText = new McuText(this);
    private McuText mPasswd = new McuText(this);
    private McuBitmap mErr = new McuBitmap(this);
    private McuBitmap mLan = new McuBitmap(this);
    private McuBitmap mBuild = new McuBitmap(this);
    private McuBitmap mUnit = new McuBitmap(this);
    private McuBitmap mRoom = new McuBitmap(this);
    private McuText mIpErr = new McuText(this);
    private McuText mMacErr = new McuText(this);
    private int mLanCarrier = 1;
    /**
     * Last SysTalk.ipErr.result shown; onTimer compares against it so it redraws only on change,
     * with 0 meaning no error prompt.
     */
    private int mIpResult = 0;
    /**
     * Time of the last key press from currentTimeMillis, passed to sys.ts in onTimer for the
     * timeouts.
     */
    private long key_ts = 0;
    /**
     * Digits typed so far in the current mode; sMode empties it.
     */
    private String data = "";
    /**
     * 0 call entry, 1 unlock password, 2 setup password; only sMode assigns it.
     */
    private int mode = 0;
    private int build = 0;
    private int unit = 0;
    /**
     * Wall-panel entry step: 0 building, 1 unit, 2 room; sMode resets it to 0.
     */
    private int select = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mcu);

        mAutoFinish = false;
        // McuFB is started and the style loaded before any object's load(), since McuBitmap and
        // McuText read their positions from mStyle.
        McuFB.start(this);
        load("/main");
        add(mBkg);
        mText.load("/style/text");
        mText.mFont = 1;
        add(mText);
        mIpErr.load("/style/ipErr");
        mIpErr.setVisible(View.GONE);
        add(mIpErr);
        mMacErr.load("/style/macErr");
        mMacErr.setVisible(View.GONE);
        add(mMacErr);
        mLan.load("/style/prompt_lan");
        mLan.setVisible(View.GONE);
        add(mLan);
        mPasswd.load("/style/passwd");
        add(mPasswd);
        mErr.load("/style/prompt_err");
        mErr.setVisible(View.GONE);
        add(mErr);
        mBuild.load("/style/build");
        add(mBuild);
        mUnit.load("/style/unit");
        add(mUnit);
        mRoom.load("/style/room");
        add(mRoom);
        // mBkg gets its image only here, through sMode(0), which also hides the building, unit,
        // room and password items.
        sMode(0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every return to this screen discards partial input and redraws the idle prompt.
        reset();
        draw();
    }

    @Override
    public void onStop() {
        super.onStop();
        mLanCarrier = 1;
    }

    @Override
    public void onTimer() {
        super.onTimer();
        // ts is sys.ts applied to the last key stamp; each threshold below is compared in those
        // same units.
        long ts = sys.ts(key_ts);
        if ((ts >= 1500) && (data.length() >= 3) && (mode == 0)) {
        } else if ((ts >= 8000) && ((data.length() > 0) || (select != 0) || (mode != 0))) {
            // Reached when the test above fails and ts is at least 8000 with digits, a later wall
            // step or a password mode pending; it returns to the idle call prompt.
            reset();
            draw();
        }
        // While an error prompt is up, clearing mIpResult after 15000 makes the check below see a
        // change again. The prompt is then rebuilt with fresh IP and MAC text, and key_ts restarts
        // the count.
        if ((mIpResult != 0) && (ts >= 15000)) {
            mIpResult = 0;
            key_ts = System.currentTimeMillis();
        }
        // Acts only when SysTalk.ipErr.result changes. reset() first hides the error texts and
        // restores the idle background, and a non-zero result then replaces them with the error
        // prompt.
        if (mIpResult != SysTalk.ipErr.result) {
            mIpResult = SysTalk.ipErr.result;
            reset();
            if (mIpResult != 0) {
                mBkg.load("/style/prompt_ipErr");
                mIpErr.setVisible(View.VISIBLE);
                mIpErr.setText(utils.getIPAddress());
                mMacErr.setVisible(View.VISIBLE);
                mMacErr.setText(SysTalk.ipErr.mac);
            }
            draw();
        }
    }

    /**
     * Flat-number entry: digits accumulate up to four, so 1, 0, 2 gives "102", and '#' parses the
     * buffer and calls whatever utils.getBuildingUnitRoom returns. onKey passes '#' here only with
     * a non-empty buffer, so parseInt always gets digits.
     */
    private void key_unit(String key) {
        if (key.charAt(0) == '#') {
            int value = Integer.parseInt(data);
            call(utils.getBuildingUnitRoom(value));
        } else {
            if (data.length() < 4) {
                data += key;
                mText.setText(data);
            }
            if (SysSpecial.speed_dial != 0) {
                int value = Integer.parseInt(data);
            }
        }
    }

    /**
     * Three-step entry for building (up to 4 digits), unit (up to 2) and room (up to 4), with
     * select as the step and '#' confirming it. A digit past a full building or unit field
     * confirms that field and starts the next one with the digit. For example, 1, 2, 3, 4, 5 sets
     * build to 1234 and leaves "5" as the unit input.
     */
    private void key_wall(String key) {
        if (key.charAt(0) == '#') {
            if (select == 0) {
                int value = Integer.parseInt(data);
                // A building of 0 is refused and the step stays at 0.
                if (value != 0) {
                    build = value;
                    data = "";
                    mText.setText(data);
                    mBuild.setVisible(View.GONE);
                    mUnit.setVisible(View.VISIBLE);
                    select++;
                    // A non-zero sys.panel.nUnit skips the unit step, setting unit to 0 and moving
                    // straight to room entry.
                    if (sys.panel.nUnit != 0) {
                        unit = 0;
                        mUnit.setVisible(View.GONE);
                        mRoom.setVisible(View.VISIBLE);
                        select++;
                    }
                }
            } else if (select == 1) {
                unit = Integer.parseInt(data);
                data = "";
                mText.setText(data);
                mUnit.setVisible(View.GONE);
                mRoom.setVisible(View.VISIBLE);
                select++;
            } else if (select == 2) {
                int value = Integer.parseInt(data);
                // With the room confirmed, build, unit and room go to utils.getBuildingUnitRoom,
                // and call() handles an empty result.
                call(utils.getBuildingUnitRoom(build, unit, value));
            }
        } else {
            if (select == 0) {
                mBuild.setVisible(View.VISIBLE);
                if (data.length() < 4) {
                    data += key;
                    mText.setText(data);
                } else {
                    int value = Integer.parseInt(data);
                    build = value;
                    data = key;
                    mText.setText(data);
                    mBuild.setVisible(View.GONE);
                    mUnit.setVisible(View.VISIBLE);
                    select++;
                    if (sys.panel.nUnit != 0) {
                        unit = 0;
                        mUnit.setVisible(View.GONE);
                        mRoom.setVisible(View.VISIBLE);
                        select++;
                    }
                }
            } else if (select == 1) {
                mUnit.setVisible(View.VISIBLE);
                if (data.length() < 2) {
                    data += key;
                    mText.setText(data);
                } else {
                    unit = Integer.parseInt(data);
                    data = key;
                    mText.setText(data);
                    mUnit.setVisible(View.GONE);
                    mRoom.setVisible(View.VISIBLE);
                    select++;
                }
            } else if (select == 2) {
                mRoom.setVisible(View.VISIBLE);
                // Room digits beyond four are dropped; the room is submitted only by '#'.
                if (data.length() < 4) {
                    data += key;
                    mText.setText(data);
                }
            }
        }
    }

    /** Calls the room id as the keypad's dial does; an id out of range plays the failure tone. */
    private void call(String id) {
        // An empty id means no target was resolved, so only the failure prompt plays and no call
        // starts.
        if (id.isEmpty()) {
            Sound.play(Sound.OrderCallFailed, Sound.VOLUME_TYPE_PROMPT, "call_no_answer");
        } else {
            TalkActivity.Companion.startTalkActivityByRoomNo(this, id, "");
        }
    }

    @Override
    public void onKey(String key) {
        super.onKey(key);
        // Every key restarts the onTimer counts, even keys that are otherwise ignored.
        key_ts = System.currentTimeMillis();
        if (key.charAt(0) == '*') {
            // '*' abandons any mode or input and returns to idle call entry.
            reset();
        } else if ((key.charAt(0) == 'X') || (key.charAt(0) == 'A')) {
            // these keys are ignored
        } else if (key.charAt(0) == '#') {
            // In call mode, '#' on an empty screen switches to unlock-password entry; with digits
            // typed it submits the call through the panel's entry style.
            if (mode == 0) {
                if (data.length() == 0) {
                    if (select == 0) {
                        sMode(1);
                    }
                } else {
                    if (sys.panel.mode == 0) {
                        key_unit(key);
                    } else if (sys.panel.mode == 1) {
                        key_wall(key);
                    }
                }
            } else if (mode == 1) {
                if (data.length() > 0) {
                    // The fixed code flips sys.talk.limit between 0 and 1 and saves it; the same
                    // input then continues to the checks below.
                    if (data.equals("576356")) {
                        if (sys.talk.limit != 0) {
                            sys.talk.limit = 0;
                        } else {
                            sys.talk.limit = 1;
                        }
                        sys.save();
                    }
                    if (SysAccess.lock.verify(data)) {
                        // A lock password opens relay 1 as a public PIN does.
                        AccessHelper.INSTANCE.openRelayByPinCode(data, "0", null, true, null);
                        reset();
                    } else {
                        // Otherwise the input is tried as a resident password, and a match sends
                        // an elevator request for its room. r is split by r/100 and r%100, so 1203
                        // gives 12 and 3, and wall panels also pass the building and unit.
                        SysPasswd.d entry = SysPasswd.verify(data);
                        if (entry != null) {
                            if (sys.panel.mode == 0) {
                                SysAccess.elev(entry.r / 100, entry.r % 100);
                            } else if (sys.panel.mode == 1) {
                                SysAccess.elevWall(entry.b, entry.u, entry.r / 100, entry.r % 100);
                            }
                            SysPasswd.wxLogger(data);
                        } else {
                            Sound.play(Sound.OrderPasswdErr, Sound.VOLUME_TYPE_PROMPT, null);
                        }
                        // The buffer is cleared after every attempt, so the next password starts
                        // empty.
                        data = "";
                        mPasswd.setText(data);
                        mErr.setVisible(View.VISIBLE);
                    }
                } else {
                    // '#' with no digits in unlock mode moves on to setup-password entry, so three
                    // '#' presses from idle reach mode 2.
                    sMode(2);
                }
            } else if (mode == 2) {
                if (data.length() > 0) {
                    // Only an exact match with sys.admin.passwd starts McuSetup; on a mismatch the
                    // failure tone plays and the masked field clears.
                    if (data.equals(sys.admin.passwd)) {
                        Intent i = new Intent(this, McuSetup.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(i);
                    } else {
                        Sound.play(Sound.OrderPasswdErr, Sound.VOLUME_TYPE_PROMPT, null);
                        data = "";
                        mPasswd.setText(data);
                        mErr.setVisible(View.VISIBLE);
                    }
                }
            }
        } else if ((key.charAt(0) >= '0') && (key.charAt(0) <= '9')) {
            if (mode == 0) {
                // The first digit switches the background to the call prompt and hides any IP
                // error text that onTimer put up.
                mBkg.load("/style/prompt_call");
                mIpErr.setVisible(View.GONE);
                mMacErr.setVisible(View.GONE);
                if (sys.panel.mode == 0) {
                    key_unit(key);
                } else if (sys.panel.mode == 1) {
                    key_wall(key);
                }
            } else {
                // Password modes accept up to 8 digits and display one '*' per digit, so the
                // digits themselves are never shown.
                if (data.length() < 8) {
                    data += key;
                    String stars = "";
                    for (int i = 0; i < data.length(); i++) {
                        stars += "*";
                    }
                    mPasswd.setText(stars);
                }
            }
        }
        // Every key, handled or not, ends with a full redraw.
        draw();
    }

    private void reset() {
        sMode(0);
    }

    /**
     * Enters mode m after clearing the input, the wall step and the error texts. m 0 restores the
     * call prompt chosen by sys.panel.mode (1 wall, otherwise unit), while 1 and 2 show the masked
     * password field with the unlock or setup background. Other values still clear input and set
     * mode without changing the background.
     */
    private void sMode(int m) {
        select = 0;
        data = "";
        mText.setText(data);
        mPasswd.setText(data);
        mIpErr.setVisible(View.GONE);
        mMacErr.setVisible(View.GONE);
        mErr.setVisible(View.GONE);
        if (m == 0) {
            mBuild.setVisible(View.GONE);
            mUnit.setVisible(View.GONE);
            mRoom.setVisible(View.GONE);
            mPasswd.setVisible(View.GONE);
            mText.setVisible(View.VISIBLE);
            if (sys.panel.mode == 1) {
                mBkg.load("/style/prompt_wall");
            } else {
                mBkg.load("/style/prompt_unit");
            }
        } else if (m == 1) {
            mText.setVisible(View.GONE);
            mPasswd.setVisible(View.VISIBLE);
            mBkg.load("/style/prompt_unlock");
        } else if (m == 2) {
            mText.setVisible(View.GONE);
            mPasswd.setVisible(View.VISIBLE);
            mBkg.load("/style/prompt_setup");
        }
        mode = m;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes BACK, so this screen cannot be left with it; other keys go to
        // the base class.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
