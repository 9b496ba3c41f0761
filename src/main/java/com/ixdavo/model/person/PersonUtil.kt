/*
 * Helper functions for person records: they check ';'-separated card strings, test whether a
 * person has face data, and build default names and user ids by asking PersonHelper whether a
 * candidate already exists. They also validate names and room fields, and decide whether a
 * person's active period has fully lapsed. The object keeps no mutable state; results depend only
 * on the arguments, the current clock, PersonHelper lookups and the settings read through utils.
 * checkRoom reports its outcome as one of the integer codes declared at the top, while the other
 * checks return booleans.
 */
package com.ixdavo.model.person

import android.text.TextUtils
import com.ixdavo.v700.DateUtils
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.utils
import java.util.Arrays
import java.util.Calendar
import java.util.regex.Pattern
import kotlin.random.Random

object PersonUtil {
    private val TAG = PersonUtil::class.java.simpleName

    /**
     * Result codes returned by checkRoom: 0 means the room fields passed, each other negative
     * value names which rule type and field failed, and -1 covers any exception such as a
     * non-numeric field.
     */
    val CHECK_ROOM_RESULT_SUCCESS = 0
    val CHECK_ROOM_RESULT_FAIL = -1
    val CHECK_ROOM_RESULT_FAIL_WALL_NO_UNIT = -2
    val CHECK_ROOM_RESULT_FAIL_WALL = -3
    val CHECK_ROOM_RESULT_FAIL_UNIT = -4
    val CHECK_ROOM_RESULT_FAIL_WALL_WRONG_ROOM_NO = -5
    val CHECK_ROOM_RESULT_FAIL_WALL_NO_UNIT_WRONG_ROOM_NO = -6


    /**
     * Exact, case-sensitive match against each ';'-separated entry with no trimming, so " 123"
     * does not match "123"; an empty cards string returns false.
     */
    fun personHasCard(user: PersonItem, cardNo: String): Boolean {
        if (!TextUtils.isEmpty(user.cards)) {
            val cards = user.cards.split(";")
            for (card: String in cards) {
                if (card == cardNo) return true
            }
        }
        return false
    }

    /**
     * Comparing list size with set size detects repeats, e.g. "a;b;a" gives 3 versus 2 and fails.
     * Empty entries count too, so "a;;" fails because its two trailing empty strings collide.
     */
    fun personCardIsRight(user: PersonItem): Boolean {
        if (!TextUtils.isEmpty(user.cards)) {
            val cards = user.cards.split(";")
            val cardsSet = cards.toSet()
            return cards.size == cardsSet.size
        }
        return true
    }

    /**
     * Same duplicate test as personCardIsRight, applied to a raw ';'-separated string.
     */
    fun cardsIsRight(cards: String): Boolean {
        if (!TextUtils.isEmpty(cards)) {
            val cardsArr = cards.split(";")
            val cardsSet = cardsArr.toSet()
            return cardsArr.size == cardsSet.size
        }
        return true
    }

    /**
     * True if at least one segment still has a character above space after trimming, so ";; ;"
     * returns false and " 7 ;" returns true.
     */
    fun isHadCard(cardNo: String?): Boolean {
        if (cardNo == null || cardNo.isEmpty()) {
            return false;
        }
        val cards = cardNo.split(";");
        if (cards.isEmpty()) {
            return false;
        }
        var result = false // there is a card that is not blank then result is true
        for (card: String in cards) {
            if (!TextUtils.isEmpty(card)) {
                if (!TextUtils.isEmpty(card.trim { it <= ' ' })) {
                    result = true;
                    break
                }
            }
        }
        return result
    }

    /**
     * Any one signal is enough: a non-negative faceId, a non-negative id, or a non-empty face
     * value.
     */
    fun isHasFace(item: PersonItem): Boolean {
        return item.faceId > -1 || item.id > -1 || item.face.isNotEmpty();
    }

    /**
     * Tries User1, User2 and so on, and returns the first name PersonHelper does not report as
     * existing; the loop has no upper bound.
     */
    fun autoName(): String {
        val defName = "User";
        var returnStr: String;
        var j: Int = 1;
        while (true) {
            returnStr = defName + j;
            if (!PersonHelper.isNameExist(returnStr)) {
                break;
            }
            j++;
        }
        return returnStr;
    }

    /**
     * The id is the current epoch milliseconds followed by random6, or by a random number from
     * 100000 to 999999, e.g. time 1000 with 123456 gives "1000123456". Only generated ids are
     * looked up and regenerated on collision; a supplied random6 is returned unchecked.
     */
    fun generateUserId(random6: String? = null): String {
        val random: Any = random6 ?: Random.nextInt(100000, 1000000);
        val uniqueId2 = "" + System.currentTimeMillis() + random;
        if (random6 == null) {
            if (PersonHelper.findUserByUserId(uniqueId2) != null) {
                return generateUserId()
            }
        }
        return uniqueId2;
    }

    /**
     * Returns true when activeEnable is not 1. Otherwise it checks now against the date range, the
     * daily time window and the weekday flags. If all pass it returns true; if any fails it
     * returns false only once now reaches the final allowed moment. That moment starts at midnight
     * after activeDayEnd and is pulled back to the window end and the last enabled weekday.
     */
    fun addUserCheckTime(user: PersonItem): Boolean {
        var logicCheck = true;
        if (user.activeEnable == 1) {
            var dayOk = true;
            var timeOk = true;
            var dayWeekOk = false;
            // 年.月.日.时.分.秒.毫秒
            var curCalendar = DateUtils.getCalendarWithDST();
            LogUtils.d("verifyUser", "$curCalendar");
            val year = curCalendar.get(Calendar.YEAR);
            val month = curCalendar.get(Calendar.MONTH);
            val day = curCalendar.get(Calendar.DAY_OF_MONTH);
            val hour = curCalendar.get(Calendar.HOUR_OF_DAY);
            val minute = curCalendar.get(Calendar.MINUTE);
            val second = curCalendar.get(Calendar.SECOND);
            val timeInMillis = curCalendar.timeInMillis;
            // Seconds since local midnight, compared later with the HH:mm bounds converted to
            // seconds.
            var timeInHM = (hour * 60 * 60) + (minute * 60) + second.toLong();
            LogUtils.d("verifyUser", "year=${year}");
            LogUtils.d("verifyUser", "month=${month}");
            LogUtils.d("verifyUser", "day=${day}");
            LogUtils.d("verifyUser", "timeInMillis=$timeInMillis");
            LogUtils.d("verifyUser", "timeInHM=${timeInHM}")
            // 日期检查
            // 开始日期
            val dayStart = user.activeDayStart.split("-").toTypedArray()
            // activeDayStart is split as year-month-day, and the month is reduced by one because
            // Calendar months are zero-based.
            val dayStartC: Calendar = Calendar.getInstance()
            dayStartC.set(
                dayStart[0].toInt(),
                dayStart[1].toInt() - 1,
                dayStart[2].toInt(), 0, 0, 0
            )
            var dayStartCTM: Long = dayStartC.timeInMillis
            // Calendar.set keeps the milliseconds from getInstance, so each bound is truncated to
            // whole seconds before comparing.
            dayStartCTM = (dayStartCTM / 1000) * 1000
            LogUtils.d("verifyUser", "dayStart=${Arrays.toString(dayStart)}")
            LogUtils.d("verifyUser", "dayStartC=$dayStartC")
            LogUtils.d("verifyUser", "dayStartCTM=${dayStartCTM}")
            // The start bound is exclusive: the exact first millisecond of the start day still
            // fails.
            if ((timeInMillis > dayStartCTM)) {
                // 该日期可以进入
            } else {
                dayOk = false;
            }
            // 结束日期
            val dayEnd = user.activeDayEnd.split("-").toTypedArray()
                val dayEndC = Calendar.getInstance()
                // Hour 24 rolls over to 00:00 of the following day, so the end date stays valid
                // through its last second.
                dayEndC[dayEnd[0].toInt(), dayEnd[1].toInt() - 1, dayEnd[2].toInt(), 24, 0] = 0

                var dayEndCTM = dayEndC.timeInMillis
                dayEndCTM = (dayEndCTM / 1000) * 1000
                LogUtils.d("verifyUser", "dayEnd=${Arrays.toString(dayEnd)}")
                LogUtils.d("verifyUser", "dayEndC=$dayEndC")
                LogUtils.d("verifyUser", "dayEndCTM=${dayEndCTM}")
                if (timeInMillis >= dayEndCTM) {
                    // 过期
                    dayOk = false
                }
            // 时间段检查
            if (TextUtils.equals(user.activeTimeStart, "00:00")
                && TextUtils.equals(user.activeTimeEnd, "00:00")
            ) {
                // 设置入住时间
                dayEndC.add(Calendar.SECOND, -1)
            } else {


                // 开始时间
                val timeStart = user.activeTimeStart.split(":").toTypedArray()
                // 转化为秒
                var timeStartTM: Int =
                    timeStart[0].toInt() * 60 * 60 + timeStart[1].toInt() * 60
                LogUtils.d("verifyUser", "timeStart=${Arrays.toString(timeStart)}")
                LogUtils.d("verifyUser", "timeStartTM=" + timeStartTM)

                // 结束时间
                val timeEnd = user.activeTimeEnd.split(":").toTypedArray()
                // 转化为秒
                var timeEndTM: Int =
                    timeEnd[0].toInt() * 60 * 60 + timeEnd[1].toInt() * 60
                LogUtils.d("verifyUser", "timeEnd=${Arrays.toString(timeEnd)}")
                LogUtils.d("verifyUser", "timeEndTM=$timeEndTM")
                // Same-day window: 59 seconds are added so the end minute counts, and dayEndC
                // moves from next-day midnight back to that moment on the end date, e.g. 18:00
                // gives 64859 seconds, i.e. 18:00:59. Night windows and the 00:00 to 00:00 case
                // use 23:59:59 of the end date instead.
                if (timeStartTM <= timeEndTM) { // 开始不大于结束时间(同一天)
                    // 设置入住时间
                    timeEndTM += 59
                    dayEndC.add(Calendar.HOUR_OF_DAY, -24)
                    dayEndC.add(Calendar.SECOND, timeEndTM)
                } else { // 开始大于结束时间(夜间模式)
                    // 设置入住时间
                    dayEndC.add(Calendar.SECOND, -1)
                }

                if (timeStartTM <= timeEndTM) { // 开始不大于结束时间(同一天)
                    // Uses the already extended end, so 08:00 to 18:00 accepts 28801 through 64858
                    // seconds; 08:00:00 and 18:00:59 fail.
                    timeOk = timeInHM in (timeStartTM + 1) until timeEndTM // 在中间的是正确
                } else { // 开始大于结束时间(夜间模式)
                    // A window crossing midnight, e.g. 22:00 to 06:00, rejects only times from
                    // 06:00:00 through 22:00:00 inclusive.
                    timeOk = !(timeInHM >= timeEndTM && timeInHM <= timeStartTM)// 在中间的是不正确
                }
                LogUtils.d("verifyUser", "dayEndC=$dayEndC");
            }
            // 星期检查
            val week = curCalendar.get(Calendar.DAY_OF_WEEK) - 1 // 星期日是 1 ，星期日是0
            LogUtils.d("verifyUser", "week=${week}");
            // activeWeek must be exactly 13 characters, with the flag for day k (0 Sunday to 6
            // Saturday) at index k*2; any other length leaves dayWeekOk false.
            if (user.activeWeek?.length == 13) {
                dayWeekOk = user.activeWeek[week * 2] == '1'
            }
                // 设置星期关闭时间
                var endWeekOk = true
                // Weekday of the computed final moment; if that day is disabled, the moment moves
                // back to the nearest earlier enabled weekday.
                val endDayWeek = dayEndC.get(Calendar.DAY_OF_WEEK) - 1 // 星期日是 1 ，星期日是0
                LogUtils.d("verifyUser", "dayEndC=$dayEndC");
                LogUtils.d("verifyUser", "endDayWeek=${endDayWeek}");
                if (user.activeWeek?.length == 13) {
                    endWeekOk = user.activeWeek[endDayWeek * 2] == '1'
                }
                // Takes the last '1' before endDayWeek (the whole string when it is Sunday), else
                // the last '1' anywhere. Example: Wednesday (3) with only Monday set gives index
                // 2, i = 3 - 1 = 2, two days back. Sunday (0) with Friday last gives i = -5 and a
                // shift of -7 + 5 = -2 days.
                if (!endWeekOk) { // 找到最后一天
                    var lastIndexOfWeek =
                        user.activeWeek.substring(
                            0,
                            if (endDayWeek == 0) 13 else endDayWeek * 2
                        ).lastIndexOf("1")
                    LogUtils.d("verifyUser", "lastIndexOfWeek=$lastIndexOfWeek");
                    if (lastIndexOfWeek == -1) {
                        lastIndexOfWeek = user.activeWeek.lastIndexOf("1");
                    }
                    val i = endDayWeek - (lastIndexOfWeek / 2);
                    LogUtils.d("verifyUser", "i=$i");
                    if (i > 0) {
                        dayEndC.add(Calendar.DAY_OF_WEEK, -i)
                    } else if (i < 0) {
                        dayEndC.add(Calendar.DAY_OF_WEEK, -7 - i)
                    }
                }
                // 结束日期
                dayEndCTM = dayEndC.timeInMillis
                // Recomputed after the weekday shift; this adjusted moment decides the result
                // whenever a check fails.
                dayEndCTM = (dayEndCTM / 1000) * 1000
                LogUtils.d("verifyUser", "dayEndC=$dayEndC")
                LogUtils.d("verifyUser", "dayEndCTM=${dayEndCTM}")
            // 逻辑判断
            LogUtils.d("verifyUser", "$dayOk$timeOk$dayWeekOk")
            // Passing all three checks keeps logicCheck true; otherwise only whether the final
            // allowed moment has passed matters.
            if (dayOk && timeOk && dayWeekOk) {
                LogUtils.d("verifyUser", "true")
            } else {
                logicCheck = if (timeInMillis >= dayEndCTM) {
                    false
                } else {
                    // 有效
                    true
                }
            }
        }
        return logicCheck;
    }

    /**
     * @name 检查名称
     * @param name 人员名称
     * @return 结果:true:名称正常
     */
    fun checkName(name: String): Boolean {
        // Empty names and names over 30 characters fail before the pattern runs.
        if (TextUtils.isEmpty(name) || name.length > 30) {
            LogUtils.d("util", "checkName  false 1$name")
            return false
        }
        // Character class of ASCII and full-width punctuation; one match anywhere rejects the
        // name, while letters, digits and spaces pass.
        val speChat =
            "[`~!@#\$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？\\\\]"
        // 特殊字符
        val pattern = Pattern.compile(speChat)
        val m = pattern.matcher(name)
        return if (m.find()) {
            LogUtils.d("util", "checkName  false 2$name")
            false
        } else true
    }

    /**
     * utils.apartmentNoRuleType() sets which fields are required: 2 needs building, unit and room,
     * 3 needs building and room, and any other value needs only room. Fields are parsed with
     * toInt, so a non-numeric value throws and yields CHECK_ROOM_RESULT_FAIL.
     */
    fun checkRoom(item: PersonItem): Int {
        var result: Int = CHECK_ROOM_RESULT_SUCCESS;
        try {
            when (utils.apartmentNoRuleType()) {
                2 -> {
                    if (item.building.isEmpty()
                        || item.unit.isEmpty()
                        || item.room.isEmpty()
                    ) {
                        result = CHECK_ROOM_RESULT_FAIL_WALL;
                    } else {
                        // Building and unit are checked together, so a bad unit gets the same code
                        // as a missing field; room is checked only after both pass.
                        if (utils.isRightBuildingNo(item.building.toInt())
                            && utils.isRightUnitNo(item.unit.toInt())
                        ) {
                            if (!utils.isRightRoomNo(item.room.toInt())) {
                                result = CHECK_ROOM_RESULT_FAIL_WALL_WRONG_ROOM_NO;
                            }
                        } else {
                            result = CHECK_ROOM_RESULT_FAIL_WALL
                        }
                    }
                }
                3 -> {
                    if (item.building.isEmpty()
                        || item.room.isEmpty()
                    ) {
                        result = CHECK_ROOM_RESULT_FAIL_WALL_NO_UNIT;
                    } else {
                        if (utils.isRightBuildingNo(item.building.toInt())) {
                            if (!utils.isRightRoomNo(item.room.toInt())) {
                                result = CHECK_ROOM_RESULT_FAIL_WALL_NO_UNIT_WRONG_ROOM_NO;
                            }
                        } else {
                            result = CHECK_ROOM_RESULT_FAIL_WALL_NO_UNIT
                        }
                    }
                }
                else -> {
                    // An empty room and an out-of-range room both map to
                    // CHECK_ROOM_RESULT_FAIL_UNIT.
                    if (item.room.isEmpty()) {
                        result = CHECK_ROOM_RESULT_FAIL_UNIT;
                    } else {
                        if (!utils.isRightRoomNo(item.room.toInt())) {
                            result = CHECK_ROOM_RESULT_FAIL_UNIT;
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Reached by a NumberFormatException from toInt as well as anything thrown by utils.
            result = CHECK_ROOM_RESULT_FAIL;
        }
        LogUtils.d(TAG, "checkName  result  $result");
        return result;
    }
}
