/*
 * Sets sys.panel.mode from the keypad. onStart shows the stored mode, key '0' or '1' replaces the
 * entry, and '#' saves it with sys.save.
 */
package com.ixdavo.mcu.app;

import android.os.Bundle;

import com.ixdavo.mcu.McuBitmap;
import com.ixdavo.mcu.McuLabel;
import com.ixdavo.mcu.McuText;
import com.ixdavo.misc.Sound;
import com.ixdavo.panel.R;
import com.ixdavo.v700.sys;

public class McuSetupAppMode extends McuLabel {
    private McuBitmap mBkg = new McuBitmap(this);
    private McuText mInput = new McuText(this);
    private String data = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mcu);

        load("/setup/app/mode");

        mBkg.load("/style/bkg");
        add(mBkg);

        mInput.load("/style/input");
        add(mInput);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starting from the stored mode keeps data parseable, so '#' pressed first saves the same
        // value.
        data = String.valueOf(sys.panel.mode);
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
            // data is set in onStart and only ever replaced by a single digit, so it is never
            // empty here.
            sys.panel.mode = Integer.parseInt(data);
            sys.save();
            Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null);
        } else if (key.charAt(0) >= '0' && key.charAt(0) <= '1') {
            data = key;
            mInput.setText(data);
        }

        show();
    }

    private void show() {
        draw();
    }
}
