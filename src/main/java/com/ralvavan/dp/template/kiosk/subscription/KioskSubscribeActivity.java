/*
 * Shows the subscription offers of the first title as a sectioned list, one section per
 * subscription family, and runs the purchase flow for an offer. onCreate prepares the controller,
 * a fresh UserData and the shared TouchLocker spinner; populateProducts then starts
 * ProductLoadingThread, which filters and sorts the families, hands them to refreshList on the UI
 * thread and requests the user's owned subscriptions. A click on an unsubscribed row asks
 * KioskKitController to subscribe with this activity as listener, and onPurchaseCompleted or
 * onPurchaseFailed unlock the spinner, re-enable the interface, show a dialog and report to
 * KioskController.
 */
package com.ralvavan.dp.template.kiosk.subscription;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvavan.dp.connection.ConnectionGlobals.ProductKind;
import com.ralvavan.dp.connection.UserData;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.template.kiosk.activities.KioskBaseDialogActivity;
import com.ralvavan.dp.template.kiosk.dal.KioskController;
import com.ralvavan.dp.template.kiosk.utils.TouchLocker;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.adapter.AFGenAdapter;
import com.ralvavan.utils.adapter.SectionedAdapter;
import com.postkolik.vdp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class KioskSubscribeActivity extends KioskBaseDialogActivity implements View.OnClickListener,
        View.OnTouchListener, AdapterView.OnItemClickListener, TouchLocker.TouchLockListener,
        KioskKitPurchaseListener {

    private static final String TAG = "SubscribeActivity";

    UserData _userData = null;
    TouchLocker _spinnerDisplay;

    SectionedAdapter mySectionedAdapter;

    Button closeButton;
    ListView contentListView;

    String titleID = null;
    KioskKitController _kkControl;

    /**
     * Offers shown per family, rebuilt by each refreshList; Hashtable lookups rely on Product's
     * equals and hashCode and reject null keys.
     */
    private Hashtable<Product, List<Product>> contentProducts;
    /**
     * One adapter per family, created the first time refreshList sees that family and reused on
     * later refreshes.
     */
    private Hashtable<Product, AFGenAdapter<Product>> productAdapters;
    /**
     * The sorted family list from the first load, kept so onPurchaseCompleted can rebuild the
     * list.
     */
    private List<Product> loadedList;
    /**
     * volatile so the value set on the loader thread is visible to onResume on the UI thread.
     */
    public volatile boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setTitle(R.string.subscriptions);

        // These are set before super.onCreate; buildContentView reads _kkControl, so it must exist
        // by the time the content view is built.
        _kkControl = KioskKitController.getInstance(this);
        contentProducts = new Hashtable<Product, List<Product>>();
        productAdapters = new Hashtable<Product, AFGenAdapter<Product>>();
        _userData = new UserData(this);

        // fix title
        titleID = _kkControl.getTitles().get(0).getId();

        // spinner display
        _spinnerDisplay = TouchLocker.getInstance();
        _spinnerDisplay.setListener(this);
        // TouchLocker is a shared instance, so its count is reset here so that locks left by other
        // screens don't keep the spinner shown.
        _spinnerDisplay.resetLockCount();

        super.onCreate(savedInstanceState);

        populateProducts();

    }

    /**
     * The lock is released by the thread's UI-thread runnable; loading is set before start() so
     * the onResume that follows onCreate already sees true and skips its own request.
     */
    private void populateProducts() {

        _spinnerDisplay.lock();

        loading = true;
        ProductLoadingThread th = new ProductLoadingThread();
        th.start();
    }

    @Override
    protected void onResume() {

        // While the first load runs, its thread requests owned subscriptions itself, so the
        // request and its lock are skipped here.
        if (!loading) {
            // reset lockCount : it's normal, other activities have lock interface.
            _spinnerDisplay.resetLockCount();
            // we ask the user's subscriptions

            refreshOwnedSubscriptions();
        }

        // Runs on every resume, loading or not, to apply the current interfaceEnable to the list
        // and the close button.
        refreshUI();

        super.onResume();
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    /**
     * Each call adds one lock; it is called both from the UI thread and from ProductLoadingThread.
     */
    private void refreshOwnedSubscriptions() {

        _spinnerDisplay.lock();
        Log.w(TAG, "requestUserSubscriptionsForTitleId ... ");
        _kkControl.requestUserSubscriptionsForTitleId(titleID);
    }

    @Override
    protected View buildContentView() {

        LinearLayout view = new LinearLayout(this);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.subscription_layout, view, true);

        TextView subscribesInfo = (TextView) view.findViewById(R.id.afdptek_subscriptions_info);
        // The restore-help text shows only when the account is not linked and the help-info
        // resource string is exactly "true".
        if (_kkControl.isLinked()) {
            subscribesInfo.setVisibility(View.GONE);
        } else {
            if (!getResources().getString(R.string.afdptek_public_restore_help_info).equals("true")) {
                subscribesInfo.setVisibility(View.GONE);
            }
        }

        closeButton = (Button) view.findViewById(R.id.close_button);
        closeButton.setOnClickListener(this);

        contentListView = (ListView) view.findViewById(R.id.content_list);
        contentListView.setDivider(null);
        mySectionedAdapter = new SectionedAdapter() {
            @Override
            protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {

                // A recycled view is reused only if it is a TextView; otherwise a new header is
                // built, 46dp high with 25dp horizontal padding and its background at alpha 100 of
                // 255, while the caption is set on every call.
                if ((convertView == null) || (!(convertView instanceof TextView))) {
                    int horizPadding = Pixels.convertDipsToPixels(KioskSubscribeActivity.this, 25);
                    convertView = new TextView(KioskSubscribeActivity.this);
                    convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Pixels
                            .convertDipsToPixels(KioskSubscribeActivity.this, 46)));
                    convertView.setBackgroundResource(R.drawable.subscription_section_background);
                    convertView.getBackground().setAlpha(100);

                    ((TextView) convertView).setGravity(Gravity.CENTER_VERTICAL);
                    ((TextView) convertView).setPadding(horizPadding, 0, horizPadding, 0);

                    ((TextView) convertView).setTypeface(Typeface.DEFAULT_BOLD);
                    ((TextView) convertView).setTextSize(14);
                }

                ((TextView) convertView).setText(caption);

                return convertView;
            }
        };
        contentListView.setAdapter(mySectionedAdapter);
        contentListView.setOnItemClickListener(this);
        return view;
    }

    @Override
    protected void refreshUI() {

        contentListView.setEnabled(interfaceEnable);
        closeButton.setEnabled(interfaceEnable);
    }

    /**
     * Rebuilds contentProducts and the sections from the given families: each offer's subscribed
     * flag comes from UserData, priceless offers are dropped when prices can be retrieved and the
     * user is not a tester, and a family holding a valid offer is cut down to that offer alone.
     * The list edited is the one returned by getSubscriptions, changed in place.
     */
    private void refreshList(List<Product> result) {

        // easy way : fill content lists
        contentProducts.clear();
        for (Product p : result) {
            List<Product> productList = p.getSubscriptions();
            Product validProduct = null;
            for (Product subscription : productList) {
                if (_userData.isSubscriptionValid(subscription.getId())) {
                    subscription.setSubscribed(true);
                    // If several offers are valid, the last one in list order wins.
                    validProduct = subscription;
                } else {
                    subscription.setSubscribed(false);
                }

            }

            // Example: monthly with no price and yearly priced and valid give validProduct yearly;
            // this filter drops monthly and the clear below leaves [yearly]. A valid offer removed
            // here for lacking a price still comes back through validProduct.
            if (_kkControl.canRetrievePrices() && !_kkControl.isTester()) {
                Iterator<Product> iter = productList.iterator();
                while (iter.hasNext()) {
                    if (StringUtils.isNullOrEmpty(iter.next().getPrice())) {
                        iter.remove();
                    }
                }
            }
            if (validProduct != null) {
                productList.clear();
                productList.add(validProduct);
            }
            contentProducts.put(p, productList);
            if (productAdapters.get(p) == null) {
                productAdapters.put(p, new AFGenAdapter<Product>(this, productList, SubscriptionListItem.class));
            }
        }

        // Sections are re-added in the order of result, so the loader thread's sort sets the
        // section order.
        mySectionedAdapter.clearSections();
        for (Product key : result) {
            mySectionedAdapter.addSection(key.getLabel(), productAdapters.get(key));
        }
        mySectionedAdapter.notifyDataSetChanged();
        contentListView.invalidate();

    }

    public void onClick(View v) {

        if (v == closeButton) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The cast expects the clicked row to be a SubscriptionListItem; subscribed offers are
        // skipped here, and their rows also swallow touches.
        SubscriptionListItem li = (SubscriptionListItem) view;
        final Product subscribeP = li.getModel();
        if (!subscribeP.isSubscribed()) {
            ConnectionError error = _kkControl.subscribeForProduct(subscribeP, this);
            if (error.getType() != ConnectionErrorType.NoError) {
                // There was something wrong... or the user cancelled
                DialogUtils.showSimpleDialog(this, android.R.drawable.ic_dialog_alert,
                                             getResources().getString(R.string.error), error.getMessage(), null);
            } else {
                // The lock and the disabled interface stay in place until onPurchaseCompleted or
                // onPurchaseFailed unlocks and re-enables.
                _spinnerDisplay.lock();
                interfaceEnable = false;
                refreshUI();
            }
        }
    }

    /**
     * Posted with runOnUiThread because lock changes can come from ProductLoadingThread.
     */
    public void onTouchLockStateChanged(final boolean locked) {

        runOnUiThread(new Runnable() {

            public void run() {

                setSpinnerVisibility(locked);
            }
        });
    }

    @Override
    public void onPurchaseCompleted(String requestId, String productId) {

        // Requests owned subscriptions again (adding a lock) and rebuilds from loadedList; the
        // unlock below balances the lock onItemClick took when the purchase started.
        refreshOwnedSubscriptions();
        refreshList(loadedList);

        _spinnerDisplay.unlock();
        setInterfaceEnable(true);

        // When the activity is already finishing, neither the dialog nor the report to
        // KioskController happens.
        if (!isFinishing()) {
            // -AppStoreName- in the resource text becomes the store's display name; unlinked
            // accounts get the restore note appended after a blank line.
            String message = getResources()
                    .getString(
                               R.string.subscription_suceeded__it_will_be_renewed_automatically__you_can_change_your_subscription_on_your_itunes_account_settings)
                    .replace("-AppStoreName-", _kkControl.getInAppStoreDisplayName());

            if (!_kkControl.isLinked()) {
                message += "\n\n" + getResources().getString(R.string.afdptek_subscription_purchased_info_restore);
            }

            // Closing the dialog ends the activity with RESULT_OK.
            Runnable runnableDialogClosed = new Runnable() {

                @Override
                public void run() {

                    setResult(RESULT_OK);
                    finish();
                }
            };

            DialogUtils.showSimpleDialog(this, R.drawable.afdptek_ic_dialog_account,
                                         getResources().getString(R.string.subscriptions), message, runnableDialogClosed);

            Product product = KioskKitController.getInstance(this).getProductWithId(productId);
            KioskController.getInstance(this).performSubscriptionBought(product, requestId);
        }
    }

    @Override
    public void onPurchaseFailed(String requestId, ConnectionError error, boolean errorMessageAlreadyShown) {

        _spinnerDisplay.unlock();
        setInterfaceEnable(true);

        // An already-bought error gets its own message, with the help text appended when the
        // help-info resource is "true"; other errors show their message unless already shown or
        // finishing, and a user cancel shows nothing. Every path still reports to
        // performSubscriptionFailed.
        if (error.getType() == ConnectionErrorType.SubscriptionAlreadyBoughtError && !errorMessageAlreadyShown) {
            String message = getResources().getString(R.string.afdptek_restore_subscription_already_bought);
            if (getResources().getString(R.string.afdptek_public_restore_help_info).contentEquals("true")) {
                message += getResources().getString(R.string.afdptek_restore_subscription_already_bought_info);
            }
            DialogUtils.showSimpleDialog(this, android.R.drawable.ic_dialog_alert,
                                         getResources().getString(R.string.error), message, null);
        } else if (error.getType() != ConnectionErrorType.UserCancelNoError) {
            if (!errorMessageAlreadyShown) {
                if (!isFinishing()) {
                    DialogUtils.showSimpleDialog(this, android.R.drawable.ic_dialog_alert,
                                                 getResources().getString(R.string.error), error.getMessage(), null);
                }
            }
        }

        KioskController.getInstance(this).performSubscriptionFailed(requestId, error);
    }

    private class ProductLoadingThread extends Thread {

        @Override
        public void run() {

            loading = true;
            Title currentTitle = _kkControl.getTitles().get(0);
            final List<Product> subscriptionFamilies = new ArrayList<Product>();

            List<Product> allProducts = currentTitle.getProducts();

            // list the families...

            for (Product p : allProducts) {
                List<Product> subscriptions = p.getSubscriptions();
                // A family qualifies only as kind Subscription with at least one offer; a null
                // offer list is skipped rather than failing.
                if ((p.getKind() == ProductKind.Subscription) && (subscriptions != null && !subscriptions.isEmpty())) {
                    subscriptionFamilies.add(p);
                }
            }

            // Sorted by Product's natural ordering, which becomes the section order.
            Collections.sort(subscriptionFamilies);

            // First display : raw products, no user information
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // unlock spinner
                    _spinnerDisplay.unlock();
                    loadedList = subscriptionFamilies;
                    refreshList(subscriptionFamilies);
                }
            });

            // Called on this thread after the post, so the request can go out before the first
            // list is drawn; loading clears only once it returns.
            refreshOwnedSubscriptions();
            loading = false;

        }
    }

}
