/*
 * Shows a four-row keypad settings screen in one of two modes, chosen by the launch extra:
 * password management, or deleting one user's data. In both modes each row is a TextEdit. It is
 * wired with listeners and registered through add() in screen order, and setFocus(0) on create and
 * on restart puts focus on the first registered row. In password mode the add row launches
 * SetupPwdAddActivity with the current relays text, and onActivityResult refreshes that text from
 * the reply. In user mode, initVM loads a SetupAllUsersViewModel from the PersonItem extra, and
 * that view model does the deletions. The face, card and PIN rows are shown only when the view
 * model reports that data.
 */
package com.ixdavo.setup

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import com.ixdavo.misc.PwdAccess
import com.ixdavo.misc.Sound
import com.ixdavo.misc.SysAccess
import com.ixdavo.model.person.PersonItem
import com.ixdavo.panel.R
import com.ixdavo.setup.user.SetupUserAddActivity
import com.ixdavo.setup.user.all.SetupAllUsersViewModel
import com.ixdavo.v700.Constants
import com.ixdavo.v700.LogUtils
import com.ixdavo.widget.TextEdit

class SetupAccessActivity : SetupBaseLabel() {
    /**
     * Mode read in onCreate. Its starting value 0 matches neither PAGE_PWD nor PAGE_USER, so a
     * launch without the extra registers no rows.
     */
    private var type = 0
    private val REQUEST_CODE_ADD = 1001
    private var page_type = PAGE_PWD
    /**
     * Passed to SetupPwdAddActivity on each add. onActivityResult overwrites it after every
     * result.
     */
    private var relays = ""
    private var mIndex = -1

    companion object {
        val TYPE_KEY = "type"

        /**
         * The defaults open the password page with no user and index -1. FLAG_ACTIVITY_NEW_TASK
         * lets a non-activity Context start this screen.
         */
        fun start(
            context: Context,
            type: Int = PAGE_PWD,
            userData: PersonItem? = null,
            index: Int = -1
        ) {
            val intent = Intent(context, SetupAccessActivity::class.java)
            intent.putExtra(TYPE_KEY, type)
            intent.putExtra(SetupUserAddActivity.USER_DATA_KEY, userData)
            intent.putExtra(SetupUserAddActivity.INDEX_KEY, index)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
            context.startActivity(intent)
        }

        val PAGE_PWD = 1
        val PAGE_FACE = 2
        val PAGE_CARD = 3
        val PAGE_USER = 4
    }

    /**
     * Created only by initVM in user mode. Reading it in password mode would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var mSetupUserAllUsersViewModel: SetupAllUsersViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set ahead of super.onCreate, so the value is already in place while the base class's
        // onCreate runs.
        openBroadcast = true
        super.onCreate(savedInstanceState)
        // Both layouts must define every view id looked up below, because the rest of onCreate
        // does not depend on which one was chosen.
        if (Constants.isLayoutRtl(this)) {
            setContentView(R.layout.activity_access_rtl)
        } else {
            setContentView(R.layout.activity_access)
        }
        isLoopSelect = true
        type = intent.getIntExtra(SetupActivity.TYPE_KEY, type)
        mIndex = intent.getIntExtra(SetupUserAddActivity.INDEX_KEY, mIndex)
        // Password mode registers its rows in this order: add, delete one password, clear all,
        // view list.
        if (type == PAGE_PWD) {
            var tmp = findViewById<TextEdit>(R.id.setup_add_tc)
            tmp.text = findViewById<TextEdit>(R.id.setup_add_tc).resources.getText(R.string.add)
            tmp.setOnFinishListener {}
            tmp.setOnEditListener {
                // SetupPwdAddActivity is started with REQUEST_CODE_ADD, and onActivityResult
                // matches its reply by that code.
                SetupPwdAddActivity.start(this, relays, REQUEST_CODE_ADD)
            }
            this.add(tmp)

            tmp = findViewById<TextEdit>(R.id.setup_delete_tc)
            tmp.setText(R.string.setup_password_prompt)
            tmp.setLength(9)
            // Acts only when the listener's flag is true. The typed password goes to
            // PwdAccess.deletePwd. On a true result, SysAccess.save runs before the prompt is
            // restored. On a false result, only the failure sound plays and the typed text stays.
            tmp.setOnFinishListener {
                if (it) {
                    val pwd = findViewById<TextEdit>(R.id.setup_delete_tc).text.toString()
                    if (PwdAccess.deletePwd(pwd)) {
                        SysAccess.save()
                        findViewById<TextEdit>(R.id.setup_delete_tc).setText(R.string.setup_password_prompt)
                        Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null)
                    } else {
                        Sound.play(Sound.OrderModifyFailed, Sound.VOLUME_TYPE_PROMPT, null)
                    }
                }
            }
            this.add(tmp)

            tmp = findViewById<TextEdit>(R.id.setup_clear_tc)
            tmp.text =
                tmp.resources.getText(R.string.setup_face_clear_prompt)
            tmp.setLength(8)
            // Clearing all passwords needs the exact entry "1". Any other entry, including an
            // empty one, plays the failure sound. This row does not write its prompt back
            // afterwards.
            tmp.setOnFinishListener {
                if (it) {
                    if (findViewById<TextEdit>(R.id.setup_clear_tc).text.toString() == "1") {
                        PwdAccess.reset()
                        SysAccess.save()
                        Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null)
                    } else {
                        Sound.play(Sound.OrderModifyFailed, Sound.VOLUME_TYPE_PROMPT, null)
                    }
                }
            }
            this.add(tmp)

            tmp = findViewById<TextEdit>(R.id.setup_check_tc)
            findViewById<TextEdit>(R.id.setup_check_tc).text =
                tmp.resources.getText(R.string.enter)
            // Opens ShowPwdActivity. When it returns, onRestart moves focus back to the first row.
            tmp.setOnEditListener {
                val i = Intent(
                    this,
                    ShowPwdActivity::class.java
                )
                i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
                startActivity(i)
            }
            this.add(tmp)
        } else if (type == PAGE_USER) {
            // Must run before the listeners and the isHas checks below, since they all use the
            // view model.
            initVM()

            findViewById<AppCompatTextView>(R.id.setup_add_text).setText(resources.getText(R.string.user_delete_user))

            // Each listener keeps its own edit field
            val userEdit = findViewById<TextEdit>(R.id.setup_add_tc)
            userEdit.text =
                userEdit.resources.getText(R.string.setup_face_clear_prompt)
            userEdit.setLength(8)
            // Every user row follows this confirm pattern. Entry "1" runs that row's deletion,
            // plays the success sound and closes the screen. Any other entry plays the failure
            // sound. The prompt is written back in both cases, even after finish().
            userEdit.setOnFinishListener { setFinish ->
                if (setFinish) {
                    if (userEdit.text.toString() == "1") {
                        mSetupUserAllUsersViewModel.deleteUser()
                        Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null)
                        finish()
                    } else {
                        Sound.play(Sound.OrderModifyFailed, Sound.VOLUME_TYPE_PROMPT, null)
                    }
                }
                userEdit.text =
                    userEdit.resources.getText(R.string.setup_face_clear_prompt)
            }
            this.add(userEdit)

            // The isHas values are read only once, here. A later change does not alter which rows
            // are shown, and a null value counts as false, hiding the row and its label.
            if (mSetupUserAllUsersViewModel.isHasFace.value == true) {
                findViewById<AppCompatTextView>(R.id.setup_delete_text).setText(resources.getText(R.string.user_delete_face_only))
                val faceEdit = findViewById<TextEdit>(R.id.setup_delete_tc)
                faceEdit.text =
                    faceEdit.resources.getText(R.string.setup_face_clear_prompt)
                faceEdit.setLength(8)
                faceEdit.setOnFinishListener { setFinish ->
                    if (setFinish) {
                        if (faceEdit.text.toString() == "1") {
                            mSetupUserAllUsersViewModel.deleteUserFace()
                            Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null)
                            finish()
                        } else {
                            Sound.play(Sound.OrderModifyFailed, Sound.VOLUME_TYPE_PROMPT, null)
                        }
                    }
                    faceEdit.text =
                        faceEdit.resources.getText(R.string.setup_face_clear_prompt)
                }
                this.add(faceEdit)
            } else {
                // Hidden rows are never passed to add(), so the registration order shifts. For
                // example, with no face data the card row becomes the second registered row.
                findViewById<AppCompatTextView>(R.id.setup_delete_text).visibility = View.GONE
                findViewById<TextEdit>(R.id.setup_delete_tc).visibility = View.GONE
            }

            if (mSetupUserAllUsersViewModel.isHasCard.value == true) {
                findViewById<AppCompatTextView>(R.id.setup_clear_text).setText(resources.getText(R.string.user_delete_card_only))
                val cardEdit = findViewById<TextEdit>(R.id.setup_clear_tc)
                cardEdit.text =
                    cardEdit.resources.getText(R.string.setup_face_clear_prompt)
                cardEdit.setLength(8)
                cardEdit.setOnFinishListener { setFinish ->
                    if (setFinish) {
                        if (cardEdit.text.toString() == "1") {
                            mSetupUserAllUsersViewModel.deleteUserCard()
                            Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null)
                            finish()
                        } else {
                            Sound.play(Sound.OrderModifyFailed, Sound.VOLUME_TYPE_PROMPT, null)
                        }
                    }
                    cardEdit.text =
                        cardEdit.resources.getText(R.string.setup_face_clear_prompt)
                }
                this.add(cardEdit)
            } else {
                findViewById<AppCompatTextView>(R.id.setup_clear_text).visibility = View.GONE
                findViewById<TextEdit>(R.id.setup_clear_tc).visibility = View.GONE
            }

            if (mSetupUserAllUsersViewModel.isHasPinCode.value == true) {
                findViewById<AppCompatTextView>(R.id.setup_check_text).setText(resources.getText(R.string.user_delete_pin_code_only))
                val pinEdit = findViewById<TextEdit>(R.id.setup_check_tc)
                pinEdit.text =
                    pinEdit.resources.getText(R.string.setup_face_clear_prompt)
                pinEdit.setLength(8)
                pinEdit.setOnFinishListener { setFinish ->
                    if (setFinish) {
                        if (pinEdit.text.toString() == "1") {
                            mSetupUserAllUsersViewModel.deleteUserPinCode()
                            Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null)
                            finish()
                        } else {
                            Sound.play(Sound.OrderModifyFailed, Sound.VOLUME_TYPE_PROMPT, null)
                        }
                    }
                    pinEdit.text =
                        pinEdit.resources.getText(R.string.setup_face_clear_prompt)
                }
                this.add(pinEdit)
            } else {
                findViewById<AppCompatTextView>(R.id.setup_check_text).visibility = View.GONE
                findViewById<TextEdit>(R.id.setup_check_tc).visibility = View.GONE
            }

        }
        // Index 0 is the first row passed to add(). That is the add row in password mode and the
        // delete-user row in user mode.
        setFocus(0)
    }

    private fun initVM() {
        // Scoped to this activity, so the instance is kept across configuration changes of the
        // activity.
        mSetupUserAllUsersViewModel = ViewModelProvider(this)[SetupAllUsersViewModel::class.java]
        val user: PersonItem? = intent.getParcelableExtra(SetupUserAddActivity.USER_DATA_KEY)
        // Without a PersonItem extra, init is skipped and the view model keeps the state it was
        // created with.
        user?.let { mSetupUserAllUsersViewModel.init(it) }
    }

    override fun onRestart() {
        super.onRestart()
        // Coming back from ShowPwdActivity or SetupPwdAddActivity puts focus on the first row
        // again.
        setFocus(0)
    }

    override fun onTimer() {
        super.onTimer()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        LogUtils.d("SetupAccessActivity", "requestCode=$requestCode")
        // Only a RESULT_OK reply to REQUEST_CODE_ADD supplies relays. Any other result, including
        // a cancelled add, resets the value to empty for the next launch. For example, request
        // 1001 with RESULT_OK and a relays extra of "3" stores "3", which the next tap on the add
        // row passes on.
        relays = if ((requestCode == REQUEST_CODE_ADD) && (resultCode == RESULT_OK)) {
            data?.getStringExtra("relays").toString()
        } else {
            ""
        }

    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
