package com.ralvavan.store.push;

import android.content.Context;

import com.ralvavan.store.push.google.GooglePushManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates the {@link PushManager} of the first allowed push service that the device offers.
 */
public class PushManagerFactory {

    public enum PushStoreProfile {
        GOOGLE("Google Cloud Messaging"), UNDEFINED("Undefined");

        private String _displayName;

        PushStoreProfile(String displayName) {
            _displayName = displayName;
        }

        public String getDisplayName() {
            return _displayName;
        }
    }

    public interface OnPushManagerInitializedListener {
        public void onPushManagerInitialized(PushManager pushManager);
    }

    private List<PushStoreProfile> _allowedStoreProfiles = new ArrayList<PushStoreProfile>();

    public void addAllowedStoreProfile(PushStoreProfile storeProfile) {
        if (!_allowedStoreProfiles.contains(storeProfile)) {
            _allowedStoreProfiles.add(storeProfile);
        }
    }

    /**
     * Creates the manager and gives it to the listener: null when no allowed push service is offered.
     */
    public void createPushManager(Context context, OnPushManagerInitializedListener listener) {
        PushManager pushManager = null;
        if (_allowedStoreProfiles.contains(PushStoreProfile.GOOGLE)) {
            pushManager = new GooglePushManager(context);
        }
        if (listener != null) {
            listener.onPushManagerInitialized(pushManager);
        }
    }
}
