/*
 * Shows device information: firmware version, IP, MACs and SIP accounts, with a date, a time and
 * network and SIP status icons. onCreate picks an RTL or LTR layout, then sets the two-wire MAC
 * row and the CMS-dependent SIP rows from model and cloud settings. initVM gets AboutViewModel,
 * calls load(), binds each LiveData to its view and starts loop(500). Pressing '*' closes the
 * screen.
 */
package com.ixdavo.setup.about

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import com.ixdavo.misc.cloud.CloudHelper
import com.ixdavo.model.MMEUtil
import com.ixdavo.panel.BaseLabel
import com.ixdavo.panel.R
import com.ixdavo.v700.Constants
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.Model
import com.ixdavo.v700.utils
import com.ixdavo.widget.TextEdit

class AboutActivity : BaseLabel() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the value is already in place while the base class's
        // onCreate runs.
        openBroadcast = true
        super.onCreate(savedInstanceState)
        if (Constants.isLayoutRtl(this)) {
            setContentView(R.layout.activity_about_rtl)
        } else {
            setContentView(R.layout.activity_about)
        }
        // Runs after setContentView so the ids that the observers look up exist in whichever
        // layout was chosen.
        initVM()
        LogUtils.d("version", "ui version==" + utils.getUiVersionSecond())
        // Two-wire models also show the two-wire MAC
        if (Model.is2Wire()) {
            findViewById<TextView>(R.id.setup_about_mac_wire2_text).setVisibility(View.VISIBLE)
            findViewById<TextEdit>(R.id.setup_about_mac_wire2_tc).setVisibility(View.VISIBLE)
            // The field is filled from MMEUtil only when its text is null or shorter than four
            // characters; an empty field (length 0) gets filled, and a longer existing value is
            // kept.
            if (findViewById<TextEdit>(R.id.setup_about_mac_wire2_tc).text == null
                    || findViewById<TextEdit>(R.id.setup_about_mac_wire2_tc).text.length < 4) {
                findViewById<TextEdit>(R.id.setup_about_mac_wire2_tc).setText(MMEUtil.getMMEMac())
            }
        } else {
            findViewById<TextView>(R.id.setup_about_mac_wire2_text).setVisibility(View.GONE)
            findViewById<TextEdit>(R.id.setup_about_mac_wire2_tc).setVisibility(View.GONE)
        }
        //check cloud enable
        if (CloudHelper.isCMSEnable()) {
            // With CMS enabled, the CMS label and first SIP value are hidden, and the second SIP
            // row takes the first SIP label. The sip observer still writes into the hidden view.
            findViewById<TextView>(R.id.setup_device_cms_text).setVisibility(View.GONE)
            findViewById<TextView>(R.id.setup_about_sip_tc).setVisibility(View.GONE)
            findViewById<TextView>(R.id.setup_device_sip2_text).text = getString(R.string.setup_about_sip1)
        }
    }

    /**
     * Assigned in initVM during onCreate; reading it earlier throws.
     */
    lateinit var mAboutViewModel: AboutViewModel
    private fun initVM() {
        mAboutViewModel = ViewModelProvider(this).get(AboutViewModel::class.java)
        // load() is called before observers attach; observers bound to this lifecycle deliver
        // values only while the activity is active.
        mAboutViewModel.load()
        mAboutViewModel.version.observe(this) { findViewById<TextView>(R.id.setup_about_fw_tc).text = it }
        mAboutViewModel.ip.observe(this) { findViewById<TextView>(R.id.setup_about_ip_tc).text = it }
        mAboutViewModel.mac.observe(this) { findViewById<TextEdit>(R.id.setup_about_mac_tc).setText(it) }
        mAboutViewModel.sip.observe(this) { findViewById<TextView>(R.id.setup_about_sip_tc).text = it }
        mAboutViewModel.sip2.observe(this) { findViewById<TextView>(R.id.setup_about_sip2_tc).text = it }



        // Theo dõi trạng thái net, sip, sip2
        mAboutViewModel.day.observe(this) { tvDate?.text = it }
        mAboutViewModel.time.observe(this) { tvTimeLan?.text = it }
        // true shows ic_net and false shows ic_net_off; the view is skipped when ivNet is null.
        mAboutViewModel.netStatus.observe(this) {
            LogUtils.d(LOG_TAG, "netStatus=$it")
            ivNet?.setImageResource(if (it) R.drawable.ic_net else R.drawable.ic_net_off)
        }
        // INVISIBLE rather than GONE keeps the icon's space in the layout whether or not the SIP
        // account is up.
        mAboutViewModel.sipStatus.observe(this) {
            LogUtils.d(LOG_TAG, "netStatus=$it")
            ivSip?.visibility = if (it) View.VISIBLE else View.INVISIBLE
        }
        mAboutViewModel.sip2Status.observe(this) {
            LogUtils.d(LOG_TAG, "netStatus=$it")
            ivSip2?.visibility = if (it) View.VISIBLE else View.INVISIBLE
        }
        // Started only after every observer is registered, so nothing the loop posts arrives
        // before its view is bound.
        mAboutViewModel.loop(500)
    }

    /**
     * The base class handles every key first; only a key whose first character is '*' closes this
     * screen.
     */
    override fun onKey(key: String) {
        super.onKey(key)
        when (key[0]) {
            '*' -> finish()
        }
    }
}
