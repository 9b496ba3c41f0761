/*
 * Runs a connectivity monitor that never finishes. Once started, its worker thread pings once a
 * minute and broadcasts the result locally under Actions.ACTION_NETWORK_CONNECTED. When the
 * network is up, it also reports the device's IP, MAC and stored device code to the MAN analytics
 * service.
 */
package com.ixdavo.ysy.service;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.alibaba.sdk.android.man.MANHitBuilders;
import com.alibaba.sdk.android.man.MANService;
import com.alibaba.sdk.android.man.MANServiceProvider;
import com.apkfuns.logutils.LogUtils;
import com.ixdavo.ysy.utils.Actions;
import com.ixdavo.ysy.utils.NetUtils;
import com.ixdavo.ysy.utils.SharedPref;

public class NetIntentService extends IntentService {

    private MANService manService;

    public NetIntentService() {
        super("NetIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service is fetched once so every pass of the loop reuses it; IntentService runs
        // onCreate before handling any intent, so the field is set before the loop needs it.
        manService = MANServiceProvider.getService();
    }

    private void sendNetworkConnectedBroadcast(Boolean b) {
        Intent intent = new Intent(Actions.ACTION_NETWORK_CONNECTED);
        intent.putExtra(Actions.KEY_BOOLEAN_NETWORK, b);
        // The broadcast goes through LocalBroadcastManager, so only receivers registered in this
        // app's process see it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService handles intents one at a time on a single worker thread, and this loop
        // never returns. Any later start intents therefore wait in the queue forever.
        for (; ; ) {
            boolean b = NetUtils.ping();

            sendNetworkConnectedBroadcast(b);

            LogUtils.d("NetworkConnection = %b", b);

            if (b) {
                //ALi
                //向服务器注册一个设备
                manService.getMANAnalytics().userRegister(NetUtils.getLocalIpAddressString());
                //更新用户身份标识
                manService.getMANAnalytics().updateUserAccount(NetUtils.getLocalIpAddressString(), SharedPref.getString(Actions.KEY_DEVICE_CODE));
                //打点，上报数据
                MANHitBuilders.MANCustomHitBuilder hitBuilder = new MANHitBuilders.MANCustomHitBuilder("NetIntentService");
                hitBuilder.setProperty("localIp", NetUtils.getLocalIpAddressString());
                hitBuilder.setProperty("localMac", NetUtils.getMacAddress());
                manService.getMANAnalytics().getDefaultTracker().send(hitBuilder.build());
            }

            try {
                Thread.sleep(60_000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
