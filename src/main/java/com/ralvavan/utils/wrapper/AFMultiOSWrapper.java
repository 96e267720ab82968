package com.ralvavan.utils.wrapper;

import android.view.View;

public class AFMultiOSWrapper {

    /**
     * Shows or hides the status bar while view is shown.
     */
    public static void setSystemUiStatusBarVisible(View view, boolean visible) {
        view.setSystemUiVisibility(visible ? View.SYSTEM_UI_FLAG_VISIBLE : View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
}
