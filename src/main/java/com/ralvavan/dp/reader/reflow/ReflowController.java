package com.ralvavan.dp.reader.reflow;

import com.ralvavan.dp.reader.engine.OnPageChangeListener;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.ReaderViewAbs;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.Reader;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.model.ReflowSettings;
import com.ralvavan.dp.reader.model.Spread;

import java.util.List;
import java.util.Map;

/**
 * Finds the reflow text of the page shown: a reading motion found on a screen that a reflow
 * text's target leads to (its scene) detects that text, until the page changes; the page shown,
 * when it is a scene, gives the reflow manager its text and target.
 */
public class ReflowController implements ReflowDetector.OnReflowDetectorListener, OnPageChangeListener {

    private ReaderView _readerView;
    private List<Reader> _readers;
    private AVEDocument _document;
    private ReflowManager _reflowManager;
    private SceneHighlight _sceneHighlight = new SceneHighlight();
    private Reader _reader;

    public ReflowController(ReaderView readerView, List<Reader> readers, AVEDocument document, ReflowManager reflowManager) {
        _readerView = readerView;
        _readers = readers;
        _document = document;
        _reflowManager = reflowManager;
        readerView.addPageChangeListener(this);
    }

    public boolean isAvailableReaderReflowHtml() {
        return _readers != null && !_readers.isEmpty();
    }

    public boolean isReflowDetected() {
        return _reader != null;
    }

    /**
     * @return whether reading motions lead to the reflow text rather than to the guided navigation
     */
    public boolean isReflowMode() {
        return _document.getReflowSettings().getReadingMode() != ReflowSettings.GUIDED_NAVIGATION_MODE;
    }

    public String getArticleTitle() {
        return _reader == null ? "" : _reader.getTitle();
    }

    public SceneHighlight getSceneHighlight() {
        return _sceneHighlight;
    }

    /**
     * @return the scene a target of the reflow texts leads to, or null
     */
    public String getSceneID(String targetId) {
        for (Reader reader : _readers) {
            if (reader.getSceneIdByTargetId().containsKey(targetId)) {
                return reader.getSceneIdByTargetId().get(targetId);
            }
        }
        return null;
    }

    public void setCurrentReadingMotion(ReadingMotion readingMotion) {
        onReadingMotionDetected(_readerView.getCurrentLayoutContainer(), readingMotion);
    }

    @Override
    public void onReadingMotionDetected(LayoutContainer sender, ReadingMotion readingMotion) {
        _reader = setReflowTargetOf(sender.getPageModel());
    }

    /**
     * Gives the reflow manager the text and target whose scene is the page, or none.
     *
     * @return the text found, or null
     */
    private Reader setReflowTargetOf(Page page) {
        Reader found = null;
        _reflowManager.setReflowTarget(null, null);
        for (Map.Entry<String, Spread> scene : _document.getScenes().entrySet()) {
            if (scene.getValue() == page) {
                for (Reader reader : _readers) {
                    for (Map.Entry<String, String> target : reader.getSceneIdByTargetId().entrySet()) {
                        if (target.getValue().equals(scene.getKey())) {
                            found = reader;
                            _reflowManager.setReflowTarget(reader, target.getKey());
                        }
                    }
                }
            }
        }
        return found;
    }

    /**
     * The page changed: no text is detected until a reading motion is, but the page's own text,
     * when it is a scene, is the one the reflow manager opens.
     */
    @Override
    public void onPageSelected(ReaderViewAbs sender, int articleIndex, int pageIndex, boolean isChangedByGesture, ReaderViewAbs.NavigationDirection direction) {
        _reader = null;
        setReflowTargetOf(_readerView.getCurrentLayoutContainer().getPageModel());
    }
}
