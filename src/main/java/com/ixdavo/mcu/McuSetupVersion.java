/*
 * Version screen built once in onCreate: the firmware version is fetched over dmsg from
 * /talk/version, and the UI version comes from sys fields. It also shows the local MAC, each value
 * drawn as one text line, and '*' closes it.
 */
package com.ixdavo.mcu;

import android.os.Bundle;

import com.ixdavo.panel.R;
import com.ixdavo.v700.dmsg;
import com.ixdavo.v700.dxml;
import com.ixdavo.v700.sys;
import com.ixdavo.v700.utils;

public class McuSetupVersion extends McuLabel {
    private McuText mFw = new McuText(this);
    private McuText mUi = new McuText(this);
    private McuText mMac = new McuText(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mcu);

        load("/setup/version");
        mFw.load("/style/fw");
        add(mFw);
        mUi.load("/style/ui");
        add(mUi);
        mMac.load("/style/mac");
        add(mMac);
        String data = null;
        dmsg ms = new dmsg();
        // Only a 200 reply is parsed; any other status, or a reply without /params/version, shows
        // FW:ERR.
        if (ms.to("/talk/version", null) == 200) {
            dxml params = new dxml();
            params.parse(ms.mBody);
            data = params.getText("/params/version");
        }
        if (data == null) {
            mFw.setText("FW:ERR");
        } else {
            mFw.setText("FW:" + data);
        }
        // Example: major 1, minor 2 and minor2 3 give "UI:1.2.3" followed by a space and
        // sys.version_date.
        data = String.valueOf(sys.version_major);
        data += ".";
        data += sys.version_minor;
        data += ".";
        data += sys.version_minor2;
        data += (" " + sys.version_date);
        mUi.setText("UI:" + data);
        mMac.setText("MAC:" + utils.getLocalMac());
    }

    @Override
    public void onStart() {
        super.onStart();
        show();
    }

    @Override
    public void onKey(String key) {
        super.onKey(key);
        if (key.charAt(0) == '*') {
            this.finish();
        }
    }

    private void show() {
        draw();
    }
}
