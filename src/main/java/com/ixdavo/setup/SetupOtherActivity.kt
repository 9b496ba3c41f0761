/*
 * Shows a confirmation screen for rebooting or resetting the device, chosen by the type extra that
 * start puts in the intent. initView reads that type once and sets the tip text. onKey uses the
 * same stored type when '#' confirms, while '*' closes the screen.
 */
package com.ixdavo.setup

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.ixdavo.panel.BaseLabel
import com.ixdavo.panel.R
import com.ixdavo.v700.utils

class SetupOtherActivity : BaseLabel() {

    companion object {
        const val TYPE_KEY = "type"
        const val TYPE_KEY_REBOOT = 0
        const val TYPE_KEY_RESET = 1

        const val INDEX_KEY = "index"

        /**
         * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the screen. Called with no
         * extra arguments, it opens as a reboot prompt with index -1.
         */
        fun start(context: Context, type: Int = TYPE_KEY_REBOOT, index: Int = -1) {
            val intent = Intent(context, SetupOtherActivity::class.java)
            intent.putExtra(TYPE_KEY, type)
            intent.putExtra(INDEX_KEY, index)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)
            context.startActivity(intent)
        }

    }

    private var mType = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup_other)
        initView()
    }

    private fun initView() {
        // Falls back to reboot when the extra is absent. A type other than 0 or 1 leaves the tip
        // text unchanged and makes '#' do nothing.
        mType = intent.getIntExtra(TYPE_KEY, TYPE_KEY_REBOOT)
        when (mType) {
            TYPE_KEY_REBOOT ->
                findViewById<TextView>(R.id.setup_other_tip).text = resources.getString(R.string.is_reboot)

            TYPE_KEY_RESET ->
                findViewById<TextView>(R.id.setup_other_tip).text = resources.getString(R.string.other_setup_reset_tip)
        }
    }

    override fun onKey(key: String?) {
        super.onKey(key)
        when (key) {
            "*" -> finish()
            "#" -> when (mType) {
                TYPE_KEY_REBOOT -> utils.reboot()
                // Reset is followed by a reboot, so the device restarts after resetting.
                TYPE_KEY_RESET -> {
                    utils.reset()
                    utils.reboot()
                }
            }
        }
    }

    override fun onTimer() {
        super.onTimer()
    }


}
