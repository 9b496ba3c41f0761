/*
 * Shows and edits the device's network settings: a DHCP selector plus IP, mask, gateway and DNS
 * fields, all fed from the view model's networkInfo and written back through saveNetworkInfo.
 * onCreate registers the five widgets with the base class and then calls initData. initData binds
 * the current values and installs a finish listener on every widget each time networkInfo emits.
 * Each listener changes one field of the emitted object and then saves all five values together,
 * so that object is the state shared across edits. setConfigEnabled decides which widgets can be
 * edited, based on the DHCP choice and the cloud flag.
 */
package com.ixdavo.setup

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.ixdavo.misc.Sound
import com.ixdavo.misc.cloud.CloudHelper
import com.ixdavo.panel.R
import com.ixdavo.utils.ArrayStringsUtil
import com.ixdavo.v700.Constants
import com.ixdavo.viewmodel.SetupNetworkViewModel
import com.ixdavo.widget.TextCombox
import com.ixdavo.widget.TextEdit
import java.util.Locale

class SetupNetActivity : SetupBaseLabel() {

    private lateinit var setupNetworkViewModel: SetupNetworkViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the flag is already in place while the base class runs its
        // own onCreate.
        openBroadcast = true
        super.onCreate(savedInstanceState)
        setupNetworkViewModel = ViewModelProvider(this)[SetupNetworkViewModel::class.java]
        // Both layouts must define the same five widget ids, since every later lookup in this
        // class finds the widgets by id.
        setContentView(if (Constants.isLayoutRtl(this)) R.layout.activity_net_rtl
        else R.layout.activity_net)
        setLoopSelect(true)
        // Widgets are registered in the order DHCP, IP, mask, gateway, DNS, which differs from the
        // order in which the values are passed to saveNetworkInfo.
        add(findViewById<View>(R.id.setup_device_dhcp_tc) as TextCombox)
        add(findViewById<View>(R.id.setup_device_ip_tc) as TextEdit)
        add(findViewById<View>(R.id.setup_device_mask_tc) as TextEdit)
        add(findViewById<View>(R.id.setup_device_gate_tc) as TextEdit)
        add(findViewById<View>(R.id.setup_device_dns_tc) as TextEdit)
        initData()
        setFocus(0)
    }

    private fun initData() {
        // This runs on every emission. Each run resets the widget texts and replaces the finish
        // listeners, so the new listeners capture the newly emitted object as it.
        setupNetworkViewModel.networkInfo.observe(this) {
            val dhcpWidget = findViewById<View>(R.id.setup_device_dhcp_tc) as TextCombox
            dhcpWidget.setTextArray(ArrayStringsUtil.getSetupNetworkDhcpArray(resources))
            dhcpWidget.setSelect(it.mDhcp)
            // An mDhcp of 1 locks the four address fields. Any other value unlocks them. The texts
            // are set again below in either case.
            if (it.mDhcp == 1) {
                setConfigEnabled(false)
                (findViewById<View>(R.id.setup_device_ip_tc) as TextEdit).setText(it.mIp)
                (findViewById<View>(R.id.setup_device_mask_tc) as TextEdit).setText(it.mMask)
                (findViewById<View>(R.id.setup_device_gate_tc) as TextEdit).setText(it.mGateway)
                (findViewById<View>(R.id.setup_device_dns_tc) as TextEdit).setText(it.mDns)
            } else setConfigEnabled(true)

            // On confirm, the selector's current index becomes mDhcp and is saved with the
            // unchanged address values, and the fields are then locked or unlocked to match. On
            // cancel, the selector is put back to the stored mDhcp.
            dhcpWidget.setOnFinishListener { mResult ->
                if (mResult) {
                    it.mDhcp = (findViewById<View>(R.id.setup_device_dhcp_tc) as TextCombox).mSelect
                    // The argument order is dhcp, ip, dns, mask, gateway, and every listener in
                    // this method passes the values in that same order.
                    setupNetworkViewModel.saveNetworkInfo(it.mDhcp, it.mIp, it.mDns, it.mMask, it.mGateway)
                    if (it.mDhcp == 1) setConfigEnabled(false)
                    else setConfigEnabled(true)
                } else dhcpWidget.setSelect(it.mDhcp)
            }

            val ipWidget = findViewById<View>(R.id.setup_device_ip_tc) as TextEdit
            ipWidget.setText(it.mIp)
            ipWidget.setMode(1)
            // A value is only taken when the edit was confirmed and mIpIdx is 3, the last of the
            // four octet slots. Otherwise the field is redrawn from the stored it.mIp.
            ipWidget.setOnFinishListener { mResult ->
                if (mResult && (findViewById<View>(R.id.setup_device_ip_tc) as TextEdit).mIpIdx == 3) {
                    val ip = IntArray(4)
                    // The address is accepted only if at least one octet is non-zero
                    var enable = false
                    var i = 0
                    // This walks octets 0 to 3. The i++ inside the index advances i, so i - 1
                    // names the octet just checked. Empty octets stay 0, so the octets 10, empty,
                    // 0, 5 give ip = [10, 0, 0, 5] and the text 10.0.0.5.
                    do {
                        if ((findViewById<View>(R.id.setup_device_ip_tc) as TextEdit).mIp[i++].length > 0) {
                            ip[i - 1] = (findViewById<View>(R.id.setup_device_ip_tc) as TextEdit).mIp[i - 1].toInt()
                            if (ip[i - 1] != 0) enable = true
                        }
                    }
                    while (i <= 3)
                    // On rejection the field is redrawn from it.mIp and the failure prompt sound
                    // is played, which leaves the saved value unchanged.
                    if (enable) {
                        // Locale.ENGLISH keeps ASCII digits in the saved string whatever the
                        // device locale is.
                        it.mIp = String.format(Locale.ENGLISH, "%d.%d.%d.%d", ip[0], ip[1], ip[2], ip[3])
                        setupNetworkViewModel.saveNetworkInfo(it.mDhcp, it.mIp, it.mDns, it.mMask, it.mGateway)
                    } else {
                        (findViewById<View>(R.id.setup_device_ip_tc) as TextEdit).setText(it.mIp)
                        Sound.play(Sound.OrderModifyFailed, Sound.VOLUME_TYPE_PROMPT, null)
                    }
                } else (findViewById<View>(R.id.setup_device_ip_tc) as TextEdit).setText(it.mIp)
            }

            val dnsWidget = findViewById<View>(R.id.setup_device_dns_tc) as TextEdit
            dnsWidget.setText(it.mDns)
            dnsWidget.setMode(1)
            dnsWidget.setOnFinishListener { mResult ->
                val ip = IntArray(4)
                var enable = false
                if (mResult && (findViewById<View>(R.id.setup_device_dns_tc) as TextEdit).mIpIdx == 3) {
                    var i = 0
                    do {
                        if ((findViewById<View>(R.id.setup_device_dns_tc) as TextEdit).mIp[i++].length > 0) {
                            ip[i - 1] = (findViewById<View>(R.id.setup_device_dns_tc) as TextEdit).mIp[i - 1].toInt()
                            if (ip[i - 1] != 0) enable = true
                        }
                    }
                    while (i <= 3)
                    if (enable) {
                        it.mDns = String.format(Locale.ENGLISH, "%d.%d.%d.%d", ip[0], ip[1], ip[2], ip[3])
                        setupNetworkViewModel.saveNetworkInfo(it.mDhcp, it.mIp, it.mDns, it.mMask, it.mGateway)
                    } else {
                        (findViewById<View>(R.id.setup_device_dns_tc) as TextEdit).setText(it.mDns)
                        Sound.play(Sound.OrderModifyFailed, Sound.VOLUME_TYPE_PROMPT, null)
                    }
                } else (findViewById<View>(R.id.setup_device_dns_tc) as TextEdit).setText(it.mDns)
            }

            val maskWidget = findViewById<View>(R.id.setup_device_mask_tc) as TextEdit
            maskWidget.setText(it.mMask)
            maskWidget.setMode(1)
            maskWidget.setOnFinishListener { mResult ->
                val ip = IntArray(4)
                var enable = false
                if (mResult && (findViewById<View>(R.id.setup_device_mask_tc) as TextEdit).mIpIdx == 3) {
                    var i = 0
                    do {
                        if ((findViewById<View>(R.id.setup_device_mask_tc) as TextEdit).mIp[i++].length > 0) {
                            ip[i - 1] = (findViewById<View>(R.id.setup_device_mask_tc) as TextEdit).mIp[i - 1].toInt()
                            if (ip[i - 1] != 0) enable = true
                        }
                    }
                    while (i <= 3)
                    if (enable) {
                        it.mMask = String.format(Locale.ENGLISH, "%d.%d.%d.%d", ip[0], ip[1], ip[2], ip[3])
                        setupNetworkViewModel.saveNetworkInfo(it.mDhcp, it.mIp, it.mDns, it.mMask, it.mGateway)
                    } else {
                        (findViewById<View>(R.id.setup_device_mask_tc) as TextEdit).setText(it.mMask)
                        Sound.play(Sound.OrderModifyFailed, Sound.VOLUME_TYPE_PROMPT, null)
                    }
                } else (findViewById<View>(R.id.setup_device_mask_tc) as TextEdit).setText(it.mMask)
            }

            val gateWidget = findViewById<View>(R.id.setup_device_gate_tc) as TextEdit
            gateWidget.setText(it.mGateway)
            gateWidget.setMode(1)
            // The gateway follows the same rule. The new value is saved together with the other
            // four values exactly as they currently stand in it.
            gateWidget.setOnFinishListener { mResult ->
                val ip = IntArray(4)
                var enable = false
                if (mResult && (findViewById<View>(R.id.setup_device_gate_tc) as TextEdit).mIpIdx == 3) {
                    var i = 0
                    do {
                        if ((findViewById<View>(R.id.setup_device_gate_tc) as TextEdit).mIp[i++].length > 0) {
                            ip[i - 1] = (findViewById<View>(R.id.setup_device_gate_tc) as TextEdit).mIp[i - 1].toInt()
                            if (ip[i - 1] != 0) enable = true
                        }
                    }
                    while (i <= 3)
                    if (enable) {
                        it.mGateway = String.format(Locale.ENGLISH, "%d.%d.%d.%d", ip[0], ip[1], ip[2], ip[3])
                        setupNetworkViewModel.saveNetworkInfo(it.mDhcp, it.mIp, it.mDns, it.mMask, it.mGateway)
                    } else {
                        (findViewById<View>(R.id.setup_device_gate_tc) as TextEdit).setText(it.mGateway)
                        Sound.play(Sound.OrderModifyFailed, Sound.VOLUME_TYPE_PROMPT, null)
                    }
                } else (findViewById<View>(R.id.setup_device_gate_tc) as TextEdit).setText(it.mGateway)
            }
        }
    }


    /**
     * When CloudHelper.isUpdateDeviceInfo() is true, every widget, the DHCP selector included, is
     * disabled whatever isEnable says. Otherwise only the four address fields follow isEnable, and
     * the selector is left as it is.
     */
    private fun setConfigEnabled(isEnable: Boolean) {
        if (CloudHelper.isUpdateDeviceInfo()) {
            val mTcDhcp = findViewById<View>(R.id.setup_device_dhcp_tc) as TextCombox
            mTcDhcp.clearFocus()
            mTcDhcp.isEnabled = false

            val mTcIp = findViewById<View>(R.id.setup_device_ip_tc) as TextEdit
            // Each address field gets setFocus(0) before it is disabled. The non-cloud disable
            // branch below repeats the same steps.
            mTcIp.setFocus(0)
            mTcIp.isEnabled = false

            val mTcMask = findViewById<View>(R.id.setup_device_mask_tc) as TextEdit
            mTcMask.setFocus(0)
            mTcMask.isEnabled = false

            val mTcGate = findViewById<View>(R.id.setup_device_gate_tc) as TextEdit
            mTcGate.setFocus(0)
            mTcGate.isEnabled = false

            val mTcDns = findViewById<View>(R.id.setup_device_dns_tc) as TextEdit
            mTcDns.setFocus(0)
            mTcDns.isEnabled = false
        } else {
            // Enabling only flips isEnabled; focus positions are not reset on this path.
            if (isEnable) {
                (findViewById<View>(R.id.setup_device_ip_tc) as TextEdit).isEnabled = true
                (findViewById<View>(R.id.setup_device_mask_tc) as TextEdit).isEnabled = true
                (findViewById<View>(R.id.setup_device_gate_tc) as TextEdit).isEnabled = true
                (findViewById<View>(R.id.setup_device_dns_tc) as TextEdit).isEnabled = true
            } else {
                val mTcIp = findViewById<View>(R.id.setup_device_ip_tc) as TextEdit
                mTcIp.setFocus(0)
                mTcIp.isEnabled = false

                val mTcMask = findViewById<View>(R.id.setup_device_mask_tc) as TextEdit
                mTcMask.setFocus(0)
                mTcMask.isEnabled = false

                val mTcGate = findViewById<View>(R.id.setup_device_gate_tc) as TextEdit
                mTcGate.setFocus(0)
                mTcGate.isEnabled = false

                val mTcDns = findViewById<View>(R.id.setup_device_dns_tc) as TextEdit
                mTcDns.setFocus(0)
                mTcDns.isEnabled = false
            }
        }
    }

    /**
     * Only delegates to the base timer handling.
     */
    override fun onTimer() {
        super.onTimer()
    }
}
