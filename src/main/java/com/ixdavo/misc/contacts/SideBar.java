/*
 * Draws a fixed column of 27 labels, A to Z then #, each in an equal band of the view's height.
 * setSelectedLetter stores one label and redraws, so that label shows yellow and bold and the rest
 * white.
 */
package com.ixdavo.misc.contacts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** A-Z index beside the contact list; the letter of the first visible contact is highlighted. */
public class SideBar extends View {
    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mSelected = null;

    public SideBar(Context context) {
        this(context, null);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setSelectedLetter(String letter) {
        mSelected = letter;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: a 540-pixel-tall view gives 20-pixel bands.
        float cell = (float) getHeight() / LETTERS.length;
        // Text size is the smaller of 80% of the band and 80% of the width; 20-pixel bands in a
        // 40-pixel-wide bar give 16.
        mPaint.setTextSize(Math.min(cell * 0.8f, getWidth() * 0.8f));
        for (int i = 0; i < LETTERS.length; i++) {
            // equalsIgnoreCase returns false for null, so a null or unmatched selection highlights
            // nothing.
            boolean selected = LETTERS[i].equalsIgnoreCase(mSelected);
            mPaint.setColor(selected ? Color.YELLOW : Color.WHITE);
            mPaint.setFakeBoldText(selected);
            // The baseline sits 80% down each band and x is centred by the constructor's CENTER
            // alignment; in the example, A is drawn at y=16.
            canvas.drawText(LETTERS[i], getWidth() / 2f, cell * i + cell * 0.8f, mPaint);
        }
    }
}
