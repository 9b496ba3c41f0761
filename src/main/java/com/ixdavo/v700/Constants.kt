/*
 * Holds process-wide constants and mutable status for the panel app: broadcast action and
 * extra-key strings, result and apartment-number codes, and SIP/CMS online flags that the status
 * getters turn into numeric codes or localized strings. It also provides pinyin initial-letter
 * lookup with a one-time warm-up guarded by a lock, and a simple archive format used by
 * saveFilesToFile to back up and by getFiles to restore. That format is a 100-byte "name;size;"
 * header followed by the raw file bytes. Face recognition start and stop messages are sent from
 * here, and date and time strings are built from sys.time.format and the language code. The short
 * time helpers share one SimpleDateFormat whose locale is refreshed by ensureFormatterLocale and
 * whose pattern is changed in place on each call.
 */
package com.ixdavo.v700

import android.content.Context
import android.os.Build
import android.os.LocaleList
import android.text.TextUtils
import com.ixdavo.MyApplication
import com.ixdavo.misc.SysSpecial
import com.ixdavo.panel.R
import com.ixdavo.utils.ArrayStringsUtil
import com.ixdavo.utils.CameraUtil
import com.github.stuxuhai.jpinyin.PinyinHelper
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

object Constants {
    private const val TAG = "Constants"

    /**
     * Intent action names plus the "event" extra key used with BROADCAST_ACTION; they are plain
     * strings, so sender and receiver must use exactly the same value.
     */
    object BROADCAST {
        const val BROADCAST_ACTION = "com.ixdavo.broadcast"
        const val BROADCAST_EVENT = "event"
        const val ACTION_TALK_HOST2ID_RESULT_EVENT = "action_talk_host2id_result_event"
        const val ACTION_TALK_START_RESULT_EVENT = "action_talk_start_result_event"
        const val ACTION_TALK_PLAY_RESULT_EVENT = "action_talk_play_result_event"
        const val ACTION_TALK_STOP_EVENT = "action_talk_stop_event"
        const val ACTION_TALK_WEB_STOP_EVENT = "action_talk_web_stop_event"
        const val ACTION_SIP_RINGING_RESULT_EVENT = "action_sip_ringing_result_event"
        const val ACTION_SET_DESKTOP_BG = "action_set_desktop_bg"
        const val ACTION_UI_TOUCH_EVENT = "action_ui_touch_event"
        const val ACTION_UNLOCK_EVENT = "action_unlock_event"
        const val ACTION_IR_DETECT_EVENT = "action_ir_detect_event"
        const val ACTION_CHANGE_LANGUAGE_EVENT = "action_change_language_event"
        const val ACTION_SET_DEVICE_PREFERENCE = "action_set_preference"
        const val ACTION_UI_SET_TIME_EVENT = "action_ui_set_time_event"
        const val ACTION_UI_ADDRESS_EVENT = "action_ui_address_event"
        const val ACTION_UI_DEVICES_EVENT = "action_ui_devices_event"
        const val ACTION_CLOUD_UPDATE_DEVICE_INFO = "action_cloud_update_device_info"
        const val ACTION_HOME_CHANGE_EVENT = "action_home_change_event"
        const val ACTION_FACE_RESULT_MESSAGE = "action_face_result_message"

        const val EVENT_TALK_REFRESH_CONTACT = "event_talk_refresh_contact"
        const val ACTION_FACE_FULLSCREEN_EVENT = "action_face_fullscreen_event"
        const val ACTION_CUSTOM_LANGUAGE_CHANGED_EVENT = "action_custom_language_changed_event"
        const val ACTION_FACE_RESULT_URL = "action_face_result_url"
        const val ACTION_REMOVE_ALL_USERS_UI = "action_remove_all_users_ui"
        const val ACTION_UPDATE_ALL_USERS_UI = "action_update_all_users_ui"
        const val ACTION_UI_HOME_EVENT = "action_ui_home_event"
        const val ACTION_TAMPER_ALARM_EVENT = "action_tamper_alarm_event"
        const val ACTION_CHANGE_CONTRACT_DATA = "action_change_contract_data"
        const val ACTION_ACTION_SETUP_USER_CARD = "action_setup_user_card"
    }

    /**
     * Extra keys for data carried alongside the broadcast events above.
     */
    object ACTION_KEY {
        const val ACTION_KEY_URL = "action_key_url"
        const val ACTION_KEY_POSITION = "action_key_position"
        const val ACTION_KEY_SIP_RINGING_IP = "action_key_sip_ringing_ip"
        const val ACTION_KEY_SIP_RINGING_HOST = "action_key_sip_ringing_host"
        const val ACTION_KEY_UNLOCK_RESULT = "action_key_unlock_result"
        const val ACTION_KEY_UNLOCK_RESULT_LOCK_ITEM_LIST = "action_key_unlock_result_lock_item_list"
        const val ACTION_KEY_USER_DATA = "action_key_user_data"
        const val ACTION_KEY_MESSAGE = "action_key_message"
        const val ACTION_KEY_FORM_DEVICE = "action_key_form_device"
        const val ACTION_KEY_DISPLAY_NAME = "action_key_display_name"
        const val ACTION_KEY_INDEX = "action_key_index"
        const val ACTION_KEY_CARD = "action_key_card"
        const val ACTION_KEY_CHANGE_CONTRACT_TYPE = "action_key_change_contract_type"
        const val ACTION_KEY_UPDATE_OR_REMOVE = "action_key_update_or_remove"
    }

    /**
     * Values read under ACTION_KEY_UPDATE_OR_REMOVE and ACTION_KEY_CHANGE_CONTRACT_TYPE;
     * VALUE_UPDATE and VALUE_CHANGE_CONTRACT_TYPE_IMPORT are both 0, so only the key they are read
     * under tells them apart.
     */
    object ACTION_VALUE {
        const val VALUE_UPDATE = 0
        const val VALUE_REMOVE = 1
        const val VALUE_CHANGE_CONTRACT_TYPE_IMPORT = 0
    }

    const val INTRODUCTION_NOT_SET = "__UNSET__"

    const val VERSION_TYPE_902 = "902"
    const val VERSION_TYPE_904 = "904"
    const val VERSION_TYPE_907 = "907"
    const val VERSION_TYPE_910 = "910"
    const val STYLE_BLACK = 0
    const val STYLE_LIGHT = 1

    /**
     * Declared val, so the light style stays fixed for the whole process.
     */
    val style = STYLE_LIGHT
    /**
     * Selects the touch layout in the date helpers below: spaced date patterns, a weekday part,
     * and AM/PM returned separately.
     */
    var isTouch = true

    var isReadCard = false
    var d600_ip = ""
    var d600_host = ""

    var sip_result = 0
    var cmsStatus = 0  // cms status 0 : offline , 1: online
    var sipStatus = 0 // sip status 0: offline , 1: online
    /**
     * Same 0/1 meaning as sipStatus, for the second SIP line; set by onSipRegister.
     */
    var sip2Status = 0

    val volume_MAX = 5
    var volume_talk = 0

    var inAding = false // 是否正在广告播放时

    /**
     * WEB_RESULT_WAIT is positive, while the failure and limit codes are negative.
     */
    const val WEB_RESULT_SUCCESS = 0
    const val WEB_RESULT_FAIL = -1
    const val WEB_RESULT_WAIT = 100// wait
    const val WEB_RESULT_LIMIT = -2

    /**
     * Outcome codes of apartment-number checks: non-negative values accept the number under a
     * rule, and each negative value rejects it under the matching rule, e.g. UNIT is 1 when
     * accepted and -1 when rejected.
     */
    const val APARTMENT_NO_IS_RIGHT = 0
    const val APARTMENT_NO_IS_RIGHT_UNIT = 1
    const val APARTMENT_NO_IS_RIGHT_WALL = 2
    const val APARTMENT_NO_IS_RIGHT_NO_UNIT = 3
    const val APARTMENT_NO_IS_RIGHT_LONG_ID = 4
    const val APARTMENT_NO_IS_NOT_UNIT = -1
    const val APARTMENT_NO_IS_NOT_WALL = -2
    const val APARTMENT_NO_IS_NOT_NO_UNIT = -3
    const val APARTMENT_NO_IS_NOT_LONG_ID = -4

    const val APARTMENT_NO_RULE_TYPE_UNIT = 1
    const val APARTMENT_NO_RULE_TYPE_WALL = 2
    const val APARTMENT_NO_RULE_TYPE_WALL_NO_UNIT = 3

    /**
     * Monitor for the pinyin warm-up: warmupPinyin notifies on it and awaitPinyinWarmup waits on
     * it.
     */
    private val pinyinWarmLock = Object()

    /**
     * Volatile so the lock-free fast-path checks see a write made under the lock by another
     * thread.
     */
    @Volatile
    private var pinyinWarmed = false
    //兼容RTL模式
    fun isLayoutRtl(context: Context): Boolean {
        // Only the primary configuration locale is checked; Arabic, Persian and the legacy Hebrew
        // code "iw" are the only languages treated as right-to-left.
        val curLocale = context.resources.configuration.locale
        if (curLocale != null &&
            (curLocale.getLanguage().equals("ar") || (curLocale.getLanguage()
                .equals("fa") || (curLocale.getLanguage().equals("iw"))))
        ) {
            return true
        }
        return false
    }

    fun getSipState(): Int {
        var sipstate = 0
        if (sys.sip.enable == 1) {
            if (sipStatus == 1)
                sipstate = 1
            else if (sipStatus == 0)
                sipstate = 2
        }
        return sipstate
    }

    fun getSip2State(): Int {
        var sipstate = 0
        if (sys.sip2.enable == 1) {
            if (sip2Status == 1)
                sipstate = 1
            else if (sip2Status == 0)
                sipstate = 2
        }
        return sipstate
    }

    /**
     * A SIP line's registration as the talk engine reports it (/ui/talk/sip/register): line 1 or 2, status 1
     * registered, 2 unregistered, 0 disabled.
     */
    fun onSipRegister(line: Int, status: Int) {
        if (line == 2) {
            sys.mqResult.sip2.proxy = status
            sip2Status = if (status == 1) 1 else 0
        } else {
            sys.mqResult.sip.proxy = status
            sipStatus = if (status == 1) 1 else 0
        }
    }

    /**
     * Returns 0 when CMS is disabled in talk settings, 1 when online and 2 when offline.
     */
    fun getCMSState(): Int {
        var cmsstate = 0 //disable
        if (sys.talk.cms_enable == 1) {
            if (cmsStatus == 1)
                cmsstate = 1
            else if (cmsStatus == 0)
                cmsstate = 2
        }
        return cmsstate
    }

    fun getSipState(context: Context): String {
        val resources = context.resources
        return if (sys.sip.enable != 1)
            resources.getString(R.string.sip_disenable)
        else {
            if (sipStatus == 1) {
                resources.getString(R.string.sip_registered)
            } else if (sipStatus == 0)
                resources.getString(R.string.sip_unregistered)
            else
                resources.getString(R.string.sip_disenable)
        }
    }

    /**
     * Ignores the enable flag, so a disabled line still shows as unregistered; any value other
     * than 1 gives the unregistered text.
     */
    fun getCloudSipState(context: Context): String {
        val resources = context.resources
        return when (sipStatus) {
            0 -> {
                resources.getString(R.string.sip_unregistered)
            }
            1 -> {
                resources.getString(R.string.sip_registered)
            }
            else -> {
                resources.getString(R.string.sip_unregistered)
            }
        }
    }

    fun getSip2State(context: Context): String {
        val resources = context.resources
        return if (sys.sip2.enable != 1)
            resources.getString(R.string.sip_disenable)
        else {
            if (sip2Status == 1) {
                resources.getString(R.string.sip_registered)
            } else if (sip2Status == 0)
                resources.getString(R.string.sip_unregistered)
            else
                resources.getString(R.string.sip_disenable)
        }
    }

    // 获取字符的第一个拼音字母
    fun getFirstLetter(name: String): String {
        // Empty names sort under "#".
        if (name.isEmpty()) {
            return "#"
        }
        val firstChar = name.first()
        return try {
            // Only the first character is converted; for a Han character the upper-cased first
            // letter of its short pinyin is returned, and an empty result falls back to the Latin
            // check below.
            val str = PinyinHelper.getShortPinyin(firstChar.toString())
            if (str.isNotEmpty()) {
                val firstCharUpperCase = Character.toUpperCase(str.first())
                firstCharUpperCase.toString()
            } else {
                // 过滤掉非英文的字，防止无拼音的情况
                if (firstChar in 'A'..'Z' || firstChar in 'a'..'z') {
                    Character.toUpperCase(firstChar).toString()
                } else {
                    "#"
                }
            }
        } catch (ignored: Exception) {
            // 捕获异常，防止直接崩溃
            if (firstChar in 'A'..'Z' || firstChar in 'a'..'z') {
                Character.toUpperCase(firstChar).toString()
            } else {
                "#"
            }
        }
    }

    /**
     * Skips the pinyin library entirely, so every non-Latin first character, Chinese included,
     * falls under "#"; e.g. "bob" gives "B" and "3rd" gives "#".
     */
    fun getFirstLetterLight(name: String): String {
        if (name.isEmpty()) {
            return "#"
        }
        val firstChar = name.first()
        // 过滤掉非英文的字，防止无拼音的情况
        return if (firstChar in 'A'..'Z' || firstChar in 'a'..'z') {
            Character.toUpperCase(firstChar).toString()
        } else {
            "#"
        }
    }

    //////////////////////////
    fun startPinyinWarmupAsync() {
        // Starts a new thread on each call until the flag is set; if several threads start, the
        // lock in warmupPinyin lets only the first do the conversion.
        if (pinyinWarmed) {
            return
        }
        val thread = Thread({
            warmupPinyin()
        }, "pinyin-warmup")
        thread.start()
    }

    /**
     * Double-checked: the flag is read without the lock as a fast path, then read again under the
     * lock.
     */
    fun warmupPinyin() {
        if (pinyinWarmed) {
            return
        }
        synchronized(pinyinWarmLock) {
            if (pinyinWarmed) {
                return
            }
            try {
                // One conversion of a sample character makes the library load its data; failures
                // are swallowed and still mark warm-up done, so waiters are released either way.
                PinyinHelper.getShortPinyin("测")
            } catch (ignored: Exception) {
            }
            pinyinWarmed = true
            pinyinWarmLock.notifyAll()
        }
    }

    /**
     * Blocks for at most timeoutMs for warm-up to finish and returns silently on timeout; it does
     * not start warm-up itself.
     */
    fun awaitPinyinWarmup(timeoutMs: Long) {
        if (pinyinWarmed) {
            return
        }
        // Negative timeouts become 0, so the deadline is now and the method returns at once unless
        // warm-up is already done.
        val deadline = System.currentTimeMillis() + timeoutMs.coerceAtLeast(0L)
        synchronized(pinyinWarmLock) {
            // The loop re-checks the flag after every wakeup and recomputes the remaining time,
            // e.g. with a 500 ms timeout and a wakeup after 200 ms it waits up to 300 ms more.
            while (!pinyinWarmed) {
                val remain = deadline - System.currentTimeMillis()
                if (remain <= 0L) {
                    return
                }
                try {
                    pinyinWarmLock.wait(remain)
                } catch (ignored: InterruptedException) {
                    // Restores the interrupt flag so the caller can still see the interruption.
                    Thread.currentThread().interrupt()
                    return
                }
            }
        }
    }

    //////////////////////////
    fun saveFilesToFile(path: String) {
        val directory = File(path)
        // Does nothing if the path is missing or is not a directory, leaving any earlier archive
        // as it was.
        if (!directory.exists() || !directory.isDirectory) {
            return
        }

        // The archive path is fixed and the stream truncates an existing archive; each listed file
        // is appended in turn as a header followed by its content.
        val outputFile = "/var/httpd/data.bak"
        val outputStream = FileOutputStream(outputFile)
        try {
            val files = directory.listFiles()
            for (file in files) {
                saveFileToFile(file, outputStream)
            }
        } finally {
            outputStream.close()
        }
    }

    fun saveFileToFile(source: File, outputStream: FileOutputStream) {
        FileInputStream(source).use { inputStream ->
            val fileName = source.name
            val fileSize = source.length()

            // 写入文件名和大小（固定 100 字节的头）
            var head = "$fileName;${fileSize};"
            var data = head.toByteArray()
            var t = ByteArray(100)
            for (i in data.indices) {
                t[i] = data[i];
            }
            outputStream.write(t, 0, 100)

            // Content follows its header directly, with no padding, so a reader must use the size
            // to find where the next header starts.
            val buffer = ByteArray(1024)
            var bytesRead: Int

            // 写入文件内容
            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                outputStream.write(buffer, 0, bytesRead)
            }
        }
    }

    /**
     * Writes "1" to the backup result marker, replacing any earlier value; bakR writes "0" in the
     * same way.
     */
    fun bakOk() {
        val file = File("/var/bak_result")
        file.createNewFile()
        val fos = FileOutputStream("/var/bak_result")
        val data1 = "1"
        val byte1 = data1.toByteArray()
        fos.write(byte1)
        fos.close()
    }

    fun bakR() {
        val file = File("/var/bak_result")
        file.createNewFile()
        val fos = FileOutputStream("/var/bak_result")
        val data1 = "0"
        val byte1 = data1.toByteArray()
        fos.write(byte1)
        fos.close()
    }

    //////////////////////////
    fun getFiles(path: String) {

        // The restore folder is cleared first, so files from an earlier restore do not remain
        // beside the new ones.
        val pat = "/var/restore/"
        utils.deleteDirectory(pat)
        // 打开文件
        val file = File(path)
        FileInputStream(file).use { fis ->
            val buffer = ByteArray(100)

            // 循环读取数据并解析
            while (fis.read(buffer, 0, 100) != -1) {
                // 解析数据头
                val fileName = String(buffer).split(";")[0]
                // Splitting on ';' leaves the zero padding in the third field, e.g. "a.db;2048;"
                // plus zeros gives "a.db" and 2048; getFile then consumes the content bytes, so
                // the next 100-byte read lands on the following header.
                val fileSize = String(buffer).split(";")[1].toLong()
                // 处理文件内容
                getFile(pat, fileName, fileSize, fis)
            }
        }
    }
    /**
     * Writes one archive entry of size bytes from the shared stream into pat + name, creating the
     * restore folder if needed.
     */
    fun getFile(pat:String,name:String,size:Long,inputStream:FileInputStream) {
        val folder = File(pat)
        if(!folder.exists())
            folder.mkdir()
        val target = File(pat + name)
        val basePath = folder.canonicalPath
        // An entry whose name resolves outside the restore folder, e.g. "../x", is not written;
        // its bytes are skipped so the stream stays aligned on the next header.
        if (!target.canonicalPath.startsWith(basePath + File.separator)) {
            var remaining = size
            while (remaining > 0) {
                val skipped = inputStream.skip(remaining)
                // A skip that returns 0 or less ends the loop instead of spinning at the end of
                // the stream.
                if (skipped <= 0) break
                remaining -= skipped
            }
            return
        }
        // 打开文件
        FileOutputStream(target).use { fos ->
            val buffer = ByteArray(1024)
            // Copies whole 1 KB buffers while more than 1024 bytes remain, then the final part;
            // e.g. size 2500 writes 1024, 1024 and 452 bytes, and size 1024 writes one full block.
            var bytesRead = buffer.size
            var hasread = size
            do {
                if(hasread - bytesRead > 0) {
                    hasread -= bytesRead
                    inputStream.read(buffer)
                    // 处理文件内容
                    fos.write(buffer)
                }else {
                    inputStream.read(buffer, 0, hasread.toInt())
                    // 处理文件内容
                    fos.write(buffer, 0, hasread.toInt())
                    break
                }
            } while (bytesRead != -1)
        }
    }

    //////////////////////////
    fun stopFace() {
        // Same as calling stopFace(true), which sends mode 0.
        stopFace(true)
    }

    /**
     * Mode 2 restores the face camera configuration before stopping; close = false adds
     * /params/app = 1 to the stop message, otherwise the params are sent empty.
     */
    fun stopFace(close:Boolean=true,mode: Int=0) {
        LogUtils.d(TAG, "stopFace $mode")
        if (mode == 2) {
            CameraUtil.setupFaceCameraConfig()
        }
        S414CameraI2c.onStopFace()
        val sender = dmsg()
        val xmlParams = dxml()
        if (!close){
            xmlParams.setInt("/params/app", 1)
        }
        sender.to("/face/stop", xmlParams.toString())
    }

    /**
     * Mode 2 switches the camera to the QR configuration first and sets /params/qr to 1; liveness,
     * similarity and mask come from SysSpecial.face. The camera hook runs after the message is
     * sent, the reverse of stopFace.
     */
    fun startFace(mode: Int = 0) {
        LogUtils.d(TAG, "startFace $mode")
        if (mode == 2) {
            CameraUtil.setupQrcodeCameraConfig()
        }
        val sender = dmsg()
        val xmlParams = dxml()
        xmlParams.setInt("/params/qr", if (mode == 2) 1 else 0)
        xmlParams.setInt("/params/live", SysSpecial.face.live)
        xmlParams.setInt("/params/similarity", SysSpecial.face.similarity)
        xmlParams.setInt("/params/mask", SysSpecial.face.mask)
        sender.to("/face/start", xmlParams.toString())

        S414CameraI2c.onStartFace(mode)
    }

    /**
     * Custom language codes are formatted with Locale.US, while every other code resolves through
     * sys.getLangLocal.
     */
    private fun getSafeFormatLocale(): Locale {
        return if (sys.isCustomLangCode(sys.language_code)) {
            // custom language codes are formatted with Locale.US
            Locale.US
        } else {
            sys.getLangLocal(sys.language_code)
        }
    }

    /**
     * Rebuilds the shared formatter only when the locale changes, but resets its time zone on
     * every call so a changed default zone takes effect; each caller then applies its own pattern
     * just before formatting.
     */
    private fun ensureFormatterLocale() {
        val loc = getSafeFormatLocale()
        if (formatterLocale != loc) {
            formatterLocale = loc
            formatter = SimpleDateFormat("", loc)
        }
        formatter.timeZone = TimeZone.getDefault()
    }

    /**
     * Starts with the device default locale and is replaced by ensureFormatterLocale on first use
     * if the app locale differs.
     */
    private var formatter = SimpleDateFormat("", Locale.getDefault())
    private var formatterLocale: Locale = Locale.getDefault()

    fun getUITime_day_is_number(): String {
        var ret = ""
        ensureFormatterLocale()
        val c: Calendar = Calendar.getInstance()

        // Format 0 is year first, 1 day first, 2 month first; any other value falls back to year
        // first.
        if (isTouch) {
            when (sys.time.format) {
                0 -> formatter.applyPattern("E   yyyy - MM - dd")
                1 -> formatter.applyPattern("E   dd - MM - yyyy")
                2 -> formatter.applyPattern("E   MM - dd - yyyy")
                else -> formatter.applyPattern("E   yyyy - MM - dd")
            }
            val dateStr = formatter.format(System.currentTimeMillis())
            // Appends a weekday number where Monday is 0 and Sunday 6: Sunday (1) gives (1 + 5) %
            // 7 = 6, Monday (2) gives 0, Saturday (7) gives 5.
            val week = (c[Calendar.DAY_OF_WEEK] + 5) % 7
            ret = dateStr + "  " + week
        } else {
            when (sys.time.format) {
                0 -> formatter.applyPattern("yyyy-MM-dd")
                1 -> formatter.applyPattern("dd-MM-yyyy")
                2 -> formatter.applyPattern("MM-dd-yyyy")
                else -> formatter.applyPattern("yyyy-MM-dd")
            }
            ret = formatter.format(System.currentTimeMillis())
        }
        return ret
    }

    fun getTime24HHMM(): String {
        ensureFormatterLocale()
        formatter.applyPattern("HH:mm")
        val s = formatter.format(System.currentTimeMillis())
        return s
    }

    fun getTime12HHMM(): String {
        ensureFormatterLocale()
        // Twelve-hour hours 01 to 12 with no marker; getAM_PM supplies the marker separately.
        formatter.applyPattern("hh:mm")
        return formatter.format(System.currentTimeMillis())
    }


    /**
     * The marker text follows the formatter locale, so custom languages get the Locale.US text.
     */
    fun getAM_PM(): String {
        ensureFormatterLocale()
        formatter.applyPattern("a")
        val ret = formatter.format(System.currentTimeMillis())
        return ret
    }


    /**
     * Returns date, time and AM/PM in slots 0 to 2, using new formatters built with
     * sys.getLangLocal directly, so custom codes are not mapped to Locale.US here; the calendar
     * comes from DateUtils.getCalendarWithDST.
     */
    fun getUIDateTime(): Array<String> {
        val str = arrayOf<String>("", "", "")

        val c = DateUtils.getCalendarWithDST()
        val currentDate = c.time
        val locale = sys.getLangLocal(sys.language_code)
        var fmt: SimpleDateFormat

        var week = ""
        if (isTouch) {
            var week_tep: Int = c.get(Calendar.DAY_OF_WEEK)
            // Converts Calendar's Sunday = 1 to Saturday = 7 into an index: Monday 2 gives 0,
            // Saturday 7 gives 5, and Sunday becomes 7; weekDayString returns "" for any index
            // outside its array.
            week_tep = if (week_tep == 1) //其余都减2,星期天重新赋值7
                7
            else
                week_tep - 2

            week = weekDayString(week_tep) + "   "

            when (sys.time.format) {
                0 -> fmt = SimpleDateFormat("yyyy - MM - dd", locale)
                1 -> fmt = SimpleDateFormat("dd - MM - yyyy", locale)
                2 -> fmt = SimpleDateFormat("MM - dd - yyyy", locale)
                else -> fmt = SimpleDateFormat("yyyy - MM - dd", locale)
            }

            str[0] = week + fmt.format(currentDate)
        } else {
            when (sys.time.format) {
                0 -> fmt = SimpleDateFormat("yyyy-MM-dd", locale)
                1 -> fmt = SimpleDateFormat("dd-MM-yyyy", locale)
                2 -> fmt = SimpleDateFormat("MM-dd-yyyy", locale)
                else -> fmt = SimpleDateFormat("yyyy-MM-dd", locale)
            }
            // week is still empty in this branch, so the non-touch layout shows only the date.
            str[0] = week + fmt.format(currentDate)
        }

        // When utils.getTime_12_24() is true the 24-hour pattern is used; otherwise the touch
        // layout shows hh:mm with the marker in slot 2, and the non-touch layout puts the marker
        // inline.
        if (utils.getTime_12_24())
            fmt = SimpleDateFormat("HH:mm", locale)
        else
            if (isTouch)
                fmt = SimpleDateFormat("hh:mm", locale)
            else
                fmt = SimpleDateFormat("hh:mm a", locale)

        str[1] = fmt.format(currentDate)

        if (isTouch) { // touch UI 的 AM/PM 单独显示
            if (!utils.getTime_12_24()) {
                val fmt = SimpleDateFormat("a", locale)
                str[2] = fmt.format(currentDate)
            } else {
                str[2] = ""
            }
        } else {
            str[2] = ""
        }

        return str
    }

    /**
     * Looks up the localized name in the week array from the application resources; an
     * out-of-range index gives "".
     */
    private fun weekDayString(weekDayInt: Int): String {
        val week: String
        val resources = MyApplication.getInstance().resources
        val weekArr = ArrayStringsUtil.getWeekArray(resources)
        week = if (weekDayInt >= 0 && weekDayInt <= (weekArr.size - 1))
            weekArr.get(weekDayInt)
        else
            ""
        return week
    }

    /**
     * True only when name is exactly the decimal form of an id from CONCIERGE_MIN_ID to
     * CONCIERGE_MAX_ID inclusive, e.g. "10003" matches but "010003" and "10006" do not; null or
     * empty gives false.
     */
    fun isConcierge(name: String?): Boolean {
        if (TextUtils.isEmpty(name)) {
            return false;
        } else {
            val start = Constants.CONCIERGE_MIN_ID
            val end = CONCIERGE_MAX_ID
            var i = start
            while (i <= end) {
                if ((i.toString() + "") == name) {
                    return true;
                }
                i++
            }
        }
        return false
    }

    fun updLocale(context: Context, newLocale: Locale) {
        val config = context.resources.configuration
        // The locale list is set only on API 24 and above; the configuration is then pushed back
        // to the resources on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocales(LocaleList(newLocale))
        }
        context.resources.updateConfiguration(config, context.resources.displayMetrics)
    }

    /**
     * Inclusive bounds scanned by isConcierge, five ids in all.
     */
    const val CONCIERGE_MIN_ID = 10001 //物业最小号码
    const val CONCIERGE_MAX_ID = 10005 //物业最大号码

}
