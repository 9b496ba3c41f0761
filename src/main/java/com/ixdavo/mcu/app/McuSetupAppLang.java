/*
 * Selects the system language from the keypad. The stored language index is shown one-based, key
 * '1' or '2' picks a value, and '#' applies it through sys.language.
 */
package com.ixdavo.mcu.app;

import android.os.Bundle;

import com.ixdavo.mcu.McuBitmap;
import com.ixdavo.mcu.McuLabel;
import com.ixdavo.mcu.McuText;
import com.ixdavo.misc.Sound;
import com.ixdavo.panel.R;
import com.ixdavo.v700.sys;

public class McuSetupAppLang extends McuLabel {
    private McuBitmap mBkg = new McuBitmap(this);
    private McuText mInput = new McuText(this);
    private String data = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mcu);

        load("/setup/app/lang");

        mBkg.load("/style/bkg");
        add(mBkg);

        mInput.load("/style/input");
        add(mInput);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Shown one-based, so index 0 displays "1". This also makes data numeric before any key is
        // pressed.
        data = String.valueOf(sys.language() + 1);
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
        }

        if (key.charAt(0) == '#') {
            // Converted back to zero-based, so "2" sets index 1.
            sys.language(Integer.parseInt(data) - 1);
            Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null);
        } else if (key.charAt(0) >= '1' && key.charAt(0) <= '2') {
            data = key;
            mInput.setText(data);
        }

        show();
    }

    private void show() {
        draw();
    }
}
