/*
 * Wraps one JSONObject that descriptors read parameters from and write them into. The decoders
 * fall back to defaults, and encode turns org.json's checked exception into
 * IllegalArgumentException.
 */
package com.fenrato.testing.serialization;

import android.graphics.PointF;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes descriptor parameters in a JSON object. Absent keys decode to the given
 * defaults, so no method throws a checked exception.
 */
public class JSONCoder {
    private static final String kX = "x";
    private static final String kY = "y";

    private final JSONObject mJson;

    public JSONCoder() {
        this(new JSONObject());
    }

    public JSONCoder(JSONObject json) {
        mJson = json;
    }

    public JSONObject getJSONObject() {
        return mJson;
    }

    public boolean hasKey(String key) {
        return mJson.has(key);
    }

    /**
     * The default applies only when the key is absent; a present value that is neither a boolean
     * nor a boolean string decodes as false.
     */
    public Boolean decodeBooleanForKey(String key, Boolean defaultValue) {
        return mJson.has(key) ? Boolean.valueOf(mJson.optBoolean(key)) : defaultValue;
    }

    public String decodeStringForKey(String key, String defaultValue) {
        return mJson.has(key) ? mJson.optString(key) : defaultValue;
    }

    /**
     * An absent or non-numeric value gives 0.
     */
    public int decodeIntForKey(String key) {
        return mJson.optInt(key);
    }

    public int decodeIntForKey(String key, int defaultValue) {
        return mJson.optInt(key, defaultValue);
    }

    /**
     * The float default is widened for optDouble and the result is narrowed back to float.
     */
    public float decodeFloatForKey(String key, float defaultValue) {
        return (float) mJson.optDouble(key, defaultValue);
    }

    /**
     * Returns null when the key is absent or holds something other than an object;
     * decodeArrayForKey does the same for arrays.
     */
    public JSONObject decodeObjectForKey(String key) {
        return mJson.optJSONObject(key);
    }

    public JSONArray decodeArrayForKey(String key) {
        return mJson.optJSONArray(key);
    }

    /**
     * Decodes {"x": .., "y": ..}; an absent point is (-1, -1).
     */
    public PointF decodePointForKey(String key) {
        JSONObject point = mJson.optJSONObject(key);
        if (point == null) {
            return new PointF(-1.0f, -1.0f);
        }
        // Each coordinate defaults on its own: {"x": 5} decodes as (5, -1).
        return new PointF((float) point.optDouble(kX, -1), (float) point.optDouble(kY, -1));
    }

    public void encode(String key, Object value) {
        try {
            mJson.put(key, value);
        } catch (JSONException ex) {
            // JSONObject.put rejects a null key and NaN or infinite numbers.
            throw new IllegalArgumentException(ex);
        }
    }

    public void encode(String key, PointF point) {
        JSONObject json = new JSONObject();
        try {
            // A NaN or infinite coordinate makes put throw, which surfaces as
            // IllegalArgumentException.
            json.put(kX, (double) point.x);
            json.put(kY, (double) point.y);
        } catch (JSONException ex) {
            throw new IllegalArgumentException(ex);
        }
        encode(key, json);
    }
}
