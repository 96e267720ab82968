package com.ralvavan.dp.reader.layoutelements.pdf.tile.exception;

/**
 * Thrown when the PDF library's work is not finished.
 */
public class toBeContinuedException extends Exception {

    public toBeContinuedException() {
        super("the PDF library's work is not finished");
    }
}
