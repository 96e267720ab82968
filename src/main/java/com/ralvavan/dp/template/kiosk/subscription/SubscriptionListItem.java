/*
 * Row view for one subscription offer in the subscription list. The constructor inflates the row
 * layout and puts the store's display name in place of -AppStoreName- in the validity text;
 * updateModel then fills the row from a Product and switches it between an owned look and a
 * purchasable look. Each branch sets every visibility, touch listener and layout param the other
 * branch changes, so a row can show either kind of offer after the other.
 */
package com.ralvavan.dp.template.kiosk.subscription;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.KioskKitProductController;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.ViewUtils;
import com.ralvavan.utils.adapter.AFItemOptimized;
import com.postkolik.vdp.R;

public class SubscriptionListItem extends AFItemOptimized<Product> {
    private Product _model;

    TextView displayedText;
    TextView displayedPrice;
    TextView validDescription;
    LinearLayout contenerLayout;
    LinearLayout contentLayout;

    public SubscriptionListItem(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.subcription_product_layout, this);

        displayedText = (TextView) findViewById(R.id.subscription_time_interval);
        displayedPrice = (TextView) findViewById(R.id.subscription_price);
        contenerLayout = (LinearLayout) findViewById(R.id.contener_layout);
        contentLayout = (LinearLayout) findViewById(R.id.content_layout);
        validDescription = (TextView) findViewById(R.id.valide_state_desc);

        String newDescription = validDescription.getText().toString();
        newDescription = newDescription.replace("-AppStoreName-", KioskKitController.getInstance(getContext())
                .getInAppStoreDisplayName());
        validDescription.setText(newDescription);
    }

    @Override
    public void updateModel(Product model) {
        setModel(model);
        displayedText.setText(model.getSubscriptionInterval());
        // Rows in Last or Alone position get no background; all others get the item background.
        if (getItemTypePosition() == ItemPosition.Last || getItemTypePosition() == ItemPosition.Alone) {
            ViewUtils.setBackgroundDrawable(contenerLayout, null);
        } else {
            contenerLayout.setBackgroundResource(R.drawable.subscription_item_background);
        }
        if (model.isSubscribed()) {
            displayedPrice.setVisibility(View.GONE);
            validDescription.setVisibility(View.VISIBLE);
            // swallow touches so an owned subscription cannot be selected
            setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    return true;
                }
            });
            // Zero width with weight 1 lets the content take the remaining width; an owned row
            // wraps its height, while a purchasable row is fixed at 46dp.
            contentLayout.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        } else {

            // The formatted price is set even when it is hidden next because prices cannot be
            // retrieved.
            displayedPrice.setText(KioskKitProductController.getInstance().getFormatedPriceForProduct(getContext(),
                                                                                                      model));
            if (!KioskKitController.getInstance(getContext()).canRetrievePrices()) {
                displayedPrice.setVisibility(View.GONE);
            } else {
                displayedPrice.setVisibility(View.VISIBLE);
            }
            validDescription.setVisibility(View.GONE);
            // Removes the touch-swallowing listener that an owned offer may have installed on this
            // row.
            setOnTouchListener(null);
            contentLayout.setLayoutParams(new LinearLayout.LayoutParams(0, Pixels.convertDipsToPixels(getContext(), 46), 1.0f));

        }
    }

    public void setModel(Product model) {
        _model = model;
    }

    public Product getModel() {
        return _model;
    }
}
