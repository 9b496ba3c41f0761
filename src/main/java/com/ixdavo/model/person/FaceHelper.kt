/*
 * Handles a person's face image and its registration. changeFace picks addFace or deleteFace based
 * on the path. addFace chooses a face id, writes faceId, face and faceMd5 onto the PersonItem
 * straight away and registers the id with PersonHelper; the image is processed afterwards.
 * Processing downloads http paths through CloudHelper unless deferred, compresses with luban into
 * a working folder, copies the result under /sdcard/http and sends the id and compressed file to
 * /face/ex/jpeg. The coroutine variant checks PersonHelper.verifyFace before registering and then
 * updates DownloadFacePicHelper. deleteFace clears the registration, the local file and the item's
 * ids.
 */
package com.ixdavo.model.person

import android.text.TextUtils
import com.ixdavo.base.utils.LogUtil
import com.ixdavo.cloud.utils.download.DownloadCallback
import com.ixdavo.cloud.utils.download.DownloadError
import com.ixdavo.cloud.utils.download.DownloadResult
import com.ixdavo.luban.OnCompressListener
import com.ixdavo.misc.SysTalk
import com.ixdavo.misc.cloud.CloudHelper
import com.ixdavo.model.person.face.DownloadFacePicHelper
import com.ixdavo.panel.FaceLabel
import com.ixdavo.port.PortHomeActivity
import com.ixdavo.utils.asyncTask.AsyncDmsg
import com.ixdavo.v700.Constants
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.ThreadUtil
import com.ixdavo.v700.dmsg
import com.ixdavo.v700.dxml
import com.ixdavo.v700.utils
import java.io.File
import kotlinx.coroutines.delay
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

object FaceHelper {
    private val TAG = javaClass.simpleName

    /**
     * autoFaceId hands out ids from this value upward, and addFace treats an existing faceId below
     * it as one to delete and replace.
     */
    const val FACE_ID_START_VALUE = 1000000000
    private const val FACE_PIC_DIR = "/sdcard/http"
    private const val DOWNLOAD_FACE_PIC_DIR = "/sdcard/Download/addFacePic/"
    private const val COMPRESS_FACE_PIC_DIR = "/sdcard/Download/compressFacePic"
    private const val LOCAL_ADD_FACE_PIC_DIR = "/sdcard/http/addFacePic/"

    /**
     * An empty path or the literal text "null" means the face is removed, so changeFace("",
     * "null", item) calls deleteFace and returns true.
     */
    fun changeFace(faceMd5: String, path: String,item: PersonItem,newFaceId:Int? =null,downloadLater:Boolean =false): Boolean = if (path.isNotEmpty() && path != "null") {
        addFace(faceMd5,path,item,newFaceId,downloadLater)
    } else {
        deleteFace(item)
    }



    fun addFace(faceMd5: String, path: String,item: PersonItem,newFaceId:Int? =null,downloadLater:Boolean =false): Boolean {
        if (path.isEmpty() || path == "null") return false
        // An empty md5 never counts as a match here, so an item with no stored md5 is only skipped
        // by the path check below.
        if (faceMd5.isNotEmpty() && faceMd5 == item.faceMd5 ) return false // 如果md5 相同 相同的不处理
        if (path == item.face ) return false // 如果图片时同一个进来的 相同的不处理
        // 本地导入的人脸，数据库中没有保存过，不替换faceId
        var id = item.faceId
        if (item.faceId == -1) { // 没有图片
            id = newFaceId ?: autoFaceId() // 新的图片
        } else if (item.faceId < FACE_ID_START_VALUE || item.id != -1L) {
            deleteFace(item)
            id = newFaceId ?: autoFaceId()
        }
        // For id 1000000003 this gives /facePic/1000000003.jpg, which compressFaceImg later copies
        // to /sdcard/http/facePic/1000000003.jpg.
        val relPath = "/facePic/$id.jpg"
        // This step returns before the image exists on disk, so the item fields set below describe
        // a file that may still fail to download or compress.
        processFaceImg(path, item.userId, faceMd5, id, relPath,downloadLater)
        item.faceId = id
        item.face = relPath
        item.faceMd5 = faceMd5
        if (downloadLater){
            // processFaceImg skips http downloads when downloadLater is set, so the source path is
            // kept on the item instead.
            item.download = path
        }
        // Registering the id here is what makes autoFaceId skip it on the next allocation.
        PersonHelper.addFaceSet(id)
        return true
    }





    /**
     * Paths starting with http are downloaded first and any other path is compressed as a local
     * file. A download error is only logged and the item keeps its new face fields.
     */
    private fun processFaceImg(path: String, userId: String, faceMd5: String, faceId: Int, facePath: String, downloadLater: Boolean = false) {
        if (path.startsWith("http")) {
            if(downloadLater) return
            CloudHelper.downloadFaceImg(userId, path, object : DownloadCallback {
                override fun success(result: DownloadResult) {
                    compressFaceImg(result.savePath, userId, faceMd5, faceId, facePath)
                }

                override fun error(error: DownloadError) {
                    LogUtils.i(TAG, "processFaceImg $userId error = ${error.message}")
                }
            })
        } else {
            compressFaceImg(path, userId, faceMd5, faceId, facePath)
        }
    }



    private fun compressFaceImg(path: String, userId: String, faceMd5: String, faceId: Int, facePath: String) {
        LogUtil.i(TAG, "processFaceImg compressFaceImg $faceId facePath = $facePath userId = $userId")

        // Compression starts on the shared fixed pool, and onSuccess submits a second task to the
        // same pool for the copy and the request.
        ThreadUtil.mCompressFaceFixedThreadPool.execute(Runnable {
            utils.luban(SysTalk.mContext, path, COMPRESS_FACE_PIC_DIR, object : OnCompressListener {
                override fun onStart() {
                    LogUtil.i(TAG, "luban onStart = $faceId")
                    LogUtil.e("Thread","onStart ${Thread.currentThread().id}")
                }

                override fun onSuccess(file: File) {
                    LogUtil.e(TAG,"onSuccess Thread ${Thread.currentThread().id}")
                    ThreadUtil.mCompressFaceFixedThreadPool.execute(Runnable {
                        LogUtil.e(TAG,"onSuccess1 Thread ${Thread.currentThread().id}")
                        // The compressed file is copied to the path stored in item.face, while the
                        // request below refers to the compressed file itself.
                        utils.copyFileTo(file.absolutePath, FACE_PIC_DIR + facePath)
                        val p = dxml()
                        val req = AsyncDmsg()
                        p.setInt("/params/id", faceId)
                        p.setInt("/params/uid", 0)
                        p.setInt("/params/rid", 0)
                        p.setInt("/params/black", 0)
                        p.setText("/params/url", file.absolutePath)
                        req.to("/face/ex/jpeg", p.toString())
                        try {
                            // The pause holds this pool thread for 500 ms after the request before
                            // the source image at path is deleted.
                            Thread.sleep(500)
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                        }
                        // This deletes the input image whether it was downloaded or passed in as a
                        // local file.
                        utils.removeFile(path)
                    })
                }

                // On failure nothing is copied or sent, and no other state is touched.
                override fun onError(e: Throwable) {
                    LogUtils.i(TAG, "luban onError = $faceId")
                    LogUtils.i(TAG, "luban onError = ${e.message}")
                }
            })
        })

    }




    /**
     * When verifyFace is false after compression, the method returns inside the first try block,
     * so nothing is copied or sent and DownloadFacePicHelper is not updated. Unlike
     * compressFaceImg, it never deletes the source image.
     */
    suspend fun compressFaceImgInCoroutine(path: String, userId: String, faceMd5: String, faceId: Int, facePath: String,downloadLater: Boolean = false) {
        LogUtil.i(TAG, "processFaceImg compressFaceImg $faceId  userId = $userId")
        try {
            val file = compressFaceImgInCoroutine(path)
            if(!PersonHelper.verifyFace(userId, faceId, faceMd5)) return

            utils.copyFileTo(file.absolutePath, FACE_PIC_DIR + facePath)
            val p = dxml()
            val req = AsyncDmsg()
            p.setInt("/params/id", faceId)
            p.setInt("/params/uid", 0)
            p.setInt("/params/rid", 0)
            p.setInt("/params/black", 0)
            p.setText("/params/url", file.absolutePath)
            req.to("/face/ex/jpeg", p.toString())
            // delay suspends the coroutine for 500 ms instead of blocking a thread the way
            // Thread.sleep does.
            delay(500)
        } catch (e: Exception) {
            LogUtil.i(TAG, "luban onError = ${e.message}")
            return
        }
        try{
            // The user is dropped from DownloadFacePicHelper in every case. Only deferred
            // downloads also call processUserByFace and checkDownloadPicMap, and failures here are
            // just logged.
            DownloadFacePicHelper.remove(userId)
            if(downloadLater){
                PersonHelper.processUserByFace(userId, faceId, faceMd5, facePath)
                DownloadFacePicHelper.checkDownloadPicMap()
            }
        } catch (e: Exception) {
            LogUtil.i(TAG, "luban onError = ${e.message}")
        }
    }

    /**
     * Turns luban's callbacks into a suspend call: onSuccess resumes with the compressed file and
     * onError rethrows the error at the caller.
     */
    private suspend fun compressFaceImgInCoroutine(path: String): File {
        return suspendCoroutine { continuation ->
            utils.luban(SysTalk.mContext, path, COMPRESS_FACE_PIC_DIR, object : OnCompressListener {
                override fun onStart() {
                    LogUtil.e("Thread","onStart ${Thread.currentThread().id}")
                }

                override fun onSuccess(file: File) {
                    LogUtil.e(TAG,"onSuccess Thread ${Thread.currentThread().id}")
                    continuation.resume(file)
                }

                override fun onError(e: Throwable) {
                    LogUtil.i(TAG, "luban onError = ${e.message}")
                    continuation.resumeWithException(e)
                }
            })
        }
    }

    /**
     * Scans upward linearly for the first id that hadFaceId reports as free. If 1000000000 and
     * 1000000001 are taken, it returns 1000000002. It does not reserve the id; addFace does that
     * through addFaceSet.
     */
    private fun autoFaceId(): Int {
        var id = FACE_ID_START_VALUE
        while (PersonHelper.hadFaceId(id)) {
            id++
        }
        return id
    }

    /**
     * The registration is deleted with a uid of -1 sent as 0, but the item.id delete passes
     * item.uid unchanged. All five fields are reset afterwards and the method always returns true.
     */
    fun deleteFace(item: PersonItem): Boolean {
        if (item.faceId != -1) {
            val uid = if (item.uid == -1) 0 else item.uid
            deleteFace(item.faceId.toString(), uid)
            PersonHelper.removeFaceSet(item.faceId)
            DownloadFacePicHelper.remove(item.userId)
        }
        if (!TextUtils.isEmpty(item.face)) {
            utils.deleteSingleFile(FACE_PIC_DIR + item.face)
        }
        if (item.id != -1L) {
            deleteFace(item.id.toString(), item.uid)
        }
        item.faceId = -1
        item.face = ""
        item.faceMd5 = ""
        item.id = -1L
        item.uid = -1
        return true
    }

    /**
     * The id is sent as text together with the uid in the XML params on /face/ex/del.
     */
    fun deleteFace(id: String, uid: Int) {
        val p = dxml()
        val req = dmsg()
        p.setText("/params/id", id)
        p.setInt("/params/uid", uid)
        req.to("/face/ex/del", p.toString())
    }

    fun deleteAllFace() {
        val req = dmsg()
        // The clear request is sent with no parameters.
        req.to("/face/local/clear", null)
    }

    fun removeDownloadFolder() {
        clearOrCreateFolder(DOWNLOAD_FACE_PIC_DIR)
    }

    fun removeCompressFolder() {
        clearOrCreateFolder("$COMPRESS_FACE_PIC_DIR/")
    }

    /**
     * An existing directory is handed to removeFolder and the method returns without calling
     * mkdirs. A plain file at the path is deleted, and then the directory tree is created.
     */
    private fun clearOrCreateFolder(dirPath: String) {
        val f = File(dirPath)
        if (f.isDirectory) {
            utils.removeFolder(dirPath)
            return
        }
        if (f.exists()) {
            f.delete()
        }
        f.mkdirs()
    }

    fun removeAddFolder() {
        utils.removeFolder(LOCAL_ADD_FACE_PIC_DIR)
    }

    /**
     * The timestamp is only set while it is still 0. Non-touch devices always set it, and touch
     * devices only do so when PortHomeActivity.canShowOk() is true.
     */
    fun refreshErrorFaceTs() {
        if (FaceLabel.mFaceTs == 0L && !Constants.isTouch) {
            FaceLabel.mFaceTs = System.currentTimeMillis()
        } else if (FaceLabel.mFaceTs == 0L && Constants.isTouch && PortHomeActivity.canShowOk()) {
            FaceLabel.mFaceTs = System.currentTimeMillis()
        }
    }
}
