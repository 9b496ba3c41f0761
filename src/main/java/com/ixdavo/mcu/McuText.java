/*
 * Text element whose load reads only x and y from the style; its text is set in code with setText
 * and drawn through one of two McuFB text routines.
 */
package com.ixdavo.mcu;

public class McuText extends McuObject {
    public int mFont = 0;//0: drawText, otherwise drawText2
    public Boolean mUnder = false;
    public String text = "";

    public McuText(McuLabel c) {
        super(c);
    }

    public void setText(String s) {
        text = s;
    }

    @Override
    public void load(String url) {
        // Without an owning screen the position stays at 0,0.
        if (null == mCtx) return;
        x = mCtx.mStyle.getInt(url + "/x", 0);
        y = mCtx.mStyle.getInt(url + "/y", 0);
    }

    @Override
    public void draw() {
        if (mFont == 0) {
            McuFB.drawText(x, y, text, mUnder);
        } else {
            McuFB.drawText2(x, y, text, mUnder);
        }
    }
}
