package com.ralvavan.utils.share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * IShare built with the standard Android Intent. Allow to share to a list of
 * application. If no application
 * specified, the user must choose an application to share. If one application
 * is specified, if this one is not installed,
 * the market is opened so that the user can install it.
 * Otherwise the user chooses among the specified applications that are installed.
 */
public class DefaultShare extends AbstractShare {

    /**
     * Empty means the system share sheet with any app. A single entry enables the market fallback.
     */
    private List<ShareServiceFactory.ShareServiceEnum> _applications;

    /**
     * Ctor
     *
     * @param activity
     */
    public DefaultShare(Activity activity) {
        super(activity);
        _applications = new ArrayList<ShareServiceFactory.ShareServiceEnum>();
    }

    /**
     * Add an application to the list of application to share to
     *
     * @param shareService
     */
    public void addShareService(ShareServiceFactory.ShareServiceEnum shareService) {
        _applications.add(shareService);
    }

    @Override
    public void post(CharSequence text, CharSequence subject, String textClickable, Uri imageURL,
                     IShare.IShareCallback shareCallback) {
        try {
            // No services given: plain text send. The stream extra is attached but the type stays
            // text/plain.
            if (_applications.size() == 0) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                if (imageURL != null) {
                    sendIntent.putExtra(Intent.EXTRA_STREAM, imageURL);
                }
                sendIntent.setType("text/plain");
                _activity.startActivity(sendIntent);
            } else {
                //a single application that is not installed: open the market to install it
                if (_applications.size() == 1 && !isInstalled(_applications.get(0))) {
                    // The service's package name is what startMarket receives.
                    startMarket(_applications.get(0).getPackageName());
                } else {
                    /*Display a chooser restricted to the installed apps matching the specified services*/
                    List<Intent> targetedShareIntents = new ArrayList<Intent>();
                    Intent share = new Intent(
                            android.content.Intent.ACTION_SEND);
                    // Candidates are activities accepting image/jpeg, even when no image URI is
                    // given.
                    share.setType("image/jpeg");
                    List<ResolveInfo> resInfo = _activity
                            .getPackageManager().queryIntentActivities(share, 0);
                    // If no activity handles image/jpeg, nothing is started.
                    if (!resInfo.isEmpty()) {
                        for (ResolveInfo info : resInfo) {
                            for (ShareServiceFactory.ShareServiceEnum shareServiceEnum : _applications) {
                                Intent targetedShare = new Intent(
                                        android.content.Intent.ACTION_SEND);
                                targetedShare.setType("image/jpeg");
                                // Substring match of the lowercased package or activity class
                                // name. The service name is not lowercased, so it only matches if
                                // already lowercase. One activity can match several services and
                                // yield several intents.
                                if (info.activityInfo.packageName.toLowerCase()
                                        .contains(shareServiceEnum.getPackageName()) ||
                                        info.activityInfo.name.toLowerCase().contains(shareServiceEnum.getPackageName())) {

                                    // FACEBOOK targets receive textClickable instead of text.
                                    if (shareServiceEnum == ShareServiceFactory.ShareServiceEnum.FACEBOOK) {
                                        text = textClickable;
                                    }
                                    targetedShare.putExtra(Intent.EXTRA_TEXT, text);
                                    targetedShare.putExtra(Intent.EXTRA_SUBJECT, subject);
                                    if (imageURL != null) {
                                        targetedShare.putExtra(Intent.EXTRA_STREAM, imageURL);
                                    }
                                    targetedShare.setPackage(info.activityInfo.packageName);
                                    targetedShareIntents.add(targetedShare);
                                }
                            }
                        }
                        // Then show the menu
                        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0),
                                "Select app to share");
                        // The first matched intent becomes the chooser's main intent and the rest
                        // are extra initial choices. If nothing matched, remove(0) throws and the
                        // catch below swallows it, so no chooser appears.
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                                targetedShareIntents.toArray(new Parcelable[]{}));
                        _activity.startActivity(chooserIntent);
                    }
                }
            }
        } catch (Exception e) {
            // Failures are only logged at verbose level and never rethrown.
            Log.v("VM", "Exception while sharing object");
        }
    }
}
