/*
 * Base drawable with a position and a visibility code, bound to its McuLabel; load and draw do
 * nothing here.
 */
package com.ixdavo.mcu;

public class McuObject {
    public int x = 0;
    public int y = 0;
    public int visible = 0;
    protected McuLabel mCtx;

    public McuObject(McuLabel c) {
        mCtx = c;
    }

    public void setVisible(int s) {
        visible = s;
    }

    public void load(String url) {
    }

    public void draw() {
    }
}
