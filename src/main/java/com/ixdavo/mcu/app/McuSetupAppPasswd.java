/*
 * Sets the first lock password in SysAccess. Digits are collected up to eight and shown as
 * asterisks, and '#' stores them in SysAccess.lock.passwd[0] and saves. onStart clears the entry
 * each time the screen starts, so the stored password is never shown.
 */
package com.ixdavo.mcu.app;

import android.os.Bundle;

import com.ixdavo.mcu.McuBitmap;
import com.ixdavo.mcu.McuLabel;
import com.ixdavo.mcu.McuText;
import com.ixdavo.misc.Sound;
import com.ixdavo.misc.SysAccess;
import com.ixdavo.panel.R;

public class McuSetupAppPasswd extends McuLabel {
    private McuBitmap mBkg = new McuBitmap(this);
    private McuText mInput = new McuText(this);
    /**
     * Typed digits. It is cleared only in onStart, so after a save more digits are appended to the
     * saved value until there are eight.
     */
    private String data = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mcu);

        load("/setup/app/passwd");

        mBkg.load("/style/bkg");
        add(mBkg);

        mInput.load("/style/input");
        add(mInput);
    }

    @Override
    public void onStart() {
        super.onStart();
        data = "";
        mInput.setText("");
        show();
    }

    @Override
    public void onTimer() {
        super.onTimer();
    }

    @Override
    public void onKey(String key) {
        super.onKey(key);

        if (key.charAt(0) == '*') {
            finish();
            return;
        } else if (key.charAt(0) == '#') {
            // An empty entry plays the failure prompt and leaves the stored password unchanged.
            if (data.length() > 0) {
                SysAccess.lock.passwd[0] = data;
                SysAccess.save();
                Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null);
            } else {
                Sound.play(Sound.modify_failed, false, Sound.VOLUME_TYPE_PROMPT, null);
            }
        } else if (key.charAt(0) >= '0' && key.charAt(0) <= '9') {
            // The ninth and later digits are ignored. The mask has one asterisk per digit, so
            // "12345" shows "*****".
            if (data.length() < 8) {
                data += key;
                String s = "";
                for (int i = 0; i < data.length(); i++)
                    s += "*";
                mInput.setText(s);
            }
        }

        show();
    }

    private void show() {
        draw();
    }
}
