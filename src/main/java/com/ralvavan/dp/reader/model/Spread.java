package com.ralvavan.dp.reader.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen of the reader: one or more sub-pages shown side by side (none for a single page),
 * with the reading motions (zones of the guided navigation) of the screen.
 */
public class Spread extends Page {

    private List<Page> _pages = new ArrayList<Page>();
    private List<ReadingMotion> _readingMotions = new ArrayList<ReadingMotion>();

    public Spread(LayoutDescription layoutDescription, ReaderSettings readerSettings, int articleIndex, int indexInArticle, String index, String name,
            String thumbnailFilePath, String previewFilePath, Constants.Size size, int alignmentPosition, int pageContentMode) {
        super(layoutDescription, readerSettings, articleIndex, indexInArticle, index, name, thumbnailFilePath, previewFilePath, size, alignmentPosition,
                pageContentMode);
    }

    public List<Page> getPages() {
        return _pages;
    }

    public int getIndexForPage(Page page) {
        return _pages.indexOf(page);
    }

    public List<ReadingMotion> getReadingMotions() {
        return _readingMotions;
    }
}
