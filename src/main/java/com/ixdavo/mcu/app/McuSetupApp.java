/*
 * Shows a keypad-driven menu of eight setup entries, three per page, and opens the settings screen
 * for the chosen entry. onCreate loads one bitmap per entry in menu order, onKey moves the
 * selection or launches a screen, and show works out which bitmaps and arrows are visible before
 * drawing. The selection index mSelect is the state these methods share: it indexes mApp in show
 * and picks the branch taken on '#'.
 */
package com.ixdavo.mcu.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixdavo.mcu.McuBitmap;
import com.ixdavo.mcu.McuLabel;
import com.ixdavo.panel.R;

public class McuSetupApp extends McuLabel {
    /**
     * Number of menu entries; it sizes mApp and bounds mSelect to 0..MAX-1.
     */
    private static final int MAX = 8;
    private McuBitmap mBkg = new McuBitmap(this);

    private McuBitmap[] mApp = new McuBitmap[MAX];
    /**
     * Index of the highlighted entry, kept within 0..MAX-1 by onKey; onStart does not reset it, so
     * the last choice is kept across restarts of this instance.
     */
    private int mSelect = 0;
    private McuBitmap mHand = new McuBitmap(this);
    private McuBitmap mUp = new McuBitmap(this);
    private McuBitmap mDown = new McuBitmap(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mcu);

        load("/setup/app");

        mBkg.load("/style/bkg");
        add(mBkg);

        // Each slot is created before any load call, so every index 0..MAX-1 is non-null when show
        // iterates over them.
        for (int i = 0; i < MAX; i++) {
            mApp[i] = new McuBitmap(this);
            add(mApp[i]);
        }
        // The load order sets the menu order and must match the mSelect branches in onKey.
        mApp[0].load("/style/card");
        mApp[1].load("/style/timeout");
        mApp[2].load("/style/delay");
        mApp[3].load("/style/admin");
        mApp[4].load("/style/passwd");
        mApp[5].load("/style/lang");
        mApp[6].load("/style/elev");
        mApp[7].load("/style/mode");

        mHand.load("/style/hand");
        add(mHand);

        mUp.load("/style/up");
        add(mUp);

        mDown.load("/style/down");
        add(mDown);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Redraws on each start so the visible page and the hand match mSelect.
        show();
    }

    @Override
    public void onKey(String key) {
        super.onKey(key);

        // Only the first character of key is examined; '*' leaves the menu.
        if (key.charAt(0) == '*') {
            finish();
            return;
        }

        if (key.charAt(0) == '#') {
            // Each index opens the screen whose style was loaded into the same mApp slot, so
            // mSelect 3 opens McuSetupAppAdmin.
            if (mSelect == 0) {
                Intent it = new Intent(this, McuSetupAppCard.class);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(it);
            } else if (mSelect == 1) {
                Intent it = new Intent(this, McuSetupAppTimeout.class);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(it);
            } else if (mSelect == 2) {
                Intent it = new Intent(this, McuSetupAppDelay.class);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(it);
            } else if (mSelect == 3) {
                Intent it = new Intent(this, McuSetupAppAdmin.class);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(it);
            } else if (mSelect == 4) {
                Intent it = new Intent(this, McuSetupAppPasswd.class);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(it);
            } else if (mSelect == 5) {
                Intent it = new Intent(this, McuSetupAppLang.class);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(it);
            } else if (mSelect == 6) {
                Intent it = new Intent(this, McuSetupAppElev.class);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(it);
            } else if (mSelect == 7) {
                Intent it = new Intent(this, McuSetupAppMode.class);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(it);
            }
            // Returns without redrawing, since launching a screen does not change the menu.
            return;
        }

        // '2' or 'B' moves up and '8' or 'C' moves down, clamped at 0 and MAX-1; any other key
        // leaves mSelect as it is and only redraws.
        if (key.charAt(0) == '2' || key.charAt(0) == 'B') {
            if (mSelect > 0) {
                mSelect--;
            }
        } else if (key.charAt(0) == '8' || key.charAt(0) == 'C') {
            if (mSelect + 1 < MAX) {
                mSelect++;
            }
        }
        show();
    }

    private void show() {
        // three entries are shown per page
        int start = (mSelect / 3) * 3;
        int end = (mSelect / 3 + 1) * 3;
        for (int i = 0; i < MAX; i++) {
            if (i < start || i >= end) {
                mApp[i].setVisible(View.GONE);
            } else {
                mApp[i].setVisible(View.VISIBLE);
            }
        }
        // Row within the page times 16, so mSelect 4 gives 16 and mSelect 6 gives 0.
        mHand.y = (mSelect % 3) * 16;
        // Below 3 only the down arrow shows; at 6 or above (mSelect + 3 > 8) only the up arrow
        // shows; for 3..5 both show.
        if (mSelect - 3 < 0) {
            mUp.setVisible(View.GONE);
            mDown.setVisible(View.VISIBLE);
        } else if (mSelect + 3 > MAX) {
            mUp.setVisible(View.VISIBLE);
            mDown.setVisible(View.GONE);
        } else {
            mUp.setVisible(View.VISIBLE);
            mDown.setVisible(View.VISIBLE);
        }

        draw();
    }
}
