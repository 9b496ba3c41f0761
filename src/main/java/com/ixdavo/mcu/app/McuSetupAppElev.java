/*
 * Edits SysAccess.elev.to from the keypad. onStart shows the stored value, digit keys build an
 * entry of up to two characters, and '#' parses and saves it.
 */
package com.ixdavo.mcu.app;

import android.os.Bundle;

import com.ixdavo.mcu.McuBitmap;
import com.ixdavo.mcu.McuLabel;
import com.ixdavo.mcu.McuText;
import com.ixdavo.misc.Sound;
import com.ixdavo.misc.SysAccess;
import com.ixdavo.panel.R;

public class McuSetupAppElev extends McuLabel {
    private McuBitmap mBkg = new McuBitmap(this);
    private McuText mInput = new McuText(this);
    /**
     * Holds typed digits only. onStart shows the stored value without copying it here and does not
     * reset this field. While no digit has been typed, '#' plays the failure prompt.
     */
    private String data = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mcu);

        load("/setup/app/elev");

        mBkg.load("/style/bkg");
        add(mBkg);

        mInput.load("/style/input");
        add(mInput);
    }

    @Override
    public void onStart() {
        super.onStart();
        mInput.setText(String.valueOf(SysAccess.elev.to));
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
                SysAccess.elev.to = Integer.parseInt(data);
                SysAccess.save();
                Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null);
            } else {
                Sound.play(Sound.modify_failed, false, Sound.VOLUME_TYPE_PROMPT, null);
            }
        } else if (key.charAt(0) >= '0' && key.charAt(0) <= '9') {
            // The third and later digits are ignored; keys 1, 5, 9 leave "15", which '#' saves as
            // 15.
            if (data.length() < 2) {
                data += key;
                mInput.setText(data);
            }
        }

        show();
    }

    private void show() {
        draw();
    }
}
