/*
 * Requests to close the current reader, all readers, or nested readers.
 */
package com.ralvavan.dp.reader.engine;

public interface OnReaderQuitRequest {
    void onQuitCurrentReaderRequest();

    void onQuitAllReadersRequest();

    void onQuitNestedReadersRequest();
}
