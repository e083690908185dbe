package com.obvefen.connector.google;

/** Thrown when a request to Google's services carries no usable credential (answered with 401). */
public class AuthorizationFailureException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AuthorizationFailureException(String message) {
        super(message);
    }
}
