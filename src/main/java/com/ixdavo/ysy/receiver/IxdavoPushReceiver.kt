/*
 * Handles push messages by looking for the keywords reboot, load and upgrade in the lowercased,
 * trimmed title or content, and acts on the first match. A match triggers a device reboot, a
 * hot-patch query, or the upgrade path. The upgrade path fetches version info over the network,
 * compares it with the installed version code, and downloads the APK into an Apk folder on
 * external storage. It then checks that the APK's signing certificates match this app's before
 * broadcasting the file path. No fields are kept, and the Context is passed down through each
 * callback.
 */
package com.ixdavo.ysy.receiver

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.text.TextUtils

import com.alibaba.sdk.android.push.MessageReceiver
import com.alibaba.sdk.android.push.notification.CPushMessage
import com.android.volley.Response
import com.apkfuns.logutils.LogUtils
import com.ixdavo.ysy.net.DnkApi
import com.ixdavo.ysy.network.Apis
import com.ixdavo.ysy.network.ResponseParser
import com.ixdavo.ysy.utils.SharedPref
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadListener
import com.liulishuo.filedownloader.FileDownloader
import com.taobao.sophix.SophixManager

import org.json.JSONObject

class IxdavoPushReceiver : MessageReceiver() {

    /**
     * If the stored device code appears in the title or content, the checks run in the order
     * reboot, load, upgrade. In every other case, including when no code is stored, load is
     * checked first. Matching is by substring, so content "download" counts as load, and "reboot
     * and load" reboots in the first branch but loads in the second.
     */
    override fun onMessage(context: Context, cPushMessage: CPushMessage?) {
        val deviceCode = SharedPref.getString("key_device_code")
        val title = cPushMessage!!.title.toLowerCase().trim { it <= ' ' }
        val content = cPushMessage.content.toLowerCase().trim { it <= ' ' }
        LogUtils.e("[设备 deviceCode= %s,title = %s,content = %s] ", deviceCode, title, content)

        //单对讲设备
        if (deviceCode != null &&  (title.contains(deviceCode) || content.contains(deviceCode))) {
            if (title.contains("reboot") || content.contains("reboot")) {
                LogUtils.e("[设备= %s,接受aliyun 推送 %s 指令 reboot] ", deviceCode)
                DnkApi.getInstance().rebootSystem(context)
            } else if (title.contains("load") || content.contains("load")) {
                LogUtils.d("[设备= %s,接受aliyun 推送load patch指令，检查下载补丁文件]",deviceCode)
                checkAndLoadedPatch()
            } else if (title.contains("upgrade") || content.contains("upgrade")) {
                LogUtils.d("[设备= %s,接受 后台系统更新apk指令，检查更新apk]",deviceCode)
                getUpgradeVersion(context)
            }
        } else {
        //多个户对讲设备
            when {
                //单个或者多个设备，检查补丁文件
                title.contains("load") || content.contains("load") -> {
                    LogUtils.e("load receiver  start query command")
                    LogUtils.d("[设备接受aliyun 推送load patch指令，检查下载补丁文件] ")
                    checkAndLoadedPatch()
                }
                //重启设备
                title.contains("reboot") || content.contains("reboot") -> {
                    LogUtils.e("reboot receiver reboot")
                    LogUtils.d("[设备接受aliyun 推送reboot 指令，重启设备] ")
                    DnkApi.getInstance().rebootSystem(context)
                }
                //检查更新apk
                title.contains("upgrade") || content.contains("upgrade") -> {
                    getUpgradeVersion(context)
                }
            }
        }
    }

    /**
     * 查询补丁
     */
    private fun checkAndLoadedPatch() {
        SophixManager.getInstance().queryAndLoadNewPatch()
    }

    private fun getUpgradeVersion(context: Context) {
        val url = "http://upgrade.example/api/v1/system/versionInfo?code=talk"
        // The request is asynchronous, so everything after it runs in the listener. Network errors
        // and non-ok responses are only logged.
        Apis.getAppUpgradeVersionInfo(url, Response.Listener { response ->
            LogUtils.d("response = %s", response.toString())
            val r = ResponseParser<JSONObject>(response)
            if (r.isOk) {
                val obj = r.data
                // optString returns an empty string for a missing key, so upgradeApp never
                // receives null from here.
                val code = obj.optString("code")
                val verison = obj.optString("version")
                obj.optString("updateDesc")
                val downloadurl = obj.optString("downloadUrl")
                val downkey = obj.optString("downloadKey")
                LogUtils.e("ysy_info========code=%s,version=%s,downloadurl=%s,downkey=%s", code, verison, downloadurl, downkey)
                upgradeApp(context, code, verison, downloadurl)
            } else {
                LogUtils.e("获取失败")
            }
        }, Response.ErrorListener { error -> LogUtils.d("VolleyError = %s", error) })
    }

    /**
     * Every failed check returns silently apart from a log line. An update proceeds only for the
     * "talk" code name, a strictly higher version and a non-empty URL.
     */
    private fun upgradeApp(context: Context, codeName: String, versionCode: String, downloadUrl: String?) {
        if ("talk" != codeName) return
        var mVersionCode = 0
        val mCurrentVersionCode = getVersionCode(context)

        try {
            // A non-numeric version such as "1.2" leaves mVersionCode at 0. The check below then
            // stops the upgrade, because 0 is never above an installed code of 0 or more. Server
            // "12" against installed 11 proceeds, while 11 against 11 stops.
            mVersionCode = Integer.parseInt(versionCode)
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }

        if (mVersionCode <= mCurrentVersionCode) {
            LogUtils.e("升级版本不高于当前版本 upgradeversion = %d,currentversion = %d", mVersionCode, mCurrentVersionCode)
            return
        }

        if (TextUtils.isEmpty(downloadUrl)) {
            LogUtils.e("appUpgrade 更新下载地址==null,downloadUrl = %s", downloadUrl)
            return
        }

        // setup must run before getImpl is used. Passing true to setPath treats the path as a
        // directory, so the file name comes from the download.
        FileDownloader.setup(context)
        FileDownloader.getImpl().create(downloadUrl)
                .setPath(Environment.getExternalStorageDirectory().toString() + "/Apk", true)
                .setListener(object : FileDownloadListener() {
                    override fun pending(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {
                        LogUtils.e("=====pending=======soFarBytes=" + soFarBytes + "===totalBytes=" + totalBytes)
                    }

                    override fun progress(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {
                        LogUtils.e("=====progress=======soFarBytes=" + soFarBytes + "===totalBytes=" + totalBytes)
                    }

                    override fun completed(task: BaseDownloadTask) {
                        LogUtils.e("=====completed====fileName===" + task.filename + "=====path===" + task.path)
                        LogUtils.e("===发送广播====")
                        // The full path is rebuilt from the same directory given to setPath plus
                        // the task's file name, so it points at the downloaded file.
                        val url = Environment.getExternalStorageDirectory().toString() + "/Apk/" + task.filename
                        LogUtils.e("=====completed====url===" + url)
                        // If the certificates do not match, the file stays on disk and no
                        // broadcast is sent.
                        if (!hasSameSignatures(context, url)) {
                            LogUtils.e("appUpgrade 安装包签名与当前应用不一致, url = %s", url)
                            return
                        }
                        val name = "app-talk"
                        val mode = 1
                        // The broadcast carries the event name, the local APK path, a fixed name
                        // and mode 1. Nothing else runs here after it is sent.
                        val intent = Intent("com.ixdavo.broadcast")
                        intent.putExtra("event", "com.ixdavo.talk.apk.upgrade")
                        intent.putExtra("url", url)
                        intent.putExtra("name", name)
                        intent.putExtra("mode", mode)
                        context.sendBroadcast(intent)
                    }

                    override fun paused(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {
                        LogUtils.e("=====paused=======soFarBytes=" + soFarBytes + "===totalBytes=" + totalBytes)
                    }

                    override fun error(task: BaseDownloadTask, e: Throwable) {
                        LogUtils.e("=====error=======")
                        e.printStackTrace()
                    }

                    override fun warn(task: BaseDownloadTask) {
                        LogUtils.e("=====warn=======")
                    }
                }).start()
    }

    /**
     * Returns false if the archive cannot be parsed, this package is not found, or either
     * signature array is null or empty. Otherwise it compares the sets of certificate strings, so
     * order and duplicates do not matter: archive [A,B] against own [B,A] is true, while [A]
     * against [A,B] is false.
     */
    private fun hasSameSignatures(context: Context, apkPath: String): Boolean {
        val pm = context.packageManager
        val archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES) ?: return false
        val own = try {
            pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            return false
        }
        val archiveSigs = archive.signatures
        val ownSigs = own.signatures
        if (archiveSigs == null || ownSigs == null || archiveSigs.isEmpty() || ownSigs.isEmpty()) return false
        return archiveSigs.map { it.toCharsString() }.toSet() == ownSigs.map { it.toCharsString() }.toSet()
    }

    private fun getVersionCode(mContext: Context): Int {
        var versionCode = 0
        try {
            // If the package lookup fails, the method returns 0, which makes any positive server
            // version look newer in upgradeApp.
            versionCode = mContext.packageManager.getPackageInfo(mContext.packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        } // 获取软件版本号
        return versionCode
    }
}
