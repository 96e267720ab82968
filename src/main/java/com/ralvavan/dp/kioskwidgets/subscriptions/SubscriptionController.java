/*
 * Loads the subscription products of all titles, tracks the ones the user holds and relays results
 * to registered SubscriptionListeners. refreshProducts starts a background thread that gathers
 * subscription-kind products with a non-empty SKU, sorts them and notifies listeners after each
 * title. Purchases go through KioskKitController with this object as purchase listener; the
 * outcome refreshes the user list and is passed on to the listeners. onResume registers for
 * subscription updates and refreshes unless a load is running, and onPause unregisters.
 */
package com.ralvavan.dp.kioskwidgets.subscriptions;

import android.content.Context;
import android.text.TextUtils;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.UserData;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSubscriptionsListener;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SubscriptionController extends KioskController implements SubscriptionActionEventListener, KioskKitPurchaseListener, KioskKitSubscriptionsListener
{
    /**
     * While false, requestApplicationUserSubscriptions returns a new empty list without asking the
     * controller, so each product load resets the user list to empty.
     */
    public static boolean NEED_REFRESH_USERSUBSCRIPTION = false;

    private static final String TAG = "SubscribeControler";
    protected KioskKitController _kkControl;

    protected List<Product> _allSubscription;
    protected List<Product> _userSubscriptionList;
 
    /**
     * Copy-on-write, so the loading thread and purchase callbacks can iterate while listeners are
     * added or removed; each loop sees a snapshot and never fails on concurrent changes.
     */
    protected CopyOnWriteArrayList<SubscriptionListener> _subscriptionsListeners;

    protected UserData _userData = null;
    
    /**
     * Set and cleared inside the loading thread; onResume skips a refresh while it is true.
     */
    protected boolean _loading = false;
    protected Context _context;

    public SubscriptionController(Context context)
    {
        super(context);
        
        _context = context;

        _kkControl = KioskKitController.getInstance(_context);
        _kkController.addKioskKitSubscriptionsListener(this);

        _allSubscription = new ArrayList<Product>();
        _userSubscriptionList = new ArrayList<Product>();
        _subscriptionsListeners = new CopyOnWriteArrayList<SubscriptionListener>();
    }

    public void initialize(final Context context)
    {
        _context = context;
    }

    public void refreshProducts()
    {
        // Each refresh builds a new UserData from the current context.
        _userData = new UserData(_context);

        Thread productRequesting = new ProductLoadingThread();
        productRequesting.start();
    }

    @Override
    public void onResume()
    {
        _kkController.addKioskKitSubscriptionsListener(this);
        if (!_loading)
        {
            refreshProducts();
        }
    }

    @Override
    public void onPause()
    {
        _kkController.removekioskKitSubscriptionsListener(this);
    }

    @Override
    public void onStart()
    {
    }

    @Override
    public void onStop()
    {
    }

    /**
     * A listener that is already registered is ignored, so each one is notified once per event.
     */
    public void addSubscriptionsListeners(SubscriptionListener subscriptionsListener)
    {
        if (!_subscriptionsListeners.contains(subscriptionsListener))
            _subscriptionsListeners.add(subscriptionsListener);
    }

    public void removeSubscriptionsListeners(SubscriptionListener subscriptionsListeners)
    {
        _subscriptionsListeners.remove(subscriptionsListeners);
    }

    public List<Product> requestApplicationUserSubscriptions()
    {
        List<Product> userSubscriptions;
        // Requests a refresh first, then reads the subscribed products from the controller.
        if (NEED_REFRESH_USERSUBSCRIPTION)
        {
            _kkController.requestApplicationUserSubscriptions();
            userSubscriptions = _kkController.getAllSubscribedProducts();
        }
        else
        {
            userSubscriptions = new ArrayList<>();
        }
        return userSubscriptions;
    }

    public List<Product> getUserSubscriptions()
    {
        return _userSubscriptionList;
    }

    public List<Product> getAllSubscription()
    {
        return _allSubscription;
    }

    public boolean isSubscribed()
    {
        return _kkController.isSubscribed();
    }

    public void subscribeForProduct(Product product)
    {
        _kkControl.subscribeForProduct(product, this);
    }

    public void subscribeForProduct(Product product, String titleID)
    {
        _kkControl.subscribeForProduct(product, titleID, this);
    }

    @Override
    public void onPurchaseCompleted(String requestId, String productId)
    {
        // The subscribed products are re-read before the listeners are notified, so they see the
        // updated list.
        _userSubscriptionList = _kkController.getAllSubscribedProducts();
        for(SubscriptionListener listner : _subscriptionsListeners){
            listner.onSubscriptionSuccess(requestId, productId);
        }
    }

    @Override
    public void onPurchaseFailed(String requestId, ConnectionError error, boolean errorMessageAlreadyShown)
    {
        // An already-bought error not yet shown goes to onSubscriptionAlreadyBought. Otherwise, a
        // UserCancelNoError or any error already shown goes to onSubscriptionFailed, and every
        // remaining error goes to onSubscriptionsCanceled.
        if (error.getType() == ConnectionError.ConnectionErrorType.SubscriptionAlreadyBoughtError
                && !errorMessageAlreadyShown)
        {
            for(SubscriptionListener listner : _subscriptionsListeners){
                listner.onSubscriptionAlreadyBought(requestId);
            }
        }
        else 
        {
            if (error.getType() == ConnectionError.ConnectionErrorType.UserCancelNoError
                    || errorMessageAlreadyShown)
            {
                for(SubscriptionListener listner : _subscriptionsListeners){
                    listner.onSubscriptionFailed(requestId, error);
                }
            }
            else
            {
                for(SubscriptionListener listner : _subscriptionsListeners){
                    listner.onSubscriptionsCanceled(requestId);
                }
            }
        }
    }

    @Override
    public void onSubscriptionSlected(Product subscription)
    {
    }

    /**
     * Only the cached user list is refreshed; SubscriptionListeners are not notified.
     */
    @Override
    public void onSubscriptionsUpdated()
    {
        _userSubscriptionList = _kkController.getAllSubscribedProducts();
    }

    /**
     * Runs off the calling thread, so listener callbacks made from it arrive on this background
     * thread.
     */
    private class ProductLoadingThread extends Thread {
        @Override
        public void run()
        {
            _loading = true; 
            
            List<Title> titles = _kkControl.getTitles();

            _userSubscriptionList = requestApplicationUserSubscriptions();

            // Clearing first makes a reload replace the previous product list instead of adding to
            // it.
            _allSubscription.clear();
            for (Title currentTitle : titles)
            {
                List<Product> subscriptionFamilies = new ArrayList<Product>();
                List<Product> allProducts = currentTitle.getProducts();

                for (Product p : allProducts) {
                    // Products of other kinds, and subscriptions with an empty SKU, are dropped.
                    if (p.getKind() == ConnectionGlobals.ProductKind.Subscription
                            && !TextUtils.isEmpty(p.getSku())) {
                        subscriptionFamilies.add(p);
                    }
                }
                _allSubscription.addAll(subscriptionFamilies);
                // The whole list gathered so far is re-sorted after each title, using Product's
                // natural ordering.
                Collections.sort(_allSubscription);

                // Called from the loading thread, once per title, with the titles read so far.
                for (SubscriptionListener listner : _subscriptionsListeners) {
                    listner.onSubscriptionsUpdated(_allSubscription);
                }
            }

            _loading = false;
        }
    }
}
