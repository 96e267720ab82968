/*
 * Holds three values fixed at construction and four display flags left package-private so
 * AVEDocument's setters can change them in place after parsing.
 */
package com.ralvavan.dp.reader.model;

/**
 * Reader options shared by the document and all its pages: the document's own settings and the
 * options the reader copies onto the document after parsing.
 */
public class ReaderSettings {

    private Constants.PageCaptionSummary _pageCaptionSummary;
    private boolean _guidedNavigationActivated;
    private boolean _rmDetectorActivated;
    /**
     * Defaults until a setter runs: zoom and sub-layout scroll bars on, always-visible scroll bars
     * and glass pan off, as boolean fields default to false.
     */
    boolean _canZoom = true;
    boolean _subLayoutScrollBarsEnable = true;
    boolean _subLayoutScrollBarsAlwaysVisible;
    boolean _displayGlassPan;

    public ReaderSettings(Constants.PageCaptionSummary pageCaptionSummary, boolean guidedNavigationActivated, boolean rmDetectorActivated) {
        _pageCaptionSummary = pageCaptionSummary;
        _guidedNavigationActivated = guidedNavigationActivated;
        _rmDetectorActivated = rmDetectorActivated;
    }

    public Constants.PageCaptionSummary getPageCaptionSummary() {
        return _pageCaptionSummary;
    }

    public boolean isGuidedNavigationActivated() {
        return _guidedNavigationActivated;
    }

    public boolean isRMDetectorActivated() {
        return _rmDetectorActivated;
    }

    /**
     * Reads the live field, so a value set through AVEDocument after a page was built is seen here
     * too.
     */
    public boolean isCanZoom() {
        return _canZoom;
    }

    public boolean isSubLayoutScrollBarsEnable() {
        return _subLayoutScrollBarsEnable;
    }

    public boolean isSubLayoutScrollBarsAlwaysVisible() {
        return _subLayoutScrollBarsAlwaysVisible;
    }

    public boolean isDisplayGlassPan() {
        return _displayGlassPan;
    }
}
