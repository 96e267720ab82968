package com.ralvavan.store.inapp;

import android.content.Context;

import com.ralvavan.store.inapp.google.GoogleInAppManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates the {@link InAppManager} of the first allowed store that the device offers.
 */
public class InAppManagerFactory {

    public enum InAppStoreProfile {
        GOOGLE("Google Play"), AMAZON("Amazon Appstore"), UNDEFINED("Undefined");

        private String _displayName;

        InAppStoreProfile(String displayName) {
            _displayName = displayName;
        }

        public String getDisplayName() {
            return _displayName;
        }
    }

    public interface OnInAppManagerInitializedListener {
        public void onInAppManagerInitialized(InAppManager inAppManager, boolean isSandbox);
    }

    private List<InAppStoreProfile> _allowedStoreProfiles = new ArrayList<InAppStoreProfile>();

    public void addAllowedStoreProfile(InAppStoreProfile storeProfile) {
        if (!_allowedStoreProfiles.contains(storeProfile)) {
            _allowedStoreProfiles.add(storeProfile);
        }
    }

    /**
     * Creates the manager and gives it to the listener: null when no allowed store is offered (only Google Play is).
     */
    public void createInAppManager(Context context, OnInAppManagerInitializedListener listener) {
        InAppManager inAppManager = null;
        if (_allowedStoreProfiles.contains(InAppStoreProfile.GOOGLE)) {
            inAppManager = new GoogleInAppManager(context);
        }
        if (listener != null) {
            listener.onInAppManagerInitialized(inAppManager, false);
        }
    }
}
