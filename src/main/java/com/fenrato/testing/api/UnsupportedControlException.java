package com.fenrato.testing.api;

import com.fenrato.testing.api.query.Query;

/**
 * Thrown when a query finds a control of a type the operation does not support.
 */
public class UnsupportedControlException extends Exception {
    /**
     * @param query the query that found the control
     */
    public UnsupportedControlException(String message, Query query) {
        // The query is not kept; only the message is passed on.
        super(message);
    }
}
