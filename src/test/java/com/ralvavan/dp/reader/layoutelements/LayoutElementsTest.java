/*
 * Tests how the reader builds the sample issue's layout elements and how they behave: the element
 * kinds of each page, web and text content, the "briefs" vertical sub-layout with its scaled
 * content, drag scrolling and scroll bar, and the physics page whose falling body opens a
 * full-screen definition on collision. Helpers find elements by their description id in the
 * current layout container and list element classes. Class lists are compared as strings, which
 * checks kinds and order at once.
 */
package com.ralvavan.dp.reader.layoutelements;

import static com.ralvavan.dp.reader.ReaderUiSupport.find;
import static com.ralvavan.dp.reader.ReaderUiSupport.idle;
import static com.ralvavan.dp.reader.ReaderUiSupport.readerView;
import static com.ralvavan.dp.reader.ReaderUiSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.widget.TextView;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.ReaderUiSupport;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.engine.navigation.SubLayoutPagerPage;
import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.layoutelements.marker.LEMarker;
import com.ralvavan.dp.reader.layoutelements.pdf.LEBackgroundPDF;
import com.ralvavan.dp.reader.layoutelements.physicslight.LEPhysicsLight;
import com.ralvavan.dp.reader.layoutelements.popup.LEPopupFullScreenActivity;
import com.ralvavan.dp.reader.layoutelements.specific.LEDefinition;
import com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayout;
import com.ralvavan.dp.reader.layoutelements.webview.LEWebView;
import com.ralvavan.dp.reader.model.Constants;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class LayoutElementsTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * Keeps the container's order, so the string comparison also checks where each kind sits.
     */
    private static List<Class<?>> kinds(List<LayoutElement<?>> elements) {
        List<Class<?>> kinds = new ArrayList<Class<?>>();
        for (LayoutElement<?> element : elements) {
            kinds.add(element.getClass());
        }
        return kinds;
    }

    /**
     * Searches only the current layout container and returns null when no element has the id, for
     * example before its page is shown.
     */
    private static LayoutElement<?> element(ReaderActivity reader, String id) {
        for (LayoutElement<?> element : reader.getCurrentLayoutContainer().getLayoutElements()) {
            if (id.equals(element.getLayoutElementDescription().getId())) {
                return element;
            }
        }
        return null;
    }

    /**
     * Goes to the page of the "briefs" sub-layout, and waits until its first brief shows in the frame.
     */
    private static LESubLayout showBriefs(final ReaderActivity reader) throws Exception {
        readerView(reader).goToPageInArticle(0, 1);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                LESubLayout briefs = (LESubLayout) element(reader, "briefs");
                // Waits until the sub-layout exists and its first marker reports itself visible
                // inside the parent's rect, meaning the content has been placed in the frame.
                return briefs != null && ((LEMarker) briefs.getPages().get(0).getLayoutContainer().getLayoutElements().get(0)).isVisibleFromParentRect();
            }
        });
        return (LESubLayout) element(reader, "briefs");
    }

    @Test
    public void theSamplePagesAreBuiltFromTheirElements() throws Exception {
        ReaderActivity reader = ReaderUiSupport.open(_tmp);
        assertEquals("[" + LEBackgroundPDF.class + ", " + LEImage.class + ", " + LEDefinition.class + ", " + LEWebView.class + "]",
                kinds(reader.getCurrentLayoutContainer().getLayoutElements()).toString());
        LEWebView web = (LEWebView) element(reader, "city-web");
        // The web element must have loaded its page from the issue's text folder.
        assertTrue(shadowOf(web.getWebView()).getLastLoadedUrl().endsWith("/text/city.html"));
        assertEquals("Letter", find(element(reader, "letter"), TextView.class).getText().toString());

        LESubLayout briefs = showBriefs(reader);
        assertEquals("[" + LEMarker.class + ", " + LEMarker.class + ", " + LEImage.class + "]",
                kinds(briefs.getPages().get(0).getLayoutContainer().getLayoutElements()).toString());
        List<LayoutElement<?>> briefsElements = briefs.getPages().get(0).getLayoutContainer().getLayoutElements();
        // Only the first marker is visible in the frame at rest; the second lies beyond the
        // frame's bottom.
        assertTrue("the second lies below it", !((LEMarker) briefsElements.get(1)).isVisibleFromParentRect());
    }

    @Test
    public void aVerticalSubLayoutFitsItsFrameAndScrollsUnderADragWithItsScrollBar() throws Exception {
        ReaderActivity reader = ReaderUiSupport.open(_tmp);
        LESubLayout briefs = showBriefs(reader);
        SubLayoutPagerPage page = briefs.getPages().get(0);
        LayoutContainer content = page.getLayoutContainer();
        // The content takes the frame's width, and its height follows a 307:512 ratio: a frame 614
        // wide gives content 1024 high.
        assertEquals(briefs.getWidth(), content.getBounds().size.width, 0.5);
        assertEquals(briefs.getWidth() * 512 / 307., content.getBounds().size.height, 1);

        int[] frame = new int[2];
        briefs.getLocationInWindow(frame);
        // Starts 10 px above the frame's bottom, centred, and drags up 150 px. The content must
        // scroll to origin.y = -150 while the reader stays on article 0, page 1.
        ReaderUiSupport.drag(reader, frame[0] + briefs.getWidth() / 2, frame[1] + briefs.getHeight() - 10, 0, -150);
        idle(100);
        ReaderUiSupport.assertAt(readerView(reader), 0, 1);
        assertEquals(-150, content.getBounds().origin.y, 1);
        // The shadow canvas records draw calls, and the last rectangle the page draws is taken as
        // the scroll bar.
        Canvas canvas = new Canvas();
        page.draw(canvas);
        ShadowCanvas.RectPaintHistoryEvent bar = shadowOf(canvas).getLastDrawnRect();
        // Thumb length is visible height squared over content height: a page 300 high over content
        // 600 high gives a thumb of 150.
        double thumb = page.getHeight() * page.getHeight() / content.getBounds().size.height;
        assertEquals("the vertical bar", page.getWidth(), bar.right, 0.5);
        // Thumb top is the scrolled fraction times the thumb's travel: 150 scrolled out of 600 -
        // 300 = 300, times a travel of 300 - 150 = 150, puts the top at 75.
        assertEquals(150 / (content.getBounds().size.height - page.getHeight()) * (page.getHeight() - thumb), bar.top, 1.5);
    }

    @Test
    public void thePhysicsPageDropsItsBodyFromItsFrameAndItsCollisionShowsADefinitionFullScreen() throws Exception {
        final ReaderActivity reader = ReaderUiSupport.open(_tmp);
        readerView(reader).goToPageInArticle(1, 0);
        idle(100);
        LEPhysicsLight physics = (LEPhysicsLight) element(reader, "sun-fall");
        LayoutElement<?> sun = element(reader, "sun");
        Constants.Rect page = reader.getCurrentLayoutContainer().getBounds();
        Constants.Rect frame = sun.getLayoutElementDescription().getRelativeFrame();
        PointF start = physics.getLayoutElementDescription().getBodyList().get(0).getPosOrigin();
        // The body starts at the centre of the sun's relative frame mapped to page coordinates:
        // with a page at x 0 and width 1000, and a frame at 0.4 with width 0.2, x = (0.4 + 0.1) ×
        // 1000 = 500.
        assertEquals("the body starts in its frame", page.origin.x + (frame.origin.x + frame.size.width / 2) * page.size.width, start.x, 1);
        // The body's y is the page y negated, so a centre 200 px down the page starts the body at
        // y = -200.
        assertEquals(-(page.origin.y + (frame.origin.y + frame.size.height / 2) * page.size.height), start.y, 1);

        // The collision is expected to start the popup activity, so the test waits until the
        // reader has started an activity.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(reader).peekNextStartedActivity() != null;
            }
        });
        // The bottom edge of the sky element serves as the ground.
        Constants.Rect sky = element(reader, "sky").getBounds();
        double ground = sky.origin.y + sky.size.height;
        // start.y is the negated centre, so fall = ground - centre - half the height: the distance
        // the sun's bottom edge must cover to reach the ground.
        double fall = ground + start.y - sun.getBounds().size.height / 2;
        // The popup must come only after the bottom edge has covered more than three quarters of
        // the fall: with the ground at 800 and a fall of 400, the edge must be past 700.
        assertTrue("the popup comes when the body meets the ground", sun.getBounds().origin.y + sun.getBounds().size.height > ground - fall / 4);
        LEPopupFullScreenActivity popup = ReaderUiSupport.next(reader, LEPopupFullScreenActivity.class);
        idle(100);
        LEDefinition definition = find(popup.getWindow().getDecorView(), LEDefinition.class);
        assertEquals("Sunny", find(definition, TextView.class).getText().toString());
        assertTrue(definition.getWidth() > 0);
        // After 500 ms more of simulation, the sun's bottom edge may sit at most 1 px below the
        // ground.
        Thread.sleep(500);
        idle(100);
        assertTrue("the body stays in the world", sun.getBounds().origin.y + sun.getBounds().size.height <= ground + 1);
    }
}
