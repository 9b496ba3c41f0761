package com.ixdavo.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Number entry. mText is the text being edited; text the owner puts in mText before editing
 * starts (onEdit) stays as a fixed prefix. Mode 1 is an IPv4 address: "#" moves to the next octet
 * and finishes on the last (mIpIdx 3). Modes 2 and 3 are room numbers of the wall rules
 * (building-unit-room and building-room): "#" adds the "-" between the parts, then finishes.
 * A finish keeps the text shown: what was typed, or what the owner set while editing (a card read).
 */
public class TextEdit extends TextBase {
    public String mText = "";
    public int mMode = 0;
    public String[] mIp = {"", "", "", ""};
    public int mIpIdx = 0;
    private int mLength = 0;
    private CharSequence mOld = "";

    public TextEdit(Context context) {
        super(context);
    }

    public TextEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextEdit(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public void setLength(int length) {
        mLength = length;
    }

    @Override
    protected void onStartEdit() {
        mOld = getText();
        mText = "";
        mIp = new String[]{"", "", "", ""};
        mIpIdx = 0;
        // An IP shows its octets at once; other text keeps the value shown until the first key.
        if (mMode == 1) show();
    }

    @Override
    public void doKey(String key) {
        if (key == null || key.isEmpty()) return;
        char c = key.charAt(0);
        if (c >= '0' && c <= '9') {
            if (mMode == 1) {
                if (mIp[mIpIdx].length() < 3) mIp[mIpIdx] += c;
            } else if (mLength <= 0 || mText.length() < mLength) {
                mText += c;
            }
            show();
        } else if (c == '#' && mMode == 1 && mIpIdx < 3) {
            mIpIdx++;
            show();
        } else if (c == '#' && (mMode == 2 || mMode == 3) && needDash()) {
            mText += "-";
            show();
        } else {
            super.doKey(key);
        }
    }

    /** Another "-" is due while the parts typed are fewer than the rule has and the last is not empty. */
    private boolean needDash() {
        int dashes = mText.length() - mText.replace("-", "").length();
        int max = mMode == 2 ? 2 : 1;
        return dashes < max && !mText.isEmpty() && !mText.endsWith("-")
                && (mLength <= 0 || mText.length() < mLength);
    }

    private void show() {
        if (mMode == 1) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 4; i++) {
                if (i > 0) sb.append('.');
                sb.append(mIp[i]);
                if (i == mIpIdx) sb.append('_');
            }
            setText(sb.toString());
        } else {
            setText(mText);
        }
    }

    @Override
    protected void onLeaveEdit() {
        setText(mOld);
    }

    @Override
    protected void onFinishEdit(boolean ok) {
        if (!ok) {
            setText(mOld);
        } else if (mMode == 1) {
            setText(mIp[0] + "." + mIp[1] + "." + mIp[2] + "." + mIp[3]);
        }
    }
}
