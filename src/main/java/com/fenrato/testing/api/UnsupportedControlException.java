package com.fenrato.testing.api;

import com.fenrato.testing.api.query.Query;

/**
 * Thrown when a query finds a control of a type the operation does not support.
 */
public class UnsupportedControlException extends Exception {
    private final Query mQuery;

    public UnsupportedControlException(String message, Query query) {
        super(message);
        mQuery = query;
    }
}
