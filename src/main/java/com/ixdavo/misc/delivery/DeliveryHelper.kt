/*
 * Runs the delivery PIN unlock and the delivery notice that is published over MQTT afterwards. PIN
 * lookups pass through PersonHelper and CloudHelper, and unlockTemporaryDelivery drives the
 * relays, logs the unlock, moves the elevator and then calls notifyWithSnapshot.
 * notifyWithSnapshot registers a "delivery" snapshot listener plus an 8-second fallback coroutine,
 * and passes any snapshot file to uploadSnapshotAndPublish, which compresses, base64-encodes and
 * uploads it. One ExpressPublisher per notice is shared by the fallback, the listener and the
 * upload callbacks, so they decide together what gets published.
 */
package com.ixdavo.misc.delivery

import android.graphics.BitmapFactory
import android.util.Log
import com.ixdavo.MyApplication
import com.ixdavo.base.utils.FileUtil
import com.ixdavo.cloud.entity.MqttConf
import com.ixdavo.cloud.mqtt.CommonMqttManager
import com.ixdavo.cloud.network.base.ApiResultCallback
import com.ixdavo.cloud.network.base.AppException
import com.ixdavo.cloud.network.entity.response.DeliveryResidentResponse
import com.ixdavo.cloud.network.entity.response.ImageUploadResponse
import com.ixdavo.cloud.network.httpRequestCoroutine
import com.ixdavo.cloud.utils.CommonUtils
import com.ixdavo.luban.OnCompressListener
import com.ixdavo.misc.SysAccess
import com.ixdavo.misc.SysUnlockLog
import com.ixdavo.misc.cloud.CloudHelper
import com.ixdavo.model.access.AccessHelper
import com.ixdavo.model.person.PersonHelper
import com.ixdavo.model.person.PersonItem
import com.ixdavo.model.person.RelayResult
import com.ixdavo.utils.CameraSnapshotUtil
import com.ixdavo.v700.DateUtils
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.sys
import com.ixdavo.v700.utils
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * TemporaryDelivery PIN flow.
 * Delivery notices need cloud / CMS: when disabled, notices are skipped.
 */
object DeliveryHelper {
    private const val TAG = "DeliveryHelper"

    /** Delay before a notice without photo is published as a fallback. */
    private const val EXPRESS_NOTICE_FALLBACK_MS = 8000L

    /**
     * Holds the notice fields for one delivery so every path (fallback, snapshot listener, upload
     * result) publishes through the same deduplicating gate.
     */
    internal class ExpressPublisher(
        private val userId: String,
        private val parcelNum: String,
        private val password: String
    ) {
        /**
         * Null means nothing has been published yet, "" means a notice without photo went out, and
         * any other value is the last photo URL published.
         */
        private val sentUrl = AtomicReference<String?>(null)

        /**
         * The fallback runs in a GlobalScope coroutine while snapshot and upload callbacks arrive
         * from their own sources, so the read and set of sentUrl must happen as one step.
         */
        @Synchronized
        fun publish(picUrl: String) {
            if (picUrl.isNotEmpty()) {
                // Sequences traced: publish("a") then publish("a") sends once; publish("") then
                // publish("a") sends both, so a late photo still follows an empty notice;
                // publish("a") then publish("") sends only the first.
                if (sentUrl.get() == picUrl) return
                sentUrl.set(picUrl)
                publishNotice(userId, parcelNum, password, picUrl)
            } else if (sentUrl.get() == null) {
                sentUrl.set("")
                publishNotice(userId, parcelNum, password, "")
            }
        }
    }

    /**
     * Returns the person only when the PIN is non-empty, matches a user, the user's type equals 5,
     * delivery is enabled and at least one relay may open; any failed check gives null.
     */
    fun findDeliveryPerson(pinCode: String): PersonItem? {
        if (pinCode.isEmpty()) return null
        val person = PersonHelper.findUserByPinCode(pinCode, false) ?: return null
        if (person.type != 5) return null
        if (sys.delivery.enable == 0) return null
        val relayResult = PersonHelper.canOpenRelays(person)
        if (relayResult?.relays.isNullOrEmpty()) return null
        return person
    }

    fun verifyRoomDeliveryPin(pinCode: String): Boolean {
        return CloudHelper.verifyRoomDeliveryPin(pinCode)
    }

    fun fetchResidents(callback: ApiResultCallback<List<DeliveryResidentResponse>>) {
        httpRequestCoroutine.deliveryResident(callback)
    }

    fun publishNotice(userId: String, parcelNum: String, password: String, picUrl: String) {
        if (!CloudHelper.isCloudOrCMSEnable()) {
            Log.w(TAG, "publishNotice skipped: cloud/cms disabled")
            return
        }
        // delivery_time is whole seconds as a string, e.g. 12345 ms becomes "12".
        val data = DeliveryNoticeEntity(
            delivery_time = (System.currentTimeMillis() / 1000).toString(),
            user_id = userId,
            parcel_quantity = parcelNum,
            password = password,
            url = picUrl
        )
        Log.i(TAG, "publishNotice action=${data.action} userId=$userId parcel=$parcelNum url=$picUrl")
        CommonMqttManager.publish2("ixdavo_senior_qos_post", data)
    }

    /**
     * Publishes a delivery notice with a snapshot photo when one can be taken or reused,
     * otherwise a notice without photo. With reuseUnlockSnapshot the in-flight unlock
     * snapshot is awaited and no extra capture is started.
     */
    fun notifyWithSnapshot(
        userId: String,
        parcelNum: String,
        password: String,
        snapshotPath: String = "/var/unlockPhoto-" + System.currentTimeMillis() + ".jpg",
        reuseUnlockSnapshot: Boolean = false
    ) {
        // With cloud/CMS disabled, publishNotice only logs and returns, so this path sends nothing
        // and never touches the camera.
        if (!CloudHelper.isCloudOrCMSEnable()) {
            publishNotice(userId, parcelNum, password, "")
            return
        }

        val express = ExpressPublisher(userId, parcelNum, password)
        // Declared as a var so the local cancelFallback can clear it after cancelling; cancelling
        // a finished or null job does nothing.
        var fallbackJob: Job? = null

        fun cancelFallback() {
            fallbackJob?.cancel()
            fallbackJob = null
        }

        fun publishEmpty() {
            Log.w(TAG, "notifyWithSnapshot: publish without photo")
            cancelFallback()
            express.publish("")
        }

        // Publishes an empty notice if no path has resolved within 8000 ms; while a snapshot is
        // still running it leaves the outcome to the listener instead. Removing the listener here
        // stops a later snapshot callback from starting an upload, though an upload already under
        // way can still publish its URL afterwards.
        fallbackJob = GlobalScope.launch {
            delay(EXPRESS_NOTICE_FALLBACK_MS)
            if (CameraSnapshotUtil.isSnapshoting) {
                Log.w(TAG, "notifyWithSnapshot: fallback skipped, unlock snapshot in progress")
                return@launch
            }
            Log.w(TAG, "notifyWithSnapshot: fallback publish without photo")
            CameraSnapshotUtil.removeOnSnapshotListener("delivery")
            express.publish("")
        }

        // Both callbacks unregister first so one snapshot result is handled once; on timeout a
        // file that was written anyway is still uploaded.
        val listener = object : CameraSnapshotUtil.OnSnapshotListener {
            override fun onSuccess() {
                CameraSnapshotUtil.removeOnSnapshotListener("delivery")
                val path = CameraSnapshotUtil.currentSnapshotPath
                Log.i(TAG, "notifyWithSnapshot: snapshot ok path=$path")
                if (path.isNotEmpty() && FileUtil.isExists(path)) {
                    uploadSnapshotAndPublish(userId, parcelNum, password, path, express, ::cancelFallback, reuseUnlockSnapshot)
                    return
                }
                publishEmpty()
            }

            override fun onTimeOut() {
                CameraSnapshotUtil.removeOnSnapshotListener("delivery")
                Log.w(TAG, "notifyWithSnapshot: snapshot timeout")
                val path = CameraSnapshotUtil.currentSnapshotPath
                if (FileUtil.isExists(path)) {
                    uploadSnapshotAndPublish(userId, parcelNum, password, path, express, ::cancelFallback, reuseUnlockSnapshot)
                } else {
                    publishEmpty()
                }
            }
        }
        // Registered before any capture starts so a result arriving immediately is not missed.
        CameraSnapshotUtil.addOnSnapshotListener("delivery", listener)

        // When a new capture is not allowed, an existing snapshot file is reused; if none exists
        // but a capture is running, the listener stays registered to wait for it; otherwise an
        // empty notice goes out at once.
        if (!CameraSnapshotUtil.isAllowSnapshot()) {
            val existing = CameraSnapshotUtil.currentSnapshotPath
            if (FileUtil.isExists(existing)) {
                CameraSnapshotUtil.removeOnSnapshotListener("delivery")
                uploadSnapshotAndPublish(userId, parcelNum, password, existing, express, ::cancelFallback, reuseUnlockSnapshot)
            } else if (!CameraSnapshotUtil.isSnapshoting) {
                CameraSnapshotUtil.removeOnSnapshotListener("delivery")
                publishEmpty()
            }
            return
        }

        // The unlock flow takes its own snapshot, so only the listener and the fallback remain to
        // resolve the notice.
        if (reuseUnlockSnapshot) {
            Log.i(TAG, "notifyWithSnapshot: wait for unlock snapshot, no extra capture")
            return
        }

        // A capture that fails to start resolves the notice immediately without photo rather than
        // waiting for the fallback.
        if (!CameraSnapshotUtil.startSnapshot(snapshotPath, DateUtils.getTimeInMillisWithDST())) {
            CameraSnapshotUtil.removeOnSnapshotListener("delivery")
            publishEmpty()
        }
    }

    /**
     * Every failure branch cancels the fallback and publishes an empty notice, so the notice is
     * resolved once this is called; success publishes the uploaded URL.
     */
    internal fun uploadSnapshotAndPublish(
        userId: String,
        parcelNum: String,
        password: String,
        path: String,
        express: ExpressPublisher,
        cancelFallback: () -> Unit,
        reuseUnlockSnapshot: Boolean = false
    ) {
        val orgFile = File(path)
        if (!orgFile.exists()) {
            Log.e(TAG, "uploadSnapshotAndPublish: file missing $path")
            cancelFallback()
            express.publish("")
            return
        }

        val context = MyApplication.getInstance() ?: run {
            cancelFallback()
            express.publish("")
            return
        }

        // Compresses the snapshot into /var and continues in the listener callbacks below.
        utils.luban(context, path, "/var", object : OnCompressListener {
            override fun onStart() {}

            override fun onSuccess(file: File?) {
                if (file == null || !file.exists()) {
                    Log.e(TAG, "luban: compressed file missing")
                    cancelFallback()
                    express.publish("")
                    cleanupSnapshotFiles(null, path, reuseUnlockSnapshot)
                    return
                }
                try {
                    val bitmap = BitmapFactory.decodeFile(file.absolutePath) ?: run {
                        Log.e(TAG, "luban: decode bitmap failed")
                        cancelFallback()
                        express.publish("")
                        cleanupSnapshotFiles(file, path, reuseUnlockSnapshot)
                        return
                    }
                    // With sys.video.format equal to 0 the decoded bitmap is encoded directly; any
                    // other value first passes it through FileUtil.compressImage with 60.
                    val base64 = if (sys.video.format == 0) {
                        "data:image/jpeg;base64," + CommonUtils.image2Base64(bitmap, true)
                    } else {
                        "data:image/jpeg;base64," + CommonUtils.image2Base64(
                            FileUtil.compressImage(bitmap, file, 60),
                            true
                        )
                    }

                    httpRequestCoroutine.imageUpload(
                        imageBase64Str = base64,
                        uploadUrl = MqttConf.fileUploadApiUrl,
                        apiResultCallback = object : ApiResultCallback<ImageUploadResponse> {
                            override fun onSuccess(data: ImageUploadResponse) {
                                cancelFallback()
                                // A response without a screenshot URL still resolves the notice,
                                // as one without photo.
                                express.publish(data.screenshot ?: "")
                                cleanupSnapshotFiles(file, path, reuseUnlockSnapshot)
                            }

                            override fun onError(exception: AppException) {
                                Log.e(TAG, "imageUpload: ${exception.errorMsg}")
                                cancelFallback()
                                express.publish("")
                                cleanupSnapshotFiles(file, path, reuseUnlockSnapshot)
                            }
                        }
                    )
                } catch (e: Exception) {
                    Log.e(TAG, "uploadSnapshotAndPublish: ${e.message}")
                    cancelFallback()
                    express.publish("")
                    cleanupSnapshotFiles(file, path, reuseUnlockSnapshot)
                }
            }

            override fun onError(e: Throwable?) {
                Log.e(TAG, "luban: ${e?.message}")
                cancelFallback()
                express.publish("")
                cleanupSnapshotFiles(null, path, reuseUnlockSnapshot)
            }
        })
    }

    /**
     * The compressed copy is always removed when present; the original snapshot is kept when it
     * belongs to the unlock flow, which owns that file.
     */
    internal fun cleanupSnapshotFiles(compressed: File?, path: String, reuseUnlockSnapshot: Boolean) {
        compressed?.takeIf { it.exists() }?.delete()
        if (!reuseUnlockSnapshot) {
            CameraSnapshotUtil.deleteSnapshot(path)
        }
    }

    fun unlockTemporaryDelivery(
            pinCode: String): Boolean {
        // A null result or one with neither relays nor electric locks makes the unlock fail before
        // any sound, log or elevator action.
        val checkRelays = SysAccess.checkRelayStatus(RelayResult("0", null, null))
        LogUtils.d(AccessHelper.TAG, "unlockTemporaryDelivery   checkRelays   " + checkRelays)
        if (checkRelays?.relays.isNullOrEmpty() && checkRelays?.electricLockList.isNullOrEmpty()) {
            return false
        }

        SysAccess.unlockSoundOnce(arrayOf("1", "0", "0"), false)
        SysUnlockLog.addUnlockLog(
            SysUnlockLog.UnlockLog(
                "temporary delivery", "",
                5, SysUnlockLog.UNLOCK_TYPE_PASSWORD,
                pinCode, 0, "0", DateUtils.getTimeInMillisWithDST()
            )
        )
        // Panel mode 1 uses the wall elevator call; every other mode uses the plain elevator call.
        if (sys.panel.mode == 1) {
            SysAccess.elevWall(0, 0, SysAccess.elev.to, 0)
        } else {
            SysAccess.elev(SysAccess.elev.to, 0)
        }

        // No user id or parcel count is known for a temporary PIN, so both go out empty and the
        // PIN is sent as the password; reuse waits for the unlock snapshot and leaves its file in
        // place.
        notifyWithSnapshot("", "", pinCode, reuseUnlockSnapshot = true)
        return true
    }
}
