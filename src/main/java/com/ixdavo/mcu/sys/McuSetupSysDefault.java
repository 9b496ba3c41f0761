package com.ixdavo.mcu.sys;

import android.os.Bundle;

import com.ixdavo.mcu.McuBitmap;
import com.ixdavo.mcu.McuLabel;
import com.ixdavo.mcu.McuText;
import com.ixdavo.misc.Sound;
import com.ixdavo.misc.SysAccess;
import com.ixdavo.misc.SysCard;
import com.ixdavo.misc.forward.ForwardHelper;
import com.ixdavo.panel.R;
import com.ixdavo.v700.sys;

public class McuSetupSysDefault extends McuLabel {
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
		
		load("/setup/sys/default");

		mBkg.load("/style/bkg");
		add(mBkg);
		
		mInput.load("/style/input");
		add(mInput);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		data = "";
		mInput.setText("");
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
		}
		
		else if (key.charAt(0) == '#') { // OK
			// Any other entry, including 0 or nothing typed, leaves the settings untouched and
			// closes the screen. After a reset the screen stays open and plays the success prompt.
			if (data.equals("1")) {
				// Each store is reset before it is saved, so the saved state is the reset state.
				SysAccess.reset();
				SysAccess.save();
				SysCard.INSTANCE.reset();
				SysCard.INSTANCE.save();
				ForwardHelper.INSTANCE.reset();
				sys.reset();
				sys.save();
				Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null);
			} else {
				finish();
			}
		}
		
		else if (key.charAt(0) >= '0' && key.charAt(0) <= '1') {
			data = key;
			mInput.setText(data);
			show();
		}
	}
	
	private void show() {
		draw();
	}
}
