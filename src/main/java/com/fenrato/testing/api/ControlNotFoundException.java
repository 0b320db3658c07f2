package com.fenrato.testing.api;

import com.fenrato.testing.api.query.Query;

/**
 * Thrown when a query finds no control.
 */
public class ControlNotFoundException extends Exception {
    private final Query mQuery;

    public ControlNotFoundException(String message, Query query) {
        super(message);
        mQuery = query;
    }
}
