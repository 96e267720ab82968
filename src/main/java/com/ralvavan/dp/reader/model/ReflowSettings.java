/*
 * Carries the reflow options read from the document: a reading mode and three flags, all fixed at
 * construction with no setters, so changing one needs a new instance; GUIDED_NAVIGATION_MODE is
 * the only reading mode value named here.
 */
package com.ralvavan.dp.reader.model;

/**
 * How the document's reflow text and reading motions are used.
 */
public class ReflowSettings {

    public static final int GUIDED_NAVIGATION_MODE = 1;

    private int _readingMode;
    private boolean _menuBarButtonEnabled;
    private boolean _reflowToPDFZoomedEnabled;
    private boolean _chainedSceneUsed;

    public ReflowSettings(int readingMode, boolean menuBarButtonEnabled, boolean reflowToPDFZoomedEnabled, boolean chainedSceneUsed) {
        _readingMode = readingMode;
        _menuBarButtonEnabled = menuBarButtonEnabled;
        _reflowToPDFZoomedEnabled = reflowToPDFZoomedEnabled;
        _chainedSceneUsed = chainedSceneUsed;
    }

    public int getReadingMode() {
        return _readingMode;
    }

    public boolean isMenuBarButtonEnabled() {
        return _menuBarButtonEnabled;
    }

    public boolean isReflowToPDFZoomedEnabled() {
        return _reflowToPDFZoomedEnabled;
    }

    public boolean isChainedSceneUsed() {
        return _chainedSceneUsed;
    }
}
