package com.ixdavo.mcu.sys;

import android.os.Bundle;

import com.ixdavo.mcu.McuBitmap;
import com.ixdavo.mcu.McuLabel;
import com.ixdavo.mcu.McuText;
import com.ixdavo.misc.Sound;
import com.ixdavo.panel.R;
import com.ixdavo.v700.sys;

public class McuSetupSysDevice extends McuLabel {
	//////////////////////////////////////////////////////////////////////////
	// View
	//////////////////////////////////////////////////////////////////////////
	private McuBitmap mBkg = new McuBitmap(this);
	private McuText mInput = new McuText(this);
	
	//////////////////////////////////////////////////////////////////////////
	// Data
	//////////////////////////////////////////////////////////////////////////
	private String data = "";

	//////////////////////////////////////////////////////////////////////////
	// Activity
	//////////////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mcu);

		load("/setup/sys/device");

		mBkg.load("/style/bkg");
		add(mBkg);
		
		mInput.load("/style/input");
		add(mInput);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		String s = String.valueOf(sys.panel.index);
		mInput.setText(s);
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
		
		// Skipped when the field text is empty, so '#' then only redraws.
		if (key.charAt(0) == '#' && mInput.text.length() > 0) {
			int i = Integer.parseInt(mInput.text);
			// Zero is refused with the failure prompt, while any positive value is stored and
			// saved. For example, keys 0, 7 and then '#' store 7.
			if (i > 0) {
				sys.panel.index = i;
				sys.save();
				Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null);
			} else {
				Sound.play(Sound.modify_failed, false, Sound.VOLUME_TYPE_PROMPT, null);
			}
		}
		
		else if (key.charAt(0) >= '0' && key.charAt(0) <= '9') {
			// At most two digits are collected; further digits are ignored.
			if (data.length() < 2) {
				data += key;
				mInput.setText(data);
			}
		}
		
		show();
	}
	
	private void show() {
		draw();
	}
}
