/*
 * Base for setup screens driven by key strings: subclasses register TextBase controls with add,
 * and processOnKey moves a single selection among them. A control in edit mode receives keys
 * directly; otherwise '*' closes the screen, '2'/'B' and '8'/'C' move up and down, optionally
 * wrapping, and '#' activates the current control.
 */
package com.ixdavo.setup;

import android.view.KeyEvent;

import com.ixdavo.panel.BaseLabel;
import com.ixdavo.widget.TextBase;

public class SetupBaseLabel extends BaseLabel {
    protected TextBase mCtrl[];
    protected int mMax;
    protected int mSelect;
    protected boolean isLoopSelect;
    protected int pageMax;
    protected int pageIndex;

    public SetupBaseLabel() {
        // 64 slots, but add needs mMax + 1 < length, so at most 63 controls are kept.
        mCtrl = new TextBase[64];
        mMax = 0;
        mSelect = 0;
        isLoopSelect = false;
        pageMax = 1;
        pageIndex = 0;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Hardware back is consumed, so '*' is the key path out.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onKey(String k) {
        super.onKey(k);
        processOnKey(k);
    }

    protected void processOnKey(String k) {
        // An editing control takes every key, including navigation keys.
        if (mCtrl[mSelect] != null && mCtrl[mSelect].isEdit()) {
            mCtrl[mSelect].doKey(k);
            return;
        }
        if (k.charAt(0) == '*') {
            finish();
        } else if (k.charAt(0) == '2' || k.charAt(0) == 'B') {
            if (isLoopSelect) {
                // Wrapping up from index 0 with 5 controls gives (5) - 1 = 4.
                setFocus((mSelect > 0 ? mSelect : mMax) - 1);
            } else {
                if (mSelect > 0) {
                    setFocus(mSelect - 1);
                }
            }
        } else if (k.charAt(0) == '8' || k.charAt(0) == 'C') {
            if (isLoopSelect) {
                // Wrapping down from index 4 with 5 controls gives (4 + 1) % 5 = 0.
                setFocus((mSelect + 1) % mMax);
            } else {
                if (mSelect + 1 < mMax) {
                    setFocus(mSelect + 1);
                }
            }
        } else if (k.charAt(0) == '#') {
            if (mCtrl[mSelect] != null) {
                // State 2 differs from setFocus's 1 (selected) and 0 (unselected).
                mCtrl[mSelect].setFocus(2);
            }
        }
    }

    protected void setFocus(int s) {
        for (int i = 0; i < mMax; i++) {
            if (i == s)
                mCtrl[i].setFocus(1);
            else
                mCtrl[i].setFocus(0);
        }
        mSelect = s;
    }

    protected void add(TextBase v) {
        for (int i = 0; i < mMax; i++) {
            // Duplicates are detected by reference and ignored.
            if (mCtrl[i] == v) return;
        }
        if (mMax + 1 < mCtrl.length) {
            mCtrl[mMax++] = v;
        }
    }

    public void setLoopSelect(boolean b) {
        this.isLoopSelect = b;
    }

    protected void setPageMax(int m) {
        this.pageMax = m;
    }

    protected void loadPageByIndex(int p) {
        // Only the count is reset; old entries stay in the array until add overwrites them.
        mMax = 0;
    }
}
