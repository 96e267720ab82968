/*
 * Defines an abstract push-notification manager that keeps an Android Context and leaves support
 * checks, registration with a sender id, unregistration and store profile lookup to subclasses.
 * Results go through listener callbacks that take the integer error codes declared here. A static
 * helper turns a received Bundle into a PushData holding a message, a content-available flag and a
 * map of extra string fields.
 */
package com.ralvavan.store.push;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.ralvavan.store.push.model.PushData;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PushManager {

    /**
     * Distinct codes from 1 to 5, matching the int errorCode taken by the two listener failure
     * callbacks.
     */
    public static final int PUSH_SERVICE_ERROR = 1;
    public static final int PUSH_SERVICE_MISSING = 2;
    public static final int PUSH_SERVICE_VERSION_UPDATE_REQUIRED = 3;
    public static final int PUSH_SERVICE_DISABLED = 4;
    public static final int PUSH_SERVICE_INVALID = 5;

    /**
     * Context passed in at construction and kept for subclasses to use.
     */
    protected Context _context;

    public interface PushUnregisterListener {
        public void onPushUnregisterCompleted();

        public void onPushUnregisterFailed(int errorCode);
    }

    public interface PushRegisterListener {
        public void onPushRegisterCompleted(String pushToken);

        public void onPushRegisterFailed(int errorCode);
    }

    public PushManager(Context context) {
        _context = context;
    }

    public abstract boolean isPushSupported();

    public abstract void requestRegister(String senderId, PushRegisterListener listener);

    public abstract void requestUnregister(PushUnregisterListener listener);

    public abstract PushManagerFactory.PushStoreProfile getPushStoreProfile();

    /**
     * Decode all the datas received with the push notification to read all the custom information send with it
     *
     * @param pushDatas The bundle received (when a push notification is received)
     * @return The decoded information
     */
    public static PushData decodePushDatas(Bundle pushDatas) {
        // These defaults are what the result carries when no branch matches: a null message, a
        // false flag and an empty map.
        String message = null;
        Boolean contentAvailable = false;
        HashMap<String, String> additionalFields = new HashMap<>();

        if (pushDatas.containsKey("aps")) {
            // APPLE PUSH
            Set<String> keySet = pushDatas.keySet();

            // The "aps" entry is parsed as JSON, and every other key is copied as its toString
            // value, so "aps" itself never lands in additionalFields.
            for (String key : keySet) {
                if (key.contentEquals("aps")) {
                    try {
                        String apsJsonString = pushDatas.getString("aps");
                        JSONObject apsJson = new JSONObject(apsJsonString);
                        // optString gives an empty string when "alert" is missing, and optBoolean
                        // gives false when "content-available" is absent.
                        message = apsJson.optString("alert");
                        contentAvailable = apsJson.optBoolean("content-available");
                    } catch (JSONException e) {
                        // On malformed JSON the stack trace is printed, the defaults stay, and the
                        // loop goes on copying the other keys.
                        e.printStackTrace();
                    }
                } else {
                    additionalFields.put(key, pushDatas.get(key).toString());
                }
            }
        } else if (pushDatas.containsKey("message") && pushDatas.getString("message").contentEquals("issue")) {
            // ANDROID
            // Fake test push
            message = "(test) Download in background";
            contentAvailable = true;
            additionalFields.put("issueId", "DD7E3292959EC9AD434664D8537A7315");
            additionalFields.put("subscriber", "false");
            additionalFields.put("titleId", "com.example.magazine");
            Log.d("PushManager", "Fake push (message) : " + message);
        } else if (pushDatas.containsKey("message") && pushDatas.getString("message").contentEquals("alert")) {
            // Fake test push
            message = "(test) Alerte Notification";
            contentAvailable = false;
            additionalFields.put("issueId", "DD7E3292959EC9AD434664D8537A7315");
            additionalFields.put("subscriber", "false");
            additionalFields.put("titleId", "com.example.magazine");
            Log.d("PushManager", "Fake push (issue) : " + message);
        }

        PushData pushData = new PushData();
        pushData.setMessage(message);
        pushData.setContentAvailable(contentAvailable);
        pushData.setAdditionalFields(additionalFields);
        return pushData;
    }
}
