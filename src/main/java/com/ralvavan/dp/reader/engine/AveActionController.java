/*
 * Turns a document action into a full-screen view of one layout element. A popup action looks up
 * its target by id across all layouts and takes the first match. A gallery action resolves its
 * starter image to a file, measures it and wraps it in a new image element. The element is handed
 * over through ActivityExtraReference, keyed by the popup activity class, and that activity is
 * then started from the stored context. Actions of other kinds, or actions whose element isn't
 * found, start nothing.
 */
package com.ralvavan.dp.reader.engine;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.ralvavan.dp.reader.layoutelements.popup.LEPopupFullScreenActivity;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.SpreadHelper;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveActionPopupFullScreen;
import com.ralvavan.dp.reader.model.actions.AveActionStartGallery;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.utils.ActivityExtraReference;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Runs the document's actions: a full-screen popup shows its target element, a gallery shows its
 * starting image full screen.
 */
public class AveActionController {

    private Context _context;
    private AVEDocument _document;

    public AveActionController(Context context, AVEDocument document) {
        _context = context;
        _document = document;
    }

    public void onAveActionHappened(View sender, AveActionDescription action) {
        LayoutElementDescription target = null;
        if (action instanceof AveActionPopupFullScreen) {
            List<LayoutElementDescription> found = _document.findLayoutElementDescriptionByIDInAllLayouts(action.getTargetId());
            // With no element of that id, target stays null and no popup opens.
            target = found.isEmpty() ? null : found.get(0);
        } else if (action instanceof AveActionStartGallery && ((AveActionStartGallery) action).getImageStarter() != null) {
            String starter = ((AveActionStartGallery) action).getImageStarter();
            // The literal "first Image" selects the first image element of the document's pages;
            // any other string is taken as a path.
            File image = new File(starter.equals("first Image") ? firstImagePath() : starter);
            // A relative path is resolved against the document folder; a starter that names no
            // file, or names a folder, fails isFile below and shows nothing.
            if (!image.isAbsolute()) {
                image = new File(_document.getDocumentPath(), image.getPath());
            }
            if (image.isFile()) {
                // decodeSizeBitmaps gets a one-entry list, and its first two values become the new
                // element's width and height.
                int[] size = SpreadHelper.decodeSizeBitmaps(Collections.singletonList(image.getPath()));
                target = new LEImageDescription(null, new Constants.Rect(0, 0, 1, 1), new Constants.Size(size[0], size[1]), image.getPath());
            }
        }
        if (target != null) {
            // Only the reader showing the element hears it; the others may be finished.
            if (_context instanceof OnLEFullscreenListener) {
                ((OnLEFullscreenListener) _context).onLEStartFullscreen();
            }
            // The element is stored before the activity is started, so it is in place by the time
            // the activity runs.
            ActivityExtraReference.getInstance().putExtra(LEPopupFullScreenActivity.class, target);
            _context.startActivity(new Intent(_context, LEPopupFullScreenActivity.class));
        }
    }

    /**
     * @return the path of the first image of the document's pages, the menu gallery's "first Image"; "" when none
     */
    private String firstImagePath() {
        // Articles are walked in order, each in the layout best for the current context, then
        // pages and elements in order; the first image element found wins.
        for (Article article : _document.getArticles()) {
            for (Page page : article.getLayout(article.getBestLayout(_context)).getPages()) {
                for (LayoutElementDescription element : page.getLayoutElements()) {
                    if (element instanceof LEImageDescription) {
                        return ((LEImageDescription) element).getImagePath();
                    }
                }
            }
        }
        return "";
    }
}
