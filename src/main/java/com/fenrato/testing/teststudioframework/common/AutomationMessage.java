package com.fenrato.testing.teststudioframework.common;

import org.json.JSONObject;

/**
 * One message from the execution agent:
 * {"id": .., "fromId": .., "data": {"cmd": .., "params": {..}}}.
 */
public class AutomationMessage {
    private final JSONObject mJson;

    public AutomationMessage(JSONObject json) {
        mJson = json;
    }

    public String getId() {
        // Null when the key is absent.
        return mJson.optString("id", null);
    }

    public String getFromId() {
        return mJson.optString("fromId", null);
    }

    public String getCommand() {
        JSONObject data = mJson.optJSONObject("data");
        return data == null ? null : data.optString("cmd", null);
    }

    /**
     * The command's parameters; empty when the message has none.
     */
    public JSONObject getParams() {
        JSONObject data = mJson.optJSONObject("data");
        JSONObject params = data == null ? null : data.optJSONObject("params");
        // A fresh empty object when absent, so callers can call has() without a null check; writes
        // to it are then not kept.
        return params == null ? new JSONObject() : params;
    }
}
