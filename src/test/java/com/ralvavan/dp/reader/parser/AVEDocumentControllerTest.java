/*
 * Parses the sample issue folder through AVEDocumentController and checks the model it builds:
 * articles, page count, layouts, page indices and captions, backgrounds, reading motions, scenes,
 * sub-layouts, physics, TOC and menu bar. The parse helper sets a listener that copies the result
 * into fields. It starts the async parse and pumps the main looper until the listener fires. A
 * second test reads every sample issue's raw document XML and checks that popup and gallery
 * elements sit only under item or collision. A third test expects failure with a null document for
 * a folder without a document. tearDown releases the shared parser and stream factory so the next
 * test starts fresh.
 */
package com.ralvavan.dp.reader.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.SpreadHelper;
import com.ralvavan.dp.reader.model.layoutelements.LEBackgroundPDFDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEPhysicsLightDescription;
import com.ralvavan.dp.reader.model.layoutelements.LESubLayoutDescription;
import com.ralvavan.dp.reader.model.layoutelements.LESubLayoutPageDescription;
import com.ralvavan.utils.crypto.InputStreamFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
public class AVEDocumentControllerTest {

    /**
     * The folder of the first sample issue, resolved against the working directory; its parent
     * holds all sample issues.
     */
    static final String SAMPLE = new File("stubs/server/data/issues/morning-1").getAbsolutePath();

    /**
     * Written by the parse listener and read by the tests once parse returns; JUnit makes a new
     * instance for each test, so they start false and null.
     */
    private boolean _done;
    private boolean _result;
    private AVEDocument _document;

    @After
    public void tearDown() {
        // Both are process-wide instances; releasing them stops state from one test reaching the
        // next.
        AVEDocumentParserFactory.releaseInstance();
        InputStreamFactory.release();
    }

    private AVEDocumentController parse(String path) throws InterruptedException {
        AVEDocumentController controller = new AVEDocumentController(RuntimeEnvironment.getApplication(), path);
        controller.setOnDocumentParsedListener(new AVEDocumentController.OnAVEDocumentParsedListener() {
            @Override
            public void onAVEDocumentParsed(boolean result, AVEDocument document) {
                _done = true;
                _result = result;
                _document = document;
            }
        });
        controller.parseDocumentAsync();
        // Polls for up to 500 rounds of 10 ms (about 5 s), idling the main looper each round so
        // that a listener call delivered through it can run.
        for (int i = 0; i < 500 && !_done; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Fails here if the listener never fired within the budget, before any result is read.
        assertTrue(_done);
        return controller;
    }

    @Test
    public void parsesTheSampleIssue() throws Exception {
        AVEDocumentController controller = parse(SAMPLE);
        assertTrue(_result);
        assertEquals(2, _document.getArticles().size());
        assertEquals(4, _document.getNbrTotalPages());
        assertTrue(_document.isAvailableVLayout());
        assertFalse(_document.isAvailableHLayout());

        // Indices run over the document; the second article's first page is the third page.
        Page page = _document.getPage(RuntimeEnvironment.getApplication(), 1, 0);
        // The index is zero-based over the whole document: two pages in article 0 make article 1's
        // first page index "2", shown to the reader as "3".
        assertEquals("2", page.getIndex());
        assertEquals(1, page.getArticleIndex());
        assertEquals("3", SpreadHelper.getPageCaptionForDisplay(page));

        // The first page of the first article is read as a Spread to reach its backgrounds and
        // reading motions.
        Spread front = (Spread) _document.getPage(RuntimeEnvironment.getApplication(), 0, 0);
        LEBackgroundPDFDescription pdf = (LEBackgroundPDFDescription) front.getBackgroundElements().get(0);
        // The PDF's file source resolves to issue.pdf inside the issue folder.
        assertEquals(new File(SAMPLE, "issue.pdf").getPath(), pdf.getFileSource().getAbsoluteFilePath());
        assertEquals(2, front.getReadingMotions().size());
        assertEquals(front, _document.getScenes().get("front"));
        // Maps the target id "city" to the scene that holds it, here the front spread.
        assertEquals("front", controller.getReaders().get(0).getSceneIdByTargetId().get("city"));

        // Ids are found inside sub-layouts too.
        LESubLayoutDescription subLayout = (LESubLayoutDescription) _document.findLayoutElementDescriptionByIDInAllLayouts("briefs").get(0);
        LESubLayoutPageDescription subPage = subLayout.getPages().get(0);
        assertTrue(subPage.isVertical());
        assertEquals(1, _document.findLayoutElementDescriptionByIDInAllLayouts("brief-2").size());

        // The physics element is found by id; its first body names its image, and its first
        // collision has exactly one action.
        LEPhysicsLightDescription physics = (LEPhysicsLightDescription) _document.findLayoutElementDescriptionByIDInAllLayouts("sun-fall").get(0);
        assertEquals("sun", physics.getBodyList().get(0).getIdImg());
        assertEquals(1, physics.getAction().getAveActionsList(physics.getCollisionList().get(0)).size());

        assertEquals(2, _document.getTocContent().getChildren().size());
        // The TOC's second entry's first child points to page index 1.
        assertEquals(1, _document.getTocContent().getChildren().get(1).getChildren().get(0).getLocation().getPageIndex());
        assertEquals(4, _document.getMenuBar().getItems().size());
    }

    @Test
    public void theSampleIssuesGiveActionsOnlyToMenuItemsAndCollisions() throws Exception {
        // Walks every sibling folder of the sample issue; folders without a document file are
        // skipped.
        for (File issue : new File(SAMPLE).getParentFile().listFiles()) {
            File document = new File(issue, AVEDocumentController.DOCUMENT_FILE_NAME);
            if (document.exists()) {
                // Parses the raw XML into a DOM root without building the model, so element
                // parents can be checked directly.
                Element root = AVEDocumentParserFactory.getInstance().parse(new FileInputStream(document));
                for (String action : new String[] { "popup", "gallery" }) {
                    NodeList nodes = root.getElementsByTagName(action);
                    for (int i = 0; i < nodes.getLength(); i++) {
                        String parent = nodes.item(i).getParentNode().getNodeName();
                        // The message names the issue and the offending parent element so a
                        // failure points to the file.
                        assertTrue(issue.getName() + ": " + parent, parent.equals("item") || parent.equals("collision"));
                    }
                }
            }
        }
    }

    @Test
    public void aFolderWithoutDocumentFails() throws Exception {
        // This folder holds the sample data but no document of its own, so the parse must report
        // failure.
        parse(new File("stubs/server/data").getAbsolutePath());
        assertFalse(_result);
        assertNull(_document);
    }
}
