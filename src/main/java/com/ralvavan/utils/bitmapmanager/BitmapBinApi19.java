package com.ralvavan.utils.bitmapmanager;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Stack;

@TargetApi(Build.VERSION_CODES.KITKAT)
class BitmapBinApi19 implements IBitmapBin {

    /**
     * Keyed by allocation size in bytes, so any pooled bitmap with enough memory can be
     * reconfigured to another shape or config. LinkedHashMap keeps insertion order, which
     * getHigherKey relies on.
     */
    LinkedHashMap<Integer, Stack<Bitmap>> _reusables = new LinkedHashMap<>();

    protected int _createdCount;
    protected int _claimedCount;
    protected int _offerCount;
    protected int _claimCount;

    @Override
    public synchronized void offer(@NonNull Bitmap bitmap) {
        // Immutable bitmaps cannot be reconfigured. They are ignored and not counted as offers.
        if (bitmap.isMutable() == false) {
            return;
        }

        Stack<Bitmap> stacks = _reusables.get(bitmap.getAllocationByteCount());
        if (stacks == null) {
            stacks = new Stack<>();
            _reusables.put(bitmap.getAllocationByteCount(), stacks);
        }
        stacks.push(bitmap);
        ++_offerCount;

    }

    @Override
    @Nullable
    public synchronized Bitmap claim(final int width, final int height, @NonNull Bitmap.Config config) {
        // Example: 100x50 ARGB_8888 gives 4*100*50 = 20000. Only a stack keyed exactly 20000 is a
        // direct hit.
        final int requiredSize = computeRequiredSize(width, height, config);
        Stack<Bitmap> entries = _reusables.get(requiredSize);
        Bitmap result;

        if (entries != null && entries.size() > 0) {
            // We've got it, let's do that first
            ++_claimedCount;
            result = entries.pop();
            // reconfigure keeps the existing allocation, which must be at least the required size.
            result.reconfigure(width, height, config);
        } else {
            // No reusable bitmap at this size
            // Try searching for a larger bitmap to claim
            int higherKey = getHigherKey(requiredSize);
            // The key found is the first larger one in insertion order, not the smallest larger
            // one. With -1 no stack matches, and a new bitmap is allocated.
            entries = _reusables.get(higherKey);
            if (entries != null && entries.size() > 0) {
                ++_claimedCount;
                result = entries.pop();
                result.reconfigure(width, height, config);
            } else {
                // We've got nothing suitable in the pool, let's create a new one
                int newWidth = width;
                int newHeight = height;
                try {
                    result = Bitmap.createBitmap(newWidth, newHeight, config);
                    ++_createdCount;
                } catch (OutOfMemoryError e) {
                    // The Bitmap is full, so we clear it and retry
                    Log.d("BitmapBinApi19", "Full, clearing");
                    // Clearing drops pooled references so they can be collected before the single
                    // retry. A second failure propagates to the caller.
                    clear();
                    result = Bitmap.createBitmap(width, height, config);
                    ++_createdCount;
                }
            }
        }
        ++_claimCount;
        return result;
    }

    private int computeRequiredSize(int width, int height, @NonNull Bitmap.Config config) {
        // Configs not listed keep 0 bytes per pixel, which makes the required size 0.
        int bytePerPixel = 0;
        switch (config) {
            case ALPHA_8:
                bytePerPixel = 1;
                break;
            case ARGB_4444:
                bytePerPixel = 2;
                break;
            case ARGB_8888:
                bytePerPixel = 4;
                break;
            case RGB_565:
                bytePerPixel = 2;
                break;
        }
        // Example: RGB_565 at 200x100 gives 2*200*100 = 40000 bytes.
        return bytePerPixel * width * height;
    }

    /**
     * @param integer to find a higher one than
     * @return a bigger stored integer or -1
     */
    public int getHigherKey(final int integer) {
        // Keys are visited in insertion order; the first bigger one wins
        int result = -1;
        for (Integer key : _reusables.keySet()) {
            if (key > integer) {
                result = key;
                break;
            }
        }
        return result;
    }

    @Override
    public synchronized void clear() {
        _reusables.clear();
    }

    /**
     * This is a heavy operation. Don't use on timing sensitive functions.
     * @return the size of the BitmapBin
     */
    @Override
    public int size() {
        int result = 0;
        // Sums allocation bytes over all stacks.
        for (Stack<Bitmap> stack : _reusables.values()) {
            for (Bitmap bitmap : stack) {
                result += (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? bitmap.getByteCount() : bitmap.getAllocationByteCount());
            }
        }
        return result;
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
