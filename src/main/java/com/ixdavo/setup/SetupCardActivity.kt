/*
 * Edits up to three card numbers for one user and hands them back to the calling activity as one
 * semicolon-separated string. The caller starts it with start(). onCreate splits the incoming
 * string across three TextEdit fields and the matching mCards slots. A card-read broadcast puts a
 * number into the selected field through setCard, and each field's finish listener checks the
 * number and commits it to its slot. The fourth field triggers save, which joins the filled slots,
 * sets the result and finishes. currentState lives in the companion and is 1 only while a card
 * field is being edited.
 */
package com.ixdavo.setup

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.ixdavo.misc.Sound
import com.ixdavo.model.access.CardUtil
import com.ixdavo.model.person.PersonHelper
import com.ixdavo.panel.R
import com.ixdavo.setup.user.SetupUserAddActivity
import com.ixdavo.v700.Constants
import com.ixdavo.v700.LogUtils
import com.ixdavo.widget.TextEdit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SetupCardActivity : SetupBaseLabel() {

    companion object {
        /**
         * Set to 1 by readCarding(true) and reset to 0 when editing ends, on save and in onStop;
         * being in the companion, it can be read without a reference to the activity.
         */
        var currentState = 0
        val REQUEST_CODE = 1002
        val KEY_CARDS = "key_cards"
        /**
         * cards uses the same semicolon-separated form that save returns; the result comes back to
         * the caller under REQUEST_CODE with the new string in KEY_CARDS.
         */
        fun start(activity: Activity, cards: String? = null, index: Int = -1) {
            val intent = Intent(activity, SetupCardActivity::class.java)
            intent.putExtra(KEY_CARDS, cards)
            intent.putExtra(SetupUserAddActivity.INDEX_KEY, index)
            intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
            activity.startActivityForResult(intent, REQUEST_CODE)
        }
    }

    private var mUserCards: String? = null
    private var mIndex = -1
    /**
     * Slot i holds the committed number of card field i in stored form; an empty string marks an
     * unused slot.
     */
    private var mCards = arrayListOf("", "", "")
    private var TAG = javaClass.simpleName

    /**
     * Runs on the main dispatcher so setResult and finish happen on the UI thread; onDestroy
     * cancels it.
     */
    private val mCoroutineScope = CoroutineScope(Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the value is already in place while the base class's
        // onCreate runs.
        openBroadcast = true
        super.onCreate(savedInstanceState)
        if (Constants.isLayoutRtl(this)) {
            setContentView(R.layout.activity_setup_card_rtl)
        } else {
            setContentView(R.layout.activity_setup_card)
        }

        mUserCards = intent.getStringExtra(KEY_CARDS)
        mIndex = intent.getIntExtra(SetupUserAddActivity.INDEX_KEY, mIndex)
        initView()
    }

    override fun setIntentFilter(intentFilter: IntentFilter?) {
        super.setIntentFilter(intentFilter)
        // Adds the card-read action so its broadcasts reach handleBroadcastReceiver.
        intentFilter?.addAction("action_setup_user_card")
    }

    override fun handleBroadcastReceiver(intent: Intent?) {
        super.handleBroadcastReceiver(intent)
        // Other actions, and a card broadcast without the action_key_card extra, are ignored here.
        intent?.takeIf { it.action == "action_setup_user_card" }?.also {
            it.getStringExtra("action_key_card")?.also { card ->
                setCard(card)
            }
        }
    }

    private fun initView() {
        setLoopSelect(true)

        findViewById<TextEdit>(R.id.setup_card_1_tc).apply {
            setLength(30)
            setOnFinishListener { b ->
                val card = CardUtil.toSaveCardNum(text.trim().toString())
                // A number is accepted only on confirm, and only if it is empty or no existing
                // person has it and no slot here holds it. Otherwise the field shows the slot's
                // previous value again.
                if (b && (card.isEmpty() || (!PersonHelper.isHadExitCardNo(card) && !mCards.contains(card)))) {
                    LogUtils.d(TAG, "执行了1")
                    mCards[0] = card
                } else {
                    LogUtils.d(TAG, "执行了2")
                    if (b) {
                        Sound.play(Sound.OrderCardFailed, Sound.VOLUME_TYPE_PROMPT, null)
                    }
                    setText(CardUtil.getShowCardNum(mCards[0]))
                }
                // Both branches end editing, which hides the prompt and sets currentState back to
                // 0.
                readCarding(false)
            }

            setOnEditListener {
                readCarding(true)
            }

            add(this)
        }

        findViewById<TextEdit>(R.id.setup_card_2_tc).apply {
            setLength(30)
            setOnFinishListener { b ->
                val card = CardUtil.toSaveCardNum(text.trim().toString())
                // Same check as the first field. mCards still holds this slot's own value, so
                // confirming an unchanged non-empty number takes the else branch and shows that
                // number again.
                if (b && (card.isEmpty() || (!PersonHelper.isHadExitCardNo(card) && !mCards.contains(card)))) {
                    mCards[1] = card
                } else {
                    if (b) {
                        Sound.play(Sound.OrderCardFailed, Sound.VOLUME_TYPE_PROMPT, null)
                    }
                    setText(CardUtil.getShowCardNum(mCards[1]))
                }
                readCarding(false)
            }

            setOnEditListener {
                readCarding(true)
            }

            add(this)
        }

        findViewById<TextEdit>(R.id.setup_card_3_tc).apply {
            setLength(30)
            setOnFinishListener { b ->
                val card = CardUtil.toSaveCardNum(text.trim().toString())
                if (b && (card.isEmpty() || (!PersonHelper.isHadExitCardNo(card) && !mCards.contains(card)))) {
                    mCards[2] = card
                } else {
                    if (b) {
                        Sound.play(Sound.OrderCardFailed, Sound.VOLUME_TYPE_PROMPT, null)
                    }
                    setText(CardUtil.getShowCardNum(mCards[2]))
                }
                readCarding(false)
            }
            setOnEditListener {
                readCarding(true)
            }
            add(this)
        }

        findViewById<TextEdit>(R.id.setup_r_tc).apply {
            // This field acts as the save control: confirming saves, and entering edit mode saves
            // too before moving focus to index 1.
            setOnFinishListener { b ->
                LogUtils.d(TAG, "finish")
                if (b) {
                    save()
                }
            }

            setOnEditListener {
                LogUtils.d(TAG, "edit")
                save()
                setFocus(1)
            }

            add(this)
        }

        setFocus(0)

        // Only the first three items are used, and empty items leave their slot empty. For
        // example, "A;;B" fills slots 0 and 2. Loaded values skip the duplicate check.
        mUserCards?.split(";")?.forEachIndexed { index, item ->
            if (!TextUtils.isEmpty(item)) {
                when (index) {
                    0 -> {
                        findViewById<TextEdit>(R.id.setup_card_1_tc).setText(CardUtil.getShowCardNum(item))
                        mCards[0] = item
                    }
                    1 -> {
                        findViewById<TextEdit>(R.id.setup_card_2_tc).setText(CardUtil.getShowCardNum(item))
                        mCards[1] = item
                    }
                    2 -> {
                        findViewById<TextEdit>(R.id.setup_card_3_tc).setText(CardUtil.getShowCardNum(item))
                        mCards[2] = item
                    }
                }
            }
        }
    }

    /**
     * Shows a red hint while a card field is in edit mode and hides it otherwise, keeping
     * currentState in step.
     */
    private fun readCarding(read: Boolean) {
        if (read) {
            currentState = 1
            findViewById<TextView>(R.id.txtCardDes).setTextColor(Color.RED)
            findViewById<TextView>(R.id.txtCardDes).visibility = View.VISIBLE
        } else {
            currentState = 0
            findViewById<TextView>(R.id.txtCardDes).setTextColor(Color.WHITE)
            findViewById<TextView>(R.id.txtCardDes).visibility = View.INVISIBLE
        }
    }

    /**
     * Puts a scanned number into the field at mSelect, but only the display text changes and
     * mCards is not touched here. The check uses the card as received, without toSaveCardNum. If
     * mSelect is not 0 to 2, no field changes, yet the success sound still plays.
     */
    private fun setCard(card: String) {
        LogUtils.d(TAG, "setCard=$card")
        if (!PersonHelper.isHadExitCardNo(card) && !mCards.contains(card)) {
            when (mSelect) {
                0 -> findViewById<TextEdit>(R.id.setup_card_1_tc).setText(CardUtil.getShowCardNum(card))
                1 -> findViewById<TextEdit>(R.id.setup_card_2_tc).setText(CardUtil.getShowCardNum(card))
                2 -> findViewById<TextEdit>(R.id.setup_card_3_tc).setText(CardUtil.getShowCardNum(card))
            }
            Sound.play(Sound.OrderPress, Sound.VOLUME_TYPE_PROMPT, null)
        } else {
            Sound.play(Sound.OrderCardFailed, Sound.VOLUME_TYPE_PROMPT, null)
        }
    }

    /**
     * Joins the non-blank slots with ";" and drops the trailing separator. For example, ["12", "",
     * "34"] builds "12;34;" and returns "12;34", and three empty slots return "".
     */
    private fun save() {
        Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null)
        currentState = 0
        val cards = StringBuilder()
        mCards.forEach {
            if (it.isNotBlank()) {
                cards.append(it).append(";")
            }
        }

        if (cards.isNotEmpty()) {
            cards.deleteCharAt(cards.lastIndexOf(";"))
        }

        LogUtils.d(TAG, "save=$cards")

        // The result is set at once and finish follows 500 ms later; cancelling the scope in
        // onDestroy drops a finish that is still pending.
        mCoroutineScope.launch {
            setResult(Activity.RESULT_OK, Intent().putExtra(KEY_CARDS, cards.toString()))
            delay(500)
            finish()
        }
    }

    override fun onKey(key: String?) {
        LogUtils.d(TAG, "onKey:$key")
        // Only the letter keys, "#" and "*" reach the base handler; every other key is logged and
        // ignored here.
        when (key) {
            "A", "B", "C", "D", "#", "*" -> {
                super.onKey(key)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Resets the shared state so it does not stay at 1 after the screen is left mid-edit.
        currentState = 0
    }

    override fun onDestroy() {
        super.onDestroy()
        mCoroutineScope.cancel()
    }

    override fun onTimer() {
        super.onTimer()
    }

}
