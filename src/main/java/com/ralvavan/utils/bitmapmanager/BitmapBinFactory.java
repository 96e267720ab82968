/*
 * Picks the bin by SDK level: size-keyed reuse from API 19, exact-dimension pooling from API 11,
 * and no pooling below that.
 */
package com.ralvavan.utils.bitmapmanager;

import android.os.Build;

class BitmapBinFactory {

    static public IBitmapBin newInstance() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return new BitmapBinApi19();
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return new BitmapBinApi18();
        }
        else {
            return new BitmapBinApi10();
        }
    }

}
