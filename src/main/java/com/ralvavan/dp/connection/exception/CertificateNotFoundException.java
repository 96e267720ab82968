package com.ralvavan.dp.connection.exception;

/**
 * Thrown when the certificate (certificat.aveapp) can't be read.
 */
public class CertificateNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CertificateNotFoundException(String message) {
        super(message);
    }
}
