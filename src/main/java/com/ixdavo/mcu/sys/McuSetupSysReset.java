/*
 * Two-choice confirmation screen on the MCU LCD: the background and the input field are set up
 * from their style entries, and each change is shown through McuLabel's draw. The last '0' or '1'
 * pressed is the choice; any other digit is ignored, and '*' leaves at once.
 */
package com.ixdavo.mcu.sys;

import android.os.Bundle;

import com.ixdavo.mcu.McuBitmap;
import com.ixdavo.mcu.McuLabel;
import com.ixdavo.mcu.McuText;
import com.ixdavo.panel.R;
import com.ixdavo.v700.utils;

/**
 * Restart screen. Pressing '1' then '#' restarts the device. '#' with '0' or with no choice
 * closes the screen.
 */
public class McuSetupSysReset extends McuLabel {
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

		// Loads this screen's own entry before its views are loaded and added.
		load("/setup/sys/reset");

		mBkg.load("/style/bkg");
		add(mBkg);

		mInput.load("/style/input");
		add(mInput);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Cleared on every start, so reopening the screen never keeps an earlier choice.
		data = "";
		mInput.setText("");
		draw();
	}

	@Override
	public void onKey(String key) {
		super.onKey(key);

		if (key.charAt(0) == '*') { // Cancel
			finish();
		}

		else if (key.charAt(0) == '#') { // OK
			if (data.equals("1")) {
				utils.reboot();
			} else {
				finish();
			}
		}

		else if (key.charAt(0) >= '0' && key.charAt(0) <= '1') {
			// The key replaces the choice rather than adding to it: '1', '0', '#' closes the
			// screen, while '0', '1', '#' restarts the device.
			data = key;
			mInput.setText(data);
			draw();
		}
	}
}
