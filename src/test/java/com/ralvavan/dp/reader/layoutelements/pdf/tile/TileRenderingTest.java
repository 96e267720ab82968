/*
 * Loads the first page of a sample PDF into a PDF background layout element inside a bare
 * Robolectric activity, then checks what it renders and finds. setUp attaches the element to a
 * frame, gives it 384 by 512 bounds, and calls onPreload and then onLoad. The tests poll with
 * waitFor until the tile grid or the highlight list reaches the expected state. One test checks
 * that the top-left tile has a white corner and many dark glyph pixels. The other checks that
 * searching a word present on the page gives one highlight and an absent word gives none.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.tile;

import static com.ralvavan.dp.reader.ReaderUiSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.RectF;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.layoutelements.LayoutElementFactory;
import com.ralvavan.dp.reader.layoutelements.pdf.LEBackgroundPDF;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.layoutelements.LEBackgroundPDFDescription;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class TileRenderingTest {

    /**
     * Resolved against the working directory, so the tests must run from the project root, where
     * the stub server data lies.
     */
    static final String PDF = new File("stubs/server/data/issues/morning-1/issue.pdf").getAbsolutePath();

    private LEBackgroundPDF _page;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        activity.setContentView(frame);
        LEBackgroundPDFDescription description = new LEBackgroundPDFDescription("pdf", new Constants.Rect(0, 0, 1, 1), new Constants.Size(384, 512),
                new FileSource(PDF), 0);
        _page = (LEBackgroundPDF) LayoutElementFactory.getLayoutElement(description, activity);
        frame.addView(_page);
        // The bounds match the 384 by 512 size given in the description; they are set after the
        // view joins the frame and before preload and load.
        _page.setBounds(new Constants.Rect(0, 0, 384, 512));
        _page.onPreload();
        _page.onLoad();
    }

    @Test
    public void aPdfPageRendersIntoTilesWithItsText() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The grid can still be null before loading builds it, so it is checked before the
                // first tile is indexed.
                return _page.getGrid() != null && _page.getGrid()._tilesGrid[0][0].isLoaded();
            }
        });
        Tile tile = _page.getGrid()._tilesGrid[0][0];
        int dark = 0;
        // Counts pixels whose red channel is below 128: black text (red 0) counts, while white
        // paper (red 255) does not; the red channel alone is enough on black-on-white text.
        for (int y = 0; y < tile._bmp.getHeight(); y++) {
            for (int x = 0; x < tile._bmp.getWidth(); x++) {
                if (Color.red(tile._bmp.getPixel(x, y)) < 128) {
                    dark++;
                }
            }
        }
        // The corner pixel at (5, 5) must be blank paper, so the tile is not filled dark
        // throughout.
        assertEquals(Color.WHITE, tile._bmp.getPixel(5, 5));
        // More than 100 dark pixels shows that glyphs were drawn and not just a blank tile.
        assertTrue("the title's glyphs are drawn", dark > 100);
    }

    @Test
    public void aSearchedWordIsHighlightedAndAnAbsentOneIsNot() throws Exception {
        // The search result does not arrive within this call, so the test polls until the
        // highlight list fills.
        _page.highlightText("city");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !_page.getHighlights().isEmpty();
            }
        });
        List<RectF> rects = _page.getHighlights();
        assertEquals(1, rects.size());
        // The rect is in PDF points, not tile pixels; the bounds 380 to 430 frame the line the
        // word sits on.
        assertTrue("the rect lies on the second line, in PDF points", rects.get(0).bottom > 380 && rects.get(0).top < 430);
        // A search for an absent word must replace the earlier highlight, so the list goes back to
        // empty.
        _page.highlightText("zebra");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return _page.getHighlights().isEmpty();
            }
        });
    }
}
