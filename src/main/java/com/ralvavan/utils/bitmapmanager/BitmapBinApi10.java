/*
 * A bin that pools nothing: offered bitmaps are recycled on the spot and each claim allocates a
 * new bitmap, so the claim and miss counters rise together while size stays 0.
 */
package com.ralvavan.utils.bitmapmanager;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

@TargetApi(Build.VERSION_CODES.FROYO)
class BitmapBinApi10 implements IBitmapBin {

    protected int _createdCount;
    protected int _claimedCount;
    protected int _offerCount;
    protected int _claimCount;

    @Override
    public synchronized void offer(@NonNull Bitmap bitmap) {
        ++_offerCount;
        // Recycling frees the pixels at once, so a caller must not draw or reuse a bitmap after
        // offering it.
        bitmap.recycle();
    }

    @Override
    @Nullable
    public synchronized Bitmap claim(int width, int height, @NonNull Bitmap.Config config) {
        ++_createdCount;
        ++_claimCount;
        // No OutOfMemoryError handling here; it reaches the caller.
        return Bitmap.createBitmap(width, height, config);
    }

    @Override
    public void clear() {
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public int claimCount() {
        return _claimCount;
    }

    @Override
    public int offerCount() {
        return _offerCount;
    }

    @Override
    public int missCount() {
        return _createdCount;
    }

    @Override
    public int hitCount() {
        return _claimedCount;
    }
}
