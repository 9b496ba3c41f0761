/*
 * Shows the setup menu screen and opens the chosen sub-screen when an entry is tapped. onCreate
 * sets the broadcast flag, theme, layout, title and background, then looks up the five entry
 * buttons and their labels. onClick maps a button id or its surrounding row id to a target screen
 * and starts it in a new task without animation. A helper resizes those buttons and labels from
 * theme attributes.
 */
package com.ixdavo.port;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.ixdavo.panel.BaseLabel;
import com.ixdavo.panel.R;
import com.ixdavo.setup.about.PortAboutActivity;
import com.ixdavo.v700.Constants;
import com.ixdavo.v700.LogUtils;
import com.ixdavo.widget.Button2;

public class PortSetupLabel extends BaseLabel {
	private TextView tvTitle;
	private Button2 imgDevice;
	private Button2 imgNetWork;
    private Button2 imgUser;
    private Button2 imgOther;
    private Button2 imgVersion;
    private TextView tvDevice;
    private TextView tvNetWork;
    private TextView tvUser;
    private TextView tvOther;
    private TextView tvVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Set before calling super.onCreate, so the flag is already true when the base class's
        // creation code runs.
        openBroadcast = true;

		super.onCreate(savedInstanceState);
		// The theme is applied before setContentView so that the views inflated from the layout
		// pick it up.
		setTheme(R.style.ActivityThemeS617);
		setContentView(R.layout.port_setup_s617);
		tvTitle = findViewById(R.id.tv_title);    tvTitle.setText(R.string.port_setup_title);
		// mIvBg is inherited from BaseLabel and is only assigned here, after the layout exists.
		mIvBg = findViewById(R.id.iv_bg);
		initView();
	}

	/**
	 * If any lookup throws, the error is logged under the "viewsize" tag and every field after the
	 * failing one stays null.
	 */
	private void initView() {
		try {
            imgDevice = findViewById(R.id.setup_btn_device);
            imgNetWork = findViewById(R.id.setup_btn_network);
            imgUser = findViewById(R.id.setup_btn_access);
            imgOther = findViewById(R.id.setup_btn_misc);
            imgVersion = findViewById(R.id.setup_btn_version);
            tvDevice = findViewById(R.id.tv_device);
            tvNetWork = findViewById(R.id.tv_network);
            tvUser = findViewById(R.id.tv_user);
            tvOther = findViewById(R.id.tv_other);
            tvVersion = findViewById(R.id.tv_version);
        } catch (Exception e) {
        Log.e("viewsize","initView Error , e = "+e);
        }
	}

	@Override
	public void onStart() {
		super.onStart();
		// Logs the current style from Constants each time the screen becomes visible.
		LogUtils.INSTANCE.d(LOG_TAG,"getStyle"+ Constants.INSTANCE.getStyle());
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * The device, network, version, access and misc entries each accept both the button id and its
	 * row id, so tapping either one opens the same screen. Face has only a button id. For example,
	 * rlSetupBtnNetwork opens PortSetupNetworkLabel, while an unknown id leaves it null and
	 * nothing starts.
	 */
	public void onClick(View v) {
        Intent it = null;
        switch (v.getId()) {
            case R.id.setup_btn_device:
            case R.id.rlBtnDevice:
                it = new Intent(this, PortSetupDeviceLabel.class);
                break;
            case R.id.setup_btn_network:
            case R.id.rlSetupBtnNetwork:
                it = new Intent(this, PortSetupNetworkLabel.class);
                break;
            case R.id.setup_btn_version:
            case R.id.rlSetupBtnVersion:
                it = new Intent(this, PortAboutActivity.class);
                break;
            case R.id.setup_btn_access:
            case R.id.rlSetupBtnAccess:
                it = new Intent(this, PortSetupAccessLabel.class);
                break;
            case R.id.setup_btn_misc:
            case R.id.rlSetupBtnMisc:
                it = new Intent(this, PortSetupMiscLabel.class);
                break;
            case R.id.setup_btn_face:
                it = new Intent(this, PortSetupFaceLabel.class);
                break;
            default:
                break;
        }
        if (it != null) {
            // setFlags replaces any flags already on the intent with exactly these two.
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(it);
        }
	}

	public void backClick(View v) {
		finish();
	}

    /**
     * Gives all five buttons the same width and height attributes, and all five labels the same
     * text size attribute.
     */
    private void changeImgAndTextSize() {
        changeViewSize(imgDevice,R.attr.port_setup_label_img_width,
                R.attr.port_setup_label_img_height);
        changeViewSize(imgNetWork,R.attr.port_setup_label_img_width,
                R.attr.port_setup_label_img_height);
        changeViewSize(imgUser,R.attr.port_setup_label_img_width,
                R.attr.port_setup_label_img_height);
        changeViewSize(imgOther,R.attr.port_setup_label_img_width,
                R.attr.port_setup_label_img_height);
        changeViewSize(imgVersion,R.attr.port_setup_label_img_width,
                R.attr.port_setup_label_img_height);
        changeTextSize(tvDevice, R.attr.port_setup_label_text_size);
        changeTextSize(tvNetWork, R.attr.port_setup_label_text_size);
        changeTextSize(tvUser, R.attr.port_setup_label_text_size);
        changeTextSize(tvOther, R.attr.port_setup_label_text_size);
        changeTextSize(tvVersion, R.attr.port_setup_label_text_size);

    }
}
