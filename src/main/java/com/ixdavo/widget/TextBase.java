package com.ixdavo.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Key-driven form control of the keypad setup screens. Focus 0 is normal, 1 selected, 2 editing;
 * while editing the screen hands every key to doKey, "#" confirms and "*" cancels.
 */
public class TextBase extends AppCompatTextView {
    public interface OnFinishListener {
        void onFinish(boolean ok);
    }

    public interface OnEditListener {
        void onEdit();
    }

    public interface OnDoClickListener {
        void onDoClick(String key);
    }

    private static final int COLOR_SELECTED = 0x802196F3;
    private static final int COLOR_EDITING = 0xC0FF9800;

    protected int mFocus = 0;
    protected OnFinishListener mOnFinishListener;
    protected OnEditListener mOnEditListener;
    protected OnDoClickListener mOnDoClickListener;

    public TextBase(Context context) {
        super(context);
    }

    public TextBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isEdit() {
        return mFocus == 2;
    }

    public void setFocus(int state) {
        if (state == 2 && !isEnabled()) state = 1;
        boolean start = state == 2 && mFocus != 2;
        boolean leave = state != 2 && mFocus == 2;
        mFocus = state;
        setBackgroundColor(state == 2 ? COLOR_EDITING : state == 1 ? COLOR_SELECTED : Color.TRANSPARENT);
        if (start) {
            onStartEdit();
            if (mOnEditListener != null) mOnEditListener.onEdit();
        } else if (leave) {
            onLeaveEdit();
        }
    }

    /** Handles a key while editing; subclasses add their own keys and call finish. */
    public void doKey(String key) {
        if (key == null || key.isEmpty()) return;
        if (key.charAt(0) == '#') {
            finish(true);
        } else if (key.charAt(0) == '*') {
            finish(false);
        }
    }

    /** Passes every key pressed on this control to its listener, editing or not. */
    public void doClick(String key) {
        if (mOnDoClickListener != null && key != null && !key.isEmpty()) mOnDoClickListener.onDoClick(key);
    }

    public void setOnFinishListener(OnFinishListener l) {
        mOnFinishListener = l;
    }

    public void setOnEditListener(OnEditListener l) {
        mOnEditListener = l;
    }

    public void setOnDoClickListener(OnDoClickListener l) {
        mOnDoClickListener = l;
    }

    protected void onStartEdit() {
    }

    /** Left editing without a finish (the screen moved the focus): the shown value stays. */
    protected void onLeaveEdit() {
    }

    /** Ends editing; ok false restores the value from before editing. */
    protected void finish(boolean ok) {
        mFocus = 1;
        setBackgroundColor(COLOR_SELECTED);
        onFinishEdit(ok);
        if (mOnFinishListener != null) mOnFinishListener.onFinish(ok);
    }

    protected void onFinishEdit(boolean ok) {
    }
}
