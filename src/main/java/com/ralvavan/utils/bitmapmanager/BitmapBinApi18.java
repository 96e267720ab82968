/*
 * Pools mutable bitmaps for reuse, keyed by exact config, width and height, so a claim only hits
 * when all three match what was offered. Offered bitmaps are pushed on a stack at the end of a
 * three-level lookup (config map, width array, height array), and claim pops from the same path
 * or, on a miss, allocates. Pool access goes through the synchronized offer, claim and clear. The
 * four counters separate total claims, pool hits, fresh allocations and offers.
 */
package com.ralvavan.utils.bitmapmanager;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

class BitmapBinApi18 implements IBitmapBin {

    /**
     * Config -> width -> height -> stack of reusable bitmaps
     */
    protected Map<Bitmap.Config, SparseArray<SparseArray<Stack<Bitmap>>>> _reusables = new HashMap<>();

    protected int _createdCount;
    protected int _claimedCount;
    protected int _offerCount;
    protected int _claimCount;

    @Override
    public synchronized void offer(@NonNull Bitmap bitmap) {
        // Only a live mutable bitmap can later be decoded into, so anything else is rejected with
        // an exception instead of being pooled.
        if (bitmap.isMutable() == false || bitmap.isRecycled()) {
            throw new IllegalArgumentException("Bitmap is recycled, or isn't mutable");
        }

        final Bitmap.Config config = bitmap.getConfig();
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();

        // Each level is fetched or freshly made and then written back below, which attaches any
        // new level; for an existing level the put just replaces it with itself. E.g. offering a
        // 100x50 ARGB_8888 bitmap to an empty bin builds ARGB_8888 -> 100 -> 50 -> [bitmap].
        SparseArray<SparseArray<Stack<Bitmap>>> wcollection = _reusables.get(config);
        if (wcollection == null) {
            wcollection = new SparseArray<>();
        }

        SparseArray<Stack<Bitmap>> hcollection = wcollection.get(width);
        if (hcollection == null) {
            hcollection = new SparseArray<>();
        }

        Stack<Bitmap> collection = hcollection.get(height);
        if (collection == null) {
            collection = new Stack<>();
        }

        collection.push(bitmap);

        hcollection.put(height, collection);
        wcollection.put(width, hcollection);
        _reusables.put(config, wcollection);

        ++_offerCount;
    }

    @Override
    @Nullable
    public synchronized Bitmap claim(int width, int height, @NonNull Bitmap.Config config) {
        Bitmap result = null;

        SparseArray<SparseArray<Stack<Bitmap>>> wcollection = _reusables.get(config);
        if (wcollection != null) {
            SparseArray<Stack<Bitmap>> hcollection = wcollection.get(width);
            if (hcollection != null) {
                Stack<Bitmap> collection = hcollection.get(height);
                // Emptied stacks are never removed from the tree, so an existing but empty stack
                // counts as a miss.
                if (collection != null && collection.size() > 0) {
                    result = collection.pop();
                    ++_claimedCount;
                }
            }
        }

        if (result == null) {
            // If we were unable to get one in the bin, create a new bitmap
            try {
                result = Bitmap.createBitmap(width, height, config);
                ++_createdCount;
            } catch (OutOfMemoryError e) {
                // The Bitmap might be full, so we clear it and retry
                Log.d("BitmapBin", "Full, clearing");
                // Pooled bitmaps are only dropped, not recycled, so their memory returns once
                // nothing else holds them; an error on the retry goes to the caller.
                clear();
                result = Bitmap.createBitmap(width, height, config);
                ++_createdCount;
            }
        }

        // Counted for every claim, hit or miss, so claimCount equals hitCount plus missCount.
        ++_claimCount;

        return result;
    }

    @Override
    public synchronized void clear() {
        _reusables.clear();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public int size() {
        // This takes a while
        int result = 0;
        // Walks every pooled bitmap, so cost grows with the pool size; the result is in bytes.
        for (Map.Entry<Bitmap.Config, SparseArray<SparseArray<Stack<Bitmap>>>> entry : _reusables.entrySet()) {
            final SparseArray<SparseArray<Stack<Bitmap>>> wcollection = entry.getValue();
            for (int windex = 0; windex < wcollection.size(); windex++) {
                final SparseArray<Stack<Bitmap>> hcollection = wcollection.valueAt(windex);
                for (int hindex = 0; hindex < hcollection.size(); hindex++) {
                    final Stack<Bitmap> bitmaps = hcollection.valueAt(hindex);
                    for (Bitmap bitmap : bitmaps) {
                        result += (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? bitmap.getByteCount() : bitmap.getAllocationByteCount());
                    }
                }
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
