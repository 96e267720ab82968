/*
 * Wraps the SQLite search database, which has a Document table of files, a Page table with one row
 * per page, and a full-text PageContent table keyed by the Page rowid. open must run before the
 * other methods, because they all use the database it stores. Indexing creates a document, adds
 * its pages, then marks it indexed with updateDocument. Searches run prefix MATCH queries joining
 * the three tables, and each row becomes a SearchResult with a snippet and parsed offsets. The
 * data methods except cleanDB are synchronized on this instance, so threads sharing it take turns
 * on the database.
 */
package com.ralvavan.dp.reader.engine.search;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SearchBDD
{
	/**
	 * The query ends on the DocumentKey filter so the search methods can append further AND
	 * conditions. Its column order fixes the indexes 0 to 11 that processCursor reads.
	 */
	private final String SEARCH_QUERRY = "SELECT Page.DocumentKey, ArticleNumber, LayoutCode, PageNumber, SpreadIndex, PdfPath, PreviewPath, PageName, PDFPageIndex, snippet(PageContent), offsets(PageContent), Document.DocumentPath FROM Page JOIN Document ON Page.DocumentKey = Document.DocumentKey JOIN PageContent ON Page.rowid = PageContent.rowid WHERE Document.DocumentKey=?";

	private SQLiteDatabase bdd;
	private SearchDatabaseOpenHelper maBaseSQLite; // notre objet de gestion de BDD

	public SearchBDD(Context context) {
		maBaseSQLite = new SearchDatabaseOpenHelper(context);
	}

	public void open() {
		// r√©cuperer une base en ecriture

		bdd = maBaseSQLite.getWritableDatabase();
	}

	public void close() {
		bdd.close();
	}

	public SQLiteDatabase getBDD() {
		return bdd;
	}
	
	/**
	 * Both deletes run in one transaction, pages first, so an exception leaves both tables as they
	 * were.
	 */
	public synchronized void deleteDocument(String docId)
	{
		bdd.beginTransaction();
		try
		{
			bdd.delete("Page", "DocumentKey=?", new String[] {docId});
			bdd.delete("Document", "DocumentKey=?", new String[] {docId});
			bdd.setTransactionSuccessful();			
		}
		finally
		{
			bdd.endTransaction();
		}
	}
	
	public synchronized List<Document> getDocuments()
	{
		List<Document> docs = new ArrayList<Document>();
		ContentValues values = new ContentValues();
		// IsIndexed is stored as an integer and read back as true for any nonzero value.
		Cursor c = bdd.query("Document", new String[]{"DocumentKey", "DocumentPath", "IsIndexed"}, null, null, null, null, null);
		while (c.moveToNext())
		{
			Document doc = new Document();
			doc.documentId = c.getString(0);
			doc.documentPath = c.getString(1);
			doc.isIndexed = c.getInt(2) != 0;
			docs.add(doc);
		}
		c.close();
		return docs;
	}
	
	public synchronized Document getDocument(String docId)
	{
		Document doc = null;
		ContentValues values = new ContentValues();
		values.put("DocumentKey", docId);
		Cursor c = bdd.query("Document", new String[]{"DocumentKey", "DocumentPath", "IsIndexed"}, "DocumentKey=?", new String[]{docId}, null, null, null);
		// Returns null when no row matches; if several rows match, only the first is used.
		boolean res = c.moveToFirst();
		if (res)
		{
			doc = new Document();
			doc.documentId = c.getString(0);
			doc.documentPath = c.getString(1);
			doc.isIndexed = c.getInt(2) != 0;
		}
		c.close();
		return doc;
	}
	
	/**
	 * True when any Page row matches all five keys. The integer keys are concatenated into the
	 * SQL, while docId and layout are bound as parameters.
	 */
	public synchronized boolean exists(String docId, int articleId, String layout, int pageNumber, int indexInSpread)
	{
		ContentValues values = new ContentValues();
		values.put("DocumentKey", docId);
		values.put("ArticleNumber", articleId);
		values.put("LayoutCode", layout);
		values.put("PageNumber", pageNumber);
		values.put("SpreadIndex", indexInSpread);
		Cursor c = bdd.query("Page", new String[]{"ArticleNumber"}, "DocumentKey=? AND LayoutCode=? AND ArticleNumber="+articleId+" AND PageNumber="+pageNumber+" AND SpreadIndex="+indexInSpread, new String[] {docId, layout}, null, null, null);
		boolean res = c.moveToFirst();
		c.close();
		return res;
	}
	
	public synchronized Document createDocument(String docId, String documentPath)
	{
		Document doc = new Document();
		doc.documentId = docId;
		doc.documentPath = documentPath;
		doc.isIndexed = false;
		ContentValues values = new ContentValues();
		values.put("DocumentKey", docId);
		values.put("DocumentPath", documentPath);
		// IsIndexed is not written, so the row takes the table's default, while the returned
		// object reports false.
		bdd.insert("Document", null, values);
		return doc;
	}
	
	/**
	 * A null documentPath leaves the stored path unchanged. The result is the number of rows
	 * updated, which is 0 for an unknown docId.
	 */
	public synchronized long updateDocument(String docId, String documentPath, boolean indexed)
	{
		ContentValues values = new ContentValues();
		if (documentPath != null)
		{
			values.put("DocumentPath", documentPath);
		}
		values.put("IsIndexed", indexed ? 1 : 0);
		return bdd.update("Document", values, "DocumentKey=?", new String[]{docId});
	}
	
	public synchronized long createPage(String docId, int articleId, String layout, int pageNumber, int indexInSpread, String pdfPath, String previewPath,
							String pageName, int pdfPageIndex, String body)
	{
		// Page and PageContent are inserted in one transaction. This keys the text row by the new
		// Page rowid, which is the link the search join follows.
		bdd.beginTransaction();
		long rowId;
		try
		{
			ContentValues values = new ContentValues();
			values.put("DocumentKey", docId);
			values.put("ArticleNumber", articleId);
			values.put("LayoutCode", layout);
			values.put("PageNumber", pageNumber);
			values.put("SpreadIndex", indexInSpread);
			values.put("PdfPath", pdfPath);
			values.put("PreviewPath", previewPath);
			values.put("PageName", pageName);
			values.put("PDFPageIndex", pdfPageIndex);
			
			rowId = bdd.insert("Page", null, values);
			
			ContentValues valuesPageContent = new ContentValues();
			valuesPageContent.put("rowid", rowId);
			valuesPageContent.put("Content", body);
			bdd.insert("PageContent", null, valuesPageContent);
			bdd.setTransactionSuccessful();
		}
		finally
		{
			bdd.endTransaction();
		}
		return rowId;
	}
	
	protected List<SearchResult> processCursor(String searchedText, Cursor c)
	{
		// Consumes and closes the cursor. The searched text is copied into every result so a later
		// highlight knows which words to mark.
		List<SearchResult> results = new ArrayList<SearchResult>();
		while (c.moveToNext())
		{
			SearchResult res = new SearchResult();
			res.searchedText = searchedText;
			res.docId = c.getString(0);
			res.articleIndex = c.getInt(1);
			res.layout = c.getString(2);
			res.pageIndex = c.getInt(3);
			res.spreadIndex = c.getInt(4);
			res.pdfPath = c.getString(5);
			res.previewPath = c.getString(6);
			res.pageName = c.getString(7);
			res.pdfPageIndex = c.getInt(8);
			res.snippet = c.getString(9);
			String offsets = c.getString(10);
			// offsets() yields integers in groups of four, read as column, termIndex, offset and
			// size. For example, "0 0 12 5" gives one entry. A malformed or short group stops
			// parsing, but the entries read so far and the result itself are kept.
			String[] splitted = offsets.split(" ");
			res.docPath = c.getString(11);
			try
			{
				for (int i = 0; i < splitted.length; i += 4)
				{
					OffsetResult offRes = new OffsetResult();
					offRes.column = Integer.parseInt(splitted[i]);
					offRes.termIndex = Integer.parseInt(splitted[i + 1]);
					offRes.offset = Integer.parseInt(splitted[i + 2]);
					offRes.size = Integer.parseInt(splitted[i + 3]);
					res.offsets.add(offRes);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			results.add(res);
		}
		c.close();
		return results;
	}
	
	public synchronized List<SearchResult> search(String docId, String search)
	{
        // The trailing asterisk makes the last term a prefix match, so searching "cat" also
        // returns pages containing "catalog".
        String[] params = { docId, search + "*" };
        Cursor c = bdd.rawQuery(SEARCH_QUERRY+" AND PageContent MATCH ?",params);
        return processCursor(search, c);
	}
	
	public synchronized List<SearchResult> search(String docId, int article, String layout, int page, int spreadIndex, String search)
	{
        String[] params = { docId, layout, search + "*" };
        // Narrows the query to a single page. Bound values follow the placeholder order: docId,
        // then layout, then the MATCH term.
        Cursor c = bdd.rawQuery(SEARCH_QUERRY+" AND ArticleNumber="+article+" And LayoutCode=? AND PageNumber="+page+" AND SpreadIndex="+spreadIndex+" AND PageContent MATCH ?",params);
        return processCursor(search, c);
	}
	
	
	/**
	 * Delete all document that does not exist anymore on device
	 */
	public void cleanDB()
	{
		// A document is deleted when its stored path no longer names an existing file. The reads
		// and deletes it calls are each synchronized separately.
		List<Document> docs = getDocuments();
		for (Document doc : docs)
		{
			File f = new File(doc.documentPath);
			if (!f.exists())
			{
				deleteDocument(doc.documentId);
			}
		}
	} 
}
