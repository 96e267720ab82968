package com.ralvavan.dp.reader.engine;

import android.content.Intent;

/**
 * Finds the reader that opens a downloaded issue and hands its Intent to the listener.
 */
public interface IReaderFactory {

    interface EventsListener<T> {
        void onDocTypeDetermined(T result);

        void onDocTypeDeterminationException(Exception e);
    }

    void putExtraIntegrityInfo(String hash, String issueId);

    void start(EventsListener<Intent> listener);
}
