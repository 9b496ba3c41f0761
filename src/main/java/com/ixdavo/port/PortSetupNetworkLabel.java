/*
 * Drives the network settings screen: a DHCP selector, IP, mask, gateway and DNS fields, and a
 * server address. onCreate gets the view model, loads the DHCP option labels, inflates a
 * left-to-right or right-to-left layout, binds the views, then subscribes to network info. Each
 * update refills the fields and reapplies the locking rules in checkDhcp, which the DHCP spinner
 * also calls when the user picks an item. Saving passes the network values to the view model, and
 * writes the server to the shared sys.talk settings only when it is empty or passes IP validation.
 * A UI touch broadcast is forwarded to onKey.
 */
package com.ixdavo.port;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.ixdavo.misc.cloud.CloudHelper;
import com.ixdavo.model.network.NetworkInfoManager;
import com.ixdavo.panel.BaseLabel;
import com.ixdavo.panel.R;
import com.ixdavo.utils.ArrayStringsUtil;
import com.ixdavo.v700.Constants;
import com.ixdavo.v700.KeyboardUtil;
import com.ixdavo.v700.LogUtils;
import com.ixdavo.v700.Model;
import com.ixdavo.v700.sys;
import com.ixdavo.v700.utils;
import com.ixdavo.viewmodel.SetupNetworkViewModel;
import com.ixdavo.widget.Button2;
import com.ixdavo.widget.DensityUtil;
import com.ixdavo.widget.PopSpinnerView;

import java.util.Arrays;
import java.util.List;

public class PortSetupNetworkLabel extends BaseLabel {
    private final String TAG = getClass().getSimpleName();

    private SetupNetworkViewModel setupNetworkViewModel;
    private Button2 btBack;
    private TextView tvTitle;
    private TextView tvSetupNetworkDhcp;
    private PopSpinnerView mDhcpS617;
    private TextView tvSetupNetworkIp;
    private EditText mIp;
    private TextView tvSetupNetworkMask;
    private EditText mMask;
    private TextView tvSetupNetworkGateway;
    private EditText mGateway;
    private TextView tvSetupNetworkDns;
    private EditText mDns;
    private EditText mServer;
    private TextView tvSetupNetworkServer;
    private Button btSetupOk;

    private List<String> datalist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate runs, so the flag is already in place while the base class
        // initialises; setIntentFilter adds the touch action this receiver handles.
        openBroadcast = true;
        super.onCreate(savedInstanceState);

        setupNetworkViewModel = new ViewModelProvider(this).get(SetupNetworkViewModel.class);
        // Fixed-size list indexed both by spinner positions and by the DHCP value from the view
        // model, so that value must lie within the array's range or get throws.
        datalist = Arrays.asList(ArrayStringsUtil.INSTANCE.getSetupNetworkDhcpArray(getResources()));

        // The theme is applied before setContentView so the inflated layout resolves its
        // attributes against it.
        setTheme(R.style.ActivityThemeS617);
        if (Constants.INSTANCE.isLayoutRtl(this)) {
            setContentView(R.layout.port_setup_network_right_s617);
        } else {
            setContentView(R.layout.port_setup_network_s617);
        }
        // initView must run before initData because the observer writes into the bound views;
        // focus is cleared last so no address field starts focused.
        initView();
        initData();
        setViewClearFocus();
    }

    private void initView() {
        btBack = findViewById(R.id.title_back_s617);
        tvTitle = findViewById(R.id.title_name_s617);
        tvSetupNetworkDhcp = findViewById(R.id.setup_network_dhcp_text);
        mDhcpS617 = findViewById(R.id.setup_network_dhcp);
        tvSetupNetworkIp = findViewById(R.id.setup_network_ip_text);
        mIp = findViewById(R.id.setup_network_ip);
        tvSetupNetworkMask = findViewById(R.id.setup_network_mask_text);
        mMask = findViewById(R.id.setup_network_mask);
        tvSetupNetworkGateway = findViewById(R.id.setup_network_gateway_text);
        mGateway = findViewById(R.id.setup_network_gateway);
        tvSetupNetworkDns = findViewById(R.id.setup_network_dns_text);
        mDns = findViewById(R.id.setup_network_dns);
        tvSetupNetworkServer = findViewById(R.id.setup_network_server_text);
        mServer = findViewById(R.id.setup_network_server);
        btSetupOk = findViewById(R.id.btSetupOk);
        mIvBg = findViewById(R.id.iv_bg);
        // The spinner gets one entry per label and a dimension of 232 dp on Android 10 or 300 dp
        // otherwise, converted to pixels; the filter maps each index to its label.
        mDhcpS617.init(datalist.size(), DensityUtil.dip2px(this, Model.INSTANCE.isAndroid10() ? 232 : 300), new PopSpinnerView.NameFilter() {
            @Override
            public String filter(int i) {
                return datalist.get(i);
            }
        });
        // Choosing an item only changes which fields are editable; nothing is stored until the OK
        // button calls onSave.
        mDhcpS617.setOnDoClickListener(new PopSpinnerView.OnDoItemClickListener() {
            @Override
            public void onDoItemClick(int i) {
                checkDhcp(i);
            }
        });
    }

    private void initData() {
        ((TextView) findViewById(R.id.title_name_s617)).setText(R.string.port_setup_network);
        setupNetworkViewModel.getNetworkInfo().observe(this, new Observer<NetworkInfoManager.NetworkInfo>() {
            @Override
            public void onChanged(NetworkInfoManager.NetworkInfo networkInfo) {
                // The same DHCP value is the label index, the selected index and the flag
                // checkDhcp tests, where 1 locks the address fields.
                mDhcpS617.setContent(datalist.get(networkInfo.getMDhcp()));
                mDhcpS617.setSelectIndex(networkInfo.getMDhcp());
                mIp.setText(networkInfo.getMIp());
                mMask.setText(networkInfo.getMMask());
                mGateway.setText(networkInfo.getMGateway());
                mDns.setText(networkInfo.getMDns());
                // Puts the cursor after the last character of the IP text.
                mIp.setSelection(mIp.getText().length());
                checkDhcp(networkInfo.getMDhcp());
            }
        });
        // The server comes from the global settings, not the view model, so it is read once here
        // and later observer updates do not touch it.
        mServer.setText(sys.talk.server);
    }

    @Override
    protected void setIntentFilter(IntentFilter intentFilter) {
        super.setIntentFilter(intentFilter);
        intentFilter.addAction("action_ui_touch_event");
    }

    @Override
    protected void handleBroadcastReceiver(Intent intent) {
        super.handleBroadcastReceiver(intent);
        switch (intent.getAction()) {
            case "action_ui_touch_event":
                LogUtils.INSTANCE.d(TAG, "onReceive == ACTION_UI_TOUCH_EVENT");
                // The touch event is passed on as an empty key string.
                PortSetupNetworkLabel.this.onKey("");
                break;
            default:
                break;
        }
    }

    public void rootClick(View v) {
        KeyboardUtil.INSTANCE.hideSoftInput(this, v);
    }

    /**
     * While CloudHelper reports device info updating, the spinner and all four fields are greyed
     * and locked whatever dhcp is. Otherwise the spinner is enabled; dhcp 1 locks the fields, and
     * any other value, such as 0, makes them editable.
     */
    private void checkDhcp(int dhcp) {
        // Opaque ARGB grey marks locked fields and opaque white marks editable ones.
        int colorClose = 0xFFBBBBBB;
        int colorOpen = 0xFFFFFFFF;
        if (CloudHelper.INSTANCE.isUpdateDeviceInfo()) {
            mDhcpS617.setFocusable(false);
            mDhcpS617.setTextColor(colorClose);
            mDhcpS617.setEnabled(false);
            mIp.setFocusable(false);
            mIp.setTextColor(colorClose);
            mMask.setFocusable(false);
            mMask.setTextColor(colorClose);
            mGateway.setFocusable(false);
            mGateway.setTextColor(colorClose);
            mDns.setFocusable(false);
            mDns.setTextColor(colorClose);
        } else {
            // The spinner stays non-focusable but enabled, so it still opens on click without
            // taking keyboard focus.
            mDhcpS617.setFocusable(false);
            mDhcpS617.setEnabled(true);
            mDhcpS617.setTextColor(colorOpen);
            if (dhcp == 1) {
                mIp.setFocusable(false);
                mIp.setTextColor(colorClose);
                mMask.setFocusable(false);
                mMask.setTextColor(colorClose);
                mGateway.setFocusable(false);
                mGateway.setTextColor(colorClose);
                mDns.setFocusable(false);
                mDns.setTextColor(colorClose);
            } else {
                // setFocusable(false) also clears focusable-in-touch-mode on Android, so both must
                // be set again or the fields cannot be tapped into.
                mIp.setFocusable(true);
                mIp.setFocusableInTouchMode(true);
                mIp.setTextColor(colorOpen);
                mMask.setFocusable(true);
                mMask.setFocusableInTouchMode(true);
                mMask.setTextColor(colorOpen);
                mGateway.setFocusable(true);
                mGateway.setFocusableInTouchMode(true);
                mGateway.setTextColor(colorOpen);
                mDns.setFocusable(true);
                mDns.setFocusableInTouchMode(true);
                mDns.setTextColor(colorOpen);
            }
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
     * The network values are passed on as typed without checks here; note the view model argument
     * order is dhcp, ip, dns, mask, gateway.
     */
    private void onSave() {
        //save settings
        String ip = mIp.getText().toString();
        String mask = mMask.getText().toString();
        String gateway = mGateway.getText().toString();
        String dns = mDns.getText().toString();
        String server = mServer.getText().toString();

        int dhcp = mDhcpS617.getSelectIndex();
        setupNetworkViewModel.saveNetworkInfo(dhcp, ip, dns, mask, gateway);
        // An empty server stores "" and sets cms_enable to 0; an address the validator accepts is
        // stored with cms_enable 1; any other text leaves sys.talk unchanged and sys.save is
        // skipped.
        if (TextUtils.isEmpty(server) || utils.ipValidateIpAddress(server)) {
            sys.talk.server = server;
            if (TextUtils.isEmpty(server))
                sys.talk.cms_enable = 0;
            else
                sys.talk.cms_enable = 1;
            sys.save();
        }
    }

    /**
     * Only focus is cleared; text the observer sets later is unaffected.
     */
    private void setViewClearFocus() {
        mIp.clearFocus();
        mDns.clearFocus();
        mMask.clearFocus();
        mGateway.clearFocus();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setup_ok:
            // Both button ids lead to the same save.
            case R.id.btSetupOk:
                onSave();
                break;
            default:
                break;
        }
    }

    public void backClick(View v) {
        finish();
    }

    /**
     * Resizes the title, labels, fields and OK button from theme attributes; the back button uses
     * the width attribute for both dimensions, and the spinner's inner view is only resized when
     * the spinner exists.
     */
    private void changeImgAndTextSize() {
        changeViewSize(btBack, R.attr.port_setup_activity_title_bar_back_img_width, R.attr.port_setup_activity_title_bar_back_img_width);
        changeTextSize(tvTitle, R.attr.port_setup_activity_title_bar_text_size);
        changeTextSize(tvSetupNetworkDhcp, R.attr.port_setup_network_text_size);
        changeTextSize(tvSetupNetworkIp, R.attr.port_setup_network_text_size);
        changeTextSize(tvSetupNetworkMask, R.attr.port_setup_network_text_size);
        changeTextSize(tvSetupNetworkGateway, R.attr.port_setup_network_text_size);
        changeTextSize(tvSetupNetworkDns, R.attr.port_setup_network_text_size);
        if (mDhcpS617 != null)
            changeTextSize(mDhcpS617.getView(), R.attr.port_setup_network_edit_text_size);
        changeTextSize(mIp, R.attr.port_setup_network_edit_text_size);
        changeTextSize(mMask, R.attr.port_setup_network_edit_text_size);
        changeTextSize(mGateway, R.attr.port_setup_network_edit_text_size);
        changeTextSize(mDns, R.attr.port_setup_network_edit_text_size);
        changeTextSize(btSetupOk, R.attr.port_setup_ok);
    }
}
