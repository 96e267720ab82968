package com.ralvavan.dp.reader.layoutelements.pdf.tile.exception;

/**
 * Thrown when a parameter of the PDF library is wrong.
 */
public class parameterException extends Exception {

    public parameterException() {
        super("a parameter of the PDF library is wrong");
    }
}
