package com.ralvavan.dp.reader.parser;

import org.w3c.dom.Element;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the XML files of a document (see AVEDocumentController). One instance is kept while a
 * reader is open.
 */
public class AVEDocumentParserFactory {

    private static AVEDocumentParserFactory sInstance;

    private final DocumentBuilderFactory _builderFactory = DocumentBuilderFactory.newInstance();

    public static synchronized AVEDocumentParserFactory getInstance() {
        if (sInstance == null) {
            sInstance = new AVEDocumentParserFactory();
        }
        return sInstance;
    }

    public static synchronized void releaseInstance() {
        sInstance = null;
    }

    /**
     * @return the root element of the XML read from the stream, which is closed.
     */
    public synchronized Element parse(InputStream is) throws Exception {
        try {
            return _builderFactory.newDocumentBuilder().parse(is).getDocumentElement();
        } finally {
            is.close();
        }
    }
}
