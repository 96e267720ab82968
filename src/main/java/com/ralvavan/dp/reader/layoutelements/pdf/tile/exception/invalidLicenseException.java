package com.ralvavan.dp.reader.layoutelements.pdf.tile.exception;

/**
 * Thrown when the PDF library's licence is refused.
 */
public class invalidLicenseException extends Exception {

    public invalidLicenseException() {
        super("the PDF library's licence is refused");
    }
}
