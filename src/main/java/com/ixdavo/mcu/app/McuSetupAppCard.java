/*
 * Enrolls cards for a room. The keypad enters a room number of up to four digits, and '#' switches
 * to a waiting mode. onTimer then polls sys.mqResult.v170.card for a card that has been read and
 * stores it under that room through SysCard. The mode field links the two steps: digits are
 * accepted only in mode 0, and cards are processed only in mode 1.
 */
package com.ixdavo.mcu.app;

import android.os.Bundle;

import com.ixdavo.mcu.McuBitmap;
import com.ixdavo.mcu.McuLabel;
import com.ixdavo.mcu.McuText;
import com.ixdavo.misc.CardData;
import com.ixdavo.misc.Sound;
import com.ixdavo.misc.SysCard;
import com.ixdavo.panel.R;
import com.ixdavo.panel.WakeTask;
import com.ixdavo.v700.sys;

public class McuSetupAppCard extends McuLabel {
    private McuBitmap mBkg = new McuBitmap(this);
    private McuText mInput = new McuText(this);
    private McuText mCard = new McuText(this);
    private String data = "";
    /**
     * 0 while the room number is typed, 1 once '#' has accepted it; onStart sets it back to 0.
     */
    private int mode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mcu);

        load("/setup/app/card");

        mBkg.load("/style/bkg");
        add(mBkg);

        mInput.load("/style/input");
        add(mInput);

        mCard.load("/style/card");
        add(mCard);
    }

    @Override
    public void onStart() {
        super.onStart();
        mInput.setText("");
        mCard.setText("");
        data = "";
        mode = 0;
        // Clearing the slot here keeps a card read before the screen opened from being enrolled.
        sys.mqResult.v170.card = null;
        show();
    }

    @Override
    public void onTimer() {
        super.onTimer();
        if (mode == 1) {
            if (sys.mqResult.v170.card != null) {
                String c = sys.mqResult.v170.card;
                // A card is added only when verify returns null for it; any other card is dropped
                // without a sound.
                if (SysCard.INSTANCE.verify(c) == null) {
                    // The local int shadows the field, which is why the field is named in full.
                    // For example "1203" parses to 1203, so 12 and 3 are passed with the building
                    // and unit to getRoomId.
                    int data = Integer.parseInt(McuSetupAppCard.this.data);
                    SysCard.INSTANCE.add(new CardData(SysCard.INSTANCE.getRoomId(sys.talk.building, sys.talk.unit, data / 100, data % 100), c, "", 0), true);
                    Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null);
                    mCard.setText(c);
                    draw();
                    WakeTask.acquire();
                }
                // The slot is cleared whether or not the card was added, so each reading is
                // handled once. mode stays 1, so later cards go to the same room.
                sys.mqResult.v170.card = null;
            }
        }
    }

    @Override
    public void onKey(String key) {
        super.onKey(key);

        if (key.charAt(0) == '*') {
            finish();
            return;
        } else if (key.charAt(0) == '#') {
            // With no digits typed, '#' shows an error and stays in mode 0.
            if (data.length() > 0) {
                mode = 1;
                mCard.setText("OK...");
            } else {
                mCard.setText("ERR...");
            }
        } else if (mode == 0 && key.charAt(0) >= '0' && key.charAt(0) <= '9') {
            if (data.length() < 4) {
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
