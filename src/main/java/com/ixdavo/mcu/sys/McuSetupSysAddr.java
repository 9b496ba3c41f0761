package com.ixdavo.mcu.sys;

import android.os.Bundle;

import com.ixdavo.mcu.McuBitmap;
import com.ixdavo.mcu.McuLabel;
import com.ixdavo.mcu.McuText;
import com.ixdavo.misc.Sound;
import com.ixdavo.panel.R;
import com.ixdavo.v700.sys;

public class McuSetupSysAddr extends McuLabel {
	//////////////////////////////////////////////////////////////////////////
	// View
	//////////////////////////////////////////////////////////////////////////
	private McuBitmap mBkg = new McuBitmap(this);
	private McuText mUnit = new McuText(this);
	private McuText mBuild = new McuText(this);
	
	//////////////////////////////////////////////////////////////////////////
	// Data
	//////////////////////////////////////////////////////////////////////////
	private String data = "";
	/**
	 * 0 while typing the unit, 1 while typing the building; data holds the digits typed into the
	 * current field since it became active.
	 */
	private int select = 0;

	//////////////////////////////////////////////////////////////////////////
	// Activity
	//////////////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mcu);

		load("/setup/sys/addr");

		mBkg.load("/style/bkg");
		add(mBkg);
	
		mUnit.load("/style/unit");
		add(mUnit);
		
		mBuild.load("/style/build");
		add(mBuild);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		String s = String.valueOf(sys.talk.unit);
		mUnit.setText(s);
		// Marks the unit field as the one digits go to first.
		mUnit.mUnder = true;
		
		s = String.valueOf(sys.talk.building);
		mBuild.setText(s);
		show();
	}
	
	@Override
	public void onTimer() {
		super.onTimer();
	}

	@Override
	public void onKey(String key) {
		super.onKey(key);
		
		if (key.charAt(0) == '*') { // Cancel
			finish();
			return;
		}
		
		if (key.charAt(0) == '#') {
			if (select == 0) { 
				// Clearing data makes the first building digit replace the shown value instead of
				// being appended to it.
				data = "";
				select = 1;
				mUnit.mUnder = false;
				mBuild.mUnder = true;
			}
			
			else if (select == 1) {
				// Both texts are parsed, so a field left untouched keeps the value loaded in
				// onStart.
				int build = Integer.parseInt(mBuild.text);
				int unit = Integer.parseInt(mUnit.text);
				// Building must be non-zero and unit below 100; otherwise nothing is saved and the
				// failure prompt plays.
				if (build != 0 && unit < 100) {
					sys.talk.building = build;
					sys.talk.unit = unit;
					sys.save();
					Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null);
				} else {
					Sound.play(Sound.modify_failed, false, Sound.VOLUME_TYPE_PROMPT, null);
				}
			}
		}
		
		else if (key.charAt(0) >= '0' && key.charAt(0) <= '9') {
			if (select == 0) {
				// The unit takes up to two digits, and a third digit jumps to building and becomes
				// its first digit. For example, keys 1, 2, 5 give unit 12 and building 5.
				if (data.length() < 2) {
					data += key;
					mUnit.setText(data);
				}
				
				else {
					select = 1;
					data = key;
					mUnit.mUnder = false;
					mBuild.mUnder = true;
					mBuild.setText(data);
				}
			}
			
			else if (select == 1) {
				// Building takes at most three digits; further digits are ignored.
				if (data.length() < 3) {
					data += key;
					mBuild.setText(data);
				}
			}
		}
		
		show();
	}
	
	private void show() {
		draw();
	}
}
