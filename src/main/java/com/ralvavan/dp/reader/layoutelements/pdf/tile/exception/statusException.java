package com.ralvavan.dp.reader.layoutelements.pdf.tile.exception;

/**
 * Thrown when the PDF library is in the wrong state.
 */
public class statusException extends Exception {

    public statusException() {
        super("the PDF library is in the wrong state");
    }
}
