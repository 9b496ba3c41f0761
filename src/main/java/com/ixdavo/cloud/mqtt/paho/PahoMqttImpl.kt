/*
 * Wraps a Paho Android MQTT client behind a small connect, publish and subscribe API. init must
 * run first, because it creates the client and the connection options that the other methods read
 * through lateinit fields; before that, most calls throw UninitializedPropertyAccessException.
 * setMqttCallback hands the message callback straight to the client, while the connect listener is
 * only stored until doClientConnection uses it. A TLS socket factory is attached at init only when
 * CommonMqttManager.isEnable() returns true.
 */
package com.ixdavo.cloud.mqtt.paho

import android.content.Context
import android.util.Log

import com.ixdavo.cloud.mqtt.CommonMqttManager
import com.ixdavo.cloud.utils.http.NoSSLSocketUtil

import org.eclipse.paho.android.service.MqttAndroidClient
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage

class PahoMqttImpl {
    private val TAG = javaClass.simpleName
    /**
     * Built once when the instance is constructed, whether or not init later attaches it.
     */
    private val sslSocketFactory = NoSSLSocketUtil.createTLSSocketFactory()
    //定义一个MqttAndroidClient对象
    private lateinit var mqttClient: MqttAndroidClient

    //定义一个MqttConnectOptions对象
    private lateinit var connOpts: MqttConnectOptions
    private var mMqttConnectCallback: IMqttActionListener? = null
    private var mMqttCallback: MqttCallback? = null

    fun init(context: Context, brokeUrl: String, clientId: String, username: String, password: String) {
        Log.d(TAG, "init: clientId:$clientId  brokeUrl:$brokeUrl  \n   ${Log.getStackTraceString(Throwable())}")
        connOpts = MqttConnectOptions()
        mqttClient = MqttAndroidClient(context, brokeUrl, clientId)
        connOpts.userName = username
        connOpts.password = password.toCharArray()
        //允许连接超时自动重连
        connOpts.isAutomaticReconnect = true
        //设置连接计划时间间隔，单位是秒
        connOpts.keepAliveInterval = 60
        //设置断开时删除以前所有的订阅信息
        connOpts.isCleanSession = true
        //设置连接超时时间，单位为秒
        connOpts.connectionTimeout = 30
            if (CommonMqttManager.isEnable()) {
                connOpts.socketFactory = sslSocketFactory
            }
    }



    //回调接口
    fun setMqttCallback(mqttCallback: MqttCallback?) {
        mMqttCallback = mqttCallback
        mqttClient.setCallback(mqttCallback)
    }

    fun setMqttConnectCallback(iMqttActionListener: IMqttActionListener?) {
        mMqttConnectCallback = iMqttActionListener
    }

    /**
     * Does nothing when already connected, so a second connect is not started; the result arrives
     * asynchronously through the stored connect listener, which may be null.
     */
    fun doClientConnection() {
        if (!mqttClient.isConnected) { //连接mqtt服务器
            Log.d(TAG, "doClientConnection: ")
            try {
                mqttClient.connect(connOpts, null, mMqttConnectCallback)
            } catch (e: MqttException) {
                e.printStackTrace()
                // A synchronous failure is passed on with a null token, so the listener receives
                // it the same way as an asynchronous one.
                mMqttConnectCallback?.onFailure(null, e)
            }
        }
    }

     fun disconnect() {
        Log.e(TAG, "Disconnect")
        try {
            connOpts.isAutomaticReconnect = false
            mqttClient.disconnect()
        } catch (e: java.lang.Exception) {
            // Errors are only logged, so callers get no signal that disconnect failed.
            Log.e(TAG, "Disconnect error.", e)
        }
    }

    fun publish(topic: String, payload: String, iMqttActionListener: IMqttActionListener) {
        if (mqttClient.isConnected) {
            val mqttMessage = MqttMessage()
            // QoS 1 means delivery at least once, so receivers may see duplicates.
            mqttMessage.qos = 1
            mqttMessage.payload = payload.toByteArray()
            mqttClient.publish(topic, mqttMessage, null, iMqttActionListener)
        } else {
            // When offline, the call fails at once through the listener instead of queueing the
            // message.
            iMqttActionListener.onFailure(null, MqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED.toInt()))
        }
    }

    fun subscribe(topicName: String, iMqttSubScribeActionListener: IMqttActionListener?) {
        // Subscribes at QoS 2 (exactly once), which is higher than the QoS 1 used for publishing.
        mqttClient.subscribe(topicName, 2, null, iMqttSubScribeActionListener)
    }

    fun unSubscribe(topicName: String, iMqttUnSubScribeActionListener: IMqttActionListener?) {
        mqttClient.unsubscribe(topicName, null, iMqttUnSubScribeActionListener)
    }

    /**
     * Returns false instead of throwing when the client call fails, for example if it is read
     * before init.
     */
    val isConnected: Boolean
        get() {
            try {
                return mqttClient.isConnected
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return false
        }
}
