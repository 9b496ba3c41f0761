/*
 * Shows and edits a panel's device settings: where it registers (with a CMS address or a project
 * ID), building, unit, index and room numbers, password, mode, language, four volumes, video
 * format and a nightly sleep schedule. onCreate inflates the layout and wires each spinner and
 * field, then subscribes to SetupDeviceViewModel LiveData. Each loadDeviceCfg call, on resume or
 * on the cloud-update broadcast, fills the widgets again through those observers. Edits stay in
 * widgets and fields until the save button runs onSave, which writes sys, SysSpecial.sleep and the
 * auto-deploy data only when every check passes. A change of register target is saved on its own,
 * through a confirmation dialog.
 */
package com.ixdavo.port;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdavo.cloud.common.AutoDeployCfg;
import com.ixdavo.cloud.entity.MqttConf;
import com.ixdavo.misc.Sound;
import com.ixdavo.misc.SysSleep;
import com.ixdavo.misc.SysSpecial;
import com.ixdavo.misc.cloud.CloudHelper;
import com.ixdavo.panel.BaseLabel;
import com.ixdavo.panel.R;
import com.ixdavo.port.adapter.WeekItemAdapter;
import com.ixdavo.port.bean.WeekItem;
import com.ixdavo.utils.ArrayStringsUtil;
import com.ixdavo.v700.Constants;
import com.ixdavo.v700.DensityUtils;
import com.ixdavo.v700.KeyboardUtil;
import com.ixdavo.v700.LogUtils;
import com.ixdavo.v700.Model;
import com.ixdavo.v700.sys;
import com.ixdavo.v700.utils;
import com.ixdavo.viewmodel.SetupDeviceViewModel;
import com.ixdavo.widget.DensityUtil;
import com.ixdavo.widget.PopSpinnerView;
import com.ixdavo.widget.SwitchModelConfirmDialog;
import com.ixdavo.widget.ViewSingleClickKt;
import com.github.gzuliyujiang.wheelpicker.TimePicker;
import com.github.gzuliyujiang.wheelpicker.contract.OnTimePickedListener;
import com.github.gzuliyujiang.wheelpicker.entity.TimeEntity;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PortSetupDeviceLabel extends BaseLabel {
	private String TAG = getClass().getSimpleName();

	private TextView tvTitle;

	// 窗口
	private NestedScrollView nslContent;
	private ConstraintLayout clContent;

	// 云服务参数
	private TextView tvSetupCloudEnable;
	private PopSpinnerView mCloudEnablePSV;
	private TextView tvSetupCMSIPText;
	private EditText mCMSIP;
	private TextView tvSetupProjectIdText;
	private EditText mProjectId;
	/**
	 * Positions in this list are the register-target values themselves: mRegisterTo,
	 * MqttConf.REGISTER_CMS and MqttConf.REGISTER_CLOUD_SERVICE are passed straight to get and
	 * setSelectIndex on the cloud spinner.
	 */
	private List<String> cloudServiceDatalist;
	/**
	 * Register target last pushed by the view model, or taken from the spinner in onSave. The
	 * cloud spinner returns to this value when a switch is refused or cancelled.
	 */
	private int mRegisterTo = 1;
	private Group mGroupCMSIP, mGroupProjectId;
	/**
	 * True only while the switch confirmation dialog is open. While it is set, the register-target
	 * observer, initObserve and onResume leave the cloud rows alone, so a reload cannot replace
	 * the choice the user is being asked about.
	 */
	private boolean mPendingRegisterSwitch = false;
	private String projectId = "";
	/**
	 * Real password behind the masked field. mPasswd shows six asterisks whenever it is not
	 * focused, and onSave stores this value rather than the field text.
	 */
	private String tempPwd = "";
	/**
	 * Becomes true once the user edits the project ID away from the last loaded value. onSave
	 * checks the ID's format only while this is true. A reload broadcast, a successful save or a
	 * CMS-to-cloud switch clears it.
	 */
	private Boolean mProjectIdTextChanged = false;
	/**
	 * Stays false until the first text change after a reset, so the change caused by loading the
	 * stored ID is not counted as a user edit.
	 */
	private boolean mProjectIdTextInitial = false;
	/**
	 * Last project ID pushed by the view model. It is the baseline for edit detection and also the
	 * text restored when a cloud switch is cancelled.
	 */
	private String mProjectIdText = "";
	/**
	 * CMS address from the view model. When CMS is selected, onSave replaces it with the field
	 * text. It is passed to both saveCloudEnable and saveAutoDeployData.
	 */
	private String mCMSIPServer = "";

	// 基本参数
	private TextView tvSetupDeviceBuildText;
	private EditText mBuild;
	private Group mGroupRoom;
	private TextView tvSetupDeviceRoomText;
	private EditText mRoom;
	private TextView tvSetupDeviceUnitText;
	private EditText mUnit;
	private TextView tvSetupDeviceIndexText;
	private EditText mIndex;
	private TextView tvSetupDevicePasswdText;
	private EditText mPasswd;

	// 模式
	private static final int MODE_VILLA = 2;
	private TextView tvSetupDeviceModeText;
	private PopSpinnerView mModeS617;
	private List<String> mModeDatalist;

	// 语言
	private TextView tvSetupSetupLangText;
	private PopSpinnerView mLangS617;
	private List<String> mLangDatalist;

	// 铃声音量
	private TextView tvSetupDeviceVolumeText;
	private ImageView btReduce, btAdd;
	private TextView tvIntercomVolumeNum;

	/**
	 * Displayed intercom volume, one above the value the view model holds: a stored 3 shows as 4,
	 * and onSave subtracts one again before setVolume.
	 */
	private int intercomVolume;

	// 按键
	private TextView tvSetupKeypadVolumeText;
	private ImageView btKeypadReduce, btKeypadAdd;
	private TextView tvKeypadVolumeNum;

	private int keypadVolume;

	// 提示音
	private TextView tvSetupPromptVolumeText;
	private ImageView btPromptReduce, btPromptAdd;
	private TextView tvPromptVolumeNum;

	private int promptVolume;

	// 警报
	private TextView tvSetupAlarmVolumeText;
	private ImageView btAlarmReduce, btAlarmAdd;
	private TextView tvAlarmVolumeNum;

	/**
	 * Unlike the other three volumes, the reduce button stops this one at 1, so the buttons keep
	 * it between 1 and 6.
	 */
	private int alarmVolume;

	// 监控格式
	private TextView tvSetupDeviceFormatText;
	private PopSpinnerView mFormatS617;
	private List<String> formatDatalist;

	// 主题
	private TextView tvSetupDeviceThemeText;
	private Spinner mTheme;

	// 夜间模式
	private TextView tvSetupSleepTimeEnableText;
	private SwitchButton mEnable;
	private TextView tvSetupSleepTimeStartText;
	private TextView mStart;
	private TextView tvSetupSleepTimeEndText;
	private TextView mEnd;
	private RecyclerView mWeek;
	private WeekItemAdapter mWeekAdapter;
	private ConstraintLayout mSleepTimeSetLayout;


	/**
	 * Sleep start as text such as "22:00". It starts from SysSpecial.sleep.start and is replaced
	 * by the time picker. The picker and onSave both split it on ':'.
	 */
	private String mStartTime;
	private String mEndTime;

	private Button btSetupOk;

	private Group mGroupTime;

	private SetupDeviceViewModel setupDeviceViewModel;
	private AutoDeployCfg mAutoDeployCfg;
	private int autoDeployEnable = 1;

	/**
	 * Popup width in dp for every PopSpinnerView: 232 on Android 10 models, 300 otherwise. Each
	 * init call converts it to pixels.
	 */
	private int itemWidth;

	/**
	 * Builds the whole screen once. The order matters: views are looked up first, then spinners
	 * and field watchers are wired, then the sleep section is built, and observers come last.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so the base class already sees true while its own
		// onCreate runs.
		openBroadcast = true;
		super.onCreate(savedInstanceState);
		// Right-to-left locales get a mirrored layout. Both branches apply the same theme, and it
		// is set before setContentView so the inflated views use it.
		if (Constants.INSTANCE.isLayoutRtl(this)) {
			//阿语
			setTheme(R.style.ActivityThemeS617);
			setContentView(R.layout.port_setup_device_right_s617);
		} else {
			//其他语言
			setTheme(R.style.ActivityThemeS617);
			setContentView(R.layout.port_setup_device_s617);
		}

		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the screen.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action_cloud_update_device_info");
		registerReceiver(receiver, intentFilter);

		setupDeviceViewModel = new ViewModelProvider(this).get(SetupDeviceViewModel.class);

		LogUtils.INSTANCE.d(TAG, "onCreate");
		nslContent = findViewById(R.id.nslContent);
		clContent = findViewById(R.id.clContent);
		mGroupRoom = findViewById(R.id.groupRoom);
		mGroupTime = findViewById(R.id.groupTime);
		mGroupCMSIP = findViewById(R.id.groupCMSIP);
		mGroupProjectId = findViewById(R.id.groupProjectId);
		tvTitle = (TextView) findViewById(R.id.title);
		mSleepTimeSetLayout = findViewById(R.id.sleep_time_set_layout);


		// Must run before everything below, because every listener and init call dereferences the
		// views it looks up.
		initView();

		tvTitle.setText(R.string.port_setup_device);
		mModeDatalist = getModeDatalist();
		itemWidth = Model.INSTANCE.isAndroid10() ? 232 : 300;

		// Posted rather than run inline. The runnable runs after onCreate returns, so after
		// mModeS617.init below has set the item count. toDisplayMode turns a stored mode past the
		// end of the list into entry 0.
		mModeS617.post(() -> {
			int displayMode = toDisplayMode(sys.panel.mode);
			mModeS617.setSelectIndex(displayMode);
			mModeS617.setContent(mModeDatalist.get(displayMode));
			updateModeUi(displayMode);
		});

		mModeS617.init(mModeDatalist.size(), DensityUtil.dip2px(this, itemWidth), new PopSpinnerView.NameFilter() {
			@Override
			public String filter(int position) {
				return mModeDatalist.get(position);
			}
		});
		// Picking any mode except index 1 fills building and unit again from sys.talk, with the
		// cursor at the end, because updateModeUi has just made those fields visible. Index 1
		// hides them.
		mModeS617.setOnDoClickListener(new PopSpinnerView.OnDoItemClickListener() {
			@Override
			public void onDoItemClick(int position) {
				updateModeUi(position);
				if (position != 1) {
					mBuild.setText(String.valueOf(sys.talk.building));
					mBuild.setSelection(mBuild.getText().length());
					mUnit.setText(String.valueOf(sys.talk.unit));
					mUnit.setSelection(mUnit.getText().length());
				}
			}
		});

		// Copied into an ArrayList because the fixed-size list from Arrays.asList cannot remove.
		// On S414 models the first format is dropped, so display index = stored format - 1.
		// Example: stored 2 shows item 1, and onSave writes index 1 back as 2.
		formatDatalist = new ArrayList<>(Arrays.asList(ArrayStringsUtil.INSTANCE.getSetupSetupFormatArray()));
		if (Model.INSTANCE.isS414() && !formatDatalist.isEmpty()) {
			formatDatalist.remove(0);
		}
		mFormatS617.post(() -> {
			int idx = sys.video.format;
			if (Model.INSTANCE.isS414()) {
				// Clamped at zero so a stored 0, which has no entry on S414, selects the first
				// remaining item instead of index -1.
				idx = Math.max(0, idx - 1);
			}
			mFormatS617.setSelectIndex(idx);
		});
		mFormatS617.init(formatDatalist.size(), DensityUtil.dip2px(this, itemWidth), new PopSpinnerView.NameFilter() {
			@Override
			public String filter(int position) {
				return formatDatalist.get(position);
			}
		});

		cloudServiceDatalist = Arrays.asList(ArrayStringsUtil.INSTANCE.getCloudServiceArray(getResources()));

		mCloudEnablePSV.init(cloudServiceDatalist.size(), DensityUtil.dip2px(this, itemWidth), new PopSpinnerView.NameFilter() {
			@Override
			public String filter(int position) {
				return cloudServiceDatalist.get(position);
			}
		});
		// Handles a tap on a register target. The popup has already shown the new choice. It is
		// then either put to the confirmation dialog, when checkModelSwitch accepts the position,
		// or rolled back to mRegisterTo.
		mCloudEnablePSV.setOnDoClickListener(new PopSpinnerView.OnDoItemClickListener() {
			@Override
			public void onDoItemClick(int position) {
				Log.d(TAG, "onDoItemClick mCloudEnablePSV: " + position);
				updateRegToCloudUi(position);
				// Moving from CMS to cloud service empties the project ID field and clears the
				// edit flag, so the user starts with a blank ID. onCancel puts the loaded ID back.
				if (mRegisterTo == MqttConf.REGISTER_CMS && position == MqttConf.REGISTER_CLOUD_SERVICE) {
					if (mProjectId !=null) {
						mProjectId.setText("");
						mProjectIdTextChanged = false;
					}
				}

				if (setupDeviceViewModel.checkModelSwitch(position)) {
					// Set before the dialog shows, so a config reload while the dialog is open
					// does not snap the spinner back to the old target.
					mPendingRegisterSwitch = true;
					SwitchModelConfirmDialog switchModelConfirmDialog = new SwitchModelConfirmDialog(PortSetupDeviceLabel.this);
					switchModelConfirmDialog.setOnSwitchModelConfirmListener(new SwitchModelConfirmDialog.OnSwitchModelConfirmListener() {
						@Override
						public void onCancel() {
							mPendingRegisterSwitch = false;
							updateRegToCloudUi(mRegisterTo);
							mCloudEnablePSV.setContent(cloudServiceDatalist.get(mRegisterTo));
							mCloudEnablePSV.setSelectIndex(mRegisterTo);
							if (mRegisterTo == MqttConf.REGISTER_CMS && position == MqttConf.REGISTER_CLOUD_SERVICE) {
								if (mProjectId !=null) {
									mProjectId.setText(mProjectIdText);
									mProjectIdTextChanged = false;
								}
							}
						}

						@Override
						public void onOK() {
							mPendingRegisterSwitch = false;
							// Only confirmation saves the switch. It passes the chosen position
							// together with the CMS address last loaded or saved, not the text
							// currently in the field.
							setupDeviceViewModel.saveCloudEnable(position, mCMSIPServer);
						}
					});
					switchModelConfirmDialog.show();
				} else {
					// When checkModelSwitch refuses the position, the rows and spinner return to
					// the current target and nothing is saved.
					updateRegToCloudUi(mRegisterTo);
					mCloudEnablePSV.setContent(cloudServiceDatalist.get(mRegisterTo));
					mCloudEnablePSV.setSelectIndex(mRegisterTo);
				}
			}
		});

		mTheme.setSelection(Constants.INSTANCE.getStyle());

		mProjectId.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				Log.d(TAG, "mProjectId afterTextChanged: editable:" + editable + "   mProjectIdTextInitial:" + mProjectIdTextInitial + "   editable.toString().equals(mProjectIdText):" + editable.toString().equals(mProjectIdText));
				// Once the initial load has been seen, any text that differs from the last loaded
				// ID marks a user edit. Typing the loaded value back does not clear the flag.
				if (mProjectIdTextInitial && !editable.toString().equals(mProjectIdText)){
					mProjectIdTextChanged = true;
				} else if (!mProjectIdTextInitial) {
					mProjectIdTextInitial = true;
				}
			}
		});

		mBuild.requestFocus();
		if (mRoom != null) {
			// The room is shown as floor * 100 + family: floor 12 and family 3 give 1203. onSave
			// splits it back the same way.
			mRoom.setText(String.valueOf(sys.talk.floor * 100 + sys.talk.family));
		}
		mIndex.setSelection(mIndex.getText().length());
		mBuild.setSelection(mBuild.getText().length());

		tempPwd = sys.admin.passwd;
		// The field starts masked. tempPwd already holds the real value, so the mask never reaches
		// it.
		mPasswd.setText("******");
		mPasswd.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Skips the mask string itself, so masking the field when it loses focus does not
				// overwrite tempPwd with asterisks.
				if(editable.toString().equals("******")){
					return;
				}
				tempPwd = editable.toString();
			}
		});

		// Gaining focus shows the real password for editing. Losing focus keeps the edited text in
		// tempPwd and masks the field again.
		mPasswd.setOnFocusChangeListener((view, b) -> {
			if(b){
				mPasswd.setText(tempPwd);
			}else{
				if(tempPwd.equals("******")){
					return;
				}
				tempPwd = mPasswd.getText().toString();
				mPasswd.setText("******");
			}
		});

		initWeek();
		mIvBg = findViewById(R.id.iv_bg);

		// Attached last because the callbacks touch the views, lists and adapter set up above, and
		// LiveData delivers any value it already holds once the screen becomes active.
		initObserve();
	}

	/**
	 * Shows the project ID rows only for REGISTER_CLOUD_SERVICE and the CMS address rows only for
	 * REGISTER_CMS; any other value hides both. The separate null checks let this run whichever of
	 * those views the inflated layout lacks.
	 */
	private void updateRegToCloudUi(int mRegisterTo) {
		int projectIdVisibility = mRegisterTo == MqttConf.REGISTER_CLOUD_SERVICE ? View.VISIBLE : View.GONE;
		int cmsIpVisibility = mRegisterTo == MqttConf.REGISTER_CMS ? View.VISIBLE : View.GONE;
		mGroupProjectId.setVisibility(projectIdVisibility);
		mGroupCMSIP.setVisibility(cmsIpVisibility);
		if (tvSetupProjectIdText != null) {
			tvSetupProjectIdText.setVisibility(projectIdVisibility);
		}
		if (mProjectId != null) {
			mProjectId.setVisibility(projectIdVisibility);
		}
		if (tvSetupCMSIPText != null) {
			tvSetupCMSIPText.setVisibility(cmsIpVisibility);
		}
		if (mCMSIP != null) {
			mCMSIP.setVisibility(cmsIpVisibility);
		}
	}

	private void initObserve() {
		setupDeviceViewModel.getMCloudRegisterTo().observe(this, new Observer<Integer>() {
			@Override
			public void onChanged(Integer integer) {
				mRegisterTo = integer;
				// Every pushed target is recorded, but the widgets are left alone while a switch
				// dialog is pending.
				if (!mPendingRegisterSwitch){
					updateRegToCloudUi(integer);
					if (mCloudEnablePSV != null) {
						mCloudEnablePSV.setContent(cloudServiceDatalist.get(integer));
						mCloudEnablePSV.setSelectIndex(integer);
					}
				}
			}
		});

		setupDeviceViewModel.getMCMSIP().observe(this, new Observer<String>() {
			@Override
			public void onChanged(String s) {
				// Kept apart from the field, so the dialog's saveCloudEnable uses the loaded
				// address even after the user has typed in mCMSIP.
				mCMSIPServer = s;
				mCMSIP.setText(s);
			}
		});


		setupDeviceViewModel.getMProjectId().observe(this, new Observer<String>() {
			@Override
			public void onChanged(String s) {
				mProjectIdText = s;
				mProjectId.setText(s);
			}
		});

		setupDeviceViewModel.getMAutoDeployCfg().observe(this, new Observer<AutoDeployCfg>() {
			@Override
			public void onChanged(AutoDeployCfg autoDeployCfg) {
				mAutoDeployCfg = autoDeployCfg;
			}
		});
		// Building, unit, index, room and mode are enabled and white only while the view model
		// reports device info as editable. Otherwise they are disabled and greyed.
		setupDeviceViewModel.getMDeviceInfoEditable().observe(this, new Observer<Boolean>() {
			@Override
			public void onChanged(Boolean aBoolean) {
				Log.d(TAG, "onChanged: getMDeviceInfoEditable：" + aBoolean);
				mModeS617.setEnabled(aBoolean);
				mBuild.setEnabled(aBoolean);
				mUnit.setEnabled(aBoolean);
				mIndex.setEnabled(aBoolean);
				if (mRoom != null) {
					mRoom.setEnabled(aBoolean);
				}

				if (aBoolean) {
					mModeS617.setTextColor(getResources().getColor(R.color.white));
					mBuild.setTextColor(getResources().getColor(R.color.white));
					mUnit.setTextColor(getResources().getColor(R.color.white));
					mIndex.setTextColor(getResources().getColor(R.color.white));
					if (mRoom != null) {
						mRoom.setTextColor(getResources().getColor(R.color.white));
					}

				} else {
					mModeS617.setTextColor(getResources().getColor(R.color.text_color_disable));
					mBuild.setTextColor(getResources().getColor(R.color.text_color_disable));
					mUnit.setTextColor(getResources().getColor(R.color.text_color_disable));
					mIndex.setTextColor(getResources().getColor(R.color.text_color_disable));
					if (mRoom != null) {
						mRoom.setTextColor(getResources().getColor(R.color.text_color_disable));
					}

				}
			}
		});
		setupDeviceViewModel.getMProjectIdEditable().observe(this, new Observer<Boolean>() {
			@Override
			public void onChanged(Boolean aBoolean) {
				Log.d(TAG, "onChanged: getMProjectIdEditable：" + aBoolean);

				if (mProjectId != null) {
					mProjectId.setEnabled(aBoolean);
					if (aBoolean) {
						mProjectId.setTextColor(getResources().getColor(R.color.white));
					} else {
						mProjectId.setTextColor(getResources().getColor(R.color.text_color_disable));
					}
				}
			}
		});

		setupDeviceViewModel.getMModeValue().observe(this, new Observer<Integer>() {
			@Override
			public void onChanged(Integer integer) {
				int displayMode = toDisplayMode(integer);
				mModeS617.setContent(mModeDatalist.get(displayMode));
				mModeS617.setSelectIndex(displayMode);
				updateModeUi(displayMode);
			}
		});
		setupDeviceViewModel.getMBuildValue().observe(this, new Observer<String>() {
			@Override
			public void onChanged(String s) {
				mBuild.setText(s);
			}
		});
		setupDeviceViewModel.getMUnitValue().observe(this, new Observer<String>() {
			@Override
			public void onChanged(String s) {
				mUnit.setText(s);
			}
		});
		setupDeviceViewModel.getMDeviceIndexValue().observe(this, new Observer<String>() {
			@Override
			public void onChanged(String s) {
				mIndex.setText(s);
			}
		});
		setupDeviceViewModel.getMIntercomVolumeValue().observe(this, new Observer<Integer>() {
			@Override
			public void onChanged(Integer s) {
				// Shown one above the stored value. The add and reduce buttons work on this
				// shifted number, and onSave removes the offset.
				intercomVolume = s + 1;
				tvIntercomVolumeNum.setText(intercomVolume + "");
			}
		});
		setupDeviceViewModel.getMKeypadVolumeValue().observe(this, new Observer<Integer>() {
			@Override
			public void onChanged(Integer integer) {
				keypadVolume = integer;
				tvKeypadVolumeNum.setText(keypadVolume + "");
			}
		});
		setupDeviceViewModel.getMPromptVolumeValue().observe(this, new Observer<Integer>() {
			@Override
			public void onChanged(Integer integer) {
				promptVolume = integer;
				tvPromptVolumeNum.setText(promptVolume + "");
			}
		});
		setupDeviceViewModel.getMAlarmVolumeValue().observe(this, new Observer<Integer>() {
			@Override
			public void onChanged(Integer integer) {
				alarmVolume = integer;
				tvAlarmVolumeNum.setText(alarmVolume + "");
			}
		});
		setupDeviceViewModel.getMDeviceResolutionValue().observe(this, new Observer<Integer>() {
			@Override
			public void onChanged(Integer resolution) {
				// Same S414 shift as in onCreate: stored resolution 1 shows the first item, and 0
				// is clamped to it.
				int idx = resolution;
				if (Model.INSTANCE.isS414()) {
					idx = Math.max(0, resolution - 1);
				}
				mFormatS617.setContent(formatDatalist.get(idx));
			}
		});
		setupDeviceViewModel.getMDevicePasswordValue().observe(this, new Observer<String>() {
			@Override
			public void onChanged(String s) {
				// This text passes through the password watcher, so tempPwd takes the value unless
				// it equals the mask string.
				mPasswd.setText(s);
			}
		});
		// The language popup is initialised again for every list emitted, and the selected entry
		// is sys.language_code used as an index into that list.
		setupDeviceViewModel.getMLangDataList().observe(this, new Observer<List<String>>() {
			@Override
			public void onChanged(List<String> strings) {
				mLangDatalist = strings;
				mLangS617.init(mLangDatalist.size(), DensityUtil.dip2px(PortSetupDeviceLabel.this, itemWidth), new PopSpinnerView.NameFilter() {
					@Override
					public String filter(int position) {
						return mLangDatalist.get(position);
					}
				});
				mLangS617.setContent(mLangDatalist.get(sys.language_code));
				mLangS617.post(() -> {
					mLangS617.setSelectIndex(sys.language_code);
				});
			}
		});

		// Gives the cloud rows a visibility from CloudHelper straight away, before the
		// register-target LiveData delivers anything.
		if (!mPendingRegisterSwitch) {
			updateRegToCloudUi(CloudHelper.INSTANCE.getRegisterTo());
		}
	}

	/**
	 * Reacts to the cloud-update action. It resets both project ID flags before reloading, so the
	 * reloaded ID becomes the new baseline instead of counting as a user edit.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, "Received: " + action);
			if (action == null) return;
			switch (action) {
				case "action_cloud_update_device_info":
					mProjectIdTextChanged = false;
					mProjectIdTextInitial = false;
					setupDeviceViewModel.loadDeviceCfg(PortSetupDeviceLabel.this);
					break;
				default:
			}
		}
	};

	/**
	 * Builds the sleep section from SysSpecial.sleep: a three-column week grid with a trailing
	 * select-all cell, the enable switch and the start and end time fields.
	 */
	private void initWeek() {
		if (Constants.INSTANCE.isLayoutRtl(this)) {
			mWeekAdapter = new WeekItemAdapter(R.layout.item_rv_week_rtl_s617);
		} else {
			mWeekAdapter = new WeekItemAdapter(R.layout.item_rv_week_s617);
		}
		mWeekAdapter.setOnItemClickListener((adapter, view, position) -> {
			LogUtils.INSTANCE.d(TAG, "setOnItemClickListener ==  user_week_rv + position " + position);
			WeekItem item = mWeekAdapter.getItem(position);
			if (item != null) {
				// Position 7 is the appended all item: tapping it sets every day to its toggled
				// state. Tapping a day toggles only that day, then the adapter recomputes the all
				// item.
				if (position == 7) {
					mWeekAdapter.setSelectedAll(!item.getChecked());
				} else {
					item.setChecked(!item.getChecked());
					mWeekAdapter.setData(position, item);
					mWeekAdapter.checkSelectedAll();
				}
			}
		});

		GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
		mWeek.setLayoutManager(layoutManager);

		mWeek.setAdapter(mWeekAdapter);

		mEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean mark) {
				LogUtils.INSTANCE.d(TAG, "setOnCheckedChangeListener ==  mEnable +isChecked" + mark);
				updateSleepDetailVisibility(mark);
				if (mark) {
					// Scrolls after 100 ms so the details just made visible are laid out before
					// heights are read. The target is content height minus viewport height minus
					// 80 or 160 dp.
					nslContent.postDelayed(() -> {
						nslContent.scrollTo(0, clContent.getHeight() - nslContent.getHeight() - DensityUtils.INSTANCE.dp2px(PortSetupDeviceLabel.this, Model.INSTANCE.isAndroid10() ? 80 : 160));
						LogUtils.INSTANCE.d(TAG, "setOnCheckedChangeListener ==  nslContent " + nslContent.getHeight());
						LogUtils.INSTANCE.d(TAG, "setOnCheckedChangeListener ==  clContent " + clContent.getHeight());
					}, 100);

				}
			}
		});
		boolean enabled = SysSpecial.sleep.enable == 1 ? true : false;
		// The initial state is applied without firing the listener, so opening the screen does not
		// scroll. Visibility is set directly on the next line instead.
		mEnable.post(() -> mEnable.setCheckedImmediatelyNoEvent(enabled));
		updateSleepDetailVisibility(enabled);

		mStartTime = SysSpecial.sleep.start;
		mStart.setText(mStartTime);
		mStart.setOnClickListener(v -> showTimePickerDialog(true));

		mEndTime = SysSpecial.sleep.end;
		mEnd.setText(mEndTime);
		mEnd.setOnClickListener(v -> showTimePickerDialog(false));

		String[] weeks = ArrayStringsUtil.INSTANCE.getWeekArray(getResources());

		// A null stored week is read as an empty string, which fails the length test below and
		// leaves every day unchecked.
		String weekString = SysSpecial.sleep.week == null ? "" : SysSpecial.sleep.week;

		int i = 0;

		List<WeekItem> data = new ArrayList<>();

		boolean isAllSelected = true;
		for (String week : weeks) {
			// The stored week is seven 0/1 flags separated by ';', 13 characters, with flag k at
			// character 2k. Entry i reads flag (i + 1) % 7: entry 0 reads character 2, and entry 6
			// wraps to character 0.
			int weekNum = (i + 1) % 7;
			boolean isSelected = false;
			if (weekString.length() == 13) {
				isSelected = weekString.charAt(weekNum * 2) == '1';
			}
			WeekItem weekItem = new WeekItem(isSelected, weekNum, week, i);
			data.add(weekItem);

			i++;
			// One unchecked day is enough to make the appended all item start unchecked.
			if (!isSelected) {
				isAllSelected = false;
			}
		}

		WeekItem weekItem = new WeekItem(isAllSelected, 7, getResources().getString(R.string.all), 7);
		data.add(weekItem);
		// Posted so the adapter gets its data on a later main-thread turn. The null check covers
		// the screen being destroyed first, since onDestroy nulls the adapter.
		mWeek.postDelayed(() -> {
			if (mWeekAdapter != null) {
				mWeekAdapter.setNewData(data);
			}
		}, 0);
	}

	/**
	 * Layouts that have the sleep detail container toggle it and the week grid. Otherwise the time
	 * group is toggled instead.
	 */
	private void updateSleepDetailVisibility(boolean enabled) {
		int floorVisibility = enabled ? View.VISIBLE : View.GONE;
		if (mSleepTimeSetLayout != null) {
			mSleepTimeSetLayout.setVisibility(floorVisibility);
			mWeek.setVisibility(floorVisibility);
		}else {
			mGroupTime.setVisibility(floorVisibility);
		}
	}

	/**
	 * state true edits the start time and false the end time. The picker opens on the stored
	 * value; a value that does not split into two parts on ':' opens at 00:00.
	 */
	private void showTimePickerDialog(Boolean state) {
		int hour = 0;
		int minute = 0;
		if (state && !TextUtils.isEmpty(mStartTime)) {
			String[] timeStart = mStartTime.split(":");
			if (timeStart.length == 2) {
				hour = Integer.parseInt(timeStart[0]);
				minute = Integer.parseInt(timeStart[1]);
			}
		} else if (!state && !TextUtils.isEmpty(mEndTime)) {
			String[] timeEnd = mEndTime.split(":");
			if (timeEnd.length == 2) {
				hour = Integer.parseInt(timeEnd[0]);
				minute = Integer.parseInt(timeEnd[1]);
			}
		}
		TimePicker picker = new TimePicker(this);
		picker.setOnTimePickedListener(new OnTimePickedListener() {
			@Override
			public void onTimePicked(int hour, int minute, int second) {
				LogUtils.INSTANCE.d(TAG, "onTimePicked hour = " + hour + "minute = " + minute + "second = " + second);
				if (state) {
					// Hour and minute each go through utils.getNum with 2 and are joined by a
					// colon, the same shape that this dialog and onSave split on ':'.
					mStartTime = utils.getNum(2, String.valueOf(hour)) + ":" + utils.getNum(2, String.valueOf(minute));
					mStart.setText(mStartTime);
				} else {
					mEndTime = utils.getNum(2, String.valueOf(hour)) + ":" + utils.getNum(2, String.valueOf(minute));
					mEnd.setText(mEndTime);
				}
			}
		});
		// The wheel covers the whole day, 00:00:00 to 23:59:59, and seconds always start at zero.
		TimeEntity selected = TimeEntity.target(hour, minute, 0);
		TimeEntity startDate = TimeEntity.target(0, 0, 0);
		TimeEntity endDate = TimeEntity.target(23, 59, 59);

		int normalFont = Model.INSTANCE.isAndroid10() ? 14 : 24;
		picker.setBodyWidth(140);
		picker.getCancelView().setTextSize(normalFont);
		picker.getOkView().setTextSize(normalFont);
		// Buttons and the hour label take normalFont as a plain text size, while the wheel texts
		// get it converted from dp to pixels first.
		int filterFont = DensityUtil.dip2px(this, normalFont);
		picker.getWheelLayout().setTextSize(filterFont);
		picker.getWheelLayout().setSelectedTextSize(filterFont);
		picker.getWheelLayout().setRange(startDate, endDate, selected);

		picker.getWheelLayout().setTimeMode(0);
		picker.getWheelLayout().setTimeLabel(":", " ", "");
		picker.getWheelLayout().getHourLabelView().setTextSize(normalFont);
		picker.getWheelLayout().getHourLabelView().setPadding(0, 0, 0, DensityUtil.dip2px(this, 14.0F));
		picker.getWheelLayout().setResetWhenLinkage(false);
		picker.getWheelLayout().setAtmosphericEnabled(true);

		picker.show();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}


	@Override
	public void onResume() {
		super.onResume();

		// Reloads settings on every resume. New values arrive only through the observers
		// registered in initObserve.
		setupDeviceViewModel.loadDeviceCfg(PortSetupDeviceLabel.this);

		if (!mPendingRegisterSwitch) {
			updateRegToCloudUi(CloudHelper.INSTANCE.getRegisterTo());
		}
	}

	@Override
	public void onTimer() {
		super.onTimer();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Reads every field, checks them all, and only if none fails writes the settings and plays the
	 * success sound; otherwise it writes nothing and plays the failure sound. Each check only
	 * clears ok, so all failures are logged in one pass.
	 */
	private void onSave() {
		boolean ok = true;
		String temp = mBuild.getText().toString();
		int b = -1;
		if(!temp.isEmpty()) {
			b = Integer.parseInt(temp);
		}
		temp = mUnit.getText().toString();
		int u = -1;
		if(!temp.isEmpty()) {
			u = Integer.parseInt(temp);
		}
		temp = mIndex.getText().toString();
		int n = -1;
		if(!temp.isEmpty()) {
			n = Integer.parseInt(temp);
		}

		// In mode 1, where building is hidden, a building of 0 is raised to 1 so it passes the
		// range check below.
		if(mModeS617.getSelectIndex() ==1){
            if(b ==0){
                b=1;
            }
        }

		// Valid ranges are building 1–999, unit 0–99 and index 1–99. A field left empty keeps -1
		// and fails its range.
		if (!(b > 0 && b < 1000)) {
			Log.d(TAG, "onSave: b false: " + b);
			ok = false;
		}
		if (!(u <= 99 && u >= 0)) {
			Log.d(TAG, "onSave: u false: " + u);
			ok = false;
		}
		if (!(n > 0 && n < 100)) {
			Log.d(TAG, "onSave: n false: " + n);
			ok = false;
		}

		int room = -1;
		int selectedMode = mModeS617.getSelectIndex();
		// Room is read only for villa mode on a 907D model. The range 0–9899 keeps floor and
		// family within two digits each: 9899 splits into floor 98 and family 99.
		if (selectedMode == MODE_VILLA && Model.INSTANCE.is907D() && mRoom != null) {
			String roomText = mRoom.getText().toString();
			if (roomText.isEmpty()) {
				Log.d(TAG, "onSave: room empty");
				ok = false;
			} else {
				room = Integer.parseInt(roomText);
				if (room < 0 || room > 9899) {
					Log.d(TAG, "onSave: room false: " + room);
					ok = false;
				}
			}
		}

		// With CMS selected, the typed address replaces mCMSIPServer and must pass
		// utils.ipValidateIpAddress.
		if (mCloudEnablePSV != null && mCloudEnablePSV.getSelectIndex() == MqttConf.REGISTER_CMS) {
			mCMSIPServer = mCMSIP.getText().toString();
			if (!utils.ipValidateIpAddress(mCMSIPServer)){
				ok = false;
			}
		}

		// Only emptiness is tested here, masked text included. The value stored is tempPwd.
		if (mPasswd.getText().toString().isEmpty()) {
			ok = false;
			Log.d(TAG, "onSave: mPasswd false: " + mPasswd.getText().toString().length());
		}

		boolean sleepEnable = mEnable.isChecked();
		String sleepStart = mStartTime;
		String sleepEnd = mEndTime;

		String sleepWeek = "";
		// An enabled schedule needs both times, a start no later than its end in seconds since
		// midnight, and at least one day. Example: 22:00 is 79200 and 06:00 is 21600, which fails;
		// 08:00 to 08:00 passes.
		if (sleepEnable) {
			if (TextUtils.isEmpty(mStartTime) || TextUtils.isEmpty(mEndTime)) {
				ok = false;
			} else {

				String[] timeStart = mStartTime.split(":");
				int timeStartTM = Integer.parseInt(timeStart[0]) * 60 * 60 + Integer.parseInt(timeStart[1]) * 60;
				LogUtils.INSTANCE.d(TAG, "timeStart=" + Arrays.toString(timeStart));
				String[] timeEnd = mEndTime.split(":");
				int timeEndTM = Integer.parseInt(timeEnd[0]) * 60 * 60 + Integer.parseInt(timeEnd[1]) * 60;
				LogUtils.INSTANCE.d(TAG, "timeEnd=" + Arrays.toString(timeEnd));
				if (timeStartTM > timeEndTM) {
					ok = false;
				}
			}

			String week = mWeekAdapter.getSelected();
			if (!TextUtils.equals(week, "0;0;0;0;0;0;0")) {
				sleepWeek = week;
			} else {
				ok = false;
			}
		} else {
			// With the schedule off, the stored start, end and week are written back unchanged, so
			// only the enable flag changes.
			sleepStart = SysSpecial.sleep.start;
			sleepEnd = SysSpecial.sleep.end;
			sleepWeek = SysSpecial.sleep.week;
		}

		boolean isCloudServiceEnable = false;
		if (mCloudEnablePSV != null){
			// Cloud service and CMS both count as cloud-enabled. mRegisterTo takes the spinner
			// position here even if a check has already failed.
			isCloudServiceEnable = mCloudEnablePSV.getSelectIndex() == MqttConf.REGISTER_CLOUD_SERVICE || mCloudEnablePSV.getSelectIndex() == MqttConf.REGISTER_CMS;
			mRegisterTo = mCloudEnablePSV.getSelectIndex();
		}

		if (isCloudServiceEnable){
			projectId = mProjectId.getText().toString();
			// The project ID format is checked only after a user edit and only when not empty. An
			// untouched or blank ID is saved as it is.
			if (mProjectIdTextChanged && !TextUtils.isEmpty(projectId) && !CloudHelper.INSTANCE.isProjectIdLegal(projectId)){
				ok = false;
				Log.d(TAG, "onSave: projectId false: " + projectId + "    mProjectIdTextChanged:" + mProjectIdTextChanged);
			}
		}

		// Write order: sys fields, the four volumes through the view model, video format, then
		// sys.save. After that come the sleep fields with SysSpecial.save and
		// SysSleep.checkSleeping, and finally the auto-deploy data.
		if (ok) {
			sys.talk.building = b;
			sys.talk.unit = u;
			sys.panel.index = n;
			sys.admin.passwd = tempPwd;
			sys.panel.mode = selectedMode;
			if (selectedMode == MODE_VILLA && Model.INSTANCE.is907D() && room >= 0) {
				sys.talk.floor = room / 100;
				sys.talk.family = room % 100;
			}
			sys.language(mLangS617.getSelectIndex());
			// Volumes are read back from the displayed numbers. The intercom value has the display
			// offset of one removed.
			setupDeviceViewModel.setVolume(Sound.VOLUME_TYPE_KEYPAD, Integer.parseInt((String) tvKeypadVolumeNum.getText()));
			setupDeviceViewModel.setVolume(Sound.VOLUME_TYPE_PROMPT, Integer.parseInt((String) tvPromptVolumeNum.getText()));
			setupDeviceViewModel.setVolume(Sound.VOLUME_TYPE_ALARM, Integer.parseInt((String) tvAlarmVolumeNum.getText()));
			setupDeviceViewModel.setVolume(Sound.VOLUME_TYPE_INTERCOM, Integer.parseInt((String) tvIntercomVolumeNum.getText()) - 1);

			int format = mFormatS617.getSelectIndex();
			// Undoes the S414 shift: display index 0 is stored as format 1.
			sys.video.format = Model.INSTANCE.isS414() ? (format + 1) : format;
			Log.d(TAG, "onSave: sys.talk.building:" + sys.talk.building +
					"   sys.talk.unit:" + sys.talk.unit +
					"   sys.panel.index:" + sys.panel.index +
					"   mode:" + sys.panel.mode);
			sys.save();

			SysSpecial.sleep.enable = sleepEnable ? 1 : 0;
			SysSpecial.sleep.start = sleepStart;
			SysSpecial.sleep.end = sleepEnd;
			SysSpecial.sleep.week = sleepWeek;
			SysSpecial.save(false);
			SysSleep.checkSleeping();

			setupDeviceViewModel.saveAutoDeployData(mRegisterTo, mCMSIPServer, projectId, true);
			// Resets the project ID flags, so the next text change, such as the reload that
			// follows a save, becomes the baseline instead of a user edit.
			mProjectIdTextChanged = false;
			mProjectIdTextInitial = false;
			Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null);
		} else {
			Sound.play(Sound.OrderModifyFailed, Sound.VOLUME_TYPE_PROMPT, null);
		}
	}

	public void rootClick(View view) {
		KeyboardUtil.INSTANCE.hideSoftInput(this, view);
	}

	/**
	 * Handles clicks for the content area, the volume buttons and both save ids. Each step button
	 * moves its volume by one: add stops at 6, reduce stops at 0, and the alarm reduce stops at 1.
	 */
	public void onClick(View view) {
		LogUtils.INSTANCE.d(TAG, "onClick   == onClick");
		super.onKey("");
		switch (view.getId()) {
			case R.id.clContent:
				LogUtils.INSTANCE.d(TAG, "onClick   == cl_conent");
				KeyboardUtil.INSTANCE.hideSoftInput(this, view);
				break;
			case R.id.btAdd: {
				// A value of 6 is left as is. From 0 to 5 it steps up by one and the label is
				// updated.
				if (intercomVolume > 5) {
					return;
				}
				intercomVolume = intercomVolume + 1;
				tvIntercomVolumeNum.setText("" + intercomVolume);

			}
			break;
			case R.id.btReduce: {
				if (intercomVolume < 1) {
					return;
				}
				intercomVolume = intercomVolume - 1;
				tvIntercomVolumeNum.setText("" + intercomVolume);
			}
			break;

			case R.id.btKeypadAdd: {
				if (keypadVolume > 5) {
					return;
				}
				keypadVolume = keypadVolume + 1;
				tvKeypadVolumeNum.setText("" + keypadVolume);

			}
			break;
			case R.id.btKeypadReduce: {
				if (keypadVolume < 1) {
					return;
				}
				keypadVolume = keypadVolume - 1;
				tvKeypadVolumeNum.setText("" + keypadVolume);
			}
			break;

			case R.id.btPromptAdd: {
				if (promptVolume > 5) {
					return;
				}
				promptVolume = promptVolume + 1;
				tvPromptVolumeNum.setText("" + promptVolume);

			}
			break;
			case R.id.btPromptReduce: {
				if (promptVolume < 1) {
					return;
				}
				promptVolume = promptVolume - 1;
				tvPromptVolumeNum.setText("" + promptVolume);
			}
			break;

			case R.id.btAlarmAdd: {
				if (alarmVolume > 5) {
					return;
				}
				alarmVolume = alarmVolume + 1;
				tvAlarmVolumeNum.setText("" + alarmVolume);

			}
			break;
			case R.id.btAlarmReduce: {
				// Alarm volume stops at 1 rather than 0.
				if (alarmVolume < 2) {
					return;
				}
				alarmVolume = alarmVolume - 1;
				tvAlarmVolumeNum.setText("" + alarmVolume);
			}
			break;
			case R.id.btSetupOk:
			case R.id.setup_ok: {
				// Both save ids share this path. isFastClick(500) returning true skips the save,
				// so a burst of taps saves once.
				if (!ViewSingleClickKt.isFastClick(500)) {
					LogUtils.INSTANCE.d(TAG, "isFastClick   == isFastClick");
					onSave();
				}
			}
			break;
		}
	}

	public void backClick(View view) {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Nulled so a week-data runnable still queued after destruction finds no adapter and does
		// nothing.
		mWeekAdapter = null;
		unregisterReceiver(receiver);
	}

	/**
	 * Applies theme attribute sizes to the labels, fields, save button and volume buttons, then
	 * redraws the week grid. Any exception is logged and the remaining resizes are skipped.
	 */
	private void changeImgAndTextSize() {
		try {
			changeTextSize(tvTitle, R.attr.port_setup_activity_title_bar_text_size);
			changeTextSize(tvSetupCloudEnable, R.attr.port_setup_device_label_text_size);
			changeTextSize(tvSetupCMSIPText, R.attr.port_setup_device_label_text_size);
			changeTextSize(tvSetupProjectIdText, R.attr.port_setup_device_label_text_size);
			changeTextSize(tvSetupDeviceBuildText, R.attr.port_setup_device_label_text_size);
			changeTextSize(tvSetupDeviceUnitText, R.attr.port_setup_device_label_text_size);
			changeTextSize(tvSetupDeviceIndexText, R.attr.port_setup_device_label_text_size);
			changeTextSize(tvSetupDevicePasswdText, R.attr.port_setup_device_label_text_size);
			changeTextSize(tvSetupDeviceModeText, R.attr.port_setup_device_label_text_size);
			changeTextSize(tvSetupSetupLangText, R.attr.port_setup_device_label_text_size);
			changeTextSize(tvSetupDeviceVolumeText, R.attr.port_setup_device_label_text_size);

			changeTextSize(tvSetupKeypadVolumeText, R.attr.port_setup_device_label_text_size);
			changeTextSize(tvSetupPromptVolumeText, R.attr.port_setup_device_label_text_size);
			changeTextSize(tvSetupAlarmVolumeText, R.attr.port_setup_device_label_text_size);

			changeTextSize(tvSetupDeviceFormatText, R.attr.port_setup_device_label_text_size);
			changeTextSize(tvSetupDeviceThemeText, R.attr.port_setup_device_label_text_size);
			changeTextSize(tvSetupSleepTimeEnableText, R.attr.port_setup_device_label_text_size);
			changeTextSize(tvSetupSleepTimeStartText, R.attr.port_setup_device_label_text_size);
			changeTextSize(tvSetupSleepTimeEndText, R.attr.port_setup_device_label_text_size);
			changeTextSize(btSetupOk, R.attr.port_setup_ok);
			changeTextSize(mCMSIP, R.attr.port_setup_device_label_text_size);
			changeTextSize(mProjectId, R.attr.port_setup_device_label_text_size);
			changeTextSize(mBuild, R.attr.port_setup_device_label_text_size);
			changeTextSize(mUnit, R.attr.port_setup_device_label_text_size);
			changeTextSize(mIndex, R.attr.port_setup_device_label_text_size);
			changeTextSize(mPasswd, R.attr.port_setup_device_label_text_size);

			changeViewSize(btReduce, R.attr.port_setup_device_label_img_width, R.attr.port_setup_device_label_img_height);
			changeViewSize(btAdd, R.attr.port_setup_device_label_img_width, R.attr.port_setup_device_label_img_height);

			changeViewSize(btKeypadReduce, R.attr.port_setup_device_label_img_width, R.attr.port_setup_device_label_img_height);
			changeViewSize(btKeypadAdd, R.attr.port_setup_device_label_img_width, R.attr.port_setup_device_label_img_height);
			changeViewSize(btPromptReduce, R.attr.port_setup_device_label_img_width, R.attr.port_setup_device_label_img_height);
			changeViewSize(btPromptAdd, R.attr.port_setup_device_label_img_width, R.attr.port_setup_device_label_img_height);
			changeViewSize(btAlarmReduce, R.attr.port_setup_device_label_img_width, R.attr.port_setup_device_label_img_height);
			changeViewSize(btAlarmAdd, R.attr.port_setup_device_label_img_width, R.attr.port_setup_device_label_img_height);
			if (mWeekAdapter != null) {
				mWeekAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			Log.e("test", "changeImgAndTextSize" + e.toString());
		}
	}

	/**
	 * Looks up every view used by the screen. An exception ends the lookups, so fields after the
	 * failing one stay null.
	 */
	private void initView() {
		try {
			tvSetupCloudEnable = (TextView) findViewById(R.id.tvSetupCloudEnable);
			mCloudEnablePSV = findViewById(R.id.spSetupDeviceCloudEnable);
			tvSetupCMSIPText = (TextView) findViewById(R.id.tvSetupCMSIPText);
			mCMSIP = (EditText) findViewById(R.id.etSetupCMSIP);
			tvSetupProjectIdText = (TextView) findViewById(R.id.tvSetupProjectIdText);
			mProjectId = (EditText) findViewById(R.id.etSetupProjectId);
			tvSetupDeviceBuildText = (TextView) findViewById(R.id.tvSetupDeviceBuildText);
			mBuild = (EditText) findViewById(R.id.etSetupDeviceBuild);
			tvSetupDeviceUnitText = (TextView) findViewById(R.id.tvSetupDeviceUnitText);
			mUnit = (EditText) findViewById(R.id.etSetupDeviceUnit);
			tvSetupDeviceRoomText = (TextView) findViewById(R.id.tvSetupDeviceRoomText);
			mRoom = (EditText) findViewById(R.id.etSetupDeviceRoom);
			tvSetupDeviceIndexText = (TextView) findViewById(R.id.tvSetupDeviceIndexText);
			mIndex = (EditText) findViewById(R.id.etSetupDeviceIndex);
			tvSetupDevicePasswdText = (TextView) findViewById(R.id.tvSetupDevicePasswdText);
			mPasswd = (EditText) findViewById(R.id.etSetupDevicePasswd);

			tvSetupDeviceModeText = (TextView) findViewById(R.id.tvSetupDeviceModeText);
			mModeS617 = findViewById(R.id.spSetupDeviceMode);

			tvSetupSetupLangText = (TextView) findViewById(R.id.tvSetupDeviceLangText);
			mLangS617 = findViewById(R.id.spSetupDeviceLang);
			tvSetupDeviceVolumeText = (TextView) findViewById(R.id.tvSetupDeviceVolumeText);
			tvIntercomVolumeNum = (TextView) findViewById(R.id.tvVolumeNum);
			btReduce = (ImageView) findViewById(R.id.btReduce);
			btAdd = (ImageView) findViewById(R.id.btAdd);

			tvSetupKeypadVolumeText = (TextView) findViewById(R.id.tvSetupKeypadVolumeText);
			tvKeypadVolumeNum = (TextView) findViewById(R.id.tvKeypadVolumeNum);
			btKeypadReduce = (ImageView) findViewById(R.id.btKeypadReduce);
			btKeypadAdd = (ImageView) findViewById(R.id.btKeypadAdd);

			tvSetupPromptVolumeText = (TextView) findViewById(R.id.tvSetupPromptVolumeText);
			tvPromptVolumeNum = (TextView) findViewById(R.id.tvPromptVolumeNum);
			btPromptReduce = (ImageView) findViewById(R.id.btPromptReduce);
			btPromptAdd = (ImageView) findViewById(R.id.btPromptAdd);

			tvSetupAlarmVolumeText = (TextView) findViewById(R.id.tvSetupAlarmVolumeText);
			tvAlarmVolumeNum = (TextView) findViewById(R.id.tvAlarmVolumeNum);
			btAlarmReduce = (ImageView) findViewById(R.id.btAlarmReduce);
			btAlarmAdd = (ImageView) findViewById(R.id.btAlarmAdd);

			tvSetupDeviceFormatText = (TextView) findViewById(R.id.tvSetupDeviceFormatText);
			mFormatS617 = findViewById(R.id.spSetupDeviceFormat);
			tvSetupDeviceThemeText = (TextView) findViewById(R.id.tvSetupDeviceThemeText);
			mTheme = (Spinner) findViewById(R.id.spSetupDeviceTheme);
			tvSetupSleepTimeEnableText = (TextView) findViewById(R.id.tvSetupSleepTimeEnableText);
			mEnable = (SwitchButton) findViewById(R.id.sbSetupSleepTimeEnable);
			tvSetupSleepTimeStartText = (TextView) findViewById(R.id.tvSetupSleepTimeStartText);
			mStart = (TextView) findViewById(R.id.tvSetupSleepHmStart);
			tvSetupSleepTimeEndText = (TextView) findViewById(R.id.tvSetupSleepTimeEndText);
			mEnd = (TextView) findViewById(R.id.tvSetupSleepHmEnd);
			mWeek = (RecyclerView) findViewById(R.id.rvSetupSleepWeek);
			btSetupOk = (Button) findViewById(R.id.btSetupOk);
		} catch (Exception e) {
			Log.e("fadfadfasdfasd", "sdfasdfasdfa" + e.toString());
		}
	}

	/**
	 * Maps a stored mode to a list position. Any value at or past the list size becomes 0: with
	 * three entries, mode 5 shows entry 0.
	 */
	private int toDisplayMode(int mode) {
		if (mode >= mModeDatalist.size()) {
			return 0;
		}
		return mode;
	}

	private List<String> getModeDatalist() {
		return Arrays.asList(ArrayStringsUtil.INSTANCE.getSetupDeviceModeArray(getResources()));
	}

	/**
	 * Index 1 hides building, unit and the room group; any other index shows them. The room field
	 * follows its own rule, shown only for villa mode on a 907D model.
	 */
	private void updateModeUi(int selectIndex) {
		int modeChildVisibility = selectIndex == 1 ? View.GONE : View.VISIBLE;
		if (mGroupRoom != null) {
			mGroupRoom.setVisibility(modeChildVisibility);
		}
		if (tvSetupDeviceBuildText != null) {
			tvSetupDeviceBuildText.setVisibility(modeChildVisibility);
			tvSetupDeviceUnitText.setVisibility(modeChildVisibility);
			mBuild.setVisibility(modeChildVisibility);
			mUnit.setVisibility(modeChildVisibility);
		}
		if (mRoom != null && tvSetupDeviceRoomText != null) {
			// Showing the room fills it from floor * 100 + family, as in onCreate, and puts the
			// cursor at the end.
			modeChildVisibility = Model.INSTANCE.is907D() && selectIndex == MODE_VILLA ? View.VISIBLE : View.GONE;
			tvSetupDeviceRoomText.setVisibility(modeChildVisibility);
			mRoom.setVisibility(modeChildVisibility);
			if (modeChildVisibility == View.VISIBLE) {
				mRoom.setText(String.valueOf(sys.talk.floor * 100 + sys.talk.family));
				mRoom.setSelection(mRoom.getText().length());
			}
		}
	}
}
