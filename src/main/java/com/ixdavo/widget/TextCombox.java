/*
 * An option control built on TextBase that shows mItems[mSelect]. While editing, "2"/"B" steps
 * back and "8"/"C" steps forward, wrapping at both ends. Other keys go to TextBase, where "#"
 * keeps the option and "*" brings back the one saved when editing began.
 */
package com.ixdavo.widget;

import android.content.Context;
import android.util.AttributeSet;

/** Option control: while editing "2"/"B" and "8"/"C" step through the options, "#" keeps one. */
public class TextCombox extends TextBase {
    public int mSelect = 0;
    private String[] mItems = new String[0];
    private int mOld = 0;

    public TextCombox(Context context) {
        super(context);
    }

    public TextCombox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextCombox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTextArray(String[] items) {
        mItems = items != null ? items : new String[0];
        // Reapplies the current index so the text matches the new array; an index outside it shows
        // an empty text.
        setSelect(mSelect);
    }

    public void setSelect(int select) {
        mSelect = select;
        setText(select >= 0 && select < mItems.length ? mItems[select] : "");
    }

    @Override
    protected void onStartEdit() {
        mOld = mSelect;
    }

    @Override
    public void doKey(String key) {
        if (key == null || key.isEmpty()) return;
        char c = key.charAt(0);
        if (mItems.length > 0 && (c == '2' || c == 'B')) {
            // Adding the length before subtracting keeps the result non-negative: with 3 options
            // and mSelect 0, (0 + 3 - 1) % 3 = 2, the last one.
            setSelect((mSelect + mItems.length - 1) % mItems.length);
        } else if (mItems.length > 0 && (c == '8' || c == 'C')) {
            setSelect((mSelect + 1) % mItems.length);
        } else {
            super.doKey(key);
        }
    }

    @Override
    protected void onLeaveEdit() {
        // Moving the focus away discards any stepping and shows the option saved at the start.
        setSelect(mOld);
    }

    @Override
    protected void onFinishEdit(boolean ok) {
        if (!ok) setSelect(mOld);
    }
}
