/*
 * Edits SysAccess.lock.timeout from the keypad: onStart shows the stored value, a key from '1' to
 * '9' replaces it, and '#' parses and saves it.
 */
package com.ixdavo.mcu.app;

import android.os.Bundle;

import com.ixdavo.mcu.McuBitmap;
import com.ixdavo.mcu.McuLabel;
import com.ixdavo.mcu.McuText;
import com.ixdavo.misc.Sound;
import com.ixdavo.misc.SysAccess;
import com.ixdavo.panel.R;

public class McuSetupAppTimeout extends McuLabel {
    private McuBitmap mBkg = new McuBitmap(this);
    private McuText mInput = new McuText(this);
    private String data = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mcu);

        load("/setup/app/timeout");

        mBkg.load("/style/bkg");
        add(mBkg);

        mInput.load("/style/input");
        add(mInput);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starting from the stored value means '#' pressed without typing saves the same value.
        data = String.valueOf(SysAccess.lock.timeout);
        mInput.setText(data);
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
            if (data.length() > 0) {
                SysAccess.lock.timeout = Integer.parseInt(data);
                SysAccess.save();
                Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null);
            }
        } else if (key.charAt(0) >= '1' && key.charAt(0) <= '9') {
            data = key;
            mInput.setText(data);
        }

        show();
    }

    private void show() {
        draw();
    }
}
