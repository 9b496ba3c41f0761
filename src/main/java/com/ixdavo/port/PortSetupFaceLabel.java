/*
 * Runs a settings screen for door relays, the elevator value, card encryption and face
 * recognition. onCreate inflates an RTL or LTR layout, fills the relay fields through initRelays
 * from SysAccess, and sets up four PopSpinnerViews from SysRFIC and SysSpecial.face. The spinners'
 * click listeners keep the pending face choices in aEnable, aSimilarity and aLive. onSave, reached
 * from onClick, checks and parses the text fields; only if every check passes does it write back
 * into the SysAccess, SysRFIC and SysSpecial statics, calling SysAccess.save and SysSpecial.save.
 * Pressing on a spinner closes the soft keyboard, and the touch-event broadcast is passed on to
 * onKey.
 */
package com.ixdavo.port;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.method.BaseMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdavo.misc.HomePageHelper;
import com.ixdavo.misc.Sound;
import com.ixdavo.misc.SysAccess;
import com.ixdavo.misc.SysRFIC;
import com.ixdavo.misc.SysSpecial;
import com.ixdavo.panel.BaseLabel;
import com.ixdavo.panel.R;
import com.ixdavo.utils.ArrayStringsUtil;
import com.ixdavo.v700.Constants;
import com.ixdavo.v700.KeyboardUtil;
import com.ixdavo.v700.LogUtils;
import com.ixdavo.v700.Model;
import com.ixdavo.v700.dmsg;
import com.ixdavo.widget.Button2;
import com.ixdavo.widget.DensityUtil;
import com.ixdavo.widget.PopSpinnerView;

import java.util.Arrays;
import java.util.List;

public class PortSetupFaceLabel extends BaseLabel implements View.OnTouchListener{
    private final String TAG = this.getClass().getSimpleName();
    private Button2 btBack;
    private EditText mEtElev;
    private Button btSetupOk;

    private EditText mEtTimeout,mEtTimeout2,mEtTimeout3, mEtDelay,mEtDelay2,mEtDelay3;
    private EditText mEtTimeoutElectricLock,mEtDelayElectricLock;

    private TextView tvSetupAccessElevText;

    private TextView tvSetupFaceEnableText;
    private TextView tvSetupFaceSimilarityText;
    private TextView tvSetupFaceLiveText;

    private PopSpinnerView mSpSecretS617;
    private PopSpinnerView mSpEnableS617;
    private PopSpinnerView mSimilarityS617;
    private PopSpinnerView spLiveS617;

    private TextView tvSetupAccessTimeoutText,tvSetupAccessTimeoutText2,tvSetupAccessTimeoutText3;
    private TextView tvSetupAccessDelayText,tvSetupAccessDelayText2,tvSetupAccessDelayText3;
    //电开门
    private LinearLayout llTimeElectricLock,llDelayElectricLock;
    private TextView tvSetupAccessTimeoutElectricLock,tvSetupAccessDelayElectricLock;

    /**
     * Pending face choices, seeded from SysSpecial.face in onCreate and changed only by the
     * spinner listeners; onSave copies them into SysSpecial.face. aLive holds the stored value,
     * not the spinner index, which differ on dual-camera models.
     */
    private int aEnable, aLive;
    /**
     * Holds a threshold value, not a spinner index: 72, 75 or 78 once the user picks, or the exact
     * stored value if the spinner is never touched.
     */
    private int aSimilarity;

    private TextView tvTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //注册广播
        openBroadcast = true;

        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated views pick it up.
        setTheme(R.style.ActivityThemeS617);

        if(Constants.INSTANCE.isLayoutRtl(this)){
            setContentView(R.layout.port_setup_face_rtl_activity_s617);
        }else{
            setContentView(R.layout.port_setup_face_activity_s617);
        }
        LogUtils.INSTANCE.e("PortSetupFaceLabel", "PortSetupFaceLabel");
        // Must follow setContentView, since initRelays looks up its views with findViewById.
        initRelays();

        btBack = findViewById(R.id.back);
        tvTitle = findViewById(R.id.title);

        tvSetupAccessElevText = findViewById(R.id.tvSetupAccessElevText);

        tvSetupFaceEnableText = findViewById(R.id.tvSetupFaceEnableText);
        tvSetupFaceSimilarityText = findViewById(R.id.tvSetupFaceSimilarityText);
        tvSetupFaceLiveText = findViewById(R.id.tvSetupFaceLiveText);

        btSetupOk = findViewById(R.id.btSetupOk);

        mEtElev = findViewById(R.id.etSetupAccessElev);

        mEtElev.setText(String.valueOf(SysAccess.elev.to));
        mEtElev.setMovementMethod(new BaseMovementMethod());
        List<String> encryptDatalist = Arrays.asList(ArrayStringsUtil.INSTANCE.getSetupNetworkDhcpArray(getResources()));
        // Popup size passed to every spinner's init: 232 dp on Android 10 models, 320 dp
        // otherwise, converted to pixels below.
        int item=Model.INSTANCE.isAndroid10()? 232:320;

        mSpSecretS617 = findViewById(R.id.spSetupAccessSecret);
        mSpSecretS617.init(encryptDatalist.size(), DensityUtil.dip2px(this, item), new PopSpinnerView.NameFilter() {
            @Override
            public String filter(int mPosition) {
                return encryptDatalist.get(mPosition);
            }
        });
        // Index mapping is inverted against the stored flag: mSecret 0 shows item 1, any other
        // value shows item 0. onSave maps back the same way, item 0 giving mSecret 1.
        if(SysRFIC.mSecret==0){
            mSpSecretS617.setSelectIndex(1);
            mSpSecretS617.setContent(encryptDatalist.get(1));
        }else{
            mSpSecretS617.setSelectIndex(0);
            mSpSecretS617.setContent(encryptDatalist.get(0));
        }

        mSpSecretS617.setOnTouchListener(this);

        List<String> faceDatalist = Arrays.asList(ArrayStringsUtil.INSTANCE.getSetupNetworkDhcpArray(getResources()));

        mSpEnableS617 = findViewById(R.id.spSetupFaceEnable);
        mSpEnableS617.init(faceDatalist.size(), DensityUtil.dip2px(this, item), new PopSpinnerView.NameFilter() {
            @Override
            public String filter(int mPosition) {
                return faceDatalist.get(mPosition);
            }
        });
        // The label comes from encryptDatalist rather than faceDatalist, but both lists are built
        // from the same resource array, so the text matches the enable spinner's own items. The
        // stored enable value is used directly as the list index.
        mSpEnableS617.setContent(encryptDatalist.get(SysSpecial.face.enable));
        aEnable = SysSpecial.face.enable;
        mSpEnableS617.setSelectIndex(aEnable);

        mSpEnableS617.setOnTouchListener(this);
        // When face recognition is already on and isFace reports 1, the spinner is disabled and
        // greyed, so it cannot be switched off here and aEnable stays 1 through onSave.
        if((HomePageHelper.INSTANCE.isFace() == 1)&&aEnable == 1){//原本开启
            mSpEnableS617.setEnabled(false);
            mSpEnableS617.setTextColor(getResources().getColor(R.color.text_color_disable));
        }
        mSpEnableS617.setOnDoClickListener(new PopSpinnerView.OnDoItemClickListener() {
            @Override
            public void onDoItemClick(int position) {
                aEnable = position;
            }
        });

        List<String> similarityDatalist = Arrays.asList(ArrayStringsUtil.INSTANCE.getSetupFaceSimilarityArray(getResources()));

        mSimilarityS617 = findViewById(R.id.spSetupFaceSimilarity);
        mSimilarityS617.init(similarityDatalist.size(), DensityUtil.dip2px(this, item), new PopSpinnerView.NameFilter() {
            @Override
            public String filter(int mPosition) {
                return similarityDatalist.get(mPosition);
            }
        });

        // The stored threshold is bucketed for display only: up to 72 selects item 0, 73 to 75
        // item 1, above 75 item 2. For example, 74 shows item 1, but aSimilarity keeps 74, so
        // saving without touching this spinner writes 74 back unchanged.
        int sim = SysSpecial.face.similarity;
        aSimilarity = sim;
        if(sim<=72){
            mSimilarityS617.setSelectIndex(0);
            mSimilarityS617.setContent(similarityDatalist.get(0));
        }else if(sim<=75){
            mSimilarityS617.setSelectIndex(1);
            mSimilarityS617.setContent(similarityDatalist.get(1));
        }else{
            mSimilarityS617.setSelectIndex(2);
            mSimilarityS617.setContent(similarityDatalist.get(2));
        }
        mSimilarityS617.setOnTouchListener(this);
        mSimilarityS617.setOnDoClickListener(new PopSpinnerView.OnDoItemClickListener() {
            @Override
            public void onDoItemClick(int position) {
                // Each choice writes a fixed threshold; a position outside 0 to 2 leaves
                // aSimilarity as it was.
                switch (position) {
                    case 0:
                        aSimilarity = 72;
                        break;
                    case 1:
                        aSimilarity = 75;
                        break;
                    case 2:
                        aSimilarity = 78;
                        break;
                }
            }
        });

        String[] liveArray;
        // The dual-camera check comes first, so a model that is both dual-camera and a door
        // station gets the two-camera list.
        if(Model.INSTANCE.isDualCamera()){
            liveArray = ArrayStringsUtil.INSTANCE.getFaceLiveTwoArray(getResources());

        }else if(Model.INSTANCE.isDoorStation()){
            liveArray = ArrayStringsUtil.INSTANCE.getSetupFaceLiveArray(getResources());

        }else{
            liveArray = ArrayStringsUtil.INSTANCE.getFaceLiveOneArray(getResources());
        }
        List<String> liveDatalist = Arrays.asList(liveArray);

        spLiveS617 = findViewById(R.id.spSetupFaceLive);
        spLiveS617.init(liveDatalist.size(), DensityUtil.dip2px(this, item), new PopSpinnerView.NameFilter() {
            @Override
            public String filter(int mPosition) {
                return liveDatalist.get(mPosition);
            }
        });
        LogUtils.INSTANCE.e("liveDatalist", "liveDatalist:"+liveDatalist.toString());

        int liv = SysSpecial.face.live;
        aLive = liv;
        // Maps the stored liveness value to a spinner index per model. Dual camera: any positive
        // value shows item 1 and is normalised to 2. Door station: the value is the index itself.
        // Other models: any positive value shows item 1 and is normalised to 1. For example,
        // stored 3 on a single-camera non-door-station model shows item 1 and would be saved as 1.
        if(liv>0){
            if(Model.INSTANCE.isDualCamera()){
                aLive = 2;
                spLiveS617.setSelectIndex(1);
                spLiveS617.setContent(liveDatalist.get(1));
            }else if(Model.INSTANCE.isDoorStation()){
                spLiveS617.setSelectIndex(aLive);
                spLiveS617.setContent(liveDatalist.get(aLive));
            }else{
                aLive = 1;
                spLiveS617.setSelectIndex(1);
                spLiveS617.setContent(liveDatalist.get(1));
            }

        }else{
            // Zero or below uses the stored value directly as the index.
            spLiveS617.setSelectIndex(liv);
            spLiveS617.setContent(liveDatalist.get(aLive));
        }
        spLiveS617.setOnTouchListener(this);
        spLiveS617.setOnDoClickListener(new PopSpinnerView.OnDoItemClickListener() {
            @Override
            public void onDoItemClick(int position) {
                LogUtils.INSTANCE.e("onItemSelected", "onItemSelected");
                // On dual-camera models any non-zero choice is stored as 2, matching the
                // normalisation in onCreate; on other models the position is stored as is.
                aLive = position;
                if(position>0&& Model.INSTANCE.isDualCamera()){//双摄
                    aLive = 2;
                }
            }
        });

        // Looks up the title view again and replaces its text with the device setup string; mIvBg
        // is a field of the base class.
        tvTitle = findViewById(R.id.title);
        tvTitle.setText(R.string.port_setup_device);
        mIvBg = findViewById(R.id.iv_bg);
    }

    @Override
    protected void setIntentFilter(IntentFilter intentFilter) {
        super.setIntentFilter(intentFilter);
        // Adds this screen's touch-event action to the filter the base class builds.
        intentFilter.addAction("action_ui_touch_event");
    }

    @Override
    protected void handleBroadcastReceiver(Intent intent) {
        super.handleBroadcastReceiver(intent);
        // Other actions are left to the base class handler above; this action forwards an empty
        // key string to onKey.
        if ("action_ui_touch_event".equals(intent.getAction())) {
            LogUtils.INSTANCE.d(TAG,"onReceive == ACTION_UI_TOUCH_EVENT");
            onKey("");
        }
    }

    /**
     * Fills the unlock time and delay fields of up to three relays and an optional electric lock
     * from SysAccess. The third relay's fields are filled in all cases, but its rows are made
     * visible only when three relays are visible. Labels combine each relay's display name with
     * the unlock time or unlock delay string.
     */
    private void initRelays() {
        mEtTimeout = findViewById(R.id.etSetupAccessTimeout);
        mEtTimeout.setText(String.valueOf(SysAccess.lock.timeouts[0]));
        mEtTimeout.setMovementMethod(new BaseMovementMethod());
        mEtDelay = findViewById(R.id.etSetupAccessDelay);
        mEtDelay.setText(String.valueOf(SysAccess.lock.delays[0]));
        mEtDelay.setMovementMethod(new BaseMovementMethod());
        // Puts the cursor at the end of the first timeout field only.
        mEtTimeout.setSelection(mEtTimeout.getText().length());

        mEtTimeout2 = findViewById(R.id.etSetupAccessTimeout2);
        mEtTimeout2.setText(String.valueOf(SysAccess.lock.timeouts[1]));
        mEtTimeout2.setMovementMethod(new BaseMovementMethod());
        mEtDelay2 = findViewById(R.id.etSetupAccessDelay2);
        mEtDelay2.setText(String.valueOf(SysAccess.lock.delays[1]));
        mEtDelay2.setMovementMethod(new BaseMovementMethod());

        LinearLayout llTime3 = findViewById(R.id.llTime3);
        LinearLayout llDelay3 = findViewById(R.id.llDelay3);

        mEtTimeout3 = findViewById(R.id.etSetupAccessTimeout3);
        mEtTimeout3.setText(String.valueOf(SysAccess.lock.timeouts[2]));
        mEtTimeout3.setMovementMethod(new BaseMovementMethod());
        mEtDelay3 = findViewById(R.id.etSetupAccessDelay3);
        mEtDelay3.setText(String.valueOf(SysAccess.lock.delays[2]));
        mEtDelay3.setMovementMethod(new BaseMovementMethod());

        // Only the visible state is set here; with fewer than three relays the rows keep whatever
        // visibility the layout gives them.
        if (SysAccess.getVisibleRelayCount() == 3) {
            llTime3.setVisibility(View.VISIBLE);
            llDelay3.setVisibility(View.VISIBLE);
        }

        tvSetupAccessTimeoutText = findViewById(R.id.tvSetupAccessTimeoutText);
        tvSetupAccessTimeoutText2 = findViewById(R.id.tvSetupAccessTimeoutText2);
        tvSetupAccessTimeoutText3 = findViewById(R.id.tvSetupAccessTimeoutText3);
        tvSetupAccessTimeoutText.setText(SysAccess.getRelayDisplayName(this, 0) + " " + getString(R.string.unlock_time));
        tvSetupAccessTimeoutText2.setText(SysAccess.getRelayDisplayName(this, 1) + " " + getString(R.string.unlock_time));
        tvSetupAccessTimeoutText3.setText(SysAccess.getRelayDisplayName(this, 2) + " " + getString(R.string.unlock_time));

        tvSetupAccessDelayText = findViewById(R.id.tvSetupAccessDelayText);
        tvSetupAccessDelayText2 = findViewById(R.id.tvSetupAccessDelayText2);
        tvSetupAccessDelayText3 = findViewById(R.id.tvSetupAccessDelayText3);

        tvSetupAccessDelayText.setText(SysAccess.getRelayDisplayName(this, 0) + " " + getString(R.string.unlock_delay));
        tvSetupAccessDelayText2.setText(SysAccess.getRelayDisplayName(this, 1) + " " + getString(R.string.unlock_delay));
        tvSetupAccessDelayText3.setText(SysAccess.getRelayDisplayName(this, 2) + " " + getString(R.string.unlock_delay));


        llTimeElectricLock = findViewById(R.id.llTimeElectricLock);
        llDelayElectricLock = findViewById(R.id.llDelayElectricLock);

        tvSetupAccessTimeoutElectricLock = findViewById(R.id.tvSetupAccessTimeoutElectricLock);
        tvSetupAccessDelayElectricLock = findViewById(R.id.tvSetupAccessDelayElectricLock);

        mEtTimeoutElectricLock = findViewById(R.id.etSetupAccessTimeoutElectricLock);
        mEtDelayElectricLock = findViewById(R.id.etSetupAccessDelayElectricLock);

        SysAccess.LockItem electricLock = SysAccess.getElectricLock();
        // Electric lock rows appear only when the model supports the lock and SysAccess returns an
        // item; otherwise they are hidden and their fields stay empty, which onSave relies on by
        // reading them only under the same condition.
        if (Model.INSTANCE.supportElectricLock() && electricLock != null) {
            llTimeElectricLock.setVisibility(View.VISIBLE);
            llDelayElectricLock.setVisibility(View.VISIBLE);

            mEtTimeoutElectricLock.setText(String.valueOf(electricLock.timeout));
            mEtTimeoutElectricLock.setMovementMethod(new BaseMovementMethod());

            mEtDelayElectricLock.setText(String.valueOf(electricLock.delay));
            mEtDelayElectricLock.setMovementMethod(new BaseMovementMethod());

            // In mode 0 the timeout field is disabled and greyed, so only the delay is editable;
            // onSave then treats an empty timeout as "leave unchanged".
            if (electricLock.mode == 0) {
                mEtTimeoutElectricLock.setEnabled(false);
                mEtTimeoutElectricLock.setTextColor(getResources().getColor(R.color.text_color_disable));
            }

        } else {
            llTimeElectricLock.setVisibility(View.GONE);
            llDelayElectricLock.setVisibility(View.GONE);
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
     * Validates all text fields, then writes every setting in one pass, or none of them if any
     * check fails. The IR adjust message is sent first, based on the currently stored face.enable,
     * so it is sent whether or not the save then succeeds.
     */
    private void onSave() {
        if(SysSpecial.face.enable == 1) {
            new dmsg().to("/face/ir/adjust", null);
        }

        boolean ok = true;
        int t = 0, t2 = 0, t3 = 0;
        int dl = 0, dl2 = 0, dl3 = 0;
        int el1 = 0, elT = 0, elD = 0;

        // Each check only tests for empty text. Text that is not a plain int, such as a number too
        // large for int, fails the save when parsed below.
        if (ok && mEtTimeout.getText().toString().length() <= 0)
            ok = false;
        if (ok && mEtDelay.getText().toString().length() <= 0)
            ok = false;
        if(ok && mEtElev.getText().toString().length()<=0)
            ok = false;
        if (ok && mEtTimeout2.getText().toString().length() <= 0)
            ok = false;
        if (ok && mEtDelay2.getText().toString().length() <= 0)
            ok = false;
        // These two checks lack the ok guard, but they can only clear ok, so the result is the
        // same.
        if (SysAccess.getVisibleRelayCount() == 3 && mEtTimeout3.getText().toString().length() <= 0)
            ok = false;
        if (SysAccess.getVisibleRelayCount() == 3 && mEtDelay3.getText().toString().length() <= 0)
            ok = false;

        // Only the electric lock delay is required; its timeout may be empty, for example when the
        // field is disabled in mode 0.
        if (Model.INSTANCE.supportElectricLock() && SysAccess.getElectricLock() != null) {
            if (ok && mEtDelayElectricLock.getText().toString().length() <= 0)
                ok = false;
        }
        if (ok) {
            try {
            t = Integer.parseInt(mEtTimeout.getText().toString());
            dl = Integer.parseInt(mEtDelay.getText().toString());
            el1 = Integer.parseInt(mEtElev.getText().toString());
            t2 = Integer.parseInt(mEtTimeout2.getText().toString());
            dl2 = Integer.parseInt(mEtDelay2.getText().toString());
            if (SysAccess.getVisibleRelayCount() == 3) {
                t3 = Integer.parseInt(mEtTimeout3.getText().toString());
                dl3 = Integer.parseInt(mEtDelay3.getText().toString());
                // Only timeouts must be positive; delays, the elevator value and the electric lock
                // values accept zero or negative numbers. For example, timeouts 5, 0, 3 fail,
                // while delay -1 passes.
                if (t <= 0 || t2 <= 0 || t3 <= 0)
                    ok = false;
            } else {
                if (t <= 0 || t2 <= 0)
                    ok = false;
            }
            if (Model.INSTANCE.supportElectricLock() && SysAccess.getElectricLock() != null) {
                if (mEtTimeoutElectricLock.getText().toString().length() > 0)
                    elT = Integer.parseInt(mEtTimeoutElectricLock.getText().toString());
                elD = Integer.parseInt(mEtDelayElectricLock.getText().toString());
            }
            } catch (NumberFormatException e) {
                ok = false;
            }
        }
        if (ok) {
            // Relay 3 is written only when three relays are visible, so its stored values survive
            // a save on two-relay setups.
            SysAccess.lock.timeouts[0] = t;
            SysAccess.lock.delays[0] = dl;
            SysAccess.lock.timeouts[1] = t2;
            SysAccess.lock.delays[1] = dl2;
            if (SysAccess.getVisibleRelayCount() == 3) {
                SysAccess.lock.timeouts[2] = t3;
                SysAccess.lock.delays[2] = dl3;
            }
            SysAccess.LockItem electricLock = SysAccess.getElectricLock();
            if (Model.INSTANCE.supportElectricLock() && electricLock != null) {
                // An empty electric lock field leaves its stored value as it was, so elT and elD's
                // default of 0 is never written.
                if(mEtTimeoutElectricLock.getText().toString().length() > 0)
                    electricLock.timeout = elT;
                if(mEtDelayElectricLock.getText().toString().length() > 0)
                    electricLock.delay = elD;
            }

            SysAccess.elev.to = el1;
            SysAccess.save();

            //RFID加密
            if(mSpSecretS617.getSelectIndex()==0){//卡加密开
                SysRFIC.mSecret = 1;
            }else{
                SysRFIC.mSecret = 0;
            }
            // realEnable takes the spinner's selected index, while enable is then overwritten with
            // aEnable as set by the click listener.
            SysSpecial.face.enable = mSpEnableS617.getSelectIndex();
            SysSpecial.face.realEnable = SysSpecial.face.enable;
            SysSpecial.face.enable = aEnable;
            SysSpecial.face.similarity = aSimilarity;
            SysSpecial.face.live = aLive;
            SysSpecial.save();
            Sound.play(Sound.modify_success,false, Sound.VOLUME_TYPE_PROMPT,null);
        } else {
            Sound.play(Sound.OrderModifyFailed, Sound.VOLUME_TYPE_PROMPT,null);
        }
    }

    /**
     * Clicks on the root containers only close the soft keyboard; either save button runs onSave.
     * Other ids are ignored.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.clRoot:
            case R.id.rlRoot:
            case R.id.llContent:
                LogUtils.INSTANCE.d(TAG, "onClick");
                KeyboardUtil.INSTANCE.closeKeyboard(this);
                break;
            case R.id.setup_ok:
            case R.id.btSetupOk:
                onSave();
                break;
            default:
                break;
        }
    }

    /**
     * Closes the screen without saving; edits not yet saved are dropped.
     */
    public void backClick(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            KeyboardUtil.INSTANCE.closeKeyboard(this);
        }
        return false;
    }

}
