/*
 * Holds one search hit, which SearchBDD fills from a query row and the list row and activity read
 * for display, navigation and highlighting. offsets starts empty and gains one entry per parsed
 * group of four.
 */
package com.ralvavan.dp.reader.engine.search;

import java.util.ArrayList;
import java.util.List;

public class SearchResult
{
	String searchedText;
	String docId;
	int articleIndex;
	String layout;
	int pageIndex;
	int spreadIndex;
	String pdfPath;
	String previewPath;
	String pageName;
	int pdfPageIndex;
	String snippet;
	String docPath;
	List<OffsetResult> offsets = new ArrayList<OffsetResult>();
}
