/*
 * Shows the portrait about page, choosing an RTL or LTR layout and binding five text views to
 * AboutViewModel's version, IP, MAC and two SIP LiveData fields. onCreate sets up the base class,
 * theme and layout, then initVM creates the ViewModel, triggers one load and registers observers
 * tied to the activity lifecycle. When CMS is enabled the first SIP row is hidden and the second
 * row is relabelled with the first SIP string. Tapping the version text repeatedly opens
 * TestActivity.
 */
package com.ixdavo.setup.about

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.ixdavo.misc.cloud.CloudHelper
import com.ixdavo.panel.BaseLabel
import com.ixdavo.panel.R
import com.ixdavo.setup.TestActivity
import com.ixdavo.v700.Constants
import com.ixdavo.widget.Button2

class PortAboutActivity : BaseLabel() {

    lateinit var mAboutViewModel: AboutViewModel
    var clickTimes: Int = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the flag is already in place when BaseLabel's onCreate
        // runs.
        openBroadcast = true
        super.onCreate(savedInstanceState)
        // Applied after super.onCreate but before setContentView, so the inflated layout resolves
        // this theme's attributes.
        setTheme(R.style.ActivityThemeS617)
        if(Constants.isLayoutRtl(this)) {
            setContentView(R.layout.port_setup_about_rtl)
        }else{
            setContentView(R.layout.port_setup_about)
        }
        initVM()
        if(CloudHelper.isCMSEnable()){
            findViewById<RelativeLayout>(R.id.rlSip).visibility = View.GONE
            findViewById<TextView>(R.id.tvSip).visibility = View.GONE
            findViewById<View>(R.id.lineSip).visibility = View.GONE
            // The second row keeps showing the sip2 value but takes the first SIP label.
            findViewById<TextView>(R.id.tvSip2Text).text = getString(R.string.setup_about_sip1)
        }
    }

    private fun initVM(){
        // ViewModelProvider returns the same AboutViewModel across configuration changes, though
        // load still runs again on every onCreate.
        mAboutViewModel = ViewModelProvider(this).get(AboutViewModel::class.java)
        mAboutViewModel.load()
        mAboutViewModel.version.observe(this){
            findViewById<TextView>(R.id.tvUI).text = it
        }
        mAboutViewModel.ip.observe(this) {
            findViewById<TextView>(R.id.tvIP).text = it
        }
        mAboutViewModel.mac.observe(this) {
            findViewById<TextView>(R.id.tvMac).text = it
        }
        mAboutViewModel.sip.observe(this) {
            findViewById<TextView>(R.id.tvSip).text = it
        }
        mAboutViewModel.sip2.observe(this) {
            findViewById<TextView>(R.id.tvSip2).text = it
        }
        // Counts taps: the 5th opens TestActivity and the 6th resets the count to 0, so later
        // launches come on the 11th tap, the 17th, and so on.
        findViewById<TextView>(R.id.tvUI).setOnClickListener {
            clickTimes ++
            if(clickTimes > 5){
                clickTimes = 0
            }else if(clickTimes == 5){
                startActivity(Intent(this, TestActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK })
            }
        }
    }

    /**
     * Public with a single View parameter, the form an android:onClick attribute in the layout
     * requires; the view itself is ignored.
     */
    fun backClick(v: View) {
        finish()
    }

    /**
     * Sizes the title bar and about rows from theme attributes. The back button uses the same
     * attribute for width and height, the row labels take the version text size and the values
     * take the sub text size. The five tag views share one width and height attribute pair.
     */
    private fun changeImgAndTextSize() {
        changeViewSize(findViewById<Button2>(R.id.btBack), R.attr.port_setup_activity_title_bar_back_img_width, R.attr.port_setup_activity_title_bar_back_img_width
        )
        changeTextSize(findViewById(R.id.tvTitle), R.attr.port_setup_activity_title_bar_text_size
        )
        changeTextSize(findViewById(R.id.tvUIText), R.attr.port_setup_version_text_size
        )
        changeTextSize(findViewById(R.id.tvIPText), R.attr.port_setup_version_text_size
        )
        changeTextSize(findViewById(R.id.tvMacText), R.attr.port_setup_version_text_size
        )
        changeTextSize(findViewById(R.id.tvSipText), R.attr.port_setup_version_text_size
        )
        changeTextSize(findViewById(R.id.tvSip2Text), R.attr.port_setup_version_text_size
        )
        changeTextSize(findViewById(R.id.tvUI), R.attr.port_setup_version_sub_text_size
        )
        changeTextSize(findViewById(R.id.tvIP), R.attr.port_setup_version_sub_text_size
        )
        changeTextSize(findViewById(R.id.tvMac), R.attr.port_setup_version_sub_text_size
        )
        changeTextSize(findViewById(R.id.tvSip), R.attr.port_setup_version_sub_text_size
        )
        changeTextSize(findViewById(R.id.tvSip2), R.attr.port_setup_version_sub_text_size
        )
        changeViewSize(findViewById<TextView>(R.id.tvTag1), R.attr.port_setup_version_tag_width, R.attr.port_setup_version_tag_height
        )
        changeViewSize(findViewById<TextView>(R.id.tvTag2), R.attr.port_setup_version_tag_width, R.attr.port_setup_version_tag_height
        )
        changeViewSize(findViewById<TextView>(R.id.tvTag3), R.attr.port_setup_version_tag_width, R.attr.port_setup_version_tag_height
        )
        changeViewSize(findViewById<TextView>(R.id.tvTag4), R.attr.port_setup_version_tag_width, R.attr.port_setup_version_tag_height
        )
        changeViewSize(findViewById<TextView>(R.id.tvTag5), R.attr.port_setup_version_tag_width, R.attr.port_setup_version_tag_height
        )
    }
}
