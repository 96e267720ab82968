package com.ralvavan.dp.reader;

import com.ralvavan.dp.reader.engine.OnPageChangeListener;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.ReaderViewAbs;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.stats.StatEventType;
import com.ralvavan.stats.StatsController;

/**
 * The stats of the open document: each page the reader shows sends a READ event, and each page of a
 * sub-layout, when it starts, a SUBLAYOUT event, through StatsController to the stat services
 * registered there (the kiosk's), named by the page's name.
 */
public class StatController implements OnPageChangeListener {

    private static StatController sInstance;

    private final ReaderView _readerView;
    private final AVEDocument _document;
    private final String _uniqueId;

    private StatController(ReaderView readerView, AVEDocument document, String uniqueId) {
        _readerView = readerView;
        _document = document;
        _uniqueId = uniqueId;
        readerView.addPageChangeListener(this);
    }

    public static synchronized StatController getInstance(ReaderView readerView, AVEDocument document, String uniqueId) {
        if (sInstance == null) {
            sInstance = new StatController(readerView, document, uniqueId);
        }
        return sInstance;
    }

    public static synchronized void releaseInstance() {
        sInstance = null;
    }

    /**
     * Sends the SUBLAYOUT event of a sub-layout's page, when a document is open.
     */
    public static synchronized void displaySubLayoutPage(Page page) {
        if (sInstance != null) {
            sInstance.send(StatEventType.SUBLAYOUT, page);
        }
    }

    private void send(StatEventType type, Page page) {
        StatsController.getInstance(_readerView.getContext()).readPage(type, _uniqueId, page.getName());
    }

    @Override
    public void onPageSelected(ReaderViewAbs sender, int articleIndex, int pageIndex, boolean isChangedByGesture, ReaderViewAbs.NavigationDirection direction) {
        send(StatEventType.READ, _document.getPage(_readerView.getContext(), articleIndex, pageIndex));
    }
}
