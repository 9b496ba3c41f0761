/*
 * Keeps the person records that come from the cloud in a CSV file, building on
 * AbstractPersonManager's load and save. load links that file into the HTTP config folder and
 * clears the face download folder. Only when cloud or CMS is enabled does it fill mPersonList,
 * importing the old text user file once if the list is still empty. Saves are handed to
 * ThreadUtil.singleSaveCloudUser. Relay permissions come from AccessGroupHelper, with a fallback
 * based on the user type.
 */
package com.ixdavo.model.person

import com.ixdavo.base.utils.LogUtil
import com.ixdavo.misc.SysSpecial
import com.ixdavo.misc.SysTalk
import com.ixdavo.misc.cloud.CloudHelper
import com.ixdavo.model.accessGroup.AccessGroupHelper
import com.ixdavo.model.person.face.DownloadFacePicHelper
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.ThreadUtil
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.InputStreamReader

/**
 * 云用户
 */
object CloudPersonManager : AbstractPersonManager() {
    override var savePath = CLOUD_PERSON_URL

    override var isCloud = true

    /**
     * Returns the result of super.load(), or false when neither cloud nor CMS is enabled, since
     * the list is then never loaded.
     */
    override fun load(): Boolean {
        SysTalk.toSoftLink(savePath, CLOUD_PERSON_HTTP_LINK)
        var bool = false
        FaceHelper.removeDownloadFolder()
        if (CloudHelper.isCloudOrCMSEnable()) {
            bool = super.load()

            // The import runs only while the flag is 0 and the CSV produced no rows, so existing
            // CSV data is never mixed with old text rows.
            if (SysSpecial.migrate.userCloud == 0 && mPersonList.size == 0) {
                //从老的txt文件迁移到新的 CSV格式
                migrateTxtCloud()
            }
            LogUtil.d(TAG, "load ${mPersonList.size}")
            DownloadFacePicHelper.checkScreenLight()
        }

        // The flag is set and saved on every load, even when cloud is disabled, so a first load
        // with cloud off marks the import done without running it.
        SysSpecial.migrate.userCloud = 1
        SysSpecial.save(false)
        return bool
    }

    private fun migrateTxtCloud() {
        val time1 = System.currentTimeMillis();
        LogUtils.d(TAG, "migrateTxt start ${System.currentTimeMillis()}")
        try {
            val ret = InputStreamReader(FileInputStream(ORIGINAL_URL), "UTF-8")
            BufferedReader(ret).use {
                // 任意一行解析失败则跳过该行
                it.forEachLine { line ->
                    try {
                    // Kotlin's regex split keeps trailing empty fields, so a row is used only if
                    // it has exactly 22 commas. Rows with any other field count are dropped
                    // without a log.
                    val csv = line.split(",".toRegex()).toTypedArray()
                    if (csv.size == 23) {
                        val userName = csv[0].trim() //用户姓名
                        // Any numeric field that is not a valid Int throws NumberFormatException.
                        // The inner catch turns that into skipping just this row.
                        val accessId: Int = csv[1].trim().toInt() // 门禁
                        val room: String = csv[2].trim() // 房间号
                        val buildId: Int = csv[3].trim().toInt()
                        val userType: Int = csv[4].trim().toInt()
                        val userIsActive = csv[5].trim().toInt()
                        val relay: String = csv[6].trim()
                        val rfid: String = csv[7].trim()
                        val face: String = csv[8].trim()
                        val codeMode: Int = csv[9].trim().toInt()
                        val pinCode: String = csv[10].trim()
                        val isPass: Int = csv[11].trim().toInt()
                        val passNum: Int = csv[12].trim().toInt()
                        val timeLimitEnableInt = csv[13].trim().toInt()
                        val startTime = csv[14].trim()
                        val endTime = csv[15].trim()
                        val startTime_HM = csv[16].trim()
                        val endTime_HM = csv[17].trim()
                        val week = csv[18].trim()
                        val id = csv[19].trim()
                        // faceId is the part of the id after its first ten characters, parsed as
                        // Int; a shorter id or a non-numeric tail throws and that row is skipped.
                        val faceId = id.substring(10).toInt()
                        val faceMd5 = csv[20].trim()
                        val building = csv[21].trim()
                        val unit = csv[22].trim()
                        val item = PersonItem(
                            id, building, unit, room,
                            userName, userType, userIsActive,
                            accessId, relay, rfid, faceId,
                            face, faceMd5, -1L, buildId,
                            isCloud = isCloud,
                            pinMode = codeMode,
                            pinCode = pinCode,
                            activeEnable = timeLimitEnableInt,
                            passNum = passNum,
                            passEnable = isPass,
                            activeDayStart = startTime,
                            activeDayEnd = endTime,
                            activeTimeStart = startTime_HM,
                            activeTimeEnd = endTime_HM,
                            activeWeek = week,
                            initCvsBytes = true,
                        )

                        // Rows go straight into the shared mPersonList, which super.save() later
                        // writes out.
                        mPersonList.add(item)
                    }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val time2 = System.currentTimeMillis();
        LogUtils.d(TAG, "migrateTxt end $time2");
        LogUtils.d(TAG, "migrateTxt time ${time2 - time1}");

        // Rows that fail to parse are skipped; the rest are saved here.
        if (mPersonList.size > 0) {
            save()
        }
    }

    /**
     * Returns true as soon as the write is queued, so the result does not show whether the file
     * was actually written.
     */
    override fun save(): Boolean {
        ThreadUtil.singleSaveCloudUser {
            super.save()
        }
        return true
    }

    override fun canOpenRelays(user: PersonItem): RelayResult {
        LogUtils.d(TAG, "canOpenRelays:${user.relays}")
        val l = AccessGroupHelper.canOpenRelays(user.userId)
        LogUtils.d(TAG, "canOpenRelays1:$l")
        // With no access-group answer, type 1 users get relay "0" and all other users get an empty
        // relay string.
        return if (l == null) {
            if (user.type == 1) {
                LogUtil.d(TAG, "canOpenRelays2:0")
                RelayResult("0", user.electricLock)
            } else {
                LogUtil.d(TAG, "canOpenRelays2:")
                RelayResult("", user.electricLock)
            }
        } else {
            // Relays are sorted in natural order and joined with ';', so a result holding 2, 0 and
            // 1 becomes "0;1;2".
            val relays = l.toList().sorted().joinToString(";")
            RelayResult(relays, user.electricLock)
        }
    }

    /**
     * Returns the path used for web reads, which is not savePath.
     */
    override fun getWebReadPath(): String {
        return CLOUD_PERSON_WEB_READ
    }

    const val CLOUD_PERSON_URL = "/ixdavo/data/cloud/cloud_person.csv"
    /**
     * load links savePath to this path through SysTalk.toSoftLink.
     */
    private const val CLOUD_PERSON_HTTP_LINK = "/ixdavo/cfg/http/cloud_person.csv"
    private const val CLOUD_PERSON_WEB_READ = "/cfg/cloud_person.csv"
    private val ORIGINAL_URL = "/ixdavo/cfg/users.txt"
    private val ORIGINAL_URL_LOCAL = "ixdavo/cfg/local_users.txt"
}
