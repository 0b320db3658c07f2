/*
 * Converts exported field values into values that JSONObject accepts.
 */
package com.fenrato.testing.api.automation;

/**
 * Keeps numbers, booleans and strings; NaN and the infinities, which JSON cannot hold, become
 * their string.
 */
class JsonFormatterImpl implements JsonFormatter {

    JsonFormatterImpl() {
    }

    @Override
    public Object primitiveFieldsToJson(Object value) {
        // Checks Double and Float first: Float.NaN becomes the string "NaN", while 1.5f is
        // returned unchanged.
        if (value instanceof Double || value instanceof Float) {
            double number = ((Number) value).doubleValue();
            return Double.isNaN(number) || Double.isInfinite(number) ? value.toString() : value;
        }
        if (value instanceof Character) {
            // A char becomes a string of one character.
            return value.toString();
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short
                || value instanceof Byte || value instanceof Boolean || value instanceof String) {
            return value;
        }
        // Returns null for every other object, and for null input, since instanceof is false for
        // null.
        return null;
    }
}
