package com.ralvavan.dp.reader;

import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.model.AVEDocument;

/**
 * The stats of the open document. StatsController sends the kiosk's events only, so the reading
 * session adds none to them.
 */
public class StatController {

    private static StatController sInstance;

    public static synchronized StatController getInstance(ReaderView readerView, AVEDocument document, String uniqueId) {
        if (sInstance == null) {
            sInstance = new StatController();
        }
        return sInstance;
    }

    public static synchronized void releaseInstance() {
        sInstance = null;
    }
}
