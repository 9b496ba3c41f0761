/*
 * Runs the miscellaneous setup screen: a daily reboot schedule, a manual reboot and a factory
 * reset. The schedule lives in the shared SysSpecial.reboot_set, with enable as 1 or 0 and
 * rebootTrueTime as an "hour:minute" string. The switch and the time picker both write to it and
 * persist it with SysSpecial.save(). The schedule counts as on only when enable is 1 and a time is
 * set. Reboot and reset each ask for confirmation in a MyDialog first.
 */
package com.ixdavo.port;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ixdavo.misc.SysSpecial;
import com.ixdavo.panel.BaseLabel;
import com.ixdavo.panel.R;
import com.ixdavo.v700.Constants;
import com.ixdavo.v700.LogUtils;
import com.ixdavo.v700.Model;
import com.ixdavo.v700.utils;
import com.ixdavo.widget.Button2;
import com.ixdavo.widget.DensityUtil;
import com.ixdavo.widget.MyDialog;
import com.ixdavo.widget.PopSpinnerView;
import com.github.gzuliyujiang.wheelpicker.TimePicker;
import com.github.gzuliyujiang.wheelpicker.entity.TimeEntity;
import com.kyleduo.switchbutton.SwitchButton;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Pattern;

public class PortSetupMiscLabel extends BaseLabel {
	private TextView tvTitle;
	private Button2 btBack;
	private TextView tvRebootText;
	private TextView tvReboot;
	private TextView tvDefaultText;
	private TextView tvReset;
	private TextView tvRebootTime;
	private TextView tvTime;
	private PopSpinnerView rebootTime;
	private SwitchButton sbTime;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
        openBroadcast = true;

		super.onCreate(savedInstanceState);
		setTheme(R.style.ActivityThemeS617);
        if(Constants.INSTANCE.isLayoutRtl(this)){
            setContentView(R.layout.port_setup_misc_right_s617);
        }else {
            setContentView(R.layout.port_setup_misc_s617);
        }
        // initView must run before the title, time row and switch below are used, or those fields
        // are still null.
        initView();
        tvTitle.setText(R.string.port_setup_misc);
		// With no saved time, the row shows only the prefix text and a trailing space.
		rebootTime.setContent(getString(R.string.reboot_time_everyday) + " "+
				SysSpecial.reboot_set.rebootTrueTime);
		rebootTime.setOnClickListener(v -> {
			// The picker opens only while the switch is on, so a time can't be chosen while the
			// schedule is off.
			if (sbTime.isChecked()){
				showTimePickerDialog(true);
			}
		});

		// The initial state is set before the listener is attached, so restoring it does not
		// trigger a save.
		sbTime.setChecked(isRebootScheduleEnabled());
		sbTime.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (isChecked){
				// Turning the switch on with no time saved leaves enable at 0 and does not call
				// save.
				if (!TextUtils.isEmpty(SysSpecial.reboot_set.rebootTrueTime)) {
					SysSpecial.reboot_set.enable = 1;
					SysSpecial.save();
				} else {
					SysSpecial.reboot_set.enable = 0;
				}
			}else {
				SysSpecial.reboot_set.enable = 0;
				SysSpecial.save();
			}
			// Each toggle refreshes the time row's enabled state and colour to match.
			isCheckTimePick();
		});

		isCheckTimePick();
	}

	/**
	 * Returns true only when both conditions hold. For example, enable 1 with an empty time
	 * returns false, so the switch starts off.
	 */
	private boolean isRebootScheduleEnabled() {
		return SysSpecial.reboot_set.enable == 1
				&& !TextUtils.isEmpty(SysSpecial.reboot_set.rebootTrueTime);
	}

	/**
	 * Works out enable again from the switch and the time, then always saves. After a time is
	 * picked with the switch on, enable becomes 1.
	 */
	private void saveRebootScheduleIfEnabled() {
		if (sbTime.isChecked() && !TextUtils.isEmpty(SysSpecial.reboot_set.rebootTrueTime)) {
			SysSpecial.reboot_set.enable = 1;
		} else {
			SysSpecial.reboot_set.enable = 0;
		}
		SysSpecial.save();
	}

	/**
	 * Called once at startup and after every toggle, so the row always follows the switch.
	 */
	private void isCheckTimePick(){
		if (sbTime.isChecked()) {
			rebootTime.setEnabled(true);
			rebootTime.getView().setTextColor(-0x1);
		} else {
			rebootTime.setEnabled(false);
			rebootTime.getView().setTextColor(-0x777778);
		}
	}

    private void showTimePickerDialog(Boolean start){
		int hourOfDay = 0,minute = 0;
		// The saved time seeds the wheel only if it splits into exactly two parts, for example
		// "07:30" gives 7 and 30. Any other shape starts at 0:00. Each part must parse as an
		// integer.
		if (start &&!TextUtils.isEmpty(SysSpecial.reboot_set.rebootTrueTime)){
			String[] timeStart = SysSpecial.reboot_set.rebootTrueTime.split(":");
			if (timeStart.length == 2){
				hourOfDay = Integer.parseInt(timeStart[0]);
				minute = Integer.parseInt(timeStart[1]);
			}
		}

		final TimePicker picker = new TimePicker(this);
		picker.setOnTimePickedListener((hour, minute1, second) -> {
			LogUtils.INSTANCE.d("gqhe","onTimePicked hour = " + hour + "minute = "+ minute1 +
					"second = " + second);
			if (start){
				// The picked hour and minute are each passed through utils.getNum with width 2 and
				// joined with ":". The result replaces the saved time before the row text is
				// refreshed.
				SysSpecial.reboot_set.rebootTrueTime = utils.getNum(2,String.valueOf(hour))+":"+ utils.getNum(2,String.valueOf(minute1));
				rebootTime.setContent(getString(R.string.reboot_time_everyday) + " "+
						SysSpecial.reboot_set.rebootTrueTime);
				saveRebootScheduleIfEnabled();
			}
		});
		// The wheel spans the whole day, from 0:00:00 to 23:59:59, and opens on the seeded time
		// with seconds at 0.
		TimeEntity selectedTime = TimeEntity.target(hourOfDay, minute, 0);
		TimeEntity startDate = TimeEntity.target(0,0,0);
		TimeEntity endDate = TimeEntity.target(23,59,59);

		// The base size of 24 drops to 14 on Android 10. The raw value goes to the OK and cancel
		// views, while the wheel text gets it converted with DensityUtil.dip2px.
		int textSize = 24;
		// android 10 字体需要小些
		if (Model.INSTANCE.isAndroid10()){
			textSize = 14;
		}
		picker.setBodyWidth(140);
		picker.getCancelView().setTextSize(textSize);
		picker.getOkView().setTextSize(textSize);


		int size = DensityUtil.dip2px(this,textSize);
		picker.getWheelLayout().setTextSize(size);
		picker.getWheelLayout().setSelectedTextSize(size);
		picker.getWheelLayout().setRange(startDate, endDate,selectedTime);
		picker.getWheelLayout().setTimeMode(0);
		picker.getWheelLayout().setTimeLabel(":", " ", "");
		picker.getWheelLayout().getHourLabelView().setTextSize(textSize);
		picker.getWheelLayout().getHourLabelView().setPadding(0,0,0,DensityUtil.dip2px(this,14f));
		picker.getWheelLayout().setResetWhenLinkage(false);
		picker.getWheelLayout().setAtmosphericEnabled(true);

		picker.show();
	}


	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	// 正则表达式匹配整数
	public static boolean isInteger(String str) {
		// Accepts an optional sign followed by zero or more digits. "-12" matches and "1.5" does
		// not, and because the digits are optional, "" and "+" also match.
		Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$");
		return pattern.matcher(str).matches();
	}


	private void onSave() {
	}

	@Override
	public void onTimer() {
		super.onTimer();
	}

	/**
	 * Only setup_ok is handled; any other id is ignored.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.setup_ok:
				onSave();
				break;
			default:
				break;
		}
	}

	public void backClick(View v) {
		finish();
	}

    public void reboot(View view){
	    MyDialog myDialog = new MyDialog(this, MyDialog.Type.normal);
		myDialog.setTitle(view.getContext().getString(R.string.reboot));
	    myDialog.setContent(view.getContext().getString(R.string.is_reboot));
	    // The OK callback must return a value, hence the null. It closes the dialog before writing
	    // the reboot request.
	    myDialog.setOkClick(()->{
	    	myDialog.dismiss();
	    	reboot();
	    	return null;
	    });
	    myDialog.show();

    }

    private void reboot() {
        try {
            // Writes the single character "1" to the watchdog path. A missing file or a write
            // error is only printed, so the caller gets no signal that it failed.
            FileOutputStream out = new FileOutputStream("/var/etc/watchdog");
            String ss = "1";
            out.write(ss.getBytes());
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

	public void defClick(View view) {
		MyDialog myDialog = new MyDialog(this, MyDialog.Type.normal);
		myDialog.setTitle(getString(R.string.reset));
		myDialog.setContent(getString(R.string.default_description));
		// utils.reset() runs before the dialog closes and before utils.reboot(), so the reset is
		// done before the reboot is requested.
		myDialog.setOkClick(()->{
			utils.reset();
			myDialog.dismiss();
			utils.reboot();
			return null;
		});
		myDialog.show();
	}

    private void initView() {
        btBack = findViewById(R.id.bt_back);
        tvTitle = findViewById(R.id.tv_title);
		tvRebootText = findViewById(R.id.tvRebootText);
	    tvReboot = findViewById(R.id.tvReboot);
	    tvDefaultText = findViewById(R.id.tvDefaultText);
	    tvReset = findViewById(R.id.tvReset);
	    tvRebootTime = findViewById(R.id.tv_reboot_time);
		sbTime = findViewById(R.id.sb_time);
		tvTime = findViewById(R.id.tv_time);
		rebootTime = findViewById(R.id.reboot_time);
	}

	/**
	 * Applies size attributes to the title bar, the text rows and the switch. rebootTime is
	 * null-checked because its inner view is reached through getView().
	 */
	private void changeImgAndTextSize() {
		changeViewSize(btBack, R.attr.port_setup_activity_title_bar_back_img_width,
				R.attr.port_setup_activity_title_bar_back_img_width);

		changeTextSize(tvTitle, R.attr.port_setup_activity_title_bar_text_size);
		changeTextSize(tvRebootText, R.attr.port_setup_other_text_size);
		changeTextSize(tvReboot, R.attr.port_setup_other_text_size);
		changeTextSize(tvDefaultText, R.attr.port_setup_other_text_size);
		changeTextSize(tvReset, R.attr.port_setup_other_text_size);
		changeTextSize(tvRebootTime, R.attr.port_setup_other_text_size);
		changeTextSize(tvTime, R.attr.port_setup_other_text_size);
		if (null != rebootTime){
			changeTextSize(rebootTime.getView(), R.attr.port_setup_other_text_size);
		}
		changeViewSize(sbTime,R.attr.port_setup_switch_button_width,
				R.attr.port_setup_switch_button_height);

	}

}
