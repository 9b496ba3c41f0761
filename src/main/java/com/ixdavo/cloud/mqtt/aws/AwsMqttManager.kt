/*
 * Keeps one AWS IoT MQTT client for the process and moves it through init, connect, subscribe and
 * publish. It also queues topics and messages that arrive before the link is ready. init builds an
 * AwsMqttImpl with an init callback. When init succeeds, that callback sets isInitSuccess and
 * calls connect. When the connection succeeds, the connect callback sets isConnected, subscribes
 * the device and project topics and reports stored offline visitor records. A subscription success
 * records its topic, and once checkSubscribeAll holds, the queued publish map is flushed. The
 * subscribed list, pending-subscribe list and pending-publish map are shared state guarded by the
 * object's monitor; close and disconnect clear them and drop the client.
 */
package com.ixdavo.cloud.mqtt.aws

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.amazonaws.mobileconnectors.iot.AWSIotMqttSubscriptionStatusCallback
import com.ixdavo.base.utils.GsonUtil
import com.ixdavo.base.utils.LogUtil
import com.ixdavo.cloud.entity.MqttConf
import com.ixdavo.cloud.entity.ack.VisitorInfo
import com.ixdavo.cloud.entity.ack.VisitorInfoEntity
import com.ixdavo.cloud.global.MqttSubscribeTopicGlobal
import com.ixdavo.cloud.listener.MessageArrivedCallback
import com.ixdavo.cloud.mqtt.CommonMqttManager
import com.ixdavo.cloud.mqtt.callback.ICloudCallback
import com.ixdavo.cloud.mqtt.callback.StateCallback
import com.ixdavo.cloud.password.TempQRCodeManager

object AwsMqttManager {
    val TAG = AwsMqttManager::class.java.simpleName
    /**
     * Current client; it is null before init and after close, or after a disconnect that was
     * forced or made while connected, and most methods then do nothing.
     */
    private var mAwsMqtt: AwsMqttImpl? = null
    private var mCloudCallback: ICloudCallback? = null

    //所有已订阅的topic list
    private val mHadSubscribeTopicNameList = ArrayList<String>()

    //需要订阅的topic list（处理一开始mqtt还没有连接上的情况）
    private val mNeedSubscribeMap = ArrayList<String>()

    //需要发送到订阅的消息(处理一开始mqtt还没有连接上的情况)
    private val mNeedPublishMap = HashMap<String, String>()
    /**
     * Handler given to the client when a topic is subscribed; while it is null, subscribe2 returns
     * without subscribing or queueing.
     */
    private var mMessageArrivedCallback: MessageArrivedCallback? = null
    /**
     * Set true by init success, and set false by init error, close, and EOF, timeout or key store
     * connect errors.
     */
    var isInitSuccess: Boolean = false

    //MQTT初始化成功回调
    private var mMqttInitStatusCallback: StateCallback? = null

    //MQTT连接回调
    private var mMqttConnectStatusCallback: StateCallback? = null

    // mqtt是否已连接
    @Volatile
    var isConnected: Boolean = false


    /**
     * Receives onConnectSuccess after each successful connect.
     */
    fun setCloudCallback(callback: ICloudCallback) {
        this.mCloudCallback = callback
    }

    /**
     * Does nothing for a null or empty clientId. Any existing client is force-disconnected first,
     * and the connection itself is started by the init callback, not here.
     */
    @Synchronized
    fun init(context: Context, clientId: String?) {
        if (!clientId.isNullOrEmpty()) {
            if (mAwsMqtt != null) {
                Log.w(TAG, "init: disconnect existing mqtt before recreate")
                disconnect(true)
            }

            mAwsMqtt = AwsMqttImpl()
            createMqttInitStatusCallback()
            mAwsMqtt?.setStateCallback(mMqttInitStatusCallback)
            mAwsMqtt?.initMqtt(context, clientId)
        }
    }

    /**
     * Builds a new connect callback on every call and installs it before connecting; without a
     * client from init this does nothing.
     */
    fun connect() {
        Log.i(TAG, "mqtt start connect 112222")

        createMqttConnectStatusCallback()
        mAwsMqtt?.setConnectCallback(mMqttConnectStatusCallback)
        mAwsMqtt?.connect(null)
    }

    /**
     * Unlike disconnect, this resets the flags and clears the lists even when there is no client.
     * It then sleeps 500 ms while still holding the object's lock, so other synchronized calls
     * wait as well.
     */
    @Synchronized
    fun close(forceClose: Boolean = false) {
        Log.d(
            TAG,
            "close: isInitSuccess:${this.isInitSuccess}   isConnected:${this.isConnected}   forceClose:${forceClose}   ${
                Log.getStackTraceString(
                    Throwable()
                )
            }"
        )

        // Any existing client is disconnected, whatever its init or connection state.
        // The state below is reset either way.
        if (mAwsMqtt != null) {
            LogUtil.e(TAG, "close1")
            disconnect(true)
        }

        mAwsMqtt?.setConnectCallback(null)
        mAwsMqtt?.setStateCallback(null)
        mAwsMqtt?.setMessageArrivedCallback(null)
        mHadSubscribeTopicNameList.clear()
        mNeedSubscribeMap.clear()
        mNeedPublishMap.clear()
        mAwsMqtt = null
        this.isConnected = false
        this.isInitSuccess = false

        LogUtil.e(TAG, "close2")
        try {
            Thread.sleep(500)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    /**
     * Without force, it acts only while isConnected is true. Queued topics and messages are
     * dropped rather than carried to the next connection, and callbacks are cleared on the client
     * before its disconnect is called.
     */
    @Synchronized
    fun disconnect(forceDisconnect: Boolean = false) {
        if (mAwsMqtt == null) {
            return
        }
        if (forceDisconnect || this.isConnected) {
            this.isConnected = false
            mHadSubscribeTopicNameList.clear()
            mNeedSubscribeMap.clear()
            mNeedPublishMap.clear()
            mAwsMqtt!!.setConnectCallback(null)
            mAwsMqtt!!.setStateCallback(null)
            mAwsMqtt!!.setMessageArrivedCallback(null)
            mAwsMqtt!!.disconnect()

            mAwsMqtt = null
        }
    }

    /**
     * Runs on each connect success; the project topic is added only while MqttConf.is_deleted is
     * 0.
     */
    fun subscribeAll() {
        subscribe2(MqttSubscribeTopicGlobal.toDeviceMessageMac)
        if (MqttConf.is_deleted == 0) {
            subscribe2(MqttConf.project_topic_name)
        }
    }

    /**
     * Removes the project topic from the client and from both the subscribed and pending lists.
     */
    fun unSubscribeProjectTopic() {
        unSubscribe(MqttConf.project_topic_name)
    }

    fun subscribeProjectTopic() {
        if (MqttConf.is_deleted == 0) {
            subscribe2(MqttConf.project_topic_name)
        }
    }

    /**
     * Empty names and topics already confirmed are skipped. If the client is connected, it
     * subscribes and updates the state in the status callbacks; if not, the name goes into the
     * pending-subscribe list.
     */
    @Synchronized
    fun subscribe2(topicName: String) {
        if (TextUtils.isEmpty(topicName) || mHadSubscribeTopicNameList.contains(topicName)) {
            return
        }

        Log.i(TAG, "mqtt subscribe topic:$topicName")

        val awsMqtt = this.mAwsMqtt ?: return
        if (awsMqtt.isConnected()) {
            val callback = mMessageArrivedCallback ?: return
            mAwsMqtt?.setMessageArrivedCallback(callback)
            mAwsMqtt?.subscribe(
                topicName,
                object : AWSIotMqttSubscriptionStatusCallback {
                    override fun onSuccess() {
                        Log.w(TAG,
                            "subscribeToTopic onSuccess topic : ${topicName}" + "     mqttManager:"
                        )
                        // Takes the same monitor as the synchronized methods before touching the
                        // shared lists.
                        synchronized(AwsMqttManager) {
                        mHadSubscribeTopicNameList.add(topicName)

                        // Flushes the queue only when every required topic is confirmed. With
                        // is_deleted 0 and a project topic set, the first of the two successes
                        // finds checkSubscribeAll false and the second one flushes.
                        if (checkSubscribeAll() && null != mAwsMqtt) {
                            if (null != mAwsMqtt && mAwsMqtt!!.isConnected()) {
                                if (mNeedPublishMap.size > 0) {
                                    //mqtt之前还没有连接上,之前需要publish的消息
                                    for (msg in mNeedPublishMap.entries) {
                                        // Each entry goes through publish, which sends only while
                                        // the client reports connected; the map is cleared
                                        // afterwards either way.
                                        publish(msg.key, msg.value)
                                    }
                                    mNeedPublishMap.clear()
                                }
                            }
                        }
                        }
                    }

                    override fun onFailure(exception: Throwable) {
                        Log.e(
                            TAG,
                            "subscribeToTopic onFailure topic : ${topicName}" + " msg :${exception}"
                        )
                        // Removing the failed topic lets a later subscribe2 call try it again.
                        synchronized(AwsMqttManager) { mHadSubscribeTopicNameList.remove(topicName) }
                    }
                })
        } else {
            //mqtt之前还没有连接上,放入到需要订阅的list中
            mNeedSubscribeMap.add(topicName)
        }
    }

    /**
     * True when the device topic is confirmed and, if is_deleted is 0 and the project topic name
     * is non-empty, the project topic is confirmed too. isSubscribeAll2 is always true and only
     * shows up in the log.
     */
    fun checkSubscribeAll(): Boolean {
        val isSubscribeAll1 =
            mHadSubscribeTopicNameList.contains(MqttSubscribeTopicGlobal.toDeviceMessageMac)
        val isSubscribeAll2 = true
        var isSubscribeAll0 = true
        if (MqttConf.is_deleted == 0 && !TextUtils.isEmpty(MqttConf.project_topic_name)) {
            isSubscribeAll0 = mHadSubscribeTopicNameList.contains(MqttConf.project_topic_name)
        }

        LogUtil.d(
            TAG,
            "checkSubscribeAll  : ${isSubscribeAll1}${isSubscribeAll2}${isSubscribeAll0}" + " "
        )
        return isSubscribeAll1 && isSubscribeAll0
    }

    /**
     * Works on a copy because unSubscribe removes entries from the subscribed list, which would
     * break iteration over the list itself.
     */
    fun unSubscribeAll() {
        val removeTopicList = ArrayList<String>()

        removeTopicList.addAll(mHadSubscribeTopicNameList)
        for (topicName in removeTopicList) {
            unSubscribe(topicName)
        }
    }

    /**
     * Removes the topic from the local lists even when there is no client.
     */
    private fun unSubscribe(topicName: String) {
        Log.i(TAG, "unSubscribe topic:$topicName")
        mAwsMqtt?.unSubscribe(topicName)
        mHadSubscribeTopicNameList.remove(topicName)

        if (mNeedSubscribeMap.contains(topicName)) {
            mNeedSubscribeMap.remove(topicName)
        }
    }

    /**
     * Sends at once only when the client is connected, isConnected is set and all required topics
     * are confirmed. Otherwise the JSON is queued by topic, so a newer message replaces an older
     * queued one for the same topic. Nothing is queued when there is no client.
     */
    @Synchronized
    fun prePublish2(topicName: String, message: Any) {
        if (mAwsMqtt == null) {
            return
        }
        if (mAwsMqtt!!.isConnected()
            && (this.isConnected && checkSubscribeAll())
        ) {
            LogUtil.i(TAG, "mqtt publish topic:$topicName : $message")
            if (mAwsMqtt == null) {
                return
            }
            mAwsMqtt!!.publish(topicName, GsonUtil.toJson(message))
        } else {
            LogUtil.i(TAG, "mqtt noConnected publish topic:$topicName : $message")
            //mqtt之前还没有连接上
            mNeedPublishMap[topicName] = GsonUtil.toJson(message)
        }
    }

    /**
     * Strings are sent unchanged and other objects as Gson JSON; without a connected client the
     * message is dropped, not queued.
     */
    fun publish2(topicName: String, message: Any) {
        if (mAwsMqtt?.isConnected() == true) {
            LogUtil.i(TAG, "mqtt___publish2_____topicName_______$topicName")
            LogUtil.i(TAG, "mqtt___publish2_____msg________$message")
            if (message is String) {
                mAwsMqtt?.publish(topicName, message)
            } else {
                mAwsMqtt?.publish(topicName, GsonUtil.toJson(message))
            }
        }
    }

    /**
     * Sends the string unchanged only while the client is connected; the queue flush uses this.
     */
    fun publish(topicName: String, msg: String) {
        if (mAwsMqtt?.isConnected() == true) {
            Log.i(TAG, "mqtt___publish____________topicName____________________$topicName")
            Log.i(TAG, "mqtt___publish____________msg__________________________$msg")
            mAwsMqtt?.publish(topicName, msg)
        }
    }

    fun setMessageArrivedCallback(messageArrivedCallback: MessageArrivedCallback?) {
        mMessageArrivedCallback = messageArrivedCallback
    }

    fun clearAllIotKeystore() {
        mAwsMqtt?.clearAllIotKeystore()
    }

    /**
     * On success, marks the link connected, subscribes, notifies the cloud callback, then reports
     * offline visitor records and clears them.
     */
    private fun createMqttConnectStatusCallback() {
        mMqttConnectStatusCallback = object : StateCallback {
            override fun onSuccess() {
                Log.i(
                    TAG,
                    "mqtt connect onSuccess ${this.hashCode()}" + "   " + Log.getStackTraceString(
                        Throwable()
                    )
                )
                isConnected = true
                subscribeAll() // connect成功就订阅所有topic
                if (mCloudCallback != null) {
                    mCloudCallback!!.onConnectSuccess()
                }

                // 查询离线访客记录
                val visitorInfoList: ArrayList<VisitorInfo> =
                    TempQRCodeManager.offlineVisitor
                Log.e(TAG, "visitor:${visitorInfoList}")
                // Visitor records are reported only when some exist, and they are cleared right
                // after the report call.
                if (visitorInfoList.isNotEmpty()) {
                    val info = VisitorInfoEntity(visitor = visitorInfoList)
                    CommonMqttManager.reportVisitorInfo(info)

                    TempQRCodeManager.clearOffLineVistor()
                }
            }

            override fun onError(msg: String?) {
                // On EOF or socket timeout, teardown runs on a new thread. The captured client is
                // disconnected, and after 200 ms the flags and subscriptions are reset only if
                // that client is still current, so a client made by a later init is left
                // untouched.
                if (msg?.endsWith("java.io.EOFException") == true ||
                    msg?.endsWith("java.net.SocketTimeoutException") == true
                ) {
                    val client = mAwsMqtt
                    Thread(Runnable {
                        client?.disconnect()
                        try {
                            Thread.sleep(200)
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                        }
                        synchronized(AwsMqttManager) {
                            if (mAwsMqtt === client) {
                                isInitSuccess = false
                                isConnected = false
                                unSubscribeAll()
                            }
                        }
                    }).start()
                    LogUtil.i(TAG, "mqtt connect onError java.io.EOFException")
                } else if (msg?.contains("keyStore is null") == true) {
                    LogUtil.d(TAG, "mqtt connect onError. keyStore is null")
                    isInitSuccess = false
                    isConnected = false
                    unSubscribeAll()
                } else {
                    isConnected = false
                    unSubscribeAll()
                }
                Log.i(
                    TAG,
                    "mqtt connect onError hashCode:${this.hashCode()}   $msg   ${
                        Log.getStackTraceString(
                            Throwable()
                        )
                    }"
                )
            }
        }
    }

    /**
     * Init success sets isInitSuccess and starts connect, which is how init leads to a connection;
     * on error only the flag is cleared and nothing retries here.
     */
    private fun createMqttInitStatusCallback() {
        mMqttInitStatusCallback = object : StateCallback {
            override fun onSuccess() {
                Log.i(
                    TAG,
                    "initMqtt onSuccess ${this.hashCode()}" + "   " + Log.getStackTraceString(
                        Throwable()
                    )
                )
                isInitSuccess = true
                connect()
            }

            override fun onError(msg: String?) {
                Log.i(
                    TAG,
                    "initMqtt onError   ${this.hashCode()}" + "   " + Log.getStackTraceString(
                        Throwable()
                    )
                )
                isInitSuccess = false
            }
        }
    }
}
