/*
 * Manages one MQTT client session by wrapping the PahoMqttImpl held in mPahoMqttImpl, and tracks
 * which topics are subscribed and which payloads are waiting to be sent. init builds the client,
 * installs the message callback and then connects. When the client reports connectComplete, the
 * manager marks itself connected and subscribes to the device topic, plus the project topic unless
 * the project is marked deleted. Each successful subscription is recorded, and once
 * checkSubscribeAll finds every required topic, the payloads queued by prePublish2 are flushed.
 * Losing the connection drops all subscriptions, so queuing resumes until the next
 * connectComplete.
 */
package com.ixdavo.cloud.mqtt.paho

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.ixdavo.base.utils.GsonUtil
import com.ixdavo.base.utils.LogUtil
import com.ixdavo.cloud.entity.MqttConf
import com.ixdavo.cloud.global.MqttSubscribeTopicGlobal
import com.ixdavo.cloud.listener.MessageArrivedCallback
import com.ixdavo.cloud.mqtt.callback.ICloudCallback
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttMessage
import java.util.Collections

object PahoMqttManager {
    internal val TAG = PahoMqttManager::class.java.simpleName

    /**
     * Listener for the result of doClientConnection; connect rebuilds it on every call.
     */
    private var mClientConnectCallback: IMqttActionListener? = null

    /**
     * Written from Paho callback threads in connectComplete, connectionLost and the connect
     * listener, and read on caller threads, hence volatile. It holds the manager's own view,
     * separate from the client's isConnected.
     */
    @Volatile
    var isConnected = false
    /**
     * Becomes true once init has built a client, before any connection succeeds; only close resets
     * it.
     */
    var isInitSuccess = false
    /**
     * Topics whose subscribe call succeeded; it is a synchronized list because subscribe onFailure
     * and unSubscribe change it outside the object lock.
     */
    internal val mHadSubscribeTopicNameList: MutableList<String> =
        Collections.synchronizedList(mutableListOf<String>())
    /**
     * Topics requested while the client was not connected; unSubscribe removes entries and
     * disconnect and close clear it.
     */
    private val mNeedSubscribeMap = mutableListOf<String>()
    /**
     * Pending payloads keyed by topic, so a later prePublish2 to the same topic replaces the
     * earlier JSON: queuing 1 then 2 on topic a leaves only 2 to send.
     */
    internal val mNeedPublishMap = HashMap<String, String>()

    private var mCloudCallback: ICloudCallback? = null
    fun setCloudCallback(callback: ICloudCallback) {
        mCloudCallback = callback
    }

    @Synchronized
     fun init(context: Context, clientId: String?) {
        // A null or empty id returns before any client is built, leaving the previous client and
        // its state untouched.
        if (clientId.isNullOrEmpty()) {
            LogUtil.e(TAG, "init: clientId is null.")
            return
        }

        // Re-init tears down the old client first; disconnect(true) also clears the subscription
        // and publish bookkeeping.
        if (mPahoMqttImpl != null) {
            Log.w(TAG, "init: disconnect existing mqtt before recreate")
            disconnect(true)
        }

        mPahoMqttImpl = PahoMqttImpl()

        mPahoMqttImpl?.init(
            context,
            MqttConf.customer_endpoint,
            clientId,
            MqttConf.username,
            MqttConf.password
        )
        // The message callback is installed before connect so that the first connectComplete,
        // which starts the subscriptions, is delivered.
        createMqttCallback()
        mqttCallback?.let { mPahoMqttImpl?.setMqttCallback(it) }

        isInitSuccess = true
        connect()
    }

    internal var mPahoMqttImpl: PahoMqttImpl? = null
    fun connect() {
        // A fresh connect listener is made each time and handed to the client before the
        // connection attempt.
        createClientConnectCallback()
        mPahoMqttImpl?.setMqttConnectCallback(mClientConnectCallback)
        mPahoMqttImpl?.doClientConnection()
    }

    @Synchronized
    fun close(forceClose: Boolean = false) {
        Log.d(
            TAG,
            "close: isInitSuccess:$isInitSuccess" + "   isConnected:${isConnected}   forceClose:$forceClose"
        )
        // Disconnects whenever a client exists, and the state below is reset in every case.
        if (mPahoMqttImpl != null) {
            LogUtil.e(TAG, "close1")
            disconnect(true)
        }
        mPahoMqttImpl?.setMqttCallback(null)
        mPahoMqttImpl?.setMqttConnectCallback(null)
        mHadSubscribeTopicNameList.clear()
        mNeedSubscribeMap.clear()
        mNeedPublishMap.clear()
        mPahoMqttImpl = null
        isConnected = false
        isInitSuccess = false
        LogUtil.e(TAG, "close2")
        // Blocks the caller for 500 ms while still holding the object lock, so other synchronized
        // calls on the manager wait as well.
        try {
            Thread.sleep(500)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    @Synchronized
    fun disconnect(forceDisconnect: Boolean = false) {
        if (mPahoMqttImpl == null) return
        // Without force, nothing happens unless the manager believes it is connected. Queued
        // publishes are discarded, not sent.
        if (forceDisconnect || isConnected) {
            isConnected = false
            mHadSubscribeTopicNameList.clear()
            mNeedSubscribeMap.clear()
            mNeedPublishMap.clear()
            mPahoMqttImpl?.disconnect()
            mPahoMqttImpl?.setMqttCallback(null)
            mPahoMqttImpl?.setMqttConnectCallback(null)
            mPahoMqttImpl = null
        }
    }

    @Synchronized
    fun prePublish2(topic: String, payload: Any) {
        mPahoMqttImpl?.let {
            // Sends at once only when the client, the manager flag and the required subscriptions
            // all agree; otherwise the payload is serialized and queued. With no client, the
            // payload is dropped.
            if (it.isConnected && isConnected && checkSubscribeAll()) {
                LogUtil.i(TAG, "mqtt publish topic:$topic : $payload")
                publish(topic, GsonUtil.toJson(payload))
            } else {
                LogUtil.i(TAG, "mqtt noConnected publish topic:$topic : $payload")
                val payloadJson = GsonUtil.toJson(payload)
                mNeedPublishMap[topic] = payloadJson
            }
        }
    }

    /**
     * Unlike prePublish2, this checks only the client's connection, ignores subscription state and
     * never queues, so an offline payload is lost.
     */
    fun publish2(topic: String, payload: Any) {
        val it = mPahoMqttImpl
        if (it == null || !it.isConnected) return

        LogUtil.i(TAG, "mqtt___publish2_____topicName_______$topic")
        LogUtil.i(TAG, "mqtt___publish2_____msg________$payload")

        // A String payload is sent as is; anything else is turned into JSON by GsonUtil first.
        if (payload is String) {
            mPahoMqttImpl?.publish(topic, payload, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    LogUtil.i(TAG, "publish2 onSuccess $topic ")
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    LogUtil.i(TAG, "publish2 onFailure $topic    exception:$exception")
                }
            })
        } else {
            mPahoMqttImpl?.publish(topic, GsonUtil.toJson(payload), object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    LogUtil.i(TAG, "publish2 onSuccess $topic ")
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    LogUtil.i(TAG, "publish2 onFailure $topic    exception:$exception")
                }
            })
        }
    }

    fun subscribeAll() {
        // 订阅本设备mac地址对应的消息主题
        subscribe2(topicName = MqttSubscribeTopicGlobal.toDeviceMessageMac)
        // An is_deleted value of 0 means the project topic is still required; any other value
        // skips it.
        if (MqttConf.is_deleted == 0) {
            subscribe2(topicName = MqttConf.project_topic_name)
        }
    }

    @Synchronized
    fun subscribe2(topicName: String) {
        // Blank topics and topics already recorded as subscribed are ignored; with no client,
        // nothing happens.
        if (TextUtils.isEmpty(topicName) || mHadSubscribeTopicNameList.contains(topicName)) return
        mPahoMqttImpl?.let {
            if (it.isConnected) {
                Log.i(TAG, "mqtt subscribe topic:${topicName}")
                mPahoMqttImpl?.subscribe(topicName, object : IMqttActionListener {
                    override fun onSuccess(asyncActionToken: IMqttToken?) {
                        LogUtil.d(TAG, "subscribe onSuccess: ${asyncActionToken?.topics}")
                        // Takes the same lock as the synchronized methods, because this runs on a
                        // Paho thread while prePublish2 may be writing mNeedPublishMap.
                        synchronized(PahoMqttManager) {
                        mHadSubscribeTopicNameList.add(topicName)
                        // The flush waits for the last required subscription: if the device topic
                        // succeeds while the project topic is still missing, nothing is sent yet.
                        if (!checkSubscribeAll())
                            return
                        mPahoMqttImpl?.let {
                            if (it.isConnected && mNeedPublishMap.size > 0) {
                                for (msg in mNeedPublishMap) {
                                    publish(msg.key, msg.value)
                                }
                                // Cleared after the loop, so each queued payload is handed to
                                // publish once, even if its delivery later fails.
                                mNeedPublishMap.clear()
                            }
                        }
                        }
                    }

                    override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                        LogUtil.d(
                            TAG, "subscribe onFailure: ${asyncActionToken?.topics}" +
                                    "   $exception"
                        )
                        // Removing a failed topic keeps checkSubscribeAll false, so publishes stay
                        // queued.
                        mHadSubscribeTopicNameList.remove(topicName)
                    }
                })
            } else {
                mNeedSubscribeMap.add(topicName)
            }
        }
    }

    fun checkSubscribeAll(): Boolean {
        val check0 = mHadSubscribeTopicNameList
            .contains(MqttSubscribeTopicGlobal.toDeviceMessageMac);
        val check1 = true;
        // With is_deleted 0 and project topic p, both the device topic and p must be present; with
        // is_deleted 1 or an empty project topic, the device topic alone is enough.
        val check2 =
            if (MqttConf.is_deleted == 0 && !TextUtils.isEmpty(MqttConf.project_topic_name)) {
                mHadSubscribeTopicNameList.contains(MqttConf.project_topic_name)
            } else {
                true
            };
        LogUtil.d(TAG, "checkSubscribeAll  : $check0$check1$check2 ")
        return check0 && check2;
    }

    fun unSubscribeAll() {
        val removeTopicList = mutableListOf<String>()
        // Iterates over a copy because unSubscribe removes entries from the shared list during the
        // loop.
        removeTopicList.addAll(mHadSubscribeTopicNameList)
        removeTopicList.forEach {
            unSubscribe(it)
        }
    }

    fun unSubscribeProjectTopic() {
        unSubscribe(topicName = MqttConf.project_topic_name)
    }

    fun subscribeProjectTopic() {
        if (MqttConf.is_deleted == 0)
            subscribe2(topicName = MqttConf.project_topic_name)
    }

    private fun unSubscribe(topicName: String) {
        Log.i(TAG, "unSubscribe topic:${topicName}")
        mPahoMqttImpl?.unSubscribe(topicName, object : IMqttActionListener {
            override fun onSuccess(asyncActionToken: IMqttToken?) {
                Log.d(TAG, "unSubscribe onSuccess: $topicName")
            }

            override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                Log.d(
                    TAG,
                    "unSubscribe onFailure: $topicName" + "   exception:$exception"
                )
            }
        })
        // The bookkeeping drops the topic at once, without waiting for the broker's reply.
        mHadSubscribeTopicNameList.remove(topicName)
        if (mNeedSubscribeMap.contains(topicName)) {
            mNeedSubscribeMap.remove(topicName)
        }
    }

    fun publish(topic: String, payload: String) {
        mPahoMqttImpl?.let {
            // Returns silently when offline; the payload is not queued here.
            if (!it.isConnected) return
            Log.d(TAG, "publish: $topic   payload:$payload")
            mPahoMqttImpl?.publish(topic, payload, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    Log.d(TAG, "publish onSuccess: $topic   payload:$payload")
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    Log.d(TAG, "publish onFailure: $topic" + "   exception:$exception")
                }
            })
        }
    }

    private var mMessageArrivedCallback: MessageArrivedCallback? = null
    fun setMessageArrivedCallback(messageArrivedCallback: MessageArrivedCallback?) {
        mMessageArrivedCallback = messageArrivedCallback
    }

    private var mqttCallback: MqttCallback? = null
    private fun createMqttCallback() {
        mqttCallback = object : MqttCallbackExtended {
            override fun messageArrived(topic: String, message: MqttMessage) {
                // Payload bytes are decoded as UTF-8 before they are passed, together with the
                // topic, to the registered MessageArrivedCallback.
                val res = String(message.payload, Charsets.UTF_8)
                val text =
                    "$topic;qos:${message.qos};retained:${message.isRetained}"
                Log.i(TAG, "messageArrived:$res")
                Log.i(TAG, text)
                mMessageArrivedCallback?.onMessageArrived(
                    topic,
                    String(message.payload, Charsets.UTF_8)
                )
            }

            override fun deliveryComplete(token: IMqttDeliveryToken?) {
                Log.i(TAG, "deliveryComplete: ")

            }

            override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                Log.i(TAG, "connectComplete: reconnect：$reconnect" + "    serverURI:$serverURI")
                // The flag is set before subscribeAll and onConnectSuccess run, and
                // connectComplete also fires on reconnects, so the subscriptions are rebuilt after
                // every reconnect.
                isConnected = true
                subscribeAll()
                mCloudCallback?.onConnectSuccess()
            }

            override fun connectionLost(cause: Throwable?) {
                cause?.let { it.printStackTrace() }
                isConnected = false
                // Clearing the subscriptions makes checkSubscribeAll false, so prePublish2 queues
                // until connectComplete subscribes again.
                unSubscribeAll()
                Log.i(TAG, "connectionLost: ${cause?.message}")
            }
        }
    }

    private fun createClientConnectCallback() {
        mClientConnectCallback = object : IMqttActionListener {
            override fun onSuccess(asyncActionToken: IMqttToken?) {
                Log.i(TAG, "mqtt connect onSuccess")
            }

            override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                // After a failed connect attempt, the flag is copied from the client's own state;
                // with no client, it is left as it was.
                mPahoMqttImpl?.let {
                    if (it.isConnected) {
                        isConnected = true
                    } else {
                        isConnected = false
                    }
                }
                Log.i(TAG, "mqtt connect onError $exception")
            }
        }
    }
}
