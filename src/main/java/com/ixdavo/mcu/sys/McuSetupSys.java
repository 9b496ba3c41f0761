/*
 * Shows a keypad-driven menu of eight setup entries, three per page, and opens the matching setup
 * Activity when the selection is confirmed. onCreate builds the background, the eight entry
 * bitmaps, a pointer and up and down arrows. onKey either changes the selection index mSelect or
 * launches an Activity. show() then works out from mSelect which page, pointer row and arrows are
 * visible before drawing. mSelect is the one piece of state that onKey and show() share.
 */
package com.ixdavo.mcu.sys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixdavo.mcu.McuBitmap;
import com.ixdavo.mcu.McuLabel;
import com.ixdavo.panel.R;

public class McuSetupSys extends McuLabel {
	//////////////////////////////////////////////////////////////////////////
	// View
	//////////////////////////////////////////////////////////////////////////
	private McuBitmap mBkg = new McuBitmap(this);

	//////////////////////////////////////////////////////////////////////////
	// Menu
	//////////////////////////////////////////////////////////////////////////
	private static final int MAX = 8;
	/**
	 * Index i here is the same number mSelect uses in onKey, so the load order below must stay in
	 * step with the order of the Activity branches there.
	 */
	private McuBitmap[] mApp = new McuBitmap[MAX];
	/**
	 * Kept within 0..MAX-1 by the clamps in onKey, so show() and the Activity branches never see
	 * an index outside the array.
	 */
	private int mSelect = 0;
	private McuBitmap mHand = new McuBitmap(this);
	private McuBitmap mUp = new McuBitmap(this);
	private McuBitmap mDown = new McuBitmap(this);

	//////////////////////////////////////////////////////////////////////////
	// Activity
	//////////////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mcu);
		
		load("/setup/sys");
	
		mBkg.load("/style/bkg");
		add(mBkg);

		for (int i = 0; i < MAX; i++) {
			mApp[i] = new McuBitmap(this);
			add(mApp[i]);
		}
		
		mApp[0].load("/style/device");
		mApp[1].load("/style/addr");
		mApp[2].load("/style/ip");
		mApp[3].load("/style/mask");
		mApp[4].load("/style/gateway");
		mApp[5].load("/style/server");
		mApp[6].load("/style/default");
		mApp[7].load("/style/reset");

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
		show();
	}

	@Override
	public void onKey(String key) {
		super.onKey(key);
		
		// Only the first character of key is tested, so key must be non-empty.
		if (key.charAt(0) == '*') { // Cancel
			finish();
			return;
		}
		
		// Each branch starts the Activity for the entry at mSelect while this menu stays open; the
		// early return skips the redraw because the selection did not change.
		if (key.charAt(0) == '#') { // OK
			if (mSelect == 0) {
				Intent it = new Intent(this, McuSetupSysDevice.class);
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(it);
			}
			
			else if (mSelect == 1) {
				Intent it = new Intent(this, McuSetupSysAddr.class);
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(it);
			}
			
			else if (mSelect == 2) {
				Intent it = new Intent(this, McuSetupSysIP.class);
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(it);
			}
			
			else if (mSelect == 3) {
				Intent it = new Intent(this, McuSetupSysMask.class);
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(it);
			}
			
			else if (mSelect == 4) {
				Intent it = new Intent(this, McuSetupSysGateway.class);
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(it);
			}
			
			else if (mSelect == 5) {
				Intent it = new Intent(this, McuSetupSysServer.class);
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(it);
			}
			
			else if (mSelect == 6) {
				Intent it = new Intent(this, McuSetupSysDefault.class);
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(it);
			}
			
			else if (mSelect == 7) {
				Intent it = new Intent(this, McuSetupSysReset.class);
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(it);
			}
			return;
		}

		// Up and Down stop at the ends instead of wrapping: at 0 Up does nothing, and at 7 Down
		// does nothing.
		if (key.charAt(0) == '2' || key.charAt(0) == 'B') { // UP
			if (mSelect > 0) --mSelect;
		}

		else if (key.charAt(0) == '8' || key.charAt(0) == 'C') { // Down
			if (mSelect + 1 < MAX) ++mSelect;
		}

		// Keys other than the ones above also reach here and just redraw without changing the
		// selection.
		show();
	}
	
	private void show() {
		// Integer division rounds down to the first index of the page of three. For example,
		// mSelect 4 gives top 3 and bottom 6, so entries 3 to 5 are visible and the rest are GONE.
		int top = mSelect / 3 * 3;
		int bottom = top + 3;
		
		for (int i = 0; i < MAX; ++i) {
			if ( i >= top && i < bottom)
				mApp[i].setVisible(View.VISIBLE);
			else
				mApp[i].setVisible(View.GONE);
		}

		// The pointer moves 16 units per row within the page; mSelect 4 puts it on row 1 at y 16.
		mHand.y = (mSelect % 3) * 16;
		
		// Selections 0 to 2 form the first page, so only the down arrow shows.
		if (mSelect - 3 < 0) {
			mUp.setVisible(View.GONE);
			mDown.setVisible(View.VISIBLE);
		}
		
		else if (mSelect + 3 > MAX) {
			// Reached for mSelect 6 or 7, since 6 + 3 = 9 > 8; this last page holds only two
			// entries, so only the up arrow shows.
			mUp.setVisible(View.VISIBLE);
			mDown.setVisible(View.GONE);
		}
		
		else {
			// Middle page, selections 3 to 5, where both directions are possible.
			mUp.setVisible(View.VISIBLE);
			mDown.setVisible(View.VISIBLE);
		}
		
		draw();
	}
}
