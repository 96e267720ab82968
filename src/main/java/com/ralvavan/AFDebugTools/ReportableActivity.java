package com.ralvavan.AFDebugTools;

import android.app.Activity;

/**
 * Base activity of the reader's secondary screens.
 */
public class ReportableActivity extends Activity {
}
