/*
 * Runs as an IntentService that wakes every minute, asks YsyApi for this device's face update log,
 * and applies each entry to the face users held through DnkApi. SqlHelper keeps a mapping table
 * that links each ysy userId to its dnk id. Results come back through a listener on the YsyApi
 * singleton, which hands the entries to switch_. An entry is deleted remotely only after its
 * change succeeds. onCreate must run first, because the handler dereferences the fields it sets
 * with !!.
 */
package com.ixdavo.ysy.service

import android.app.IntentService
import android.content.Intent
import android.text.TextUtils
import com.alibaba.sdk.android.man.MANHitBuilders
import com.alibaba.sdk.android.man.MANService
import com.alibaba.sdk.android.man.MANServiceProvider
import com.ixdavo.ysy.bean.FaceLogInfo
import com.ixdavo.ysy.db.SqlHelper
import com.ixdavo.ysy.net.DnkApi
import com.ixdavo.ysy.net.YsyApi
import com.ixdavo.ysy.utils.LogUtils
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

class FaceInfoManagerService : IntentService("FaceInfoManagerService") {

    /**
     * Both API fields are set from their getInstance singletons in onCreate and stay null until
     * then.
     */
    var dnkApi: DnkApi? = null
    var ysyApi: YsyApi? = null
    /****日志分析util*/
    private var manService: MANService? = null
    /**
     * Created once in onCreate and reused by every ticketUpdateUser call.
     */
    private var hitBuilder: MANHitBuilders.MANCustomHitBuilder? = null
    override fun onCreate() {
        super.onCreate()
        this.dnkApi = DnkApi.getInstance()
        this.ysyApi = YsyApi.getInstance()
        this.manService = MANServiceProvider.getService()
        this.hitBuilder = MANHitBuilders.MANCustomHitBuilder("FaceInfoManagerService")


    }



    override fun onHandleIntent(intent: Intent?) {
        // The loop never exits, so it holds the IntentService's single worker thread, and any
        // later intents queue behind it indefinitely.
        runBlocking {
            // 每分钟拉取一次人脸更新日志
            while (true) {
                // The sleep comes before the fetch, so the first poll happens 60 seconds after
                // start, not at once.
                Thread.sleep(60000L)
                val deviceCode = dnkApi!!.getEngineCode(baseContext!!)

                com.apkfuns.logutils.LogUtils.d("[get device code] assert is notnull ->  deviceCode =%s ", deviceCode)
                ysyApi?.getFaceUpdateLog(deviceCode)
                // A listener is registered on every pass, after getFaceUpdateLog is requested. It
                // captures that pass's deviceCode and passes it on to switch_.
                YsyApi.getInstance().setOnLoadedListener(object :YsyApi.OnLoadedListener{
                    override fun onLoadedDataListener(info: List<FaceLogInfo>) {
                        switch_(info,deviceCode)

                    }
                })


            }
        }

    }


    /***
     * 同步用户信息（新增、删除、更新用户）
     */
    fun switch_(updateLog:List<FaceLogInfo>,deviceCode:String?) {
        // Entries are handled one at a time. The flag starts false, so an entry whose operation
        // fails or is skipped is left on the server instead of being deleted.
        LogUtils.d("deleteFaceUpdateLog=%d", updateLog.size)
        if (updateLog.isNotEmpty()) {
            for (log in updateLog) {
                var deleteFaceUpdateLog = false
                // An empty or null result means this ysy user has no local mapping row yet.
                val dnkId = SqlHelper.getInstance(baseContext).getDnkIdByYsyId(baseContext, log.userId)
                LogUtils.e("dnkId=$dnkId")

                when (log.operateType) {
                    /*
                                *新增用户
                    */
                    "CREATE" -> {
                        com.apkfuns.logutils.LogUtils.d("[新增用户_CREATE] userId=%s,userType=%s", log.userId, log.userType)
                        var faceInfo = ysyApi!!.getFaceInfo(log.userId, log.userType)
                        val photoUrl = faceInfo?.photoUrl

                        val bmp = ysyApi!!.fetchBitmap(photoUrl)
                        // CREATE goes ahead only when the profile has a non-empty name and the
                        // photo downloaded. Otherwise the log entry is kept.
                        if (null != faceInfo && !TextUtils.isEmpty(faceInfo!!.name) && bmp != null) {
                            var dnkid = dnkId
                            if (TextUtils.isEmpty(dnkid)) {
                                // If there is no mapping yet, a dnk user is created and a row is
                                // stored linking the new dnk id, user type, name, device code
                                // (empty when null) and ysy userId.
                                dnkid = dnkApi!!.addFaceUser(true, faceInfo!!.name, 1, "", baseContext!!)
                                if (!TextUtils.isEmpty(dnkid)) {
                                    SqlHelper.getInstance(baseContext).insert(baseContext, dnkid!!, log.userType, faceInfo!!.name, if (deviceCode == null) "" else deviceCode!!, "", log.userId)
                                }
                            }
                            if (!TextUtils.isEmpty(dnkid)) {
                                // The entry counts as done only when the photo upload reports
                                // success.
                                deleteFaceUpdateLog = dnkApi!!.uploadFacePhoto(dnkid!!, 0, bmp, baseContext!!)
                            }
                        }
                    }
                    /*
                            删除用户
                 */
                    "DELETE" -> {
                        com.apkfuns.logutils.LogUtils.d("[删除用户_DELETE] userId=%s,userType=%s", log.userId, log.userType)
                        // DELETE marks the entry done only when a mapping exists and deleteUser
                        // succeeds. Entries for unmapped users are never removed.
                        //删除用户信息
                        if (!TextUtils.isEmpty(dnkId) && dnkApi?.deleteUser(true, dnkId!!, baseContext!!) == true) {
                            //删除数据库关联表信息
                            SqlHelper.getInstance(baseContext).deleteByDnkId(baseContext, dnkId!!)
                            deleteFaceUpdateLog = true
                        }
                    }
                    /*
                            更新用户
                 */
                    "UPDATE" -> {
                        com.apkfuns.logutils.LogUtils.d("[更新用户_UPDATE] userId=%s,userType=%s", log.userId, log.userType)
                        var faceInfo = ysyApi?.getFaceInfo(log.userId, log.userType)
                        // Despite its name, photoUrl holds the downloaded bitmap, not the URL.
                        val photoUrl = ysyApi?.fetchBitmap(faceInfo?.photoUrl)
                        if (null != faceInfo && !TextUtils.isEmpty(faceInfo!!.name) && photoUrl != null) {
                            //如果不存在dnkid，重新创建一个
                            var dnkid = dnkId
                            if (TextUtils.isEmpty(dnkid)) {
                                LogUtils.e("[Update-addFace--before] assert is null ->  dnkid = " + dnkid)
                                dnkid = dnkApi!!.addFaceUser(true, faceInfo!!.name, 1, "", baseContext!!)
                                LogUtils.e("[Update-addFace--after] assert is notnull ->  dnkid = " + dnkid)
                                if (!TextUtils.isEmpty(dnkid)) {
                                    SqlHelper.getInstance(baseContext).insert(baseContext, dnkid!!, log.userType, faceInfo!!.name, deviceCode ?: "", "", log.userId)
                                }
                            } else if (!TextUtils.isEmpty(dnkid)) {
                                //如果已存在dnkid，则检测该dnkid是否对应的用户被删除
                                val isexit = dnkApi!!.findUserByDnkId(dnkid!!, faceInfo.name, baseContext!!)
                                if (!isexit) {
                                    dnkid = dnkApi!!.addFaceUser(true, faceInfo.name, 1, "", baseContext!!)
                                    val ysyid = log.userId
                                    if (!TextUtils.isEmpty(dnkid)) {
                                        SqlHelper.getInstance(baseContext).updateDnkIdByYsyId(baseContext, ysyid, dnkid!!)
                                    }
                                }

                            }

                            // This runs for the new, re-created or existing dnk id alike, so an
                            // update re-uploads the photo whenever a dnk id is available.
                            if (!TextUtils.isEmpty(dnkid)) {
                                deleteFaceUpdateLog = dnkApi!!.uploadFacePhoto(dnkid!!, 0, photoUrl, baseContext!!)
                            }
                            LogUtils.e("deleteFaceUpdateLog =" + deleteFaceUpdateLog)

                        }
                    }
                }

                 // The remote entry is removed by its log id, not by userId.
                 if (deleteFaceUpdateLog) {
                     ysyApi?.deleteFaceUpdateLog(log.id)
                 }
            }
        }
    }

    /**
     * 清理所有数据(删除数据库表和设备所有用户)
     */
    private fun clearData() {
        val ctx = baseContext
        // Empty name and card filters are passed to fetch every user. Each id in the "rows" array
        // is then deleted one by one inside the callback.
        dnkApi?.getFaceByNameOrCardId("", "", ctx , object: DnkApi.HttpReqResult{
            override fun onHttpReqResult(success: Boolean, result: String?) {
                val jsonData = JSONObject(result)
                val userArray = jsonData.getJSONArray("rows")
                val userCount = userArray.length()
                for (j in 0 until userCount) {
                    val obj = userArray.getJSONObject(j)
                    val dnkId = obj.getString("id")
                    dnkApi?.deleteUser(true, dnkId, ctx)
                }
            }

        })
        // The table is cleared as soon as the request call returns, outside the callback, so it
        // does not wait for the per-user deletions.
        SqlHelper.getInstance(ctx).clearTable(ctx)
    }



    /**
     * Fills the shared builder with page, log text, device code and the flag as the string "true"
     * or "false". If any link of the tracker chain is null, the send is skipped.
     */
    private fun ticketUpdateUser(deviceCode: String, bUpdateFace: Boolean, log: String) {
        hitBuilder?.setEventPage("FaceInfoManagerService")
        hitBuilder?.setProperty("userlog", log)
        hitBuilder?.setProperty("deviceCode", deviceCode)
        hitBuilder?.setProperty("bUpdateFace", if (bUpdateFace) "true" else "false")
        manService?.manAnalytics?.defaultTracker?.send(hitBuilder?.build())
    }
}
