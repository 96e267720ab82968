/*
 * Holds one document's id, path and indexing-complete flag.
 */
package com.ralvavan.dp.reader.engine.search;

public class Document {

    String documentId;
    String documentPath;
    boolean isIndexed;
}
