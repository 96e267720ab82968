package com.ralvavan.dp.reader.layoutelements.pdf.tile.exception;

/**
 * Thrown when the PDF library failed.
 */
public class errorException extends Exception {

    public errorException() {
        super("the PDF library failed");
    }
}
