/*
 * Builds the thumbnails browser view for the glasspane and hands it an adapter over the document
 * and the reader view. Counts, spreads and thumbnail paths come from the document, while taps go
 * to the reader view and then fade the glasspane out. The reader view is kept so that, each time
 * the bar fades in, the browser scrolls to the reader's current article and page.
 * createGlasspaneBar has to run first: until then _view is null and onBarFadeIn does nothing.
 */
package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.utils.StringUtils;

/**
 * The glasspane bar at the bottom that shows the thumbnails of every page, one column per article; a tap on a
 * thumbnail goes to its page and hides the glasspane.
 */
public class DocumentThumbnailsBrowserBar extends Glasspane.GlasspaneBar {

    /**
     * What the thumbnails browser asks of the document and the reader.
     */
    public interface DocumentThumbnailsBrowserImplementation {
        int getArticleCount();

        int getArticlePageCount(int article);

        String getPageThumbPath(int article, int page);

        boolean isDocumentInLinearPagingMode();

        /**
         * Turns an index counted over every page of every article into an {article, page in that
         * article} pair.
         */
        int[] getPagerIndexOfLinearPageIndex(int linearIndex);

        /**
         * The number of pages that are not the first of their article.
         */
        int countVerticalPages();

        boolean isSpread(int article, int page);

        int getSpreadPageCount(int article, int page);

        void goToPageInArticle(int article, int page);

        void goToPageInSpreadInArticle(int article, int page, int spreadIndex);
    }

    /**
     * Both fields are set by createGlasspaneBar and read by onBarFadeIn.
     */
    private DocumentThumbnailsBrowserView _view;
    private ReaderView _readerView;

    public DocumentThumbnailsBrowserBar(Glasspane parentGlasspane) {
        super(parentGlasspane);
    }

    @Override
    public View createGlasspaneBar(final Context context, String abstractIssueID, final AVEDocument document, final ReaderView readerView) {
        _readerView = readerView;
        _view = new DocumentThumbnailsBrowserView(context, new DocumentThumbnailsBrowserImplementation() {

            @Override
            public int getArticleCount() {
                return document.getArticles().size();
            }

            @Override
            public int getArticlePageCount(int article) {
                return document.getArticle(article).getNbrTotalScreen();
            }

            @Override
            public String getPageThumbPath(int article, int page) {
                Page p = document.getPage(context, article, page);
                // Uses the preview image when the page has no thumbnail path, whether that path is
                // null or empty.
                return StringUtils.isNullOrEmpty(p.getThumbnailFilePath()) ? p.getPreviewFilePath() : p.getThumbnailFilePath();
            }

            /**
             * The reader pages articles side by side and their pages one under the other.
             */
            @Override
            public boolean isDocumentInLinearPagingMode() {
                return false;
            }

            @Override
            public int[] getPagerIndexOfLinearPageIndex(int linearIndex) {
                int article = 0;
                // Subtracts whole articles while the index reaches past them. With page counts 3,
                // 5 and 2, index 6 becomes 3 in article 1, giving {1, 3}. The last article is
                // never skipped, so index 20 gives {2, 12} without clamping. With no articles the
                // loop does not run and the result is {0, linearIndex}.
                while (article < getArticleCount() - 1 && linearIndex >= getArticlePageCount(article)) {
                    linearIndex -= getArticlePageCount(article++);
                }
                return new int[] { article, linearIndex };
            }

            @Override
            public int countVerticalPages() {
                int count = 0;
                for (Article article : document.getArticles()) {
                    // Every article adds all its pages but its first, so articles of 3, 5 and 2
                    // pages give 7.
                    count += article.getNbrTotalScreen() - 1;
                }
                return count;
            }

            @Override
            public boolean isSpread(int article, int page) {
                // A page counts as a spread only when it is a Spread holding two or more pages.
                return getSpreadPageCount(article, page) > 1;
            }

            @Override
            public int getSpreadPageCount(int article, int page) {
                Page p = document.getPage(context, article, page);
                // A plain page, or anything other than a Spread, counts as one page.
                return p instanceof Spread ? ((Spread) p).getPages().size() : 1;
            }

            @Override
            public void goToPageInArticle(int article, int page) {
                readerView.goToPageInArticle(article, page);
                // The glasspane fades out only after the reader has been told where to go.
                getGlasspane().startFadeAnimation(false);
            }

            @Override
            public void goToPageInSpreadInArticle(int article, int page, int spreadIndex) {
                readerView.goToPageInSpreadInArticle(article, page, spreadIndex, null, true);
                getGlasspane().startFadeAnimation(false);
            }
        });
        // Fills the width, takes the height of its content and sits at the END position of the
        // glasspane layout.
        _view.setLayoutParams(new GlasspaneLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                GlasspaneLayout.LayoutParams.Position.END));
        return _view;
    }

    /**
     * Shows the page the reader is at.
     */
    @Override
    public void onBarFadeIn() {
        // Skips the scroll while createGlasspaneBar has not yet built the view.
        if (_view != null) {
            _view.scrollToPageInArticle(_readerView.getCurrentArticleIndex(), _readerView.getCurrentPageIndex(), false);
        }
    }
}
