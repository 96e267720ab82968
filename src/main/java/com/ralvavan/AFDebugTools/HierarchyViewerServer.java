package com.ralvavan.AFDebugTools;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the view hierarchy debug server, which is not rebuilt: the reader only calls it when
 * ReaderEngineConstants.DEBUG_ENABLE_HIERARCHY_VIEWER is set, and that constant is false.
 */
public class HierarchyViewerServer {

	private static final HierarchyViewerServer sInstance = new HierarchyViewerServer();

	public static HierarchyViewerServer get(Context context) {
		return sInstance;
	}

	public void addWindow(Activity activity) {
	}

	public void removeWindow(Activity activity) {
	}

	public void setFocusedWindow(Activity activity) {
	}
}
