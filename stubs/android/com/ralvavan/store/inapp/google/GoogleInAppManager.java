/*
 * Stand-in for Google Play in-app billing (not rebuilt): no purchase is ever paid, so each purchase request answers with a
 * billing error. Only the tests may make purchases paid (sPaidForTests); a paid purchase gets a local receipt, is handed to
 * the listener for validation and is kept for the restoration. Item data gives each SKU's price from the store's own
 * price list, prices.properties beside this file.
 */
package com.ralvavan.store.inapp.google;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralvavan.store.inapp.InAppManager;
import com.ralvavan.store.inapp.InAppManagerFactory;
import com.ralvavan.store.inapp.model.ItemData;
import com.ralvavan.store.inapp.model.PurchaseData;
import com.ralvavan.store.inapp.model.TransactionData;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleInAppManager extends InAppManager {

    /**
     * Google Play's billing response code for a failed purchase.
     */
    private static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    /**
     * False in the application: no purchase is paid. Set only by code among the tests.
     */
    static boolean sPaidForTests = false;

    private final Handler _handler = new Handler(Looper.getMainLooper());

    private final List<TransactionData> _transactions = new ArrayList<TransactionData>();

    public GoogleInAppManager(Context context) {
        super(context);
    }

    @Override
    public InAppManagerFactory.InAppStoreProfile getInAppStoreProfile() {
        return InAppManagerFactory.InAppStoreProfile.GOOGLE;
    }

    @Override
    public boolean isItemDataSupported() {
        return true;
    }

    @Override
    public boolean isRestoreTransactionsEnabled() {
        return true;
    }

    @Override
    public void requestPurchase(final String sku, InAppItemType itemType, final HashMap<String, String> developerPayload, final InAppBillingPurchaseListener listener) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (!sPaidForTests) {
                    listener.onInAppPurchaseError(BILLING_RESPONSE_RESULT_ERROR, "The payment was not completed.", false);
                    return;
                }
                String purchaseToken = UUID.randomUUID().toString();
                String payload = new JSONObject(developerPayload).toString();
                PurchaseData purchaseData = new PurchaseData();
                try {
                    JSONObject receipt = new JSONObject();
                    receipt.put("orderId", "local." + purchaseToken);
                    receipt.put("packageName", _context.getPackageName());
                    receipt.put("productId", sku);
                    receipt.put("purchaseTime", System.currentTimeMillis());
                    receipt.put("purchaseToken", purchaseToken);
                    receipt.put("developerPayload", payload);
                    purchaseData.setReceipJson(receipt.toString());
                } catch (JSONException e) {
                    listener.onInAppPurchaseError(BILLING_RESPONSE_RESULT_ERROR, e.getMessage(), false);
                    return;
                }
                purchaseData.setApiVersion("3");
                purchaseData.setRequestId(purchaseToken);
                purchaseData.setPayload(payload);
                purchaseData.setIssueId(developerPayload.get("issueId"));
                purchaseData.setTitleId(developerPayload.get("titleId"));
                purchaseData.setSubscriptionId(developerPayload.get("subscriptionId"));
                _transactions.add(purchaseData);
                listener.onRequestShouldBeValidated(purchaseData);
            }
        });
    }

    @Override
    public void requestRestoreTransactions(final InAppBillingRestoreListener listener) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onTransactionsRestored(new ArrayList<TransactionData>(_transactions));
            }
        });
    }

    @Override
    public void requestItemData(Set<String> skus, final InAppBillingItemDatasListener listener) {
        final List<ItemData> items = new ArrayList<ItemData>();
        Properties prices = new Properties();
        try (InputStreamReader in = new InputStreamReader(GoogleInAppManager.class.getResourceAsStream("prices.properties"), StandardCharsets.UTF_8)) {
            prices.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (String sku : skus) {
            if (prices.containsKey(sku)) {
                items.add(new ItemData(sku, prices.getProperty(sku)));
            }
        }
        _handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onItemDataReceived(items);
            }
        });
    }
}
