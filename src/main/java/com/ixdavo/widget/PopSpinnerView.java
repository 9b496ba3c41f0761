/*
 * A drop-down selector drawn as a row holding a single-line text and a "▼" arrow, where tapping
 * the row opens a list anchored beneath it. init must run first to store the entry count, list
 * width and NameFilter. Each tap rebuilds the entry names by asking the filter for indexes 0 to
 * count-1 and shows them in a modal ListPopupWindow. Picking an entry records its index, shows its
 * name, closes the list and then tells the OnDoItemClickListener.
 */
package com.ixdavo.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Drop-down selector of the touch setup screens: the chosen entry's text and an arrow; a tap opens
 * a list of count entries, named through the NameFilter, popupWidth pixels wide.
 */
public class PopSpinnerView extends LinearLayout {
    public interface NameFilter {
        String filter(int position);
    }

    public interface OnDoItemClickListener {
        void onDoItemClick(int position);
    }

    private final TextView mText;
    private final TextView mArrow;
    private int mCount = 0;
    private int mPopupWidth = 0;
    private NameFilter mFilter;
    private OnDoItemClickListener mListener;
    private int mSelectIndex = 0;

    public PopSpinnerView(Context context) {
        this(context, null);
    }

    public PopSpinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mText = new TextView(context);
        mText.setTextColor(Color.WHITE);
        mText.setSingleLine(true);
        // Width 0 with weight 1 lets the text take all space the arrow leaves, so the arrow stays
        // at the right edge.
        addView(mText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        mArrow = new TextView(context);
        mArrow.setText("\u25BC");
        mArrow.setTextColor(Color.WHITE);
        addView(mArrow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setClickable(true);
        setOnClickListener(v -> showPopup());
    }

    /**
     * A count of 0 or less, or a null filter, makes a tap do nothing (see showPopup); popupWidth
     * of 0 or less means the list is as wide as this view.
     */
    public void init(int count, int popupWidth, NameFilter filter) {
        mCount = count;
        mPopupWidth = popupWidth;
        mFilter = filter;
    }

    public void setOnDoClickListener(OnDoItemClickListener listener) {
        mListener = listener;
    }

    public int getSelectIndex() {
        return mSelectIndex;
    }

    /**
     * This only records the index; the shown text changes only through setContent or a pick from
     * the list.
     */
    public void setSelectIndex(int index) {
        mSelectIndex = index;
    }

    public void setContent(String text) {
        mText.setText(text);
    }

    public TextView getView() {
        return mText;
    }

    public void setTextColor(int color) {
        mText.setTextColor(color);
        mArrow.setTextColor(color);
    }

    private void showPopup() {
        if (!isEnabled() || mCount <= 0 || mFilter == null) return;
        List<String> names = new ArrayList<>();
        // Names are asked for again on every open, so a filter whose answers change shows the new
        // names on the next tap.
        for (int i = 0; i < mCount; i++) names.add(mFilter.filter(i));
        ListPopupWindow popup = new ListPopupWindow(getContext());
        popup.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
        popup.setAnchorView(this);
        // For example, init(5, 0, f) on a 300 px wide view gives a 300 px list.
        popup.setWidth(mPopupWidth > 0 ? mPopupWidth : getWidth());
        popup.setModal(true);
        // The index and text are set before the listener runs, so a listener calling
        // getSelectIndex sees the new position.
        popup.setOnItemClickListener((parent, view, position, id) -> {
            mSelectIndex = position;
            setContent(names.get(position));
            popup.dismiss();
            if (mListener != null) mListener.onDoItemClick(position);
        });
        popup.show();
    }
}
