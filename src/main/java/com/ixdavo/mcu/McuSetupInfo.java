/*
 * Read-only info screen: SIP status comes from sys.mqResult.sip.proxy once in onCreate, shown as
 * OK when non-zero, and '*' closes it.
 */
package com.ixdavo.mcu;

import android.os.Bundle;

import com.ixdavo.panel.R;
import com.ixdavo.v700.sys;

public class McuSetupInfo extends McuLabel {
    private McuText mSip = new McuText(this);
    private McuText mNet = new McuText(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mcu);

        load("/setup/info");
        mSip.load("/style/sip");
        add(mSip);
        mNet.load("/style/net");
        add(mNet);
        // Status is not refreshed later; onStart only redraws the text set here.
        if (sys.mqResult.sip.proxy != 0) {
            mSip.setText("SIP:  OK");
        } else {
            mSip.setText("SIP:  ERR");
        }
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
