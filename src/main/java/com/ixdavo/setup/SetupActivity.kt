/*
 * A keypad-driven settings menu that shows up to five entries, with a highlight on one of them;
 * the icons, labels and targets of the entries depend on a page type (top-level device setup 0,
 * user setup 1, user editing 2, other 3). onCreate reads the type, user record and index from the
 * intent, collects the five highlight backgrounds, then calls refreshUI to relabel entries and set
 * selectMax before selected marks the current entry. onKey moves the highlight with C/8 and B/2,
 * opens the chosen screen or switches sub-page with #, and backs out with *. type, mSelect and
 * selectMax are shared, so refreshUI must follow every type change and precede the next selected
 * call.
 */
package com.ixdavo.setup

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.ixdavo.misc.Sound
import com.ixdavo.model.person.PersonItem
import com.ixdavo.panel.BaseLabel
import com.ixdavo.panel.R
import com.ixdavo.setup.about.AboutActivity
import com.ixdavo.setup.user.SetupUserAddActivity
import com.ixdavo.setup.user.all.SetupAllUsersActivity
import com.ixdavo.v700.Constants
import com.ixdavo.v700.Model
import com.ixdavo.v700.ToastUtil

class SetupActivity : BaseLabel() {
    /**
     * Page shown: TYPE_SETUP, 1, TYPE_EDIT_USER or 3; starts from the intent and is switched
     * between 0, 1 and 3 by onKey without starting a new activity.
     */
    private var type = TYPE_SETUP
    /**
     * Index into selectIv of the highlighted entry; onKey keeps it within 0 until selectMax.
     */
    private var mSelect = 0
    /**
     * Number of entries the keys cycle through (5 for types 0 and 1, 2 for types 2 and 3); must
     * not exceed selectIv's five views, since selected indexes them up to this bound.
     */
    private var selectMax = 5
    /**
     * Highlight backgrounds in entry order, so position i here is entry i in the # dispatch of
     * onKey.
     */
    private val selectIv: MutableList<View> = ArrayList()

    /**
     * User record passed by the caller; only read on the edit-user page and forwarded to the next
     * screen.
     */
    private var mUserData: PersonItem? = null
    /**
     * Stays -1 when the caller gives no index; forwarded unchanged.
     */
    private var mIndex = -1

    /**
     * The other two page types, 1 and 3, are written as bare literals throughout the class.
     */
    companion object {
        val TYPE_SETUP = 0
        val TYPE_KEY = "type" // 0:设备设置 1:用户设置 2:编辑用户 3:其他
        val TYPE_EDIT_USER = 2

        /**
         * With the defaults this opens the top-level device setup page with no user; onCreate
         * reads the same three extras back.
         */
        fun start(context: Context, type: Int = TYPE_SETUP, userData: PersonItem? = null, index: Int = -1) {
            val intent = Intent(context, SetupActivity::class.java)
            intent.putExtra(TYPE_KEY, type)
            intent.putExtra(SetupUserAddActivity.USER_DATA_KEY, userData)
            intent.putExtra(SetupUserAddActivity.INDEX_KEY, index)
            // NEW_TASK lets this be started from a Context that is not an Activity.
            intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }

    @SuppressLint("CutPasteId")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the flag already holds while the base class's onCreate
        // runs.
        openBroadcast = true
        super.onCreate(savedInstanceState)
        // Both layouts must define the same view ids, since everything below finds views by id.
        if (Constants.isLayoutRtl(this)) {
            setContentView(R.layout.activity_setup_rtl)
        } else {
            setContentView(R.layout.activity_setup)
        }

        // A missing extra leaves type at TYPE_SETUP and mIndex at -1, because the current field
        // values are the fallbacks.
        type = intent.getIntExtra(TYPE_KEY, type)
        mUserData = intent.getParcelableExtra(SetupUserAddActivity.USER_DATA_KEY)
        mIndex = intent.getIntExtra(SetupUserAddActivity.INDEX_KEY, mIndex)

        // The order of these adds fixes the index of each entry: 0 device, 1 net, 2 access, 3
        // about, 4 relay views.
        selectIv.add(findViewById(R.id.ivDevBg))
        selectIv.add(findViewById(R.id.ivNetBg))
        selectIv.add(findViewById(R.id.ivAccessBg))
        selectIv.add(findViewById(R.id.ivAboutBg))
        selectIv.add(findViewById(R.id.ivRelayBg))

        // refreshUI runs first so selectMax matches the type before selected walks selectIv.
        refreshUI()
        selected(mSelect)
    }

    /**
     * Sets selectMax and relabels the five entries for the current type; a type outside 0 to 3
     * keeps the previous selectMax and labels.
     */
    private fun refreshUI() {
        when (type) {
            TYPE_SETUP -> selectMax = 5
            1 -> selectMax = 5
            TYPE_EDIT_USER -> selectMax = 2
            3 -> selectMax = 2
        }
        if (type == TYPE_SETUP) {
            // On the top page the about views show the misc entry and the relay views show the
            // about entry, which matches onKey opening page 3 from index 3 and AboutActivity from
            // index 4.
            findViewById<ImageView>(R.id.ivDeviceSetup).setImageResource(R.drawable.ic_device_setup)
            findViewById<TextView>(R.id.txtDeviceSetup).text = resources.getString(R.string.device_setup)
            findViewById<ImageView>(R.id.ivNetSetup).setImageResource(R.drawable.ic_network_setup)
            findViewById<TextView>(R.id.txtNetSetup).text = resources.getString(R.string.network_setup)
            findViewById<ImageView>(R.id.ivAccessSetup).setImageResource(R.drawable.ic_access_setup)
            findViewById<TextView>(R.id.txtAccessSetup).text = resources.getString(R.string.user_setup)
            findViewById<ImageView>(R.id.ivAboutSetup).setImageResource(R.drawable.ic_other)
            findViewById<TextView>(R.id.txtAboutSetup).text = resources.getString(R.string.port_setup_misc)
            findViewById<ImageView>(R.id.ivRelaySetup).setImageResource(R.drawable.ic_about_setup)
            findViewById<TextView>(R.id.txtRelaySetup).text = resources.getString(R.string.about_setup)

            // All five entries are shown but every background listed here is hidden, leaving
            // selected as the only place that shows one.
            findViewById<ConstraintLayout>(R.id.relaySetup_layout).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.ivRelayBg).visibility = View.INVISIBLE
            findViewById<ConstraintLayout>(R.id.accessSetup_layout).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.ivAccessBg).visibility = View.INVISIBLE
            findViewById<ConstraintLayout>(R.id.aboutSetup_layout).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.ivAboutBg).visibility = View.INVISIBLE
        } else if (type == 1) {
            // The user-setup page reuses the same five views with user-related icons and texts.
            findViewById<ImageView>(R.id.ivDeviceSetup).setImageResource(R.drawable.setup_new_user)
            findViewById<TextView>(R.id.txtDeviceSetup).text = resources.getString(R.string.new_user)
            findViewById<ImageView>(R.id.ivNetSetup).setImageResource(R.drawable.setup_all_user)
            findViewById<TextView>(R.id.txtNetSetup).text = resources.getString(R.string.all_users)
            findViewById<ImageView>(R.id.ivAccessSetup).setImageResource(R.drawable.setup_public_pin_codes)
            findViewById<TextView>(R.id.txtAccessSetup).text = resources.getString(R.string.public_pin_codes)
            findViewById<ImageView>(R.id.ivAboutSetup).setImageResource(R.drawable.setup_general_settings)
            findViewById<TextView>(R.id.txtAboutSetup).text = resources.getString(R.string.general_setup)
            findViewById<ImageView>(R.id.ivRelaySetup).setImageResource(R.drawable.setup_unlock_settings)
            findViewById<TextView>(R.id.txtRelaySetup).text = resources.getString(R.string.unlock_setup)

            findViewById<ConstraintLayout>(R.id.relaySetup_layout).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.ivRelayBg).visibility = View.INVISIBLE
            findViewById<ConstraintLayout>(R.id.accessSetup_layout).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.ivAccessBg).visibility = View.INVISIBLE
            findViewById<ConstraintLayout>(R.id.aboutSetup_layout).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.ivAboutBg).visibility = View.INVISIBLE

        } else if (type == TYPE_EDIT_USER) {
            // Only two entries remain here, user edit and card delete; access and about turn
            // INVISIBLE so they keep their space, while relay below turns GONE.
            findViewById<ImageView>(R.id.ivDeviceSetup).setImageResource(R.drawable.ic_device_setup)
            findViewById<TextView>(R.id.txtDeviceSetup).text = resources.getString(R.string.user_edit)
            findViewById<ImageView>(R.id.ivNetSetup).setImageResource(R.drawable.ic_device_setup)
            findViewById<TextView>(R.id.txtNetSetup).text = resources.getString(R.string.card_delete)
            findViewById<ConstraintLayout>(R.id.accessSetup_layout).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.ivAccessBg).visibility = View.INVISIBLE
            // The hidden labels are cleared as well as hidden.
            findViewById<TextView>(R.id.txtAccessSetup).text = ""
            findViewById<ConstraintLayout>(R.id.aboutSetup_layout).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.ivAboutBg).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.txtAboutSetup).text = ""

            // GONE, unlike INVISIBLE, takes the relay entry out of the layout; selected never
            // touches index 4 while selectMax is 2, so it stays gone.
            findViewById<ConstraintLayout>(R.id.relaySetup_layout).visibility = View.GONE
            findViewById<ImageView>(R.id.ivRelayBg).visibility = View.GONE

        } else if (type == 3) {
            // The other page offers reboot and reset in the first two entries, laid out like the
            // edit-user page.
            findViewById<ImageView>(R.id.ivDeviceSetup).setImageResource(R.drawable.ic_reboot)
            findViewById<TextView>(R.id.txtDeviceSetup).text = resources.getString(R.string.reboot)
            findViewById<ImageView>(R.id.ivNetSetup).setImageResource(R.drawable.ic_reset)
            findViewById<TextView>(R.id.txtNetSetup).text = resources.getString(R.string.other_reset)

            findViewById<ConstraintLayout>(R.id.accessSetup_layout).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.ivAccessBg).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.txtAccessSetup).text = ""
            findViewById<ConstraintLayout>(R.id.aboutSetup_layout).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.ivAboutBg).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.txtAboutSetup).text = ""

            findViewById<ConstraintLayout>(R.id.relaySetup_layout).visibility = View.GONE
            findViewById<ImageView>(R.id.ivRelayBg).visibility = View.GONE
        }
    }

    override fun onTimer() {
        super.onTimer()
    }

    override fun onKey(key: String?) {
        super.onKey(key)
        when (key) {
            "C", "8" -> if (selectMax > 0) {
                selected((mSelect + 1) % selectMax)
            }
            "B", "2" -> if (mSelect > 0) {
                selected(mSelect - 1)
            } else {
                selected(selectMax -1)
            }
            "*" -> if (type == TYPE_SETUP) {
                finish()
            } else if (type == 1) {
                type = 0
                refreshUI()
                selected(2)
            } else if (type == 3) {
                type = 0
                refreshUI()
                selected(3)
            } else {
                finish()
            }
            "#" -> {
                // Confirm key: what opens depends on both the page type and the highlighted index.
                if (type == TYPE_SETUP) {
                    when (mSelect) {
                        0 -> {
                            // The device entry opens one of two screens depending on
                            // Model.is2Wire().
                            if (Model.is2Wire()) {
                                val intent = Intent(this, SetupDeviceWire2Activity::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_NEW_TASK
                                startActivity(intent)
                            } else {
                                val intent = Intent(this, SetupDeviceActivity::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_NEW_TASK
                                startActivity(intent)
                            }
                        }
                        1 -> {
                            val intent2 = Intent(this, SetupNetActivity::class.java)
                            intent2.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_NEW_TASK
                            this.startActivity(intent2)
                        }
                        // Entries 2 and 3 switch this same activity to page 1 or 3 and move the
                        // highlight to its first entry instead of starting a new screen.
                        2 -> {
                            type = 1
                            mSelect = 0
                            refreshUI()
                            selected(mSelect)
                        }
                        3 -> {
                            type = 3
                            mSelect = 0
                            refreshUI()
                            selected(mSelect)
                        }
                        4 -> {
                            val intent = Intent(this, AboutActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(intent)
                        }
                    }
                } else if (type == 1) {
                    when (mSelect) {
                        // Each of the five user-page entries starts its own screen; this page
                        // stays open underneath.
                        0 -> SetupUserAddActivity.start(this)
                        1 -> SetupAllUsersActivity.start(this)
                        2 -> SetupAccessActivity.start(this)
                        3 -> {
                            val intent3 = Intent(this, SetupFaceActivity::class.java)
                            intent3.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(intent3)
                        }
                        4 -> {
                            val intent4 = Intent(this, SetupRelaysActivity::class.java)
                            intent4.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(intent4)
                        }
                    }
                } else if (type == TYPE_EDIT_USER) {
                    if (mSelect == 0) {
                        // A user record whose type is 2 cannot be edited here: a toast and a
                        // failure sound play and the return leaves this page open.
                        if (mUserData != null && mUserData!!.type == 2) {
                            ToastUtil.show(this, getString(R.string.please_edit_in_the_web))
                            Sound.play(Sound.OrderModifyFailed, Sound.VOLUME_TYPE_PROMPT, null)
                            return
                        }
                        // Mode 1 is passed together with the forwarded record and index, and this
                        // page then closes.
                        SetupUserAddActivity.start(this, 1, mUserData, mIndex)
                        finish()
                    } else if (mSelect == 1) {
                        // Card delete goes to the user page of the access screen with the same
                        // record and index, then this page closes.
                        SetupAccessActivity.start(this, SetupAccessActivity.PAGE_USER, mUserData, mIndex)
                        finish()
                    }
                } else if (type == 3) {
                    if (mSelect == 0) {
                        // The highlighted index, 0 for reboot or 1 for reset, is passed as the
                        // mode along with mIndex; this page stays open.
                        SetupOtherActivity.start(this, 0, mIndex)
                    } else if (mSelect == 1) {
                        SetupOtherActivity.start(this, 1, mIndex)
                    }
                }
            }
        }
    }

    /**
     * Shows the background at index and hides the others below selectMax; views at or beyond
     * selectMax are left as refreshUI set them, and mSelect is stored even when selectMax is 0.
     */
    private fun selected(index: Int) {
        if (selectMax > 0) {
            for (i in 0 until selectMax) {
                selectIv[i].visibility = if (i == index) View.VISIBLE else View.INVISIBLE
            }
        }
        mSelect = index
    }

    /**
     * Adds the two user-list actions to the filter from the base class; a null filter is skipped.
     */
    override fun setIntentFilter(intentFilter: IntentFilter?) {
        super.setIntentFilter(intentFilter)
        intentFilter?.apply {
            addAction("action_remove_all_users_ui")
            addAction("action_update_all_users_ui")
        }
    }

    /**
     * Only the edit-user page reacts to these broadcasts, closing itself when the user list
     * changes underneath it.
     */
    override fun handleBroadcastReceiver(intent: Intent?) {
        super.handleBroadcastReceiver(intent)
        when (intent?.action) {
            "action_remove_all_users_ui" -> {
                if (type == TYPE_EDIT_USER) {
                    finish()
                }
            }
            "action_update_all_users_ui" -> {
                // intent is non-null here because its action matched; a missing extra counts as
                // false, so only updates that carry the device flag as true leave the page open.
                val fromDevice = intent!!.getBooleanExtra("action_key_form_device", false)
                if (type == TYPE_EDIT_USER && !fromDevice) {
                    finish()
                }
            }
        }
    }
}
