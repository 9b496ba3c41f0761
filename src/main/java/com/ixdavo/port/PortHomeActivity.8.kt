package com.ixdavo.port

import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.TextView
import com.ixdavo.base.utils.TimeUtil
import com.ixdavo.misc.HomePageHelper
import com.ixdavo.misc.PwdAccess
import com.ixdavo.misc.Sound
import com.ixdavo.misc.SysTalk
import com.ixdavo.misc.SysUnlockLog
import com.ixdavo.misc.contacts.ContactTreeAdapter
import com.ixdavo.misc.contacts.Phonebook
import com.ixdavo.model.SysConcierge
import com.ixdavo.panel.BaseLabel
import com.ixdavo.panel.FaceLabel
import com.ixdavo.panel.R
import com.ixdavo.panel.talk.TalkActivity
import com.ixdavo.talkhelper.TalkHelper
import com.ixdavo.utils.ArrayStringsUtil
import com.ixdavo.v700.Constants
import com.ixdavo.v700.DateUtils
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.Model
import com.ixdavo.v700.sys
import com.ixdavo.v700.utils
import com.ixdavo.widget.isFastClick

class PortHomeActivity : BaseLabel(),
    ContactTreeAdapter.Callback {
    private val TAG: String = this.javaClass.getSimpleName()
    private var home: Int = 0
    private var unit: Int = 0
    private var building: Int = 0
    private var wallMode: Int = 0
    private var callTs: Long = 0
    private var backgrounding: Boolean = false


    lateinit var strInput:StringBuffer

    // Wall-panel keypad: input is built as "building-unit-room"; "a" clears, "b" deletes, "c" confirms a part, "d" dials
    private fun callHandlerr2(view: View) {
        this.callTs = System.currentTimeMillis()
        val tag = view.getTag()
        if (tag == "0" || tag == "1" || tag == "2" || tag == "3" || tag == "4" || tag == "5" || tag == "6" || tag == "7" || tag == "8" || tag == "9") {
            val i: Int = this.wallMode
            if (i == 0) {
                if (this.strInput.length < 3) {
                    this.strInput.append(view.getTag() as String?)
                    if (this.strInput.length == 3) {
                        this.building = this.strInput.toString().toInt()
                        this.strInput.append("-")
                        this.wallMode = 1
                        if (sys.panel.nUnit != 0) {
                            this.unit = 1
                            this.strInput.append("01")
                            this.strInput.append("-")
                            this.wallMode = 2
                        }
                    }
                } else if (this.strInput.length == 3) {
                    if (sys.panel.nUnit != 0) {
                        this.building = this.strInput.toString().toInt()
                        this.strInput.append("-")
                        this.unit = 1
                        this.strInput.append("01")
                        this.strInput.append("-")
                        this.strInput.append(view.getTag() as String?)
                        this.wallMode = 2
                    } else {
                        this.building = this.strInput.toString().toInt()
                        this.strInput.append("-")
                        this.strInput.append(view.getTag() as String?)
                        this.wallMode = 1
                    }
                }
            } else if (i == 1) {
                // After a backspace the trailing dash may be gone, so it is restored before index
                // 1 is read.
                if (this.strInput.split("-").size < 2) {
                    this.strInput.append("-")
                }
                if (this.strInput.split("-")[1].length < 2) {
                    this.strInput.append(view.getTag() as String?)
                    if (this.strInput.split("-")[1].length == 2) {
                        this.unit = this.strInput.split("-")[1].toInt()
                        this.strInput.append("-")
                        this.wallMode = 2
                    }
                } else if (this.strInput.split("-")[1].length == 2) {
                    this.unit = this.strInput.split("-")[1].toInt()
                    this.strInput.append("-")
                    this.strInput.append(view.getTag() as String?)
                    this.wallMode = 2
                }
            } else if (i == 2) {
                // Same as the unit part: restore the dash so index 2 exists.
                if (this.strInput.split("-").size < 3) {
                    this.strInput.append("-")
                }
                if (this.strInput.split("-")[2].length < 4) {
                    this.strInput.append(view.getTag() as String?)
                    this.home = this.strInput.split("-")[2].toInt()
                }
            }
        } else if (tag == "a") {
            this.strInput = StringBuffer("")
            this.home = 0
            // Chained assignment leaves home, unit and building all at 0.
            this.unit = this.home
            this.building = this.unit
            this.wallMode = 0
        } else if (tag == "b") {
            if (this.strInput.length > 0) {
                this.strInput.deleteCharAt(this.strInput.length - 1)
                this.home = 0
                // A part that is not typed yet is empty or absent, so parsing fails and that field
                // stays 0.
                try {
                    this.home = this.strInput.split("-")[2].toInt()
                } catch (e: Exception) {
                }
                this.unit = 0
                try {
                    this.unit = this.strInput.split("-")[1].toInt()
                } catch (e: Exception) {
                }
                this.building = 0
                try {
                    this.building = this.strInput.split("-")[0].toInt()
                } catch (e: Exception) {
                }
            }
            LogUtils.d(this.TAG, "b -" + this.strInput.split("-").size)
            // The dash count decides the state again: "123" is mode 0, "123-4" is mode 1,
            // "123-01-5" is mode 2.
            if (this.strInput.split("-").size == 1) {
                this.wallMode = 0
            } else if (this.strInput.split("-").size == 2) {
                this.wallMode = 1
            } else if (this.strInput.split("-").size == 3) {
                this.wallMode = 2
            }
            // A fixed unit cannot be edited, so backing into it drops the input to the building
            // number alone, e.g. "123-01-" becomes "123" in mode 0.
            if (this.wallMode == 1 && sys.panel.nUnit != 0) {
                this.unit = 0
                this.strInput = StringBuffer("")
                this.strInput.append(this.building)
                this.wallMode = 0
            }
            LogUtils.d(this.TAG, "b -" + this.strInput.split("-").size + " wallMode " + this.wallMode)
        } else if (tag == "c") {
            LogUtils.d(this.TAG, "c -" + this.strInput.split("-").size + "wallMode " + this.wallMode)
            val i2: Int = this.wallMode
            if (i2 == 0) {
                if (this.strInput.length > 0) {
                    this.building = this.strInput.toString().toInt()
                    this.strInput.append("-")
                    this.wallMode = 1
                    if (sys.panel.nUnit != 0) {
                        this.unit = 1
                        this.strInput.append("01")
                        this.strInput.append("-")
                        this.wallMode = 2
                    }
                }
            } else if (i2 == 1) {
                if (this.strInput.split("-")[1].length > 0) {
                    this.unit = this.strInput.split("-")[1].toInt()
                    this.strInput.append("-")
                    this.wallMode = 2
                }
            } else if (i2 == 2 && this.strInput.split("-")[2].length > 0) {
                this.home = this.strInput.split("-")[2].toInt()
            }
        } else if (tag == "d" && this.wallMode == 2 && !TextUtils.isEmpty(this.strInput.split("-")[2])) {
            call(this.building, this.unit, this.home)
        }
        // The display is refreshed after every key, including ignored ones.
        findViewById<TextView>(R.id.tvNum).setText(strInput)
    }


    private fun isCallConcierge(): Boolean {
        var konerge: Boolean = false
        if (SysConcierge.enable == 1) {
            // The match ignores case and surrounding spaces.
            konerge = strInput.toString().trim().equals(SysConcierge.call_code, ignoreCase = true)
        }
        Log.e(
            TAG,
            "enable:" + SysConcierge.enable + " inputTxt:" + strInput.toString().trim() + " code:" + SysConcierge.call_code + " flag:" + konerge
        )
        // On a match this activity finishes, so the caller must stop and return.
        if (konerge) {
            TalkActivity.startTalkActivityByCenter(this)
            finish()
            return true
        }
        return false
    }

    private fun call() {
        Log.e(
            TAG,
            "call: " + strInput
        )

        // Presses within 150 ms of the previous one are dropped.
        if (isFastClick(150)) {
            return
        }
        if (strInput.length == 0) {
            Sound.play(
                Sound.call_err,
                false,
                Sound.VOLUME_TYPE_PROMPT,
                "call_no_answer"
            )
            return
        }
        // The concierge code is checked before phonebook and room-number dialing, so it takes
        // priority in every call mode.
        if (isCallConcierge()) {
            return
        }

        // Mode 3 dials by name: the first phonebook match is called, and no match plays the error
        // tone. Input is cleared in both cases.
        if (sys.call_mode == 3) {
            val items: List<Phonebook.ItemG> = Phonebook.getSearchItemsSameName(strInput.toString())
            if (!items.isEmpty()) {
                val entry: Phonebook.ItemG? = items[0]
                if (entry != null) {
                    contactCall(entry)
                    strInput = StringBuffer("")
                }
            } else {
                Sound.play(
                    Sound.call_err,
                    false,
                    Sound.VOLUME_TYPE_PROMPT,
                    "call_no_answer"
                )
                strInput = StringBuffer("")
            }
            return
        }

        // Input containing letters goes through as a room number only when dial_pad is 1;
        // otherwise the input is parsed as an integer.
        if (sys.preference.dial_pad == 1 && Regex(".*[a-zA-Z]+.*").matches(strInput)) {
            TalkActivity.startTalkActivityByRoomNo(this, strInput.toString())
        } else {
            val str = utils.getBuildingUnitRoom(strInput.toString().toInt())
            TalkActivity.startTalkActivityByRoomNo(this, str)
        }

        strInput = StringBuffer("")
    }


    private fun call(building: Int, unit: Int, home: Int) {

        if (isFastClick(150)) {
            return
        }
        // A negative room number is refused without a call.
        if (home < 0) {
            return
        }

        val str = utils.getBuildingUnitRoom(building, unit, home)
        TalkActivity.startTalkActivityByRoomNo(this, str)
        // The keypad is reset only after the call has been started.
        wallReset()

    }

    override fun showTimeText() {
        if (!this.resources.getBoolean(R.bool.port_home_two_line_time)) {
            super.showTimeText()
            return
        }
        // Redraws at most once every 10 s.
        if (!TimeUtil.timeout(this.timeTs, 10000L)) return
        this.timeTs = System.currentTimeMillis()

        if (tvTimeLan == null) tvTimeLan = findViewById(R.id.tvTimeLan)
        if (tvDate == null) tvDate = findViewById(R.id.tvDate)
        if (tvPM == null) tvPM = findViewById(R.id.tvPM)

        val tvTimeLan = this.tvTimeLan
        val tvDate = this.tvDate
        val tvPM = this.tvPM
        if (tvTimeLan == null || tvDate == null || tvPM == null) return

        val time12_24 = utils.getTime_12_24()
        val nowTime = Constants.uITime_day_is_number

        tvTimeLan.text = if (time12_24) Constants.time24HHMM else Constants.time12HHMM
        tvPM.visibility = View.VISIBLE

        // Text between the first and last space is the date, and the part after the last space is
        // the weekday index. For example, "a b c 3" gives date "b c" and weekday 3.
        val firstSpace = nowTime.indexOf(' ')
        val lastSpace = nowTime.lastIndexOf(' ')
        val dateText = if (firstSpace >= 0 && lastSpace > firstSpace) {
            nowTime.substring(firstSpace + 1, lastSpace).trim()
        } else {
            ""
        }
        // A trailing space or a non-number gives -1, which is then shown as an empty weekday.
        val weekDayInt = if (lastSpace in 0 until nowTime.length - 1) {
            nowTime.substring(lastSpace + 1).trim().toIntOrNull() ?: -1
        } else {
            -1
        }
        val weekText = weekDayString(weekDayInt)

        // In 24-hour mode no AM/PM marker is shown, only the weekday.
        tvPM.text = if (time12_24) weekText else Constants.aM_PM + "  " + weekText
        tvDate.text = dateText
    }

    private fun weekDayString(weekDayInt: Int): String {
        val weeks = ArrayStringsUtil.getWeekArray(this.resources)
        return if (weekDayInt in 0..(weeks.size - 1)) weeks[weekDayInt] else ""
    }

    companion object {
        private var faceStart = false
        var showFace: Boolean = false
        var showFaceResult: Boolean = false
        var showHome: Boolean = false
        var currentPage = -1
    }

    private fun checkFaceUnlockTimeout(unlockType: Int) {
        // 0 means no face or QR attempt is pending.
        if (FaceLabel.mFaceTs == 0L) return
        // abs() means a clock moved backwards by more than 5 s also counts as a timeout.
        if (Math.abs(FaceLabel.mFaceTs - System.currentTimeMillis()) <= 5000L) return

        // Cleared before reporting so that each attempt fails only once.
        FaceLabel.mFaceTs = 0
        if (Model.is902D()) {
            this.stopFace()
            backgrounding = true
        }
        PortUnlockResultActivity.startUnlockResult(this, false)

        SysUnlockLog.addUnlockLog(
            SysUnlockLog.UnlockLog(
                "",
                "",
                -1,
                unlockType,
                "",
                -1,
                PwdAccess.rebuildRelaysVal("1,0,0"),
                DateUtils.getTimeInMillisWithDST()
            )
        )
    }

    override fun onTimer() {
        // The flags are one-shot and are cleared before acting. The layout maps to page 1→1, 2→2,
        // 3→4, 4→3, 5→8, and any other value gives page 0.
        if (showHome) {
            showHome = false
            val layout: Int = HomePageHelper.mConfig.layout
            var index = 0
            when (layout) {
                1 -> index = 1
                2 -> index = 2
                3 -> index = 4
                4 -> index = 3
                5 -> index = 8
            }
            showpage(index, true)
        }

        if (showFace) {
            showFace = false
            if (!Model.is907D()) {
                showpage(3)
            }
        }

        if (showFaceResult) {
            showFaceResult = false

            FaceLabel.mFaceTs = 0
            if (Model.is902D()) {
                this.stopFace()
                backgrounding = true
            }
            PortUnlockResultActivity.startUnlockResult(this, true)

            // Remove any pending message 0 so that only one 30 s timer runs.
            handler.removeMessages(0)
            handler.sendEmptyMessageDelayed(0, 30000)
        }

        when (currentPage) {
            0 -> {
                FaceLabel.mMode = 0
                showTimeText()
                this.checkNet()
                this.checkSip()

                this.updateHomeBottomBar()
                checkSip2()
                if (Model.is907D()) {
                    when (HomePageHelper.mConfig.layout) {
                        0, 4 -> {
                            checkFaceUnlockTimeout(SysUnlockLog.UNLOCK_TYPE_FACE)
                            processFaceOnHome()
                        }
                        else -> {}
                    }
                }
            }

            1 -> {
                val ts = sys.ts(this.callTs)
                // Auto-dial fires once the time since the last key (sys.ts of callTs) reaches
                // auto_dial × 1000, for example 5000 for auto_dial 5. Auto-dial 0 turns it off.
                if (sys.panel.auto_dial != 0 && ts >= sys.panel.auto_dial * 1000 && this.strInput.length > 0) {
                    if (sys.call_mode == 1) {
                        sipCall()
                    } else if (sys.call_mode == 3) {
                        call()
                    } else {
                        when (sys.panel.mode) {
                            0 -> this.call()
                            1 -> {
                                // Panel mode 1 waits until a room of at least 1 has been entered.
                                if (this.home >= 1) {
                                    call(this.building, this.unit, this.home)
                                }
                            }
                        }
                    }

                    // Restarting the timer means that input left uncleared is retried only after
                    // another full delay, not on every tick.
                    this.callTs = System.currentTimeMillis()
                }
            }

            3 -> {
                FaceLabel.mMode = 0
                preFace2()

                // backgrounding is set after a 902D result and blocks restarting the camera from
                // here.
                if (!faceStart && !backgrounding) this.starFace()
                checkFaceUnlockTimeout(SysUnlockLog.UNLOCK_TYPE_FACE)
            }

            8 -> {
                FaceLabel.mMode = 2
                if (SysTalk.mFaceBoot && TalkHelper.isIdle && !faceStart) {
                    LogUtils.e(this.TAG, "preQrcode")
                    Constants.startFace(2)
                }

                if (!faceStart && !backgrounding) this.starQR()
                checkFaceUnlockTimeout(SysUnlockLog.UNLOCK_TYPE_QR)
            }
        }
    }
}
