package com.ixdavo.mcu.sys;

import android.os.Bundle;

import com.ixdavo.mcu.McuBitmap;
import com.ixdavo.mcu.McuLabel;
import com.ixdavo.mcu.McuText;
import com.ixdavo.misc.Sound;
import com.ixdavo.panel.R;
import com.ixdavo.v700.dmsg;
import com.ixdavo.v700.dxml;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

public class McuSetupSysMask extends McuLabel {
	//////////////////////////////////////////////////////////////////////////
	// View
	//////////////////////////////////////////////////////////////////////////
	private McuBitmap mBkg = new McuBitmap(this);
	/**
	 * Octet fields, with index 0 leftmost; the field at select receives digits and carries mUnder.
	 */
	private McuText[] mIP = new McuText[4];
	
	//////////////////////////////////////////////////////////////////////////
	// Data
	//////////////////////////////////////////////////////////////////////////
	private int select = 3;
	/**
	 * Digits typed into the focused octet since focus last moved; when empty, '#' submits.
	 */
	private String data;

	//////////////////////////////////////////////////////////////////////////
	// Variables
	//////////////////////////////////////////////////////////////////////////
	private String ip;
	private String mask;
	private String gateway;
	private String dns;

	//////////////////////////////////////////////////////////////////////////
	// Activity
	//////////////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mcu);
		
		load("/setup/sys/mask");
	
		mBkg.load("/style/bkg");
		add(mBkg);
		
		for (int i = 0; i < 4; i++) {
			mIP[i] = new McuText(this);
			add(mIP[i]);
		}
		
		mIP[0].load("/style/ip0");
		mIP[1].load("/style/ip1");
		mIP[2].load("/style/ip2");
		mIP[3].load("/style/ip3");
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// At most three query attempts; the loop stops at the first status 200 reply. If every
		// attempt fails, all four strings stay null.
		for (int i = 0; i < 3; i++) {
			dmsg req = new dmsg();
			if (req.to("/settings/lan/query", null) != 200) continue;
			dxml xml = new dxml();
			xml.parse(req.mBody);
			ip = xml.getText("/params/ip");
			mask = xml.getText("/params/mask");
			gateway = xml.getText("/params/gateway");
			dns = xml.getText("/params/dns");
			break;
		}
		
		if (mask != null) try {
			// getByName turns a dotted literal into four bytes without a lookup.
			byte[] _ip = InetAddress.getByName(mask).getAddress();
			for (int i = 0; i < 4; i++ ) {
				int k;
				k = _ip[i];
				k = k & 0x000000ff;
				mIP[i].setText(String.valueOf(k));
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		
		mIP[3].mUnder = true;
		data = "";
		select = 3;
		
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
		
		if (key.charAt(0) == '#') { // OK
			// A '#' straight after a focus move, or right after onStart, finds data empty and
			// submits.
			if (select == 0 || data.length() == 0) {
				mask = mIP[0].text 
						+ "." + mIP[1].text
						+ "." + mIP[2].text
						+ "." + mIP[3].text;
				// Only the queried ip is checked before sending; a mask that fails the checks, or
				// a missing ip, plays the failure prompt.
				if (ip != null && ipValidate(mask)) {
					dxml xml = new dxml();
					dmsg req = new dmsg();
					// dhcp 0 is sent together with all four addresses in one setup request.
					xml.setInt("/params/dhcp", 0);
					xml.setText("/params/ip", ip);
					xml.setText("/params/mask", mask);
					xml.setText("/params/gateway", gateway);
					xml.setText("/params/dns", dns);
					// The success prompt plays only when the setup request returns status 200.
					if (req.to("/settings/lan/setup", xml.toString()) == 200)
						Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null);
					else
						Sound.play(Sound.modify_failed, false, Sound.VOLUME_TYPE_PROMPT, null);
				} else {
					Sound.play(Sound.modify_failed, false, Sound.VOLUME_TYPE_PROMPT, null);
				}

			} else {
				// Focus steps left. For example, typing 2, 5, 5 and '#' on octet 3 sets it to 255
				// and focuses octet 2.
				if (select > 0) {
					mIP[select].mUnder = false;
					--select;
					mIP[select].mUnder = true;
				}
				data = "";
			}
		}
		
		else if (key.charAt(0) >= '0' && key.charAt(0) <= '9') {
			// An octet takes up to three digits, and the first digit replaces the shown octet
			// because data is empty at that point.
			if (data.length() < 3) {
				data += key;
				mIP[select].setText(data);
			}
		}

		show();
	}

	private Boolean ipValidate(String addr) {
		// Each dotted octet must be 0 to 255 without leading zeros, so an octet entered as 000 is
		// refused.
		String regex = "((25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]\\d|\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]\\d|\\d)";
		if (!addr.matches(regex))
			return false;

		int cnt = 0;
		StringTokenizer tokenizer = new StringTokenizer(addr, ".");
		for(int i = 0; i < 4; ++i) {
			String tmp = tokenizer.nextToken();
			if (Integer.parseInt(tmp) == 0) ++cnt;
		}
			
		if (cnt >= 4) return false; // 0.0.0.0

		return true;
	}

	private void show() {
		draw();
	}
}
