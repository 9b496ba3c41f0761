/*
 * Loads the local person list from a CSV file and, the first time that list comes back empty,
 * fills it from one of two older text formats chosen by a migration flag, then saves it. All
 * parsing paths append to the inherited mPersonList and persist through the inherited save().
 * canOpenRelays checks a person against status, date range, daily time window, weekdays and pass
 * count, and returns the relays and electric lock they may open. When the checks fail after the
 * person's aligned expiry moment, it also deactivates that person, clears their validity settings,
 * saves in the background and broadcasts a UI refresh.
 */
package com.ixdavo.model.person

import com.ixdavo.base.utils.LogUtil
import com.ixdavo.misc.SysSpecial
import com.ixdavo.misc.SysTalk
import com.ixdavo.v700.DateUtils
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.ThreadUtil
import com.ixdavo.v700.dxml
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.InputStreamReader
import java.util.Calendar

/**
 * 管理本地用户，数据保存在local_person.csv中，并负责旧版用户数据的迁移
 */
object LocalPersonManager : AbstractPersonManager() {

    const val LOCAL_PERSON_URL = "/ixdavo/data/local/local_person.csv"
    /**
     * Soft-link target that load points at savePath on every call, before reading the list.
     */
    private const val LOCAL_PERSON_HTTP_LINK = "/ixdavo/cfg/http/local_person.csv"
    /**
     * Returned by getWebReadPath in place of the storage path.
     */
    private const val LOCAL_PERSON_WEB_READ = "/cfg/local_person.csv"

    // 旧版用户配置
    private const val ORIGINAL_URL = "/ixdavo/cfg/users.txt"
    /**
     * Read by migrateTxtCloudLocal only when the migration flag is 0 and no persons were loaded.
     */
    private const val ORIGINAL_CLOUD_LOCAL_URL = "/ixdavo/cfg/local_users.txt"
    /**
     * Read through dxml by migrateTxtCloudLocal2.
     */
    private const val ORIGINAL_CLOUD_LOCAL_XML_PATH = "/ixdavo/cfg/users.xml" // xml类型用户配置文件

    override var savePath = LOCAL_PERSON_URL

    /**
     * 读取本地用户，必要时迁移旧版用户数据
     *
     * @return 返回是否执行成功
     */
    override fun load(): Boolean {
        // 为http目录建立软链接
        SysTalk.toSoftLink(savePath, LOCAL_PERSON_HTTP_LINK)
        // The base load runs first so the empty-list checks below see what the CSV held; its
        // result is what load returns, whatever the migration does.
        val success = super.load()
        // 没有用户时，根据迁移标志迁移旧用户数据
        if (SysSpecial.migrate.user == 1 && mPersonList.size == 0) {
            // Flag 1 with an empty list migrates users.txt.
            migrateTxt20()
        } else if (SysSpecial.migrate.user == 0 && mPersonList.size == 0) {
            // Flag 0 with an empty list migrates local_users.txt; any other flag value, or a
            // non-empty list, skips migration.
            migrateTxtCloudLocal()
        }
        // Set even when nothing was migrated or the legacy file could not be opened, so a later
        // load with an empty list does not try again.
        SysSpecial.migrate.user = 2// 这个表示转移完毕，防止重复转移
        SysSpecial.save(false)
        return success
    }

    /**
     * 迁移/ixdavo/cfg/users.txt中保存的用户数据
     */

    private fun migrateTxt20() {
        val start = System.currentTimeMillis()
        LogUtil.d(TAG, "migrateTxt start " + System.currentTimeMillis())
        // Incremented just before each use, so the first migrated row passes 100001 to
        // generateUserId; a row that throws while its fields are parsed does not use up a number.
        var id = 100000
        try {
            BufferedReader(
                InputStreamReader(
                    FileInputStream(
                        ORIGINAL_URL
                    ), "UTF-8"
                )
            ).use { br ->
                var line: String? = null
                // readLine returns null at end of file; the also block stores each line before the
                // null check.
                while (br.readLine().also { line = it } != null) {
                    // Rows with fewer than 19 fields are skipped. A field that fails toInt skips
                    // only that row.
                    val data = line?.split(",".toRegex())?.toTypedArray() ?: continue

                    //文件格式：
                    //姓名,分组,房间号,uid,类型,状态,继电器,卡号列表,图片,密码模式,密码,
                    //通行次数启用,通行次数,有效期启用,开始日期,结束日期,开始时间,结束时间,星期[,app_id]
                    if (data.size >= 19) try {
                        // The trim predicate drops spaces and every control character, since all
                        // of them compare <= ' '.
                        val name = data[0].trim { it <= ' ' }
                        val group = data[1].trim { it <= ' ' }.toInt()
                        val roomName = data[2].trim { it <= ' ' }
                        val uid = data[3].trim { it <= ' ' }.toInt()
                        var type = data[4].trim { it <= ' ' }.toInt()
                        // Legacy type 0 becomes 1 and 1 becomes 3; any other value is kept.
                        // migrateTxtCloudLocal2 applies the same mapping.
                        when (type) {
                            0 -> type = 1
                            1 -> type = 3
                        }
                        val status = data[5].trim { it <= ' ' }.toInt()
                        val relays = data[6].trim { it <= ' ' }
                        val cards = data[7].trim { it <= ' ' }
                        val pic = data[8].trim { it <= ' ' }
                        val pinMode = data[9].trim { it <= ' ' }.toInt()
                        val pinCode = data[10].trim { it <= ' ' }
                        val passEnable = data[11].trim { it <= ' ' }.toInt()
                        val passNum = data[12].trim { it <= ' ' }.toInt()
                        val activeEnable = data[13].trim { it <= ' ' }.toInt()
                        val activeDayStart = data[14].trim { it <= ' ' }
                        val activeDayEnd = data[15].trim { it <= ' ' }
                        val activeTimeStart = data[16].trim { it <= ' ' }
                        val activeTimeEnd = data[17].trim { it <= ' ' }
                        val activeWeek = data[18].trim { it <= ' ' }
                        // 兼容本地用户配置app_id，没有的，默认为-1
                        var appid = -1
                        // The optional twentieth column is the app id; a non-numeric value throws
                        // and skips the whole row.
                        if (data.size >= 20) {
                            appid = data[19].trim { it <= ' ' }.toInt()
                        }
                        // 有图片且没有app_id时，以房间号作为人脸编号
                        var faceId = -1
                        // A non-numeric room name leaves the face id at -1.
                        if (pic.isNotEmpty() && appid == -1) {
                            faceId = roomName.toIntOrNull() ?: -1
                        }
                        // Reached only after every numeric field has parsed, so ids stay
                        // consecutive across the rows that are kept.
                        id++
                        val userId = PersonUtil.generateUserId(id.toString())
                        // Building, unit and face MD5 are empty for this format, and the app id is
                        // widened to Long.
                        mPersonList.add(
                            PersonItem(
                                userId, "", "", roomName,
                                name, type, status, group, relays, cards, faceId, pic, "", appid.toLong(), uid,
                                pinMode, pinCode, passEnable, passNum, activeEnable,
                                activeDayStart, activeDayEnd, activeTimeStart, activeTimeEnd, activeWeek, "",
                                isCloud, true
                            )
                        )
                    } catch (e: Exception) {
                        // Catches per-row failures such as a bad number, so the remaining lines
                        // are still read.
                        e.printStackTrace()
                    }
                }
            }
        } catch (e: Exception) {
            // Catches failure to open or read the file; rows added before the error stay in the
            // list and are still saved below.
            e.printStackTrace()
        }
        val end = System.currentTimeMillis()
        LogUtil.d(TAG, "migrateTxt end $end")
        LogUtil.d(TAG, "migrateTxt time " + (end - start))
        LogUtil.d(TAG, "migrateTxt size " + mPersonList.size)
        // Saves only when something was migrated. Rows that fail to parse are skipped.
        if (mPersonList.size > 0) {
            save()
        }
    }

    /**
     * 迁移本地存储的local_users.txt用户数据
     */
    private fun migrateTxtCloudLocal() {
        val start = System.currentTimeMillis()
        LogUtils.d(TAG, "migrateTxt start " + System.currentTimeMillis())
        try {
            BufferedReader(
                InputStreamReader(
                    FileInputStream(
                        ORIGINAL_CLOUD_LOCAL_URL
                    ), "UTF-8"
                )
            ).use { br ->
                var line: String? = null
                while (br.readLine().also { line = it } != null) {
                    val data = line?.split(",".toRegex())?.toTypedArray() ?: continue
                    // Only rows with exactly 23 columns are read; any other count is skipped
                    // without a log.
                    if (data.size == 23) try {
                        val name = data[0].trim { it <= ' ' }
                        val group = data[1].trim { it <= ' ' }.toInt()
                        val roomName = data[2].trim { it <= ' ' }
                        val uid = data[3].trim { it <= ' ' }.toInt()
                        val type = data[4].trim { it <= ' ' }.toInt()
                        val status = data[5].trim { it <= ' ' }.toInt()
                        val relays = data[6].trim { it <= ' ' }
                        val cards = data[7].trim { it <= ' ' }
                        val pic = data[8].trim { it <= ' ' }
                        val pinMode = data[9].trim { it <= ' ' }.toInt()
                        val pinCode = data[10].trim { it <= ' ' }
                        val passEnable = data[11].trim { it <= ' ' }.toInt()
                        val passNum = data[12].trim { it <= ' ' }.toInt()
                        val activeEnable = data[13].trim { it <= ' ' }.toInt()
                        val activeDayStart = data[14].trim { it <= ' ' }
                        val activeDayEnd = data[15].trim { it <= ' ' }
                        val activeTimeStart = data[16].trim { it <= ' ' }
                        val activeTimeEnd = data[17].trim { it <= ' ' }
                        val activeWeek = data[18].trim { it <= ' ' }
                        // The user id is taken from the file as is, not generated as in the other
                        // migrations.
                        val userId = data[19].trim { it <= ' ' }
                        // 用户id第10位之后是人脸编号
                        val faceId = userId.substring(10).toInt()
                        val faceMd5 = data[20].trim { it <= ' ' }
                        val building = data[21].trim { it <= ' ' } //楼座号
                        val unit = data[22].trim { it <= ' ' } //单元号

                        // The app id is fixed at -1 for every row of this format.
                        mPersonList.add(
                            PersonItem(
                                userId,
                                building,
                                unit,
                                roomName,
                                name,
                                type,
                                status,
                                group,
                                relays,
                                cards,
                                faceId,
                                pic,
                                faceMd5,
                                -1,
                                uid,
                                pinMode,
                                pinCode,
                                passEnable,
                                passNum,
                                activeEnable,
                                activeDayStart,
                                activeDayEnd,
                                activeTimeStart,
                                activeTimeEnd,
                                activeWeek,
                                "",
                                isCloud,
                                true
                            )
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val end = System.currentTimeMillis()
        LogUtils.d(TAG, "migrateTxt end $end")
        LogUtils.d(TAG, "migrateTxt time " + (end - start))
        // Saves only when at least one row was added.
        if (mPersonList.size > 0) {
            save()
        }
    }

    /**
     * 迁移users.xml中的用户数据
     */
    private fun migrateTxtCloudLocal2() {
        LogUtils.d(TAG, "migrateTxtCloudLocal2")
        val p = dxml()
        p.load(ORIGINAL_CLOUD_LOCAL_XML_PATH)

        val start = System.currentTimeMillis()
        LogUtils.d(TAG, "loadUsers start " + System.currentTimeMillis())
        var id = 100000

        // /sys/max is the entry count; entries are read from /sys/d0 up to /sys/d(max-1), and a
        // missing count of 0 reads none.
        val mMax = p.getInt("/sys/max", 0)
        if (mMax > 0) {
            for (i in 0 until mMax) {
                //读取/sys/d<i>标签的内容
                val name = p.getText("/sys/d$i/name", "")
                val group = p.getInt("/sys/d$i/group", -1)
                val roomName = p.getText("/sys/d$i/room", "")
                val uid = p.getInt("/sys/d$i/uid", 0)
                // A missing type defaults to 1, which the mapping below turns into 3.
                var type = p.getInt("/sys/d$i/type", 1)
                when (type) {
                    0 -> type = 1
                    1 -> type = 3
                }

                val status = p.getInt("/sys/d$i/status", 1)
                val relays = p.getText("/sys/d$i/relays", "")
                val cards = p.getText("/sys/d$i/cards", "")
                val facePic = p.getText("/sys/d$i/pic", "") //人脸图片
                id++
                val userId = PersonUtil.generateUserId(id.toString())
                // Unlike migrateTxt20, the face id here is always the room name parsed as an
                // integer.
                val faceId = roomName.toInt()
                // PIN, pass-count and validity fields are zeroed or empty, so activeEnable is 0
                // and canOpenRelays skips the time checks for these persons.
                mPersonList.add(
                    PersonItem(
                        userId, "", "", roomName,
                        name, type, status, group, relays, cards, faceId, facePic,
                        "", -1, uid,
                        0, "", 0, 0, 0,
                        "", "", "", "", "", "",
                        isCloud, true
                    )
                )

            }
        }
        val end = System.currentTimeMillis()
        LogUtils.d(TAG, "loadUsers end $end")
        LogUtils.d(TAG, "loadUsers time " + (end - start))
        if (mPersonList.size > 0) {
            save()
        }

    }


    /**
     * 判断用户是否可以开门，包括用户状态、有效期、每日时段、星期和通行次数
     * 有效期已过时，停效该用户
     * @return 用户可开的继电器和电锁
     * */
    override fun canOpenRelays(user: PersonItem): RelayResult {
        // Both strings stay empty on every denial path; an empty pair is what grants no access.
        var sRelays = ""
        var sLock = ""
        //用户状态是停效时，返回无继电器权限
        if (user.status != 1) {
            return RelayResult(sRelays, sLock)
        }
        //用户权限有过期时间
        if (user.activeEnable == 1) {
            var bCurrentDay = true
            var bCurrentTime = true
            // Current time comes from DateUtils; year, month and day below are read only for the
            // log.
            val calendarCurrentTime: Calendar = DateUtils.getCalendarWithDST()
            LogUtils.d(TAG, "canOpenRelays: $calendarCurrentTime")
            val year = calendarCurrentTime.get(Calendar.YEAR)
            val month = calendarCurrentTime.get(Calendar.MONTH)
            val day = calendarCurrentTime.get(Calendar.DAY_OF_MONTH)
            val hour = calendarCurrentTime[Calendar.HOUR_OF_DAY]
            val min = calendarCurrentTime[Calendar.MINUTE]
            val sec = calendarCurrentTime[Calendar.SECOND]
            val calendarCurrentTimeStamp = calendarCurrentTime.timeInMillis
            // Seconds since midnight, e.g. 13:05:20 gives 13*3600 + 5*60 + 20 = 47120.
            val calendarCurrentHMSStamp: Long = (hour * 60 * 60 + min * 60 + sec).toLong()
            LogUtils.d(TAG, "canOpenRelays: year=" + year)
            LogUtils.d(TAG, "canOpenRelays: month=" + month)
            LogUtils.d(TAG, "canOpenRelays: day=" + day)
            LogUtils.d(TAG, "canOpenRelays: timeInMillis=" + calendarCurrentTimeStamp)
            LogUtils.d(TAG, "canOpenRelays: timeInHM=" + calendarCurrentHMSStamp)

            //对于不低于1s的精度，去掉毫秒级，防止时分秒与选中时间一致，但是时间戳出现毫秒时间差
            var values = user.activeDayStart.split("-".toRegex()).toTypedArray()
            val calendarDayStart = Calendar.getInstance()
            // activeDayStart is split on "-" into year, month and day; the month is reduced by one
            // because Calendar months start at 0. A value without three parts throws.
            calendarDayStart[values[0].toInt(), values[1].toInt() - 1, values[2].toInt(), 0, 0] = 0
            // Calendar.getInstance keeps the current milliseconds after set, so dividing and
            // multiplying by 1000 drops them.
            var tmp = calendarDayStart.timeInMillis / 1000 * 1000
            val calendarDayStartStamp = tmp
            LogUtils.d(TAG, "canOpenRelays: dayStart=" + values.contentToString())
            LogUtils.d(TAG, "canOpenRelays: dayStartC=$calendarDayStart")
            LogUtils.d(
                TAG, "canOpenRelays: dayStartCTM="
                        + calendarDayStartStamp
            )

            //试用结束日：取这一天 24:00
            values = user.activeDayEnd.split("-".toRegex()).toTypedArray()
            val calendarDayEnd = Calendar.getInstance()
            // Hour 24 rolls over to 00:00 of the following day in a lenient Calendar, so the whole
            // end day falls inside the range.
            calendarDayEnd.set(
                values[0].toInt(),
                values[1].toInt() - 1,
                values[2].toInt(),
                24,
                0,
                0
            )
            tmp = calendarDayEnd.timeInMillis / 1000 * 1000
            var calendarDayEndStamp = tmp
            LogUtils.d(TAG, "canOpenRelays: dayEnd=" + values.contentToString())
            LogUtils.d(TAG, "canOpenRelays: dayEndC=$calendarDayEnd")
            // Both bounds are exclusive below: a current stamp equal to the start stamp fails the
            // day check.
            LogUtils.d(TAG, "canOpenRelays: dayEndCTM=$calendarDayEndStamp")

            //判断是否在到期时间日内
            if (calendarCurrentTimeStamp <= calendarDayStartStamp || calendarCurrentTimeStamp >= calendarDayEndStamp) {
                //早于开始日期或已过结束日期，都是无效
                bCurrentDay = false
            }

            //试用结束时分；试用结束后，用户就被停效处理了
            if (user.activeTimeStart == "00:00" && user.activeTimeEnd == "00:00") {
                //开门时间不配置，用户到结束日结束
                calendarDayEnd.add(Calendar.SECOND, -1)
            } else {
                //用户启动后，每天这个时间段内可用
                values = user.activeTimeStart.split(":".toRegex()).toTypedArray()
                // Only hours and minutes are used, e.g. "11:30" gives 11*3600 + 30*60 = 41400
                // seconds.
                var timeStart = values[0].toInt() * 60 * 60 + values[1].toInt() * 60
                LogUtils.d(TAG, "canOpenRelays: timeStart=" + values.contentToString())
                LogUtils.d(TAG, "canOpenRelays: timeStartTM=$timeStart")
                values = user.activeTimeEnd.split(":".toRegex()).toTypedArray()
                var timeEnd = values[0].toInt() * 60 * 60 + values[1].toInt() * 60
                LogUtils.d(TAG, "canOpenRelays: timeEnd=" + values.contentToString())
                LogUtils.d(TAG, "canOpenRelays: timeEndTM=$timeEnd")

                // Same-day window. For 11:30~23:14, timeEnd becomes 83640 + 59 = 83699, and the
                // expiry moves back to 00:00 of the end day plus 83699 seconds, which is 23:14:59
                // there.
                if (timeStart <= timeEnd) {
                    //11:30~23:14
                    timeEnd += 59
                    calendarDayEnd.add(Calendar.HOUR_OF_DAY, -24)
                    calendarDayEnd.add(Calendar.SECOND, timeEnd)
                } else {
                    //11:5:30~00:40:32
                    // 23:30:40~02:56:59
                    calendarDayEnd.add(Calendar.SECOND, -1)
                }
                // This check uses the timeEnd already extended by 59 seconds. With 11:30~23:14, a
                // time of 41400 or 83699 seconds is already outside. With 23:30~02:56, start is
                // 84600 and end is 10560, so 01:00 (3600) passes and 12:00 (43200) fails.
                if (timeStart <= timeEnd && (calendarCurrentHMSStamp <= timeStart || calendarCurrentHMSStamp >= timeEnd)) {
                    //11:30~23:14
                    bCurrentTime = false
                } else if (timeStart > timeEnd && (calendarCurrentHMSStamp <= timeStart && calendarCurrentHMSStamp >= timeEnd)) {
                    //11:5:30~00:40:32
                    // 23:30:40~02:56:59
                    //由于00:00:00~00:00:00 与时间段重叠冲突，上面区分处理
                    bCurrentTime = false
                }
                LogUtils.d(TAG, "canOpenRelays: dayEndC=$calendarDayEnd")
            }

            //判断当前星期是否在生效星期内
            //第一天是0 表示星期日
            val calendarWeek = calendarCurrentTime[Calendar.DAY_OF_WEEK] - 1
            // Starts false, so an empty activeWeek or one whose length is not 13 denies access.
            var bCurrenWeek = false
            LogUtils.d(TAG, "canOpenRelays: week=$calendarWeek")
            if (user.activeWeek.isNotEmpty() && user.activeWeek.length == 13) {
                // DAY_OF_WEEK minus one runs from 0 for Sunday to 6 for Saturday, and each day's
                // flag sits at an even index, e.g. Wednesday 3 reads character 6.
                val value = user.activeWeek[calendarWeek * 2]
                bCurrenWeek = value == '1'
            }

            //判断试用结束日是否是生效星期
            var bTimeoutWeek = true
            // Weekday of the expiry moment as adjusted above; an activeWeek of the wrong length
            // leaves bTimeoutWeek true and skips alignment.
            val calendarDayEndWeek = calendarDayEnd[Calendar.DAY_OF_WEEK] - 1
            LogUtils.d(TAG, "canOpenRelays: dayEndC=$calendarDayEnd")
            LogUtils.d(TAG, "canOpenRelays: endDayWeek=$calendarDayEndWeek")
            if (user.activeWeek.isNotEmpty() && user.activeWeek.length == 13) {
                val value = user.activeWeek[calendarDayEndWeek * 2]
                bTimeoutWeek = value == '1'
            }

            //试用结束日期向前对齐到最近的生效天
            if (!bTimeoutWeek) {
                // Moves the expiry back to the nearest earlier active weekday. Example: expiry on
                // Wednesday (3) with only Monday and Tuesday active. substring(0, 6) covers Sunday
                // to Tuesday, the last '1' is at 4, i.e. day 2, so i is 1 and the expiry moves
                // back one day.
                val index = calendarDayEndWeek
                val endWeekTimeStr =
                    user.activeWeek.substring(0, if (index == 0) 13 else index * 2)
                var lastBit = endWeekTimeStr.lastIndexOf("1")
                LogUtils.d(TAG, "canOpenRelays: lastIndexOfWeek=$lastBit")
                if (lastBit == -1) {
                    // 结束日之前没有生效天时，取整周最后一个生效天
                    lastBit = user.activeWeek.lastIndexOf("1")
                }
                // For a Sunday expiry the whole string is searched, so i is negative: with
                // Saturday as the last active day, i is 0 - 6 = -6, and adding -7 - (-6) = -1 day
                // moves back to Saturday.
                val i = index - lastBit / 2
                LogUtils.d(TAG, "canOpenRelays: i=$i")
                when {
                    i > 0 -> calendarDayEnd.add(Calendar.DAY_OF_WEEK, -i)
                    i < 0 -> calendarDayEnd.add(Calendar.DAY_OF_WEEK, -7 - i)
                }
            }
            // Recomputed after alignment, so deactivation below uses the aligned expiry, not the
            // one behind bCurrentDay.
            tmp = calendarDayEnd.timeInMillis / 1000 * 1000
            calendarDayEndStamp = tmp
            LogUtils.d(TAG, "canOpenRelays: dayEndC=$calendarDayEnd")
            LogUtils.d(TAG, "canOpenRelays: dayEndCTM=$calendarDayEndStamp")

            //返回是否可以开门
            LogUtils.d(
                TAG,
                "canOpenRelays: $bCurrentDay$bCurrentTime$bCurrenWeek"
            )
            // Any failed check denies access; the person is deactivated only if the current time
            // has also passed the aligned expiry.
            if (!bCurrentDay || !bCurrentTime || !bCurrenWeek) {
                //已过结束时间，停效该用户
                if (calendarCurrentTimeStamp >= calendarDayEndStamp) {
                    // Status 0 makes later calls return at the status check, before any date logic
                    // runs.
                    user.status = 0
                    //清除有效期配置
                    user.activeEnable = 0
                    user.activeDayStart = ""
                    user.activeDayEnd = ""
                    user.activeTimeEnd = ""
                    user.activeTimeStart = ""
                    user.activeWeek = ""
                    // Called after the fields are cleared.
                    user.generateTxtBytes()

                    LogUtils.d(TAG, "canOpenRelays: timeInHM>=dayEndCTM")
                    // Saving is handed to ThreadUtil, so the return below does not wait for it.
                    ThreadUtil.singleSaveUser { save() }
                    SysTalk.sendBroadcastWithAction("action_update_all_users_ui")
                }
                return RelayResult(sRelays, sLock)
            }
            LogUtils.d(TAG, "canOpenRelays: true")
        }
        // With pass counting on, relays are granted only while passNum is above 0; this method
        // does not change passNum.
        if (user.passEnable == 1) {
            if (user.passNum > 0) {
                sRelays = user.relays
                sLock = user.electricLock
            }
            LogUtils.d(TAG, "canOpenRelays:passNum " + user.passNum)

        } else {
            sRelays = user.relays
            sLock = user.electricLock
        }
        LogUtils.d(TAG, "canOpenRelays:" + user.relays)
        LogUtils.d(TAG, "canOpenRelays:$sRelays")
        LogUtils.d(TAG, "canOpenRelays relayLock:" + user.electricLock)
        LogUtils.d(TAG, "canOpenRelays relayLock:$sLock")
        return RelayResult(sRelays, sLock)
    }

    override fun getWebReadPath(): String {
        return LOCAL_PERSON_WEB_READ
    }

    // 批量添加用户并保存
    fun addUsers(user: List<PersonItem>): Boolean {
        // An empty list returns false without saving; otherwise every item is appended and the
        // whole list is saved.
        if (user.isEmpty()) return false
        mPersonList.addAll(user)
        save()
        return true
    }
}
