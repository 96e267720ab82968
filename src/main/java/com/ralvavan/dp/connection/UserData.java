/*
 * Loads every value from the DPConnectionUserData preferences at construction and writes them back
 * only in save, so setters change memory alone. The subscription set and the persistence flag are
 * always written. The mail, password, connection type and metadata are written only while the data
 * is persistent; otherwise they are erased from the store but kept in memory. reset clears the
 * account and saves at once.
 */
package com.ralvavan.dp.connection;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ralvavan.dp.connection.ConnectionHelper.AccountConnectionType;

import java.util.HashSet;
import java.util.Set;

/**
 * The account linked to the device and the subscriptions found valid, kept in the shared preferences. When the user data is
 * not persistent, the account stays in memory only.
 */
public class UserData {

    private static final String SHARED_PREFERENCES_NAME = "DPConnectionUserData";
    private static final String USER_MAIL_KEY = "userMail";
    private static final String PASSWORD_KEY = "password";
    private static final String CONNECTION_TYPE_KEY = "connectionType";
    private static final String METADATAS_KEY = "metadatas";
    private static final String PERSISTENT_KEY = "isUserDataPersistent";
    private static final String VALID_SUBSCRIPTIONS_KEY = "validSubscriptions";

    private String _userMail;
    private String _password;
    private AccountConnectionType _accountConnectionType;
    private String _metadatas;
    private boolean _isUserDataPersistent;
    private Set<String> _validSubscriptions;

    public UserData(Context c) {
        SharedPreferences sharedPrefs = c.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        _userMail = sharedPrefs.getString(USER_MAIL_KEY, null);
        _password = sharedPrefs.getString(PASSWORD_KEY, null);
        String connectionType = sharedPrefs.getString(CONNECTION_TYPE_KEY, null);
        // A missing connection type stays null instead of being parsed.
        _accountConnectionType = connectionType != null ? AccountConnectionType.createAccountConnectionType(connectionType) : null;
        _metadatas = sharedPrefs.getString(METADATAS_KEY, null);
        // Data counts as persistent until a stored false says otherwise.
        _isUserDataPersistent = sharedPrefs.getBoolean(PERSISTENT_KEY, true);
        // Copied so edits to the set never reach the instance held by the preferences.
        _validSubscriptions = new HashSet<String>(sharedPrefs.getStringSet(VALID_SUBSCRIPTIONS_KEY, new HashSet<String>()));
    }

    public void save(Context c) {
        SharedPreferences.Editor editor = c.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(PERSISTENT_KEY, _isUserDataPersistent);
        // Copied again so later changes to the field do not affect the set handed to the editor.
        editor.putStringSet(VALID_SUBSCRIPTIONS_KEY, new HashSet<String>(_validSubscriptions));
        if (_isUserDataPersistent) {
            editor.putString(USER_MAIL_KEY, _userMail);
            editor.putString(PASSWORD_KEY, _password);
            editor.putString(CONNECTION_TYPE_KEY, _accountConnectionType != null ? _accountConnectionType.getConnectionTypeKey() : null);
            editor.putString(METADATAS_KEY, _metadatas);
        } else {
            // The account stays in this object until it is discarded, but it is gone the next time
            // UserData is loaded.
            editor.remove(USER_MAIL_KEY).remove(PASSWORD_KEY).remove(CONNECTION_TYPE_KEY).remove(METADATAS_KEY);
        }
        // commit writes synchronously, so the data is stored by the time save returns.
        editor.commit();
    }

    /**
     * Forgets the linked account.
     */
    public void reset(Context c) {
        _userMail = null;
        _password = null;
        _accountConnectionType = null;
        _metadatas = null;
        // Only the account is cleared; valid subscriptions and the persistence flag are kept.
        save(c);
    }

    public boolean isLinked() {
        // A null or empty mail counts as not linked; the password is not checked.
        return !TextUtils.isEmpty(_userMail);
    }

    public String getUserMail() {
        return _userMail;
    }

    public void setUserMail(String userMail) {
        _userMail = userMail;
    }

    public String getPassword() {
        return _password;
    }

    public void setPassword(String password) {
        _password = password;
    }

    public AccountConnectionType getAccountConnectionType() {
        return _accountConnectionType;
    }

    public void setAccountConnectionType(AccountConnectionType accountConnectionType) {
        _accountConnectionType = accountConnectionType;
    }

    public String getMetadatas() {
        return _metadatas;
    }

    public void setMetadatas(String metadatas) {
        _metadatas = metadatas;
    }

    public boolean isUserDataPersistent() {
        return _isUserDataPersistent;
    }

    public void setIsUserDataPersistent(boolean isUserDataPersistent) {
        _isUserDataPersistent = isUserDataPersistent;
    }

    public void setSubscriptionValid(String subscriptionId, boolean isValid) {
        if (isValid) {
            // Set semantics: adding an id twice or removing an absent one has no effect. Nothing
            // is stored until save.
            _validSubscriptions.add(subscriptionId);
        } else {
            _validSubscriptions.remove(subscriptionId);
        }
    }

    public boolean isSubscriptionValid(String subscriptionId) {
        return _validSubscriptions.contains(subscriptionId);
    }
}
