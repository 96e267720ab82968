package com.ralvavan.dp.reader.engine.search;

/**
 * One match of a search, as SQLite's offsets() gives it: the column, the term's number, and the match's
 * byte offset and size in the column's text.
 */
public class OffsetResult
{
	int column;
	int termIndex;
	int offset;
	int size;
}
