package com.ixdavo.model

import android.text.TextUtils
import android.util.Log
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.ixdavo.api.ApiDevent
import com.ixdavo.api.ApiParamException
import com.ixdavo.api.ApiParamType
import com.ixdavo.api.ApiService
import com.ixdavo.api.checkParamTypes
import com.ixdavo.api.getBooleanCompat
import com.ixdavo.api.requireAnyKey
import com.ixdavo.api.requireParams
import com.ixdavo.misc.cloud.CloudHelper
import com.ixdavo.misc.forward.Forward
import com.ixdavo.misc.forward.ForwardHelper
import com.ixdavo.panel.WakeTask
import com.ixdavo.utils.CameraSnapshotUtil
import com.ixdavo.v700.Constants
import com.ixdavo.v700.dmsg
import com.ixdavo.v700.dxml
import com.ixdavo.v700.sys
import com.ixdavo.v700.utils
import java.io.File

/**
 * Each handler branches on the HTTP method. A GET returns a JSONObject, and a successful write
 * returns "". An empty body or an unsupported method returns null, and bad parameters throw
 * ApiParamException.
 */
class ApiServiceImpl : ApiService {
    override fun captureSettings(method: String, paramsStr: String): Any? {
        Log.e("ApiServiceImpl", "captureSettings: $paramsStr")
        if (method == ApiDevent.METHOD_GET) {
            //GET response
            val data = JSONObject()
            // GET returns this fixed URI whether or not a capture has ever run.
            data["resource_uri"] = "/data/packet.pcap"
            return data
        } else if (method == ApiDevent.METHOD_POST) {
            if (TextUtils.isEmpty(paramsStr)) {
                return null
            }
            val obj = JSON.parseObject(paramsStr)
            requireParams(obj, "action" to ApiParamType.INT)

            //POST method
            val action = obj.getInteger("action")

            val req = dmsg()
            val xml = dxml()

            if (action != null && action == 1) {
                xml.setText("/params/cmd", "tcpdump -i eth0 -s 0 -w /sdcard/http/packet.pcap &")
            } else if (action != null && action == 0) {
                xml.setText("/params/cmd", "killall tcpdump &")
            }

            req.to("/upgrade/root/cmd", xml.toString())

            // Only action 0 goes on to the pause below. Action 1 returns at once while tcpdump
            // keeps running in the background.
            if (action == null || action != 0) {
                return ""
            }


            //stop
            try {
                // The pause lets the kill command run before the response goes back.
                Thread.sleep(300)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
            val xml2 = dxml()
            xml2.setText("/params/file_name", "/data/packet.pcap")
            return ""
        }
        return null
    }


    override fun syslogSettings(method: String, paramsStr: String): Any? {
        Log.e("ApiServiceImpl", "syslogSettings: $paramsStr")

        if (method == ApiDevent.METHOD_GET) {
            //GET response
            val data = JSONObject()
            data["resource_uri"] = "/data/logcat.log"
            return data
        } else if (method == ApiDevent.METHOD_POST) {

            if (TextUtils.isEmpty(paramsStr)) {
                return null
            }
            val obj = JSON.parseObject(paramsStr)
            requireParams(obj, "action" to ApiParamType.INT)

            //POST method
            val action = obj.getInteger("action")
            // Unlike captureSettings, any action other than 0 or 1 is rejected here before a
            // command is sent.
            if (action == null || (action != 0 && action != 1)) {
                throw ApiParamException("Invalid action, expect 0 or 1")
            }
            val req = dmsg()
            val xml = dxml()
            if (action == 1) {
                xml.setText("/params/cmd", "logcat -v time -f /sdcard/http/logcat.log &")
            } else {
                xml.setText("/params/cmd", "killall logcat &")
            }
            req.to("/upgrade/root/cmd", xml.toString())
            return ""
        }
        return null
    }


    override fun snapshotSettings(method: String, paramsStr: String): Any? {
        Log.e("ApiServiceImpl", "snapshotSettings: $paramsStr")

        if (method == ApiDevent.METHOD_GET) {
            //GET response
            val data = JSONObject()
            data["resource_uri"] = "/data/snapshot.png"
            return data
        } else if (method == ApiDevent.METHOD_POST) {
            //POST method
            WakeTask.acquire()
            val req = dmsg()
            val xml = dxml()
            xml.setText("/params/cmd", "screencap -p /sdcard/http/snapshot.png &")
            // This returns the result of req.to, while the other handlers return "" on success.
            return req.to("/upgrade/root/cmd", xml.toString())
        }
        return null
    }



    // 画面截屏 - Video Snapshot
    override fun videoSnapshotSettings(method: String, paramsStr: String): Any? {
        Log.e("ApiServiceImpl", "videoSnapshotSettings: $paramsStr")


        if (method == ApiDevent.METHOD_GET) {
            val jsonObj = JSONObject()
            val path = "/var/httpd/data/vi_tmp.jpg"
            val path2 = "/var/vi_tmp.jpg"

            //判断上面的文件是否存在，且大小大于0
            val file = File(path)
            val file2 = File(path2)
            // A non-empty file at either path counts as available. The URI always names the httpd
            // copy, and it is an empty string when neither file has data.
            if ((file.exists() && file.length() > 0) || (file2.exists() && file2.length() > 0)) {
                jsonObj["resource_uri"] = "/data/vi_tmp.jpg"
            } else {
                jsonObj["resource_uri"] = ""
            }
            return jsonObj
        } else if (method == ApiDevent.METHOD_POST) {
            WakeTask.acquire()
            val snapshotUrl = "/var/vi_tmp.jpg"
            val desUrl = "/var/httpd/data/vi_tmp.jpg"

            val snapShotTime = System.currentTimeMillis()
            //优先用 talk安卓截屏
            if (CameraSnapshotUtil.isAllowSnapshot()) {
                CameraSnapshotUtil.startSnapshot(snapshotUrl, snapShotTime)
            } else {
                val message = dmsg()
                message.to("/talk/vi/snapshot", null)
            }

            // The copy runs 2000 ms later on its own thread, so the snapshot has time to be
            // written. The POST returns before this, and a GET sent straight after may still
            // report an empty resource_uri.
            Thread(Runnable {
                try {
                    Thread.sleep(2000)
                } catch (e: InterruptedException) {
                }

                val req = dmsg()
                val xml = dxml()
                xml.setText("/params/cmd", "mkdir -p /var/httpd/data && cp -f ${snapshotUrl} ${desUrl} && chmod 0777 ${desUrl}")
                req.to("/upgrade/root/cmd", xml.toString())
            }).start()

            return ""
        }
        return null
    }

    // sip1 和 sip2 的注册状态
    override fun sipStatusSettings(method: String, paramsStr: String): Any? {
        Log.e("ApiServiceImpl", "sipStatusSettings: $paramsStr")
        if (method == ApiDevent.METHOD_GET) {
            val obj = JSONObject()
            //判断cmsEna 使用不同的值
            if (CloudHelper.isCMSEnable()) {
                // With CMS enabled, the sip2 state is reported as sip1_status and sip2_status is
                // left out.
                obj["sip1_status"] = Constants.sip2State
            } else {
                obj["sip1_status"] = Constants.sipState
                obj["sip2_status"] = Constants.sip2State
            }
            return obj
        } //end of if
        return null
    } //end sipStatusSettings()


    
    // 群转列表中转方式
    override fun ringgroupModeSettings(method: String, paramsStr: String): Any? {
        Log.e("ApiServiceImpl", "ringgroupModeSettings: $paramsStr")
        
        if (method == ApiDevent.METHOD_GET) {
            val obj = JSONObject()
            // In cloud or CMS mode a message object is returned in place of the mode.
            if (CloudHelper.isCloudOrCMSEnable()) {
                obj.put("message", "isCloudOrCMSEnable")
                return obj
            }
            obj["mode"] = sys.panel.forward
            return obj
        } else if (method == ApiDevent.METHOD_POST) {
            if (TextUtils.isEmpty(paramsStr)) {
                return null
            }
            // This check runs before the body is parsed, so in cloud or CMS mode nothing is saved
            // and the body is not validated.
            if (CloudHelper.isCloudOrCMSEnable()) {
                val obj = JSONObject()
                obj.put("message", "isCloudOrCMSEnable")
                return obj
            }
            val obj = JSON.parseObject(paramsStr)
            requireParams(obj, "mode" to ApiParamType.INT)
            val mode = obj.getIntValue("mode")
            //保存方案
            sys.panel.forward = mode
            sys.save(false)
            return ""
        }
        return null
    } //end ringgroupModeSettings()



    // 群转列表
    override fun ringgroupListSettings(method: String, paramsStr: String): Any? {
        Log.e("ApiServiceImpl", "ringgroupListSettings: $paramsStr${"method: "}$method")
        
        if (method == ApiDevent.METHOD_GET) {
            val obj = JSONObject()
            obj.put("cloud_enable", if (CloudHelper.isCloudOrCMSEnable()) 1 else 0)
            obj.put("rule_type", utils.apartmentNoRuleType())
            obj.put("file_name", "/cfg/forward.xml")
            obj.put("forward_mode", sys.panel.forward)

            val listArr = JSONArray()
            val list = ForwardHelper.forwardList
            // "index" is the position in forwardList, and update and delete take this same
            // position.
            for (i in list.indices) {
                val f = list[i]
                val item = JSONObject()
                item["index"] = i
                item["number"] = f.number
                item["bur"] = f.bur
                item["sipAccount"] = f.sipAccount
                listArr.add(item)
            }
            obj["list"] = listArr
            return obj
        } else if (method == ApiDevent.METHOD_POST) {
            if (TextUtils.isEmpty(paramsStr)) return null
            val obj = JSON.parseObject(paramsStr)
            handleRinggroupCreate(obj)
            return ""

        } else if (method == ApiDevent.METHOD_PUT) {
            if (TextUtils.isEmpty(paramsStr)) {
                return null
            }
            val obj = JSON.parseObject(paramsStr)
            handleRinggroupUpdate(obj)
            return ""

        } else if (method == ApiDevent.METHOD_DELETE) {
            if (TextUtils.isEmpty(paramsStr)) {
                return null
            }
            val obj = JSON.parseObject(paramsStr)
            handleRinggroupDelete(obj)
            return ""
        }
        return null
    } //end ringgroupListSettings()

    private fun handleRinggroupCreate(obj: JSONObject) {
        requireParams(obj,
                "number" to ApiParamType.STRING,
                "bur" to ApiParamType.STRING)
        obj.checkParamTypes(
                "sip_account" to ApiParamType.INT,
                "sipAccount" to ApiParamType.INT)

        val number: String = obj.getString("number") ?: ""
        val bur: String? = obj.getString("bur")
        if (bur.isNullOrEmpty()) throw ApiParamException("Missing required parameter(s): bur")

        var sipAccount: Int
        // In cloud or CMS mode the entry always uses SIP account 2, and any account sent in the
        // request is ignored. Otherwise "sip_account" wins over "sipAccount" when both are sent.
        if (CloudHelper.isCloudOrCMSEnable()) {
            sipAccount = 2
        } else {
            if (obj.containsKey("sip_account")) {
                sipAccount = obj.getIntValue("sip_account")
            } else if (obj.containsKey("sipAccount")) {
                sipAccount = obj.getIntValue("sipAccount") //兼容驼峰字段名
            } else {
                sipAccount = 1 //缺省sip1
            }
        }
        // A full list is rejected before add is tried. A non-zero result from add is reported with
        // its code.
        if (ForwardHelper.isMax()) {
            throw ApiParamException("ringgroup list limit reached")
        }
        val ret: Int = ForwardHelper.add(Forward(-1, bur, sipAccount, number))
        if (ret != 0) throw ApiParamException("ringgroup add failed, code=$ret")
    } //end handleRinggroupCreate()

    private fun handleRinggroupUpdate(obj: JSONObject) {
        requireParams(obj,
                "number" to ApiParamType.STRING,
                "index" to ApiParamType.STRING,
                "bur" to ApiParamType.STRING)
        obj.checkParamTypes(
                "sip_account" to ApiParamType.INT,
                "sipAccount" to ApiParamType.INT)

        val number: String = obj.getString("number") ?: ""
        val bur: String? = obj.getString("bur")
        if (bur.isNullOrEmpty()) throw ApiParamException("Missing required parameter(s): bur")
        val indexes: String? = obj.getString("index") //多个值使用;分隔
        if (indexes.isNullOrBlank()) throw ApiParamException("Missing required parameter(s): index")

        var sipAccount: Int
        // Same account rule as for create: cloud or CMS forces 2, then "sip_account", then
        // "sipAccount", then 1.
        if (CloudHelper.isCloudOrCMSEnable()) {
            sipAccount = 2
        } else {
            if (obj.containsKey("sip_account")) {
                sipAccount = obj.getIntValue("sip_account")
            } else if (obj.containsKey("sipAccount")) {
                sipAccount = obj.getIntValue("sipAccount") //兼容驼峰字段名
            } else {
                sipAccount = 1 //缺省sip1
            }
        }
        // Only the first entry of a ";"-separated index list is used, so "3;5" edits entry 3
        // alone. A non-numeric first entry makes toInt throw NumberFormatException, not
        // ApiParamException.
        val index: Int = indexes.split(";")[0].toInt() //暂只支持一个

        // The index must point at an existing entry; for a list of 4, only 0 to 3 are accepted.
        if (index < 0 || index >= ForwardHelper.forwardList.size) {
            throw ApiParamException("Invalid index: $index")
        }

        val ok: Boolean = ForwardHelper.edit(index, Forward(-1, bur, sipAccount, number))
        if (!ok) throw ApiParamException("ringgroup edit failed")
    } //end handleRinggroupUpdate()

    private fun handleRinggroupDelete(obj: JSONObject) {
        requireAnyKey(obj, "all", "index")
        val checkList = arrayOf("all" to ApiParamType.BOOLEAN,
                "index" to ApiParamType.STRING)
        val ok: Boolean
        obj.checkParamTypes(*checkList)
        // When "all" is absent it counts as false, and "index" then becomes required.
        val all: Boolean = if (obj.containsKey("all")) getBooleanCompat(obj, "all") else false
        if (!all) requireParams(obj, "index" to ApiParamType.STRING)
        val indexes: String? = obj.getString("index") //多个值使用;分隔

        // An index of "-1" clears the whole list, the same as all=true. Any other value is passed
        // whole to ForwardHelper.delete, so several ";"-separated indexes can be removed at once.
        if (all || indexes == "-1") {
            ok = ForwardHelper.clear()
        } else {
            ok = if (!indexes.isNullOrBlank()) ForwardHelper.delete(indexes) else false
        }
        if (!ok) throw ApiParamException("ringgroup delete failed")
    }

    /**
     * Alias that hands every method to ringgroupListSettings.
     */
    override fun ringgroupSetting(method: String, paramsStr: String): Any? {
        return ringgroupListSettings(method, paramsStr)
    }


    // 群转列表（群转csv格式文件）
    override fun ringgroupFileSettings(method: String, paramsStr: String): Any? {
        Log.e("ApiServiceImpl", "ringgroupFileSettings: $paramsStr")
        
        if (method == ApiDevent.METHOD_GET) {
            val obj = JSONObject()
            obj["resource_uri"] = ApiCsvExportHelper.exportRingGroup()
            return obj
        } else if (method == ApiDevent.METHOD_POST) {
            if (TextUtils.isEmpty(paramsStr)) {
                return null
            }

            val obj = JSON.parseObject(paramsStr)
            requireParams(obj, "resource_path" to ApiParamType.STRING)
            val srcPath = obj.getString("resource_path")
            // The upload is first copied to a local file named ring_group.csv. A null result means
            // permission was denied or the copy failed, and the import does not run.
            val localPath = stageUploadedFileForImport(srcPath, "ring_group.csv")
            if (localPath == null) {
                throw ApiParamException("permission denied or copy failed: $srcPath")
            }
            //群转列表
            val forward = ForwardHelper.uploadCsvData(localPath)
            Log.e("ApiServiceImpl", "ringgroupFileSettings upload result=$forward path=$localPath")
            // Any non-zero result from uploadCsvData is reported as an error carrying that code.
            if (forward != 0) {
                throw ApiParamException("ringgroup import failed, code=$forward")
            }
            return ""
        }
        return null
    }

}
