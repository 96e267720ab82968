/*
 * Stand-in for Google Cloud Messaging (not rebuilt): registration gives a local id, and a push is handed in by a call to
 * receivePush, which decodes it with PushManager.decodePushDatas and hands it to the registered push listeners.
 */
package com.ralvavan.store.push.google;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.ralvavan.store.push.PushListenersManager;
import com.ralvavan.store.push.PushManager;
import com.ralvavan.store.push.PushManagerFactory;

import java.util.UUID;

public class GooglePushManager extends PushManager {

    private final Handler _handler = new Handler(Looper.getMainLooper());

    public GooglePushManager(Context context) {
        super(context);
    }

    @Override
    public boolean isPushSupported() {
        return true;
    }

    @Override
    public void requestRegister(String senderId, final PushRegisterListener listener) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPushRegisterCompleted("local-" + UUID.randomUUID());
            }
        });
    }

    @Override
    public void requestUnregister(final PushUnregisterListener listener) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPushUnregisterCompleted();
            }
        });
    }

    @Override
    public PushManagerFactory.PushStoreProfile getPushStoreProfile() {
        return PushManagerFactory.PushStoreProfile.GOOGLE;
    }

    /**
     * Receives a push, as the push service would deliver it.
     */
    public static void receivePush(Context context, Bundle pushDatas) {
        PushListenersManager.onPushNotificationReceived(context, decodePushDatas(pushDatas));
    }
}
