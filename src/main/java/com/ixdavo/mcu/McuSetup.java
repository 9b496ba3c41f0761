/*
 * Setup menu of four entries moved through with keypad keys, where mSelect picks the highlighted
 * entry. show() reloads every icon, then swaps the chosen one and the title to their highlighted
 * styles. '#' starts the matching activity, and '*' closes the menu.
 */
package com.ixdavo.mcu;

import android.content.Intent;
import android.os.Bundle;

import com.ixdavo.mcu.app.McuSetupApp;
import com.ixdavo.mcu.sys.McuSetupSys;
import com.ixdavo.panel.R;

public class McuSetup extends McuLabel {
    /**
     * Only mBkg is loaded in onCreate; the other items get their positions and images from show()
     * before the first draw in onStart.
     */
    private McuBitmap mBkg = new McuBitmap(this);
    private McuBitmap mSetup = new McuBitmap(this);
    private McuBitmap mApp = new McuBitmap(this);
    private McuBitmap mInfo = new McuBitmap(this);
    private McuBitmap mAbout = new McuBitmap(this);
    private McuBitmap mTitle = new McuBitmap(this);
    private int mSelect = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mcu);

        load("/setup");
        mBkg.load("/style/bkg");
        add(mBkg);
        add(mSetup);
        add(mApp);
        add(mInfo);
        add(mAbout);
        add(mTitle);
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
        } else if (key.charAt(0) == '#') {
            // Entry order is 0 McuSetupApp, 1 McuSetupSys, 2 McuSetupInfo and 3 McuSetupVersion,
            // matching the app, setup, info and about highlights in show().
            if (mSelect == 0) {
                Intent i = new Intent(this, McuSetupApp.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
            } else if (mSelect == 1) {
                Intent i = new Intent(this, McuSetupSys.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
            } else if (mSelect == 2) {
                Intent i = new Intent(this, McuSetupInfo.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
            } else if (mSelect == 3) {
                Intent i = new Intent(this, McuSetupVersion.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
            }
        } else {
            // '2' or 'B' moves up and '8' or 'C' moves down, clamped to 0..3; any other key just
            // redraws the current highlight.
            if ((key.charAt(0) == '2') || (key.charAt(0) == 'B')) {
                if (mSelect > 0) {
                    mSelect--;
                }
            } else if ((key.charAt(0) == '8') || (key.charAt(0) == 'C')) {
                if (mSelect < 3) {
                    mSelect++;
                }
            }
            show();
        }
    }

    private void show() {
        // Every icon is reset to its plain style first, so the previous highlight is cleared
        // before the selected one is reloaded.
        mSetup.load("/style/setup");
        mApp.load("/style/app");
        mInfo.load("/style/info");
        mAbout.load("/style/about");
        switch (mSelect) {
            case 0:
                mApp.load("/style/app2");
                mTitle.load("/style/app_title");
                break;
            case 1:
                mSetup.load("/style/setup2");
                mTitle.load("/style/setup_title");
                break;
            case 2:
                mInfo.load("/style/info2");
                mTitle.load("/style/info_title");
                break;
            case 3:
                mAbout.load("/style/about2");
                mTitle.load("/style/about_title");
                break;
            default:
                break;
        }
        draw();
    }
}
