/*
 * Connects an Android device to AWS IoT over MQTT, authenticating with a client certificate held
 * in a keystore file in the app's private storage. initMqtt builds the Cognito credentials
 * provider, the MQTT manager and an IoT API client, then either loads the certificate from the
 * keystore or creates and registers a new one on a background thread, reporting the result through
 * mStateCallback. connect hands the resulting clientKeyStore to the MQTT manager and records every
 * status change in mMqttClientStatus. Subscribe, publish and unsubscribe all go through the same
 * mqttManager, so initMqtt must run before any of them.
 */
package com.ixdavo.cloud.mqtt.aws;

import android.content.Context;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.iot.AWSIotKeystoreHelper;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttLastWillAndTestament;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttSubscriptionStatusCallback;
import com.amazonaws.regions.Region;
import com.amazonaws.services.iot.AWSIotClient;
import com.amazonaws.services.iot.model.AttachPrincipalPolicyRequest;
import com.amazonaws.services.iot.model.CreateKeysAndCertificateRequest;
import com.amazonaws.services.iot.model.CreateKeysAndCertificateResult;
import com.ixdavo.base.utils.FileUtil;
import com.ixdavo.base.utils.LogUtil;
import com.ixdavo.cloud.entity.MqttConf;
import com.ixdavo.cloud.listener.MessageArrivedCallback;
import com.ixdavo.cloud.mqtt.callback.StateCallback;
import com.ixdavo.cloud.utils.CommonUtils;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.security.KeyStore;

public class AwsMqttImpl implements IAwsMqtt {
    static final String LOG_TAG = "AwsMqttImpl";

    /**
     * Used both as the keystore password and as the private key password when the certificate is
     * saved and loaded.
     */
    private static final String KEYSTORE_PASSWORD = "password";//密钥库密码
    private static final String CERTIFICATE_ID = "default";//证书id
    /**
     * Attached in initClientKeyStore to every certificate this class creates; without it the new
     * certificate would have no IoT permissions.
     */
    private static final String AWS_IOT_POLICY_NAME = "android_ixdavo_device";//AWS IoT 策略名称，需要关联（attach）到证书

    private AWSIotClient mIotAndroidClient;
    private CognitoCachingCredentialsProvider credentialsProvider;//用于获取临时AWS凭证

    /**
     * Null until the first status callback from connect; updated on each change the MQTT manager
     * reports.
     */
    private AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus mMqttClientStatus;//当前连接状态

    private String clientId;
    private String keystorePath;//路径: /data/data/包名/files/iot_keystore
    private String keystorePassword;//密钥库密码
    private String certificateId;//证书id
    /**
     * Set either synchronously in initClient or on the creation thread in initClientKeyStore, then
     * read by connect, so connect should wait for mStateCallback to report success.
     */
    private KeyStore clientKeyStore = null;//亚马逊相关的keystore

    private String policy_name=AWS_IOT_POLICY_NAME;

    private AWSIotMqttManager mqttManager;//aws订阅发布 部分 主要使用对象

    private StateCallback mStateCallback;//密钥库初始化状态回调
    private MessageArrivedCallback mMessageArrivedCallback = null;//消息到达回调
    private StateCallback mConnectCallback = null;//亚马逊 连接回调

    /**
     * Only delegates to initClient; register the state callback first, because initClient can
     * report its result before returning.
     */
    public void initMqtt(Context context, String clientId) {
        Log.d(LOG_TAG, "mqtt initMqtt start");
        initClient(context, clientId);
    }

    /**
     * Proceeds only when CommonUtils.getLocalMac() returns non-null; otherwise it reports an error
     * and builds no MQTT manager. When the keystore already holds the certificate, success is
     * reported on the calling thread; otherwise the certificate is created on a new thread, and
     * the result is reported from there.
     */
    private void initClient(Context context, String clientId) {
        if (CommonUtils.getLocalMac() != null) {
            // Runs before any MqttConf field below is read, so the pool id, region, endpoint and
            // keystore name used here come from this call.
            MqttConf.setMqttConf();
            this.clientId = clientId;
            Log.d(LOG_TAG, "initClient: MqttConf.cognito_pool_id-->" + MqttConf.cognito_pool_id+"   MqttConf.m_region:"+MqttConf.m_region
                    +"    MqttConf.customer_endpoint:"+MqttConf.customer_endpoint);

            credentialsProvider = new CognitoCachingCredentialsProvider(
                    context.getApplicationContext(),//固定app的全局上下文
                    MqttConf.cognito_pool_id,// Identity Pool ID
                    MqttConf.m_region//region
            );

            Region region = Region.getRegion(MqttConf.m_region);//根据region名字返回Region对象

            // MQTT Client
            mqttManager = new AWSIotMqttManager(clientId, MqttConf.customer_endpoint );
            // The attempt limit is set so high that auto-reconnect, enabled in connect, keeps
            // retrying for practical purposes indefinitely.
            mqttManager.setMaxAutoReconnectAttempts(1000000000);
            // Set keepalive to 10 seconds.  Will recognize disconnects more quickly but will also send
            // MQTT pings every 10 seconds.
            mqttManager.setKeepAlive(10);//将KeepAlive设置为10秒

            // Set Last Will and Testament for MQTT.
            // On an unexpected disconnect, all clients subscribing to the topic configured here will receive a Last Will message.
            AWSIotMqttLastWillAndTestament lwt = new AWSIotMqttLastWillAndTestament("my/lwt/topic", "Android client lost connection", AWSIotMqttQos.QOS0);
            // Must be set before connect so the broker holds this will message for the session.
            mqttManager.setMqttLastWillAndTestament(lwt);//设置将用于此连接的最后一个遗嘱和测试

            // IoT Client (for creation of certificate if needed)
            mIotAndroidClient = new AWSIotClient(credentialsProvider);
            mIotAndroidClient.setRegion(region);
            // Keystore files live under the app's files directory; createDir makes sure the folder
            // exists before the keystore helper reads or writes there.
            keystorePath = context.getFilesDir().getPath() + "/iot_keystore";// Path to store certificates in
            FileUtil.createDir(keystorePath);
            keystorePassword = KEYSTORE_PASSWORD;// Password for private key
            certificateId = CERTIFICATE_ID;// Certificate id for AWS

            Log.i(LOG_TAG, "__________initClient_________________keystorePath_________" + keystorePath+
                    "     mqttManager:"+mqttManager.hashCode());
            Log.i(LOG_TAG, "__________initClient_________________keystoreName_________" + MqttConf.keystore_name);
            // To load cert/key from keystore on filesystem

            LogUtil.INSTANCE.i("aaa","KeyStore  start");

            // Three outcomes: the file has the alias, so the keystore is loaded; the file exists
            // without the alias, so clientKeyStore is left unchanged; no file, so it is set to
            // null. Any exception is only logged, leaving clientKeyStore as it was, which normally
            // sends the flow to certificate creation below.
            try {
                if (AWSIotKeystoreHelper.isKeystorePresent(keystorePath, MqttConf.keystore_name)) {
                    if (AWSIotKeystoreHelper.keystoreContainsAlias(certificateId, keystorePath,
                            MqttConf.keystore_name, keystorePassword)) {
                        Log.i(LOG_TAG, "Certificate " + certificateId
                                + " found in keystore - using for MQTT.");
                        // load keystore from file into memory to pass on connection
                        clientKeyStore = AWSIotKeystoreHelper.getIotKeystore(certificateId,//certificateId :证书id  String
                                        keystorePath,//String keystoreDirPath  密钥库路径
                                        MqttConf.keystore_name,//String keystoreName
                                        keystorePassword);
                    } else {
                        Log.i(LOG_TAG, "Key/cert " + certificateId + " not found in keystore.");
                    }
                }
                else {
                    clientKeyStore = null;
                    Log.i(LOG_TAG, "Keystore " + keystorePath + "/" + MqttConf.keystore_name + " not found.");
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "An error occurred retrieving cert/key from keystore.", e);
            }
            LogUtil.INSTANCE.i("aaa","KeyStore  2");

            // A null keystore means no usable certificate, so a new one is created. That involves
            // network calls to IoT, so it runs off the calling thread.
            if (clientKeyStore == null) {
                Log.i(LOG_TAG, "Cert/key was not found in keystore - creating new key and certificate.");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Create a new private key and certificate. This call
                            // creates new certificate in IoT, saves cert and key in
                            // keystore, and returns the keystore.
                            initClientKeyStore();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            Log.e(LOG_TAG, "Exception occurred when generating new private key and certificate.", e);
                            // Removes any keystore file written before the failure, for example
                            // when policy attachment fails after the key was saved, so the next
                            // initMqtt does not load a certificate without the policy.
                            clearIotKeystore();//删除密钥库文件
                            if (mStateCallback != null) {
                                mStateCallback.onError(e.getMessage());
                            }
                        }
                    }
                }).start();
            } else {
                if (mStateCallback != null) {
                    mStateCallback.onSuccess();
                }
            }
            LogUtil.INSTANCE.i("aaa","KeyStore  end "+MqttConf.keystore_name);
        } else {
            if (mStateCallback != null) {
                mStateCallback.onError("clientId is null.");
            }
        }
    }

    /**
     * Runs on the background thread started in initClient. Steps in order: create an active
     * certificate and key pair through the IoT API, save the PEM certificate and private key under
     * certificateId into the keystore file, reload that file into clientKeyStore, then attach the
     * policy to the certificate ARN. Exceptions are not caught here; they reach the thread's
     * handler, which deletes the keystore file and reports the error.
     */
    private void initClientKeyStore() {
//        此函数是费时函数，单独在子线程去执行

        Log.i("aaa", "______________cognito_pool_id_______________" + MqttConf.cognito_pool_id);
        Log.i("aaa", "______________customer_endpoint_______________" + MqttConf.customer_endpoint);
        Log.i("aaa", "______________this.m_region_______________" + MqttConf.m_region);
        Log.i("aaa", "______________policy_name_______________" + policy_name);
        LogUtil.INSTANCE.i("aaa","KeyStore initClientKeyStore start"+MqttConf.keystore_name);

        CreateKeysAndCertificateRequest createKeysAndCertificateRequest = new CreateKeysAndCertificateRequest();
        // Without ACTIVE status the broker would reject the certificate at connect time.
        createKeysAndCertificateRequest.setSetAsActive(true);//设置证书的状态 ACTIVE表示激活使用
        final CreateKeysAndCertificateResult createKeysAndCertificateResult = mIotAndroidClient.createKeysAndCertificate(//is used to create a certificate for device communication with AWS Iot cloud.
                createKeysAndCertificateRequest);
        Log.i(LOG_TAG, "Cert ID: " + createKeysAndCertificateResult.getCertificateId() + " created.");

        AWSIotKeystoreHelper.saveCertificateAndPrivateKey(certificateId,//String certificateId 证书id
                createKeysAndCertificateResult.getCertificatePem(),//String certificatePem PEM编码证书
                createKeysAndCertificateResult.getKeyPair().getPrivateKey(),//String privateKey 编码私钥
                keystorePath,//String keystoreDirPath 文件路径
                MqttConf.keystore_name,//String keystoreName 文件名称
                keystorePassword//String keystorePassword 文件密码
        );

        // Reloaded from disk so connect uses exactly the key and certificate that were persisted
        // for later runs.
        clientKeyStore = AWSIotKeystoreHelper.getIotKeystore(certificateId,//String certificateId 证书id
                keystorePath,//String keystoreDirPath  密钥库路径
                MqttConf.keystore_name,//String keystoreName
                keystorePassword);

        //将策略关联到新创建的证书
        AttachPrincipalPolicyRequest policyAttachRequest = new AttachPrincipalPolicyRequest();
        policyAttachRequest.setPolicyName(policy_name);//策略名称
        policyAttachRequest.setPrincipal(createKeysAndCertificateResult.getCertificateArn());//此策略要附加到的主体的ARN 这里是创建的证书ARN
        // Success is reported only after this call returns, so a state-callback success means the
        // certificate both exists and carries the policy.
        mIotAndroidClient.attachPrincipalPolicy(policyAttachRequest);

        if (clientKeyStore != null) {
            if (mStateCallback != null) {
                mStateCallback.onSuccess();
            }
        } else {
            if (mStateCallback != null) {
                mStateCallback.onError("clientKeyStore null");
            }
        }
        LogUtil.INSTANCE.i("aaa","KeyStore initClientKeyStore end"+MqttConf.keystore_name);

    }

    public void setConnectCallback(StateCallback connectCallback) {
        // Logs the caller's stack trace so the place that registered the callback shows up in the
        // logs; the same pattern is used in the two setters below.
        LogUtil.INSTANCE.d(LOG_TAG,"setConnectCallback: "+connectCallback+"   "+Log.getStackTraceString(new Throwable()));
        mConnectCallback = connectCallback;
    }

    public void setMessageArrivedCallback(MessageArrivedCallback messageArrivedCallback) {
        LogUtil.INSTANCE.d(LOG_TAG,"setMessageArrivedCallback: "+messageArrivedCallback+"   "+Log.getStackTraceString(new Throwable()));
        this.mMessageArrivedCallback = messageArrivedCallback;
    }

    public void setStateCallback(StateCallback stateCallback) {
        LogUtil.INSTANCE.d(LOG_TAG,"setStateCallback: "+stateCallback+"   "+Log.getStackTraceString(new Throwable()));
        this.mStateCallback = stateCallback;
    }

    /**
     * Returns null before connect has received any status.
     */
    public AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus getMqttClientStatus() {
        return mMqttClientStatus;
    }

    /**
     * Compares against the latest stored status, so it is false both before the first callback and
     * while reconnecting.
     */
    public Boolean isConnected() {
        return mMqttClientStatus == AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Connected;
    }

    /**
     * Results go to mConnectCallback, set by setConnectCallback, so register that callback before
     * connecting.
     */
    @Override
    public void connect(final StateCallback callback) {
        Log.d(LOG_TAG, "mqtt clientId = " + clientId);
        LogUtil.INSTANCE.d(LOG_TAG,"connect clientKeyStore "+clientKeyStore);
        try {
            // To connect: 连接到AWS IoT服务
            mqttManager.setAutoReconnect(true);//  re-establish the connection if the connection is dropped 在连接断开时与AWS IoT服务重新连接。

            // The listener can fire many times over the connection's lifetime, for example
            // Connecting, Connected, Reconnecting and ConnectionLost, and each value overwrites
            // mMqttClientStatus.
            mqttManager.connect(clientKeyStore, new AWSIotMqttClientStatusCallback() {
                @Override
                public void onStatusChanged(final AWSIotMqttClientStatus status,
                                            final Throwable throwable) {
                    Log.d(LOG_TAG, "Status-kml = " + status);
                    mMqttClientStatus = status;
                    if (status == AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Connected) {
                        Log.d(LOG_TAG, "mqtt connect onStatusChanged= " + mConnectCallback);
                        if (mConnectCallback != null) {
                            mConnectCallback.onSuccess();
                        }
                    }

                    // A status can carry an error; success for Connected is reported separately
                    // above.
                    if (throwable != null) {
                        Log.e(LOG_TAG, "Connection error. Cause:" + throwable.getCause(), throwable);
                        LogUtil.INSTANCE.e(LOG_TAG, "Connection error. getMessage:" + throwable.getMessage());
                        // When the cause is EOFException or SocketTimeoutException, the keystore
                        // file is deleted so the next initMqtt finds no keystore and creates a
                        // fresh certificate. The error text gets the exception class name appended
                        // so callers can tell these cases apart.
                        if (throwable.getCause() != null && (throwable.getCause() instanceof EOFException)) {
                            clearIotKeystore();
                            if (mConnectCallback != null) {
                                mConnectCallback.onError(throwable.getMessage()+" java.io.EOFException");
                            }
                        } else if (throwable.getCause() != null && (throwable.getCause() instanceof SocketTimeoutException)) {
                            clearIotKeystore();
                            if (mConnectCallback != null) {
                                mConnectCallback.onError(throwable.getMessage()+"  java.net.SocketTimeoutException");
                            }
                        } else {
                            if (mConnectCallback != null) {
                                mConnectCallback.onError(throwable.getMessage());
                            }
                        }
                    }
                }
            });
        } catch (final Exception e) {
            Log.e(LOG_TAG, "Connection error.", e);
            if (mConnectCallback != null) {
                mConnectCallback.onError(e.getMessage());
            }
            LogUtil.INSTANCE.d(LOG_TAG,"Connection error."+clientKeyStore);

        }
    }

    @Override
    public void disconnect() {
        Log.e(LOG_TAG, "Disconnect");
        try {
            if (mqttManager != null) {
                mqttManager.setAutoReconnect(false);
                mqttManager.disconnect();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Disconnect error.", e);
        }
    }

    //参数topic：需要连接的Topic
    //参数callback：收到消息推送回调接口的实现类
    @Override
    public void subscribe(final String topicName, final MessageArrivedCallback callback, AWSIotMqttSubscriptionStatusCallback subscriptionStatusCallback) {
        Log.d(LOG_TAG, "subscribe topic = " + topicName+"     mqttManager:"+mqttManager.hashCode());
        try {
            //    subscriptionStatusCallback 只返回订阅成功失败
            //    AWSIotMqttNewMessageCallback才是接收数据的地方
            mqttManager.subscribeToTopic(//is used to subscribe to a topic which can be used to receive Mqtt Messages.
                topicName,//topic  需要连接的Topic
                AWSIotMqttQos.QOS0,//消息质量 QoS 0
                subscriptionStatusCallback,//Callback for the MQTT subscription results
                 new AWSIotMqttNewMessageCallback() {
                @Override
                public void onMessageArrived(final String topic, final byte[] data) {
                    // Stays null only if the decoding throws, which should not happen because
                    // every Java platform must support UTF-8.
                    String message = null;
                    try {
                        message = new String(data, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    Log.d(LOG_TAG, "Message arrived: 111111 Topic: " + topic + " Message: " + message);

                    if (callback != null) {
                        callback.onMessageArrived(topic, message);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(LOG_TAG, "Subscription error.", e);
        }
    }

    /**
     * Unlike the overload above, the message handler is looked up from mMessageArrivedCallback
     * when each message arrives, so a callback set after subscribing still receives the messages.
     */
    public void subscribe(final String topicName, AWSIotMqttSubscriptionStatusCallback subscriptionStatusCallback) {
        Log.d(LOG_TAG, "subscribe topic = " + topicName+"     mqttManager:"+mqttManager.hashCode());
        try {
//    subscriptionStatusCallback 只返回订阅成功失败
//    AWSIotMqttNewMessageCallback才是接收数据的地方
            mqttManager.subscribeToTopic(topicName, AWSIotMqttQos.QOS0,
                    subscriptionStatusCallback, new AWSIotMqttNewMessageCallback() {
                        @Override
                        public void onMessageArrived(final String topic, final byte[] data) {
                            String message = null;
                            try {
                                message = new String(data, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            Log.d(LOG_TAG, "Message arrived: 111111 Topic: " + topic + " Message: " + message);

                            if (mMessageArrivedCallback != null) {
                                mMessageArrivedCallback.onMessageArrived(topic, message);
                            }
                        }
                    });
        } catch (Exception e) {
            Log.e(LOG_TAG, "Subscription error.", e);
        }
    }

    @Override
    public void unSubscribe(String topicName) {
        Log.e(LOG_TAG, "unSubscribe topicName :" + topicName);
        try {
            mqttManager.unsubscribeTopic(topicName);
        } catch (Exception e) {
            Log.e(LOG_TAG, "unSubscribe error." + e+" topicName :"+topicName);
        }
    }

    @Override
    public void publish(String topicName, String msg) {
        Log.d(LOG_TAG, "publish topicName :" + topicName + " msg : " + msg);
        try {
            mqttManager.publishString(msg, topicName, AWSIotMqttQos.QOS0);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Publish error." + e);
        }
    }

    /**
     * Deletes the whole keystore directory; a later initClient recreates it through
     * FileUtil.createDir and then creates a new certificate.
     */
    public void clearAllIotKeystore(){
        FileUtil.delFolder(keystorePath);
    }
    /**
     * Deletes only the keystore file named by MqttConf, leaving the directory in place; the next
     * initClient then finds no keystore and creates a new certificate.
     */
    public void clearIotKeystore(){
        FileUtil.deleteFile(keystorePath +"/"+MqttConf.keystore_name);
    }

}
