package com.ralvavan.dp.kioskwidgets.push;

import android.content.Context;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsSubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsUnsubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsUpdateListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Kiosk Kit push controller, use this class to subscribe and unsubscribe to
 * push notifications.
 *
 */
public class PushController {

    /**
     * Callbacks arrive from the KioskKitController listeners, in the order listeners were added.
     */
    public interface PushControllerListener {

        /**
         * Called when push subscription performed.
         *
         * @param subscribedTitles The titles subscribed.
         */
        void onPushSubscribed(final List<String> subscribedTitles);

        /**
         * Called when push unsubscription performed.
         */
        void onPushUnsubscribed();

        /**
         * Called when push failed.
         *
         * @param connectionError The connection error that occurred.
         */
        void onPushError(final ConnectionError connectionError);

    }

    /**
     * The singleton instance.
     */
    private static PushController _instance;

    /**
     * Push sender id.
     */
    protected String _senderId;

    /**
     * Current context.
     */
    protected Context _context;

    /**
     * Array of push controller listeners.
     */
    private List<PushControllerListener> _pushControllerListeners;

    /**
     * Retrieve the singleton of push controller, create it if needed.
     *
     * @return The push controller instance.
     */
    public static PushController getInstance(final Context c) {
        // The context argument is used only when a new instance is built. If one already exists, c
        // is ignored. A replacement instance starts with no listeners and no sender id.
        if (_instance == null || !_instance.hasContext()) {
            _instance = new PushController(c);
        }
        return _instance;
    }

    /**
     * Create an instance of push controller.
     *
     * @param context Context to use.
     */
    protected PushController(final Context context) {
        // Stored as given. A null context makes hasContext false, so the next getInstance call
        // replaces this instance.
        _context = context;
        _pushControllerListeners = new ArrayList<PushController.PushControllerListener>();
    }

    /**
     * Initialize the pushController with your sender id.
     * @param senderId The sender id.
     */
    public void initialize(final String senderId) {
        // Stays null until this is called. The subscribe methods pass it on unchecked.
        _senderId = senderId;
    }

    /**
     * Check if we have a context.
     *
     * @return true if we have a context.
     */
    protected boolean hasContext() {
        return _context != null;
    }

    /**
     * Subscribe to notifications with global channel.
     */
    public void subscribeToNotification() {
        // On success, PushReceiverCreator is registered with KioskKitController before listeners
        // are told. Listeners then receive null titles, meaning the global channel.
        KioskKitController.getInstance(_context).requestPushSubscribe(_senderId, new KioskKitPushNotificationsSubscriptionListener() {

            @Override
            public void onPushNotificationsSubscriptionFailed(ConnectionError connectionError) {
                performPushError(connectionError);
            }

            @Override
            public void onPushNotificationsSubscriptionCompleted() {
                KioskKitController.getInstance(_context).addPushNotificationListenerCreator(PushReceiverCreator.class);
                performPushSubscribed(null);
            }
        });
    }

    /**
     * Subscribe to notifications with specific titles.
     *
     * @param titleIds The titles on which we want our user to be notified.
     */
    public void subscribeToNotificationWithTitles(final List<String> titleIds) {
        // On success the same titleIds list the caller passed is handed back to listeners.
        KioskKitController.getInstance(_context).requestPushSubscribe(_senderId, titleIds, new KioskKitPushNotificationsSubscriptionListener() {

            @Override
            public void onPushNotificationsSubscriptionFailed(ConnectionError connectionError) {
                performPushError(connectionError);
            }

            @Override
            public void onPushNotificationsSubscriptionCompleted() {
                KioskKitController.getInstance(_context).addPushNotificationListenerCreator(PushReceiverCreator.class);
                performPushSubscribed(titleIds);
            }
        });
    }

    /**
     * Update the channels on which notifications are received.
     *
     * @param channels The list of channels.
     */
    public void updateNotificationsChannels(final List<String> channels) {
        // Success here is not reported to listeners. Only failures reach onPushError.
        KioskKitController.getInstance(_context).requestPushChannelUpdate(channels, new KioskKitPushNotificationsSubscriptionListener() {

            @Override
            public void onPushNotificationsSubscriptionFailed(ConnectionError connectionError) {
                performPushError(connectionError);
            }

            @Override
            public void onPushNotificationsSubscriptionCompleted() {
            }
        });
    }

    /**
     * Update the location to receive notifications of that location.
     */
    public void updateNotificationsLocation() {
        // Listeners are only told about failure, as with the channel update.
        KioskKitController.getInstance(_context).requestPushLocationUpdate(new KioskKitPushNotificationsUpdateListener() {

            @Override
            public void onPushNotificationsUpdateFailed(ConnectionError connectionError) {
                performPushError(connectionError);
            }

            @Override
            public void onPushNotificationsUpdateCompleted() {
            }
        });
    }

    /**
     * Cancel the current location notifications subscription.
     */
    public void cancelNotificationsLocation() {
        KioskKitController.getInstance(_context).requestPushLocationCancel(new KioskKitPushNotificationsUpdateListener() {

            @Override
            public void onPushNotificationsUpdateFailed(ConnectionError connectionError) {
                performPushError(connectionError);
            }

            @Override
            public void onPushNotificationsUpdateCompleted() {
            }
        });
    }

    /**
     * Unsubscribes to all notification preferences.
     */
    public void unsubscribeToNotification() {
        KioskKitController.getInstance(_context).requestPushUnsubscribe(new KioskKitPushNotificationsUnsubscriptionListener() {

            @Override
            public void onPushNotificationsUnsubscriptionFailed(ConnectionError connectionError) {
                performPushError(connectionError);
            }

            @Override
            public void onPushNotificationsUnsubscriptionCompleted() {
                // Unregisters PushReceiverCreator before notifying, undoing what a successful
                // subscribe registered.
                KioskKitController.getInstance(_context).removePushNotificationListenerCreator(PushReceiverCreator.class);
                performPushUnsubscribed();
            }
        });
    }


    /**
     * Add a push listener.
     *
     * @param pushListener The listener.
     */
    public void addPushListener(final PushControllerListener pushListener) {
        // Duplicates, judged by equals, are ignored, so each listener is called at most once per
        // event.
        if (!_pushControllerListeners.contains(pushListener)) {
            _pushControllerListeners.add(pushListener);
        }
    }

    /**
     * Remove a push listener.
     *
     * @param pushListener The listener.
     */
    public void removePushListener(final PushControllerListener pushListener) {
        _pushControllerListeners.remove(pushListener);
    }

    /**
     * Perform callback of push subscribed.
     * @param subscribedTitles The list of titles to which the user has subscribed.
     */
    private void performPushSubscribed(final List<String> subscribedTitles) {
        // Plain for-each over an ArrayList. A listener that adds or removes listeners inside its
        // callback causes ConcurrentModificationException.
        for (PushControllerListener listener : _pushControllerListeners) {
            if (listener != null) {
                listener.onPushSubscribed(subscribedTitles);
            }
        }
    }

    /**
     * Perform callback of push unsubscribed.
     */
    private void performPushUnsubscribed() {
        for (PushControllerListener listener : _pushControllerListeners) {
            if (listener != null) {
                listener.onPushUnsubscribed();
            }
        }
    }

    /**
     * Perform callback of push error.
     */
    private void performPushError(final ConnectionError connectionError) {
        for (PushControllerListener listener : _pushControllerListeners) {
            if (listener != null) {
                listener.onPushError(connectionError);
            }
        }
    }
}
