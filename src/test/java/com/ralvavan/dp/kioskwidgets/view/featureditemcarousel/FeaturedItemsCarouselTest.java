/*
 * Runs the featured-item path from request to tap. FeaturedItemController fetches the items for
 * the "phone" key, and a listener builds the carousel adapter and sets it on a ViewPager. The test
 * then checks the first cell, waits for the cover image to load from the server and taps it. The
 * tap reaches the screen listener, which records the item's link type.
 */
package com.ralvavan.dp.kioskwidgets.view.featureditemcarousel;

import static com.ralvavan.dp.connection.ConnectionHelperTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.ralvavan.dp.connection.model.FeaturedItem;
import com.ralvavan.dp.kioskwidgets.featureditem.FeaturedItemController;
import com.ralvavan.store.inapp.InAppPurchaseTest;
import com.ralvavan.utils.widgets.AsyncImageView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A kiosk screen's carousel of the featured items the replacement backend serves.
 */
@RunWith(RobolectricTestRunner.class)
public class FeaturedItemsCarouselTest {

    @Test
    public void showsTheServersFeaturedItemsAndTellsWhichIsTouched() throws Exception {
        InAppPurchaseTest.newController();
        Activity activity = Robolectric.setupActivity(Activity.class);
        ViewPager pager = new ViewPager(activity);
        activity.setContentView(pager);
        AtomicReference<String> selected = new AtomicReference<String>();
        FeaturedItemsCarouselListener screen = (cell, item, isVideo) -> selected.set(item.getLinkType().name());

        // The adapter is only created when items arrive, so pager.getAdapter() stays null until
        // then and doubles as the wait condition below.
        FeaturedItemController.FeaturedItemControllerListener listener = items -> {
            FeaturedItemsCarouselAdapter<FeaturedItem> adapter = new FeaturedItemsCarouselAdapter<FeaturedItem>(activity, items,
                    FeaturedItemsCarouselCellView.class, new ColorDrawable(0xFF808080));
            adapter.setCarouselListeners(Arrays.asList(screen));
            pager.setAdapter(adapter);
        };
        FeaturedItemController.getInstance().addFeaturedItemControllerListener(listener);
        FeaturedItemController.getInstance().requestFeaturedItems(activity, "phone");
        await(() -> pager.getAdapter());
        // Removing the listener stops later results from setting a new adapter while the cell is
        // being checked.
        FeaturedItemController.getInstance().removeFeaturedItemControllerListener(listener);
        List<FeaturedItem> items = FeaturedItemController.getInstance().getFeaturedItems(activity, "phone");
        assertEquals(1, items.size());

        // Idling lets the pager lay out and create the cell for the first item.
        shadowOf(Looper.getMainLooper()).idle();
        FeaturedItemsCarouselCellView cell = (FeaturedItemsCarouselCellView) pager.getChildAt(0);
        assertEquals(items.get(0), cell.getFeaturedItem());
        // The cell's second child is its cover image, the view that forwards taps to the carousel
        // listeners.
        AsyncImageView cover = (AsyncImageView) cell.getChildAt(1);
        // the cover comes from the server in place of the default drawable
        await(() -> cover.getDrawable() instanceof BitmapDrawable ? true : null);

        cover.performClick();
        // The single item's link type name, expected in lower case.
        assertEquals("issue", selected.get());
    }
}
