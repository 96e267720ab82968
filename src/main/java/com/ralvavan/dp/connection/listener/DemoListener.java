/*
 * Single no-argument callback signalling that demo mode was enabled.
 */
package com.ralvavan.dp.connection.listener;

public interface DemoListener {

    void onDemoEnabled();
}
