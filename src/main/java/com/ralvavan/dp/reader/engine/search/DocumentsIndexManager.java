/*
 * Builds and queries a full-text index of document PDF pages held in SearchBDD, whose database is
 * opened once in the constructor. createIndex walks every article, layout and spread of a document
 * on the PdfContainerNewLib executor, stores each background PDF page's text under the MD5 of the
 * document path, then marks the document indexed. find queries that index, and getRects or
 * getRectsFromOffsets turn a hit back into rectangles by reopening the PDF. Every use of the
 * shared PdfContainerNewLib instance here locks on that instance.
 */
package com.ralvavan.dp.reader.engine.search;

import android.content.Context;
import android.graphics.RectF;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.reader.layoutelements.pdf.tile.PdfContainerNewLib;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Layout;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.SpreadHelper;
import com.ralvavan.dp.reader.model.layoutelements.LEBackgroundPDFDescription;
import com.ralvavan.utils.crypto.MD5;
import com.ralvavan.utils.os.Task;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class DocumentsIndexManager {

    protected Context _context;
    protected SearchBDD search;
    protected Thread _indexingThread;

    public DocumentsIndexManager(Context context){
        _context = context;

        // The database stays open for the manager's lifetime; no method here closes it.
        search = new SearchBDD(_context);
        search.open();
    }



    public void cleanDB() {
        search.cleanDB();
    }

    public void createIndex(final AVEDocument document) {
        // Documents are keyed by the MD5 hash of their path, the same key that deleteIndex and
        // find compute.
        final String docId = MD5.getHashString(document.getDocumentPath());

        if (_indexingThread == null){
            // Indexing runs as a Task on the PDF container's executor, off the calling thread;
            // postExecute is empty, so callers get no completion notice.
            Task<Object, Object> t = new Task<Object, Object>(null) {
                @Override
                public Object doInBackground() {
                    long start = SystemClock.currentThreadTimeMillis();

                    // Looks up or creates the document row; a document already marked indexed is
                    // skipped entirely.
                    Document doc = search.getDocument(docId);

                    //Document doesn't exists in BDD
                    if(doc == null){
                        doc = search.createDocument(docId, document.getDocumentPath());
                    }

                    //If Document hasn't been indexed, we do it !
                    if(doc!=null && !doc.isIndexed){

                        try {

                            for(Article article : document.getArticles()){
                                for(Layout layout : article.getLayouts()){
                                    for(Page page: layout.getPages()){

                                        // i numbers the PDF backgrounds within one spread; it
                                        // picks the matching thumbnail and caption and is part of
                                        // each stored page's key.
                                        int i = 0;

                                        // Only Spread pages are indexed; other page types add
                                        // nothing.
                                        if(page instanceof Spread){
                                            for(LayoutElementDescription leDescription : page.getBackgroundElements()){

                                                if(leDescription instanceof LEBackgroundPDFDescription){

                                                    if(page instanceof Spread){

                                                        // Skips opening the PDF for entries already stored
                                                        // under this key with the layout's orientation.
                                                        if(!search.exists(docId, page.getArticleIndex(), (layout.getLayoutDescription().getOrientation() == LayoutDescription.LAYOUT_ORIENTATION_VERTICAL)?"V":"H", page.getIndexInArticle(), i)){
                                                            String filePath =  ((LEBackgroundPDFDescription)leDescription).getFileSource().getAbsoluteFilePath();

                                                            int pdfPageIndex = ((LEBackgroundPDFDescription)leDescription).getPageIndex();

                                                            String body;
                                                            // Opening and reading happen under one lock on the
                                                            // shared container, so another thread cannot open a
                                                            // different file between the two calls.
                                                            synchronized (PdfContainerNewLib.getInstance()) {
                                                                PdfContainerNewLib.getInstance().open(filePath);
                                                                body = PdfContainerNewLib.getInstance().getText(pdfPageIndex);
                                                            }

                                                            // Pages with no extractable text are not stored,
                                                            // though i still advances below.
                                                            if(!TextUtils.isEmpty(body)){
                                                                String previewPath = page.getThumbnailFilePath();
                                                                // A thumbnail path with several ';'-separated
                                                                // entries is split and the i-th entry is used; if
                                                                // there are too few entries, the whole string is
                                                                // kept.
                                                                if(!TextUtils.isEmpty(previewPath) && previewPath.contains(";")){
                                                                    String[] paths = previewPath.split(";");
                                                                    if(i< paths.length)
                                                                        previewPath = paths[i];
                                                                }

                                                                // The same V or H code that the exists check above
                                                                // tests, so stored keys match later lookups.
                                                                String layoutCode = (layout.getLayoutDescription().getOrientation() == LayoutDescription.LAYOUT_ORIENTATION_VERTICAL)?"V":"H";

                                                                search.createPage(docId, page.getArticleIndex(), layoutCode, page.getIndexInArticle(), i, filePath, previewPath, SpreadHelper.getPageCaptionForDisplay(page, i), pdfPageIndex, body);

                                                            }
                                                        }
                                                    }
                                                    i++; //Si plusieurs items de type LEBackgroundPDFDescription, il faut sortir l'index de la page PDF
                                                }
                                            }

                                        }
                                    }
                                }
                            }
                            //Update Document index status as "indexed"
                            search.updateDocument(docId, null, true);

                        } catch (Exception ex) {

                            // Any exception stops the walk before updateDocument, so the document
                            // stays unindexed and a later createIndex tries again; rows already
                            // written are kept, and the exists check skips their PDFs.
                            ex.printStackTrace();
                        }
                    }

                    Log.e("Debug", ">>> Time to index Document "+ (SystemClock.currentThreadTimeMillis()-start));
                    return null;
                }

                @Override
                public void postExecute(Object result) {
                }

            };
            t.executeOnExecutor(PdfContainerNewLib.getExecutor());
        }
    }


    public void deleteIndex(final String documentPath) {
        Task<Object, Object> t = new Task<Object, Object>(null) {
            @Override
            public Object doInBackground() {

                // Deletion also runs asynchronously on the PDF executor, using the same MD5 path
                // key.
                search.deleteDocument(MD5.getHashString(documentPath));
                return null;
            }

            @Override
            public void postExecute(Object result) {

            }

        };
        t.executeOnExecutor(PdfContainerNewLib.getExecutor());
    }


    public List<SearchResult> find(String documentPath, String text){
        // Runs synchronously on the calling thread and is limited to the document's hash key.
        List<SearchResult> listResult = search.search(MD5.getHashString(documentPath), text);
        return listResult;
    }

    public List<RectF> getRects(SearchResult result){

        List<RectF> rects;
        // Reopens the hit's PDF and asks the container for rectangles of the searched text on that
        // page, all under the container lock.
        synchronized (PdfContainerNewLib.getInstance()) {
            PdfContainerNewLib.getInstance().open(result.pdfPath);
            rects = PdfContainerNewLib.getInstance().searchAll(result.pdfPageIndex, result.searchedText);
        }
        return rects;
    }

    public List<RectF> getRectsFromOffsets(final SearchResult result) {

        final List<RectF> results = new ArrayList<RectF>();

        // Although wrapped in a Task, doInBackground is called directly on the calling thread
        // inside the container lock below, so the list is complete when it is returned.
        Task<Object, Object> t = new Task<Object, Object>(null) {
            @Override
            public Object doInBackground() {

                int nbRect;
                PdfContainerNewLib.getInstance().open(result.pdfPath);



                String chars = PdfContainerNewLib.getInstance().getText(result.pdfPageIndex);

                PdfContainerNewLib.getInstance().SearchStart(result.pdfPageIndex, result.searchedText);

                //À cause des accents, la récupération en bdd des index semble faussée
                //On se base sur l'encodage en UTF8 des chaines, ce qui offre le même résultat

                String prefix;
                try {
                    // Stored offsets are treated as UTF-8 byte offsets into the page text;
                    // decoding the first offset bytes and taking the length gives a char offset,
                    // e.g. 'é' (2 bytes) then 'a' makes byte offset 3 into char offset 2.
                    byte[] bytes = chars.getBytes("UTF-8");

                    for (OffsetResult offsetRes : result.offsets ) {

                        // Conversion de l'offset en octets vers un offset en caractères
                        prefix = new String(bytes, 0, offsetRes.offset, "UTF-8");
                        int charOffset = prefix.length();


                        Log.e("Debug",  PdfContainerNewLib.getInstance().getText(result.pdfPageIndex, charOffset, 5));

                        // getRect is read by index up to the count returned for that char range of
                        // the searched text's length, and each offset's rectangles are appended in
                        // order.
                        nbRect = PdfContainerNewLib.getInstance().getRectCount(result.pdfPageIndex, charOffset,  result.searchedText.length());

                        int rectIndex = 0;
                        while(rectIndex < nbRect){

                            RectF  rectF = PdfContainerNewLib.getInstance().getRect(result.pdfPageIndex, rectIndex);

                            Log.e("Debug", "Rect "+rectF);
                            results.add(rectF);

                            rectIndex++;
                        }

                        Log.e("Debug", "Offset SQLite "+ charOffset);
                    }
                    return null;

                } catch (UnsupportedEncodingException e) {

                    // UTF-8 is a charset every Java platform must support; if this branch ran,
                    // whatever rectangles were already collected would be returned.
                    e.printStackTrace();
                    return null;
                }

            }

            @Override
            public void postExecute(Object result) {

            }

        };
        synchronized (PdfContainerNewLib.getInstance()) {
            t.doInBackground();
        }

        // Holds the rectangles for all stored offsets of the hit, in offset order.
        return results;
    }

}
