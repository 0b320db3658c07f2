package com.fenrato.testing.api;

import com.fenrato.testing.api.query.Query;

/**
 * Thrown when a query finds no control.
 */
public class ControlNotFoundException extends Exception {
    /**
     * @param query the query that found nothing
     */
    public ControlNotFoundException(String message, Query query) {
        // The query is not kept; only the message is passed on.
        super(message);
    }
}
