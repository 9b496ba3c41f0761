/*
 * Screen for editing the talk server's IPv4 address as four numeric fields, driven by keypad keys.
 * onStart fills the fields from sys.talk.server and puts the cursor on the last field. In onKey,
 * digits replace the text of the selected field. '#' moves the cursor one field left, or, on the
 * first field or when nothing was typed, validates the address and stores it. '*' leaves.
 */
package com.ixdavo.mcu.sys;

import android.os.Bundle;

import com.ixdavo.mcu.McuBitmap;
import com.ixdavo.mcu.McuLabel;
import com.ixdavo.mcu.McuText;
import com.ixdavo.misc.Sound;
import com.ixdavo.panel.R;
import com.ixdavo.v700.sys;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

public class McuSetupSysServer extends McuLabel {
	private McuBitmap mBkg = new McuBitmap(this);
	/**
	 * One text widget per octet; index 0 is the leftmost.
	 */
	private McuText[] mIP = new McuText[4];
	/**
	 * Index of the field being edited. It counts down from 3 to 0, so octets are entered right to
	 * left.
	 */
	private int select = 3;
	/**
	 * data holds the digits, at most three, typed into the selected field since the cursor last
	 * moved.
	 */
	private String ip, data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mcu);
		this.load("/setup/sys/server");
		mBkg.load("/style/bkg");
		this.add(mBkg);
		for (int i = 0; i < 4; i++) {
			mIP[i] = new McuText(this);
			this.add(mIP[i]);
		}
		mIP[0].load("/style/ip0");
		mIP[1].load("/style/ip1");
		mIP[2].load("/style/ip2");
		mIP[3].load("/style/ip3");
	}

	@Override
	public void onStart() {
		super.onStart();
		ip = sys.talk.server;
		try {
			byte[] p = InetAddress.getByName(ip).getAddress();
			for (int i = 0; i < 4; i++) {
				int x = p[i];
				// Masking turns the signed byte into 0-255; for example, byte -64 becomes 192.
				x &= 0xFF;
				mIP[i].setText(String.valueOf(x));
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		mIP[3].mUnder = true;
		data = "";
		select = 3;
		this.show();
	}

	@Override
	public void onTimer() {
		super.onTimer();
	}

	@Override
	public void onKey(String key) {
		super.onKey(key);
		if (key.charAt(0) == '*') {
			this.finish();
			return;
		} else if (key.charAt(0) == '#') {
			// Saving happens on the leftmost field or whenever '#' follows no digits, so pressing
			// '#' at once on field 3 keeps the other three octets as they were.
			if (select == 0 || data.length() == 0) {
				ip = mIP[0].text + "." + mIP[1].text + "." + mIP[2].text + "."	+ mIP[3].text;
				if (ipValidate(ip) == true) {
					sys.talk.server = ip;
					sys.save();
					Sound.play(Sound.modify_success,false,Sound.VOLUME_TYPE_PROMPT,null);
				}else {
					Sound.play(Sound.modify_failed,false,Sound.VOLUME_TYPE_PROMPT,null);
				}
			} else {
				if (select > 0) {
					mIP[select].mUnder = false;
					select--;
					mIP[select].mUnder = true;
				}
				data = "";
			}
		} else if ((key.charAt(0) >= '0' && key.charAt(0) <= '9')) {
			if (data.length() < 3) {
				data = data + key;
				mIP[select].setText(data);
			}
		}
		this.show();
	}

	private Boolean ipValidate(String ip) {
		String regex = "((25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]\\d|\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]\\d|\\d)";
		if (!ip.matches(regex)) {
			return false;
		}
		int n = 0;
		StringTokenizer tk = new StringTokenizer(ip, ".");
		for (int i = 0; i < 4; i++) {
			String val = tk.nextToken();
			if (Integer.parseInt(val) == 0) {
				n++;
			}
		}
		if (n >= 4) {
			return false;
		}
		return true;
	}

	private void show() {
		this.draw();
	}
}
