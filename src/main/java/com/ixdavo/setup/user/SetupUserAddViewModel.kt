/*
 * Holds an editable copy of one user as LiveData fields. load() fills every field from the edited
 * user or, when adding, from a default user who is active today, all day, every weekday. The
 * setters then change single fields, and setRoom and setPinMode also rewrite the PIN so that a
 * room-based PIN keeps the room as its prefix. save() folds the fields back into a PersonItem and
 * checks it. It then stores the face picture and the user, and closes the screen only when every
 * step succeeds.
 */
package com.ixdavo.setup.user

import androidx.lifecycle.MutableLiveData
import com.ixdavo.base.BaseViewModel
import com.ixdavo.misc.SysTalk
import com.ixdavo.model.person.FaceHelper
import com.ixdavo.model.person.PersonHelper
import com.ixdavo.model.person.PersonItem
import com.ixdavo.model.person.PersonUtil
import com.ixdavo.panel.R
import com.ixdavo.v700.utils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.random.Random

/**
 * State of the add (type 0) / edit (type 1) user screens: the keypad SetupUserAddActivity
 * (source 0) and the touch PortSetupUserAddLabel (source 1). save() stores the user through
 * PersonHelper.
 */
class SetupUserAddViewModel : BaseViewModel() {

    /**
     * Screen type from load's second argument; only type 1 keeps the passed user in mUser.
     */
    private var mType = 0
    /**
     * The user being edited, or null when adding; save() copies it, so stored fields this screen
     * doesn't show keep their values, and picks editPerson over addPerson when it is set.
     */
    private var mUser: PersonItem? = null
    /**
     * Building and unit are kept apart from roomLD, which holds only the room part; setRoom splits
     * them out of the shown room text.
     */
    private var mBuilding = ""
    private var mUnit = ""
    /**
     * Face picture chosen on this screen; save() adds a face only when this is non-empty.
     */
    private var mFacePicPath = ""

    val nameLD = MutableLiveData<String>()
    val roomLD = MutableLiveData<String>()
    val displayRoomLD = MutableLiveData<String>()
    val statusLD = MutableLiveData<Boolean>()
    val pinModeLD = MutableLiveData<Int>()
    /**
     * pinCodeLD is the stored PIN and pinCodeShowLD its display text, rebuilt by
     * changePinCodeShow.
     */
    val pinCodeLD = MutableLiveData<String>()
    val pinCodeShowLD = MutableLiveData<String>()
    val hasFaceLD = MutableLiveData<Boolean>()
    val cardsLD = MutableLiveData<String>()
    val passNumEnableLD = MutableLiveData<Boolean>()
    val passNumLD = MutableLiveData<Int>()
    val activeEnableLD = MutableLiveData<Boolean>()
    val activeDayStartLD = MutableLiveData<String?>()
    val activeDayEndLD = MutableLiveData<String?>()
    val activeTimeStartLD = MutableLiveData<String?>()
    val activeTimeEndLD = MutableLiveData<String?>()
    val activeWeekLD = MutableLiveData<Array<Int>>()
    /**
     * One flag per relay index 0..2; 1 means the user may open that relay.
     */
    val relays = MutableLiveData<List<Int>>()
    val electricLock = MutableLiveData<Boolean>()
    val showMsg = MutableLiveData<String>()

    /** Card numbers joined with ";". */
    var cards = ""

    override fun load(vararg args: Any?) {
        // A missing or mistyped type means adding, and type 1 without a PersonItem at index 2 also
        // behaves as adding.
        mType = args.getOrNull(1) as? Int ?: 0
        mUser = if (mType == 1) args.getOrNull(2) as? PersonItem else null
        // Same yyyy-MM-dd form as the stored active days; used for new users and for blank stored
        // days.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(Date())
        val user = mUser ?: PersonItem(
            name = PersonUtil.autoName(), status = 1, relays = "0",
            activeDayStart = today, activeDayEnd = today, activeTimeStart = "00:00",
            activeTimeEnd = "23:59", activeWeek = "1;1;1;1;1;1;1"
        )
        mBuilding = user.building
        mUnit = user.unit
        cards = user.cards
        nameLD.value = user.name
        roomLD.value = user.room
        displayRoomLD.value = user.getDisplayRoom()
        statusLD.value = user.status == 1
        pinModeLD.value = user.pinMode
        pinCodeLD.value = user.pinCode
        hasFaceLD.value = PersonUtil.isHasFace(user)
        cardsLD.value = cards
        passNumEnableLD.value = user.passEnable == 1
        passNumLD.value = user.passNum
        activeEnableLD.value = user.activeEnable == 1
        // Blank stored values fall back to today and the whole day, so the pickers start on a
        // usable value.
        activeDayStartLD.value = user.activeDayStart.ifEmpty { today }
        activeDayEndLD.value = user.activeDayEnd.ifEmpty { today }
        activeTimeStartLD.value = user.activeTimeStart.ifEmpty { "00:00" }
        activeTimeEndLD.value = user.activeTimeEnd.ifEmpty { "23:59" }
        // Seven ";"-separated day flags, Sunday first, as PersonUtil.addUserCheckTime reads them.
        val week = user.activeWeek.split(";")
        // A stored week without exactly seven parts turns into all days on; for example "" splits
        // into one part. A non-numeric flag reads as 0.
        activeWeekLD.value = Array(7) { if (week.size == 7) week[it].toIntOrNull() ?: 0 else 1 }
        // Relays are stored as the ";"-joined indexes of the relays the user may open.
        val open = user.relays.split(";")
        // Example: "0;2" gives [1, 0, 1]; any index above 2 is dropped.
        relays.value = List(3) { if (open.contains("$it")) 1 else 0 }
        electricLock.value = user.electricLock == "1"
        changePinCodeShow()
    }

    fun setName(name: String) {
        nameLD.value = name
    }

    /** Takes the room as shown: "b-u-r" under apartment rule 2, "b-r" under rule 3, else "r". */
    fun setRoom(room: String) {
        // Example: rule 2 with "3-1-502" gives building 3, unit 1, room 502. Rule 3 with "3-502"
        // gives building 3 and room 502. Missing parts become "", and other rules keep the whole
        // text as the room.
        val parts = room.split("-")
        val rule = utils.apartmentNoRuleType()
        mBuilding = if (rule == 2 || rule == 3) parts[0] else ""
        mUnit = if (rule == 2) parts.getOrElse(1) { "" } else ""
        // Read before roomLD changes so the old room can be stripped from the PIN.
        val oldRoom = roomLD.value ?: ""
        val newRoom = if (rule == 2 || rule == 3) parts.getOrElse(if (rule == 2) 2 else 1) { "" } else room
        roomLD.value = newRoom
        displayRoomLD.value = room
        // A room+suffix PIN follows the room.
        val pin = pinCodeLD.value ?: ""
        if (pinModeLD.value == PersonItem.PIN_MODE_APT && pin.isNotEmpty()) {
            // Example: room 501 to 502 turns PIN 5011234 into 5021234; a PIN not starting with the
            // old room gets the new room put in front of it whole.
            pinCodeLD.value = newRoom + pin.removePrefix(oldRoom)
        }
        changePinCodeShow()
    }

    fun sendDisplayRoomAgain() {
        // Re-emits the same value so observers run again.
        displayRoomLD.value = displayRoomLD.value
    }

    fun setStatus(status: Boolean) {
        statusLD.value = status
    }

    /** A new mode starts a new PIN: none in room+suffix mode, 8 random digits in random mode. */
    fun setPinMode(mode: Int) {
        // Choosing the current mode again keeps the existing PIN.
        if (mode == pinModeLD.value) return
        pinModeLD.value = mode
        // Each of the eight digits is 0..9, so leading zeros can occur; every other mode clears
        // the PIN.
        pinCodeLD.value = if (mode == PersonItem.PIN_MODE_RANDOM) {
            (1..8).joinToString("") { "${Random.nextInt(10)}" }
        } else ""
        changePinCodeShow()
    }

    fun sendPinModeAgain() {
        pinModeLD.value = pinModeLD.value
    }

    /**
     * In room+suffix mode the touch screen gives the suffix alone and the keypad the shown text
     * "room + suffix"; an empty suffix means no PIN.
     */
    fun setPinCode(pin: String, fromTouch: Boolean = false) {
        // Outside room+suffix mode the text is stored as typed.
        if (pinModeLD.value != PersonItem.PIN_MODE_APT) {
            pinCodeLD.value = pin
            return
        }
        // Example with room 502: keypad text "502 + 1234" or "5021234" both give suffix 1234,
        // which is stored as 5021234.
        val suffix = if (fromTouch) pin else if (pin.contains(" + ")) pin.substringAfter(" + ") else pin.removePrefix(roomLD.value ?: "")
        pinCodeLD.value = if (suffix.isEmpty()) "" else (roomLD.value ?: "") + suffix
    }

    /** expand shows the room+suffix PIN as "room + suffix" for editing, else the PIN itself. */
    fun changePinCodeShow(expand: Boolean = false) {
        val pin = pinCodeLD.value ?: ""
        val room = roomLD.value ?: ""
        // Example: room 502 and PIN 5021234 show as "502 + 1234" when expanded.
        pinCodeShowLD.value = if (expand && pinModeLD.value == PersonItem.PIN_MODE_APT) {
            "$room + ${pin.removePrefix(room)}"
        } else pin
    }

    /**
     * The JvmName is needed because the var cards already has a JVM setter named setCards(String).
     */
    @JvmName("putCards")
    fun setCards(cards: String) {
        // save() reads the plain field, so both are kept in step.
        this.cards = cards
        cardsLD.value = cards
    }

    fun setPassNumEnable(enable: Boolean) {
        passNumEnableLD.value = enable
    }

    fun setPassNum(num: Int) {
        passNumLD.value = num
    }

    fun setActiveEnable(enable: Boolean) {
        activeEnableLD.value = enable
    }

    fun setActiveDayStart(day: String) {
        activeDayStartLD.value = day
    }

    fun setActiveDayEnd(day: String) {
        activeDayEndLD.value = day
    }

    fun setActiveTimeStart(time: String) {
        activeTimeStartLD.value = time
    }

    fun setActiveTimeEnd(time: String) {
        activeTimeEndLD.value = time
    }

    fun setActiveWeek(week: Array<Int>) {
        activeWeekLD.value = week
    }

    fun setActiveWeek(day: Int, value: Int) {
        // Copies the array so observers get a new one; with no week yet it starts from all days
        // off. day must be 0..6.
        val week = activeWeekLD.value?.copyOf() ?: Array(7) { 0 }
        week[day] = value
        activeWeekLD.value = week
    }

    fun setRelay(index: Int, value: Int) {
        // Ignored before load sets the list and for an index outside 0..2.
        val list = relays.value?.toMutableList() ?: return
        if (index !in list.indices) return
        list[index] = value
        relays.value = list
    }

    fun setElectricLock(lock: Boolean) {
        electricLock.value = lock
    }

    fun setAddFacePicPath(path: String?) {
        // A null or empty path keeps any earlier picture.
        if (path.isNullOrEmpty()) return
        mFacePicPath = path
        hasFaceLD.value = true
    }

    /** True when userId is the user being edited. */
    fun checkUserId(userId: String?): Boolean {
        // Always false when adding, since mUser is null.
        return userId != null && userId == mUser?.userId
    }

    fun save() {
        // A new user gets a fresh id; an edited one keeps its own, so the checks below can tell
        // its own PIN and cards from other users'.
        val base = mUser ?: PersonItem(userId = PersonUtil.generateUserId(), type = PersonItem.USER_TYPE_HOUSEHOLD)
        // Example: relay flags [1, 0, 1] are stored as "0;2".
        val item = base.copy(
            building = mBuilding,
            unit = mUnit,
            room = roomLD.value ?: "",
            name = nameLD.value ?: "",
            status = if (statusLD.value == true) 1 else 0,
            relays = (relays.value ?: emptyList()).withIndex().filter { it.value == 1 }.joinToString(";") { "${it.index}" },
            cards = cards,
            pinMode = pinModeLD.value ?: 0,
            pinCode = pinCodeLD.value ?: "",
            passEnable = if (passNumEnableLD.value == true) 1 else 0,
            passNum = passNumLD.value ?: 0,
            activeEnable = if (activeEnableLD.value == true) 1 else 0,
            activeDayStart = activeDayStartLD.value ?: "",
            activeDayEnd = activeDayEndLD.value ?: "",
            activeTimeStart = activeTimeStartLD.value ?: "",
            activeTimeEnd = activeTimeEndLD.value ?: "",
            activeWeek = (activeWeekLD.value ?: Array(7) { 1 }).joinToString(";"),
            electricLock = if (electricLock.value == true) "1" else "",
        )
        // Looked up once by PIN and, when nothing is found, again with the second argument false.
        val pinOwner = PersonHelper.findUserByPinCode(item.pinCode) ?: PersonHelper.findUserByPinCode(item.pinCode, false)
        // A card conflicts only when another user holds it; empty pieces such as a trailing ";"
        // are skipped.
        val cardTaken = item.cards.split(";").any { card ->
            card.isNotEmpty() && PersonHelper.findUserByCardNo(card).let { it != null && it.userId != item.userId }
        }
        // Checks run in this order and the first failure picks the message; 0 means all passed.
        val error = when {
            !PersonUtil.checkName(item.name) -> R.string.user_name_error
            PersonUtil.checkRoom(item) != PersonUtil.CHECK_ROOM_RESULT_SUCCESS -> R.string.user_room_error
            PersonHelper.isNameRoomExist(item) -> R.string.user_name_room_exist
            // A PIN held by this same user is not a conflict.
            pinOwner != null && pinOwner.userId != item.userId -> R.string.user_pin_exist
            cardTaken -> R.string.user_card_exist
            !PersonUtil.addUserCheckTime(item) -> R.string.user_time_error
            else -> 0
        }
        if (error != 0) {
            showMsg.value = getString(error)
            return
        }
        if (mFacePicPath.isNotEmpty()) FaceHelper.addFace("", mFacePicPath, item)
        val ok = if (mUser == null) {
            val ret = PersonHelper.addPerson(item)
            // -2 means the user list is full; any result other than 0 or -2 counts as failure.
            if (ret == -2) {
                showMsg.value = getString(R.string.user_list_full)
                return
            }
            ret == 0
        } else {
            PersonHelper.editPerson(item, isLocal = !item.isCloud)
        }
        if (!ok) {
            showMsg.value = getString(R.string.str_fail)
            return
        }
        // Reached only after a successful store. Every failure above returns with showMsg set and
        // the screen still open.
        SysTalk.sendBroadcastWithAction("action_update_all_users_ui")
        finish()
    }
}
