/*
 * Holds a command's success flag and reason and turns them into the reply JSON: SuccessfulResult
 * gives code 100 with reason "success", and a failure gives code 200.
 */
package com.fenrato.testingextension;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The outcome of a command, sent back as {"code": 100 | 200, "reason": ..}.
 */
public class Result {
    public static final int SUCCESS = 100;
    public static final int FAILURE = 200;

    private final boolean mSuccess;
    private final String mReason;

    public Result(boolean success, String reason) {
        mSuccess = success;
        mReason = reason;
    }

    public static Result SuccessfulResult() {
        return new Result(true, "success");
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("code", mSuccess ? SUCCESS : FAILURE);
            // A null reason leaves the key out, since put with a null value removes it.
            json.put("reason", mReason);
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
        return json;
    }
}
