package com.fenrato.testing.api.automation;

/**
 * Turns field values into JSON values for element export.
 */
public interface JsonFormatter {

    /**
     * @return the JSON value of a primitive, boxed primitive, char or String, or null for any
     * other object
     */
    Object primitiveFieldsToJson(Object value);
}
