package com.ralvavan.dp.reader.layoutelements.pdf.tile.exception;

/**
 * Thrown when the PDF library is out of memory.
 */
public class memoryException extends Exception {

    public memoryException() {
        super("the PDF library is out of memory");
    }
}
