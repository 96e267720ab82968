package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.account.OnTransactionRestoredListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.store.inapp.InAppManager;
import com.ralvavan.store.inapp.model.PurchaseData;
import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.JSONUtils;
import com.ralvavan.utils.SafeHandler;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class KioskKitController implements ConnectionListener, DemoListener, OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener
{

    /**
     * Static, so every controller instance posts to the same handler.
     */
    private static final Handler sHandler = SafeHandler.getInstance().createHandler();

    private Context _context;
    private ConnectionErrorFactory _connectionErrorFactory;

    /**
     * Adds or replaces one pending subscription purchase in SharedPreferences. Any exception is
     * printed and swallowed, so on failure the stored list is left as it was.
     */
    public void saveSubscriptionPurchasing(String productId, String titleId, String receipJson, String signature, String apiVersion, boolean isSandboxMode)
    {
        try
        {
            PurchaseData purchaseData = new PurchaseData();
            purchaseData.setSubscriptionId(productId);
            purchaseData.setTitleId(titleId);
            purchaseData.setReceipJson(receipJson);
            purchaseData.setSignature(signature);
            purchaseData.setApiVersion(apiVersion);
            purchaseData.setIsSandboxMode(isSandboxMode);

            List<PurchaseData> purchasesDatas = new ArrayList<PurchaseData>();
            purchasesDatas.addAll(loadSubscriptionsPurchasing());

            //check if purchase already present
            Iterator<PurchaseData> iterator = purchasesDatas.iterator();
            while (iterator.hasNext())
            {
                PurchaseData purchaseSaved = iterator.next();
                if(purchaseSaved.getSubscriptionId().equals(purchaseData.getSubscriptionId()))
                    iterator.remove();
            }
            purchasesDatas.add(purchaseData);

            SharedPreferences subscriptionsPref = _context.getSharedPreferences("SubscriptionsPendingPref", 0);
            SharedPreferences.Editor subscriptionsEditorPref = subscriptionsPref.edit();
            // The list is wrapped under "SubscriptionsPendingMapKey" because
            // loadSubscriptionsPurchasing looks for that key. The field names Gson writes must
            // match the keys read in transformToTransactionData.
            HashMap<String, Object> purchasesHashMap = new HashMap<String, Object>();
            purchasesHashMap.put("SubscriptionsPendingMapKey", purchasesDatas);
            Gson gson = new Gson();
            String purchasesJSON = gson.toJson(purchasesHashMap);

            subscriptionsEditorPref.putString("SubscriptionsPendingKey", purchasesJSON);
            // commit() writes synchronously, so a load right after this call sees the new list.
            subscriptionsEditorPref.commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    public List<PurchaseData> loadSubscriptionsPurchasing()
    {
        List<PurchaseData> purchasesSaved = new ArrayList<PurchaseData>();
        try
        {
            SharedPreferences subscriptionsPref = _context.getSharedPreferences("SubscriptionsPendingPref", 0);
            // "{}" as the default parses to a map without the list key, so a fresh install yields
            // an empty list.
            String purchaseJSONSaved = subscriptionsPref.getString("SubscriptionsPendingKey","{}");
            HashMap<String, Object> purchasesSavedHashMap = JSONUtils.dictionaryWithJSONString(purchaseJSONSaved);
            List<HashMap<String, Object>> subscriptionsData = null;
            if(purchasesSavedHashMap.containsKey("SubscriptionsPendingMapKey"))
                subscriptionsData = (List<HashMap<String, Object>>) purchasesSavedHashMap.get("SubscriptionsPendingMapKey");
            if(subscriptionsData!=null)
            {
                for (HashMap<String, Object> subscriptionData : subscriptionsData)
                {
                    PurchaseData purchaseData = transformToTransactionData(subscriptionData);
                    // Null or empty entries are dropped rather than added as null.
                    if(purchaseData!=null)
                        purchasesSaved.add(purchaseData);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return purchasesSaved;
    }

    /**
     * Rebuilds a PurchaseData from one parsed map. Returns null for a null or empty map. A
     * non-String value under any key throws ClassCastException to the caller.
     */
    public PurchaseData transformToTransactionData(HashMap<String, Object> purchaseDataHashMap)
    {
        PurchaseData purchaseData = null;
        if(purchaseDataHashMap != null && !purchaseDataHashMap.isEmpty())
        {
            purchaseData = new PurchaseData();

            purchaseData.setApiVersion((String) purchaseDataHashMap.get("_apiVersion"));
            purchaseData.setIssueId((String) purchaseDataHashMap.get("_issueId"));
            purchaseData.setPayload((String) purchaseDataHashMap.get("_payload"));
            purchaseData.setReceipJson((String) purchaseDataHashMap.get("_receipJson"));
            purchaseData.setRequestId((String) purchaseDataHashMap.get("_requestId"));
            purchaseData.setSignature((String) purchaseDataHashMap.get("_signature"));
            purchaseData.setSubscriptionId((String) purchaseDataHashMap.get("_subscriptionId"));
            purchaseData.setTitleId((String) purchaseDataHashMap.get("_titleId"));
        }
        return purchaseData;
    }

    public void clearSuscriptionsPurchasing()
    {
        try
        {
            SharedPreferences subscriptionsPref = _context.getSharedPreferences("SubscriptionsPendingPref", 0);
            SharedPreferences.Editor subscriptionsEditorPref = subscriptionsPref.edit();
            subscriptionsEditorPref.putString("SubscriptionsPendingKey", "");
            subscriptionsEditorPref.commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Removes one pending subscription by rebuilding the whole store. The list must be loaded
     * before the clear, or the entries to keep would be lost. If subscriptionId is empty, nothing
     * matches, so every entry is written back.
     */
    public void clearSubscriptionPurchasing(String subscriptionId)
    {
        List<PurchaseData> subscriptionsPurchased = loadSubscriptionsPurchasing();
        clearSuscriptionsPurchasing();
        for (PurchaseData subscriptionPurchased : subscriptionsPurchased)
        {
            // An entry is kept unless both ids are non-empty and equal. Entries with an empty
            // subscription id are therefore always kept.
            if(!(!TextUtils.isEmpty(subscriptionPurchased.getSubscriptionId()) && !TextUtils.isEmpty(subscriptionId) && subscriptionPurchased.getSubscriptionId().equals(subscriptionId)))
            {
                // Each kept entry goes through saveSubscriptionPurchasing, which reloads and
                // rewrites the full list on every call. Only the fields passed here are carried
                // over.
                saveSubscriptionPurchasing(subscriptionPurchased.getSubscriptionId(), subscriptionPurchased.getTitleId(), subscriptionPurchased.getReceipJson(), subscriptionPurchased.getSignature(), subscriptionPurchased.getApiVersion(), subscriptionPurchased.isSandboxMode());
            }
        }
    }

    public void onProductAdded(String receipJson, String signature, ConnectionError error)
    {
        // Three outcomes: NoError is OK, and connection or timeout errors count as service
        // unavailable. Everything else, including a null error, is NOT_OK.
        if (error != null && error.getType() == ConnectionError.ConnectionErrorType.NoError)
        {
            // OK
            Log.w("KioskKitController", "addProductToCurrentAccount RESULT_OK");
        }
        else if (error != null && (error.getType() == ConnectionError.ConnectionErrorType.ConnectionCouldNotBeEstablishedError || error.getType() == ConnectionError.ConnectionErrorType.TimeOutError))
        {
            // SERVICE_UNAVAILABLE
            Log.w("KioskKitController", "addProductToCurrentAccount RESULT_SERVICE_UNAVAILABLE");
        }
        else
        {
            // NOT_OK
            Log.w("KioskKitController", "addProductToCurrentAccount RESULT_NOT_OK " + (error != null ? error.getMessage() : null));
        }

    }

    public void restoreTransaction(final String receipJson, final String signature, final String apiVersion, final boolean isSandboxMode)
    {
        restoreTransaction(receipJson, signature, apiVersion, isSandboxMode, null);
    }

    /**
     * The payload sent to the server is the receipt's "purchaseToken". If the receipt is not JSON
     * or lacks that key, the payload stays "" and the restore still goes ahead.
     */
    public void restoreTransaction(final String receipJson, final String signature, final String apiVersion, final boolean isSandboxMode, final OnTransactionRestoredListener onTransactionRestoredListener)
    {
        String payloadValue = "";
        try
        {
            JSONObject json = new JSONObject(receipJson);
            payloadValue = json.getString("purchaseToken");
        }
        catch (JSONException e1)
        {
            e1.printStackTrace();
        }
        final String payload = payloadValue;

        // The server call runs on the shared static handler, not on the caller's thread. The
        // caller's listener is therefore also called back from there.
        sHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                ConnectionHelper.getInstance(_context).restoreTransaction(receipJson, signature, payload, apiVersion, isSandboxMode, new OnTransactionRestoredListener()
                {
                    @Override
                    public void onTransactionRestored(ConnectionError error, String payload)
                    {
                        // The outcome is always logged before the caller's listener runs. A null
                        // listener is allowed and only the log is written.
                        logProductRestored(receipJson, signature, error);
                        if (onTransactionRestoredListener != null)
                        {
                            onTransactionRestoredListener.onTransactionRestored(error, payload);
                        }
                    }
                });
            }
        });
    }

    public void logProductRestored(String receipJson, String signature, ConnectionError error)
    {
        // Same three-way split as onProductAdded. A null error is logged as NOT_OK.
        if (error != null && error.getType() == ConnectionError.ConnectionErrorType.NoError)
        {
            // OK
            Log.w("KioskKitController", "restore ProductToCurrentAccount RESULT_OK");
        }
        else if (error != null && (error.getType() == ConnectionError.ConnectionErrorType.ConnectionCouldNotBeEstablishedError || error.getType() == ConnectionError.ConnectionErrorType.TimeOutError))
        {
            // SERVICE_UNAVAILABLE
            Log.w("KioskKitController", "restore ProductToCurrentAccount RESULT_SERVICE_UNAVAILABLE");
        }
        else
        {
            // NOT_OK
            Log.w("KioskKitController", "restore ProductToCurrentAccount RESULT_NOT_OK : " + (error != null ? error.getMessage() : null));
        }
    }

///////////////////////////////////////////////////////////////////////////////////////////////////////
// Internal tools
///////////////////////////////////////////////////////////////////////////////////////////////////////

    private static HashMap<String, Object> parseRequestInfos(HashMap<String, Object> dataMap)
    {
        HashMap<String, Object> res = new HashMap<String, Object>();
        if (dataMap != null)
        {
            if (dataMap.containsKey("moreToLoad"))
            {
                res.put("MoreToLoad", CollectionsUtils.optBooleanFromMap(dataMap, "moreToLoad", false));
            }
        }

        return res;
    }

    private static HashMap<String, Title> titleListToHashmap(List<Title> titles)
    {
        HashMap<String, Title> res = new HashMap<String, Title>();

        // Titles with the same id overwrite each other, so the last one in the list wins. A null
        // list throws.
        for (Title title : titles)
        {
            res.put(title.getId(), title);
        }

        return res;
    }

    private static HashMap<String, Issue> issuesListToHashMap(List<Issue> issues)
    {
        HashMap<String, Issue> res = new HashMap<String, Issue>();

        // Duplicate issue ids keep the last issue in the list.
        for (Issue issue : issues)
        {
            res.put(issue.getId(), issue);
        }

        return res;
    }

    private ConnectionError getPushError(int errorCode)
    {
        // Codes 1 to 5 pick a specific push error. Any other code, including 0 or negatives, falls
        // back to PushServiceError.
        ConnectionErrorType connectionErrorType = ConnectionErrorType.PushServiceError;
        if (errorCode == 1)
        {
            connectionErrorType = ConnectionErrorType.PushServiceError; //Push service error
        }
        if (errorCode == 2)
        {
            connectionErrorType = ConnectionErrorType.PushServiceMissing; //Push service missing
        }
        if (errorCode == 3)
        {
            connectionErrorType = ConnectionErrorType.PushServiceUpdateRequired; //Push service update required
        }
        if (errorCode == 4)
        {
            connectionErrorType = ConnectionErrorType.PushServiceDisabled; //push notification disabled
        }
        if (errorCode == 5)
        {
            connectionErrorType = ConnectionErrorType.PushServiceInvalid; //invalid push
        }

        return ConnectionErrorFactory.getInstance(_context).getError(connectionErrorType);
    }

    public void setDeviceLocationAllowed(boolean allowLocation)
    {
        SharedPreferences pref = _context.getSharedPreferences("KioskKitPreferences", 0);
        SharedPreferences.Editor editor = pref.edit();

        editor.putBoolean("PushAllowLocationKey", allowLocation);
        editor.commit();
    }

    public boolean isDeviceLocationAllowed()
    {
        SharedPreferences prefs = _context.getSharedPreferences("KioskKitPreferences", 0);
        boolean result = prefs.getBoolean("PushAllowLocationKey", false);
        return result;
    }

    private void savePushRegistrationId(String registrationId)
    {
        SharedPreferences pref = _context.getSharedPreferences("KioskKitPreferences", 0);

        // The version code is stored with the id so loadPushRegistrationId can tell whether the id
        // belongs to this build.
        int appVersion = getApplicationVersion(_context);

        SharedPreferences.Editor editor = pref.edit();

        editor.putString("PushRegistrationIdKey", registrationId);
        editor.putInt("PushApplicationIdKey", appVersion);
        editor.commit();
    }

    private String loadPushRegistrationId()
    {
        SharedPreferences prefs = _context.getSharedPreferences("KioskKitPreferences", 0);
        String registrationId = prefs.getString("PushRegistrationIdKey", "");

        if (registrationId.length() == 0)
        {
            return "";
        }
        else
        {
            // A missing version reads as Integer.MIN_VALUE, which never equals a real version code
            // or the 0 fallback. So an id without a stored version is treated as absent.
            int registeredVersion = prefs.getInt("PushApplicationIdKey", Integer.MIN_VALUE);
            int currentVersion = getApplicationVersion(_context);

            // After an app update the version codes differ, and callers get "" just as if no id
            // had been saved.
            if (registeredVersion != currentVersion)
            {
                return "";
            }

        }
        return registrationId;
    }

    /**
     * Returns the installed versionCode, or 0 if the package lookup fails.
     */
    private static int getApplicationVersion(Context context)
    {
        PackageInfo packageInfo;
        int applicationVersion = 0;
        try
        {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            applicationVersion = packageInfo.versionCode;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }

        return applicationVersion;
    }

    /**
     * Indicate which type of issue has been requested
     */
    protected enum ControllerIssueRequestType
    {
        ControllerIssueRequestAll(1),
        ControllerIssueRequestLast(2),
        ControllerIssueRequestMonth(3),
        ControllerIssueRequestYear(4);

        private int _issueRequest;

        private ControllerIssueRequestType(int issueRequest)
        {
            _issueRequest = issueRequest;
        }

        /**
         * Returns the numeric request code (1 to 4) despite the method name.
         */
        public int getConnectionError()
        {
            return _issueRequest;
        }

        public static ControllerIssueRequestType getControllerIssueRequestType(int issueRequest)
        {
            ControllerIssueRequestType controllerIssueRequestType;

            switch (issueRequest)
            {
                case 1:
                    controllerIssueRequestType = ControllerIssueRequestType.ControllerIssueRequestAll;
                    break;
                case 2:
                    controllerIssueRequestType = ControllerIssueRequestType.ControllerIssueRequestLast;
                    break;
                case 3:
                    controllerIssueRequestType = ControllerIssueRequestType.ControllerIssueRequestMonth;
                    break;
                case 4:
                    controllerIssueRequestType = ControllerIssueRequestType.ControllerIssueRequestYear;
                    break;
                // Unknown codes fall back to ControllerIssueRequestAll.
                default:
                    controllerIssueRequestType = ControllerIssueRequestType.ControllerIssueRequestAll;
                    break;
            }

            return controllerIssueRequestType;
        }
    }
///////////////////////////////////////////////////////////////////////////////////////////////////////
// Internal classes
///////////////////////////////////////////////////////////////////////////////////////////////////////

    private class InnAppIssueValidator implements InAppManager.InAppBillingPurchaseListener
    {
        private String _issueId;
        private String _purchaseRequestId;
        private KioskKitPurchaseListener _purchaseListener;

        public InnAppIssueValidator(String issueId, KioskKitPurchaseListener purchaseListener)
        {
            this._issueId = issueId;
            this._purchaseListener = purchaseListener;
        }

        /**
         * Hands the purchase to addProductToCurrentAccount and always returns false.
         */
        @Override
        public boolean onRequestShouldBeValidated(PurchaseData purchaseData)
        {
            boolean result = false;
            addProductToCurrentAccount(purchaseData, this._purchaseListener);

            return result;
        }

        @Override
        public void onInAppPurchaseValidated(String requestId, String purchaseRequestId)
        {
            ConnectionError connectionError = _connectionErrorFactory.getError(ConnectionErrorType.NoError);

            createOnIssueAddedListener(this._purchaseRequestId, this._purchaseListener, true).onIssueAdded(_issueId, connectionError, _purchaseRequestId);
        }

        @Override
        public void onInAppPurchaseError(int inAppBillingError, String errorMessage, boolean errorMessageAlreadyShown)
        {
            ConnectionError connectionError;

            // Billing codes map as follows: 2 is already bought, 4 is a bad SKU, 3 is a user
            // cancel, and 5 is a consumable already bought. Any other code is a generic action
            // failure.
            if (inAppBillingError == 2)
            {
                connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.IssueAlreadyBoughtError);
            }
            else if (inAppBillingError == 4)
            {
                connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.InAppProductSkuError);
            }
            else if (inAppBillingError == 3)
            {
                connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.UserCancelNoError);
            }
            else if (inAppBillingError == 5)
            {
                connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.ConsumableAlreadyBoughtError);
            }
            else
            {
                connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.ActionFailedError);
            }

            // The billing message is attached to the error so the listener can show it.
            // errorMessageAlreadyShown is passed on as is.
            connectionError.setAditionalMessage(errorMessage);

            _purchaseListener.onPurchaseFailed(_purchaseRequestId, connectionError, errorMessageAlreadyShown);
        }
    }

    private class InnAppSubscriptionValidator implements InAppManager.InAppBillingPurchaseListener
    {
        private String _title;
        private String _purchaseRequestId;
        private KioskKitPurchaseListener _purchaseListener;

        public InnAppSubscriptionValidator(String id, String subscriptionTitle, KioskKitPurchaseListener purchaseListener) 
        {
            this._title = subscriptionTitle;
            this._purchaseListener = purchaseListener;
        }

        @Override
        public boolean onRequestShouldBeValidated(PurchaseData purchaseData)
        {
            // Always returns false after passing the purchase to addProductToCurrentAccount.
            boolean result = false;
            addProductToCurrentAccount(purchaseData, _purchaseListener);
            return result;
        }

        @Override
        public void onInAppPurchaseValidated(String requestId, String purchaseRequestId)
        {
            ConnectionError connectionError = _connectionErrorFactory.getError(ConnectionErrorType.NoError);
            createOnSubscriptionAddedListener(_purchaseListener).onSubscriptionAdded(_title, requestId, connectionError, _purchaseRequestId);
        }

        @Override
        public void onInAppPurchaseError(int inAppBillingError, String errorMessage, boolean errorMessageAlreadyShown)
        {
            ConnectionError connectionError;
            // Same mapping as for issues, but 2 means the subscription is already bought and there
            // is no case for 5. Code 5 here becomes ActionFailedError.
            if (inAppBillingError == 2)
            {
                connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.SubscriptionAlreadyBoughtError);
            }
            else if(inAppBillingError == 4)
            {
                connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.InAppProductSkuError);
            }
            else if(inAppBillingError == 3)
            {
                connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.UserCancelNoError);
            }
            else
            {
                connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.ActionFailedError);
            }

            connectionError.setAditionalMessage(errorMessage);

            _purchaseListener.onPurchaseFailed(_purchaseRequestId, connectionError, errorMessageAlreadyShown);
        }
    }

}
