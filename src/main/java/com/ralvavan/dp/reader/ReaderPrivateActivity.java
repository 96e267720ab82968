package com.ralvavan.dp.reader;

/**
 * The reader as the kiosk app starts it.
 */
public class ReaderPrivateActivity extends ReaderActivity {
}
