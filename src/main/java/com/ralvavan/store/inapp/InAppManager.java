/*
 * Describes one in-app store: a subclass reports which store it is and whether item data and
 * restoring are supported. It starts purchases, restores and price lookups, and hands back their
 * results or errors through the three listener interfaces instead of returning them. The context
 * given to the constructor is kept for subclasses.
 */
package com.ralvavan.store.inapp;

import android.content.Context;

import com.ralvavan.store.inapp.model.ItemData;
import com.ralvavan.store.inapp.model.PurchaseData;
import com.ralvavan.store.inapp.model.TransactionData;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Subclasses supply purchases, restorations and item data for one in-app store.
 */
public abstract class InAppManager {

    protected Context _context;

    /**
     * Tells requestPurchase which kind of product the sku names; the constant names are lowercase.
     */
    public enum InAppItemType {
        inapp, subs
    }

    public interface InAppBillingPurchaseListener {
        /**
         * @return true when the purchase is valid as it is, false when the listener validates it itself.
         */
        public boolean onRequestShouldBeValidated(PurchaseData purchaseData);

        public void onInAppPurchaseValidated(String requestId, String purchaseRequestId);

        public void onInAppPurchaseError(int inAppBillingError, String errorMessage, boolean errorMessageAlreadyShown);
    }

    public interface InAppBillingRestoreListener {
        public void onTransactionsRestored(List<TransactionData> transactions);

        public void onTransactionsFailed(int inAppBillingError, String errorMessage);
    }

    public interface InAppBillingItemDatasListener {
        public void onItemDataReceived(List<ItemData> itemDatas);
    }

    public InAppManager(Context context) {
        _context = context;
    }

    public abstract InAppManagerFactory.InAppStoreProfile getInAppStoreProfile();

    public abstract boolean isItemDataSupported();

    public abstract boolean isRestoreTransactionsEnabled();

    /**
     * developerPayload carries caller fields that go along with the purchase request; results
     * reach listener.
     */
    public abstract void requestPurchase(String sku, InAppItemType itemType, HashMap<String, String> developerPayload, InAppBillingPurchaseListener listener);

    public abstract void requestRestoreTransactions(InAppBillingRestoreListener listener);

    public abstract void requestItemData(Set<String> skus, InAppBillingItemDatasListener listener);
}
