package com.fenrato.testingextension;

import android.content.ComponentName;

import com.fenrato.testing.executionagent.provider.CacheFileHelper;

/**
 * How the extension talks to the execution agent: the agent's service, the message codes, and
 * the cache files that carry each kind of JSON message.
 */
public enum ExecutionAgentProtocol {
    /**
     * A single-constant enum, used as the one instance of the protocol.
     */
    INSTANCE;

    /**
     * Sent once bound, with replyTo set to the extension's own Messenger.
     */
    public static final int MSG_CONNECT = 100;

    /**
     * A JSON message: arg1 is 1 and arg2 the cache id of the file that holds it.
     */
    public static final int MSG_JSON = 400;

    public ComponentName getServiceComponentName() {
        // The agent's service is named explicitly, so binding works only with the agent package
        // installed.
        return new ComponentName("com.fenrato.testing.executionagent", "com.fenrato.testing.executionagent.ExecutionAgentService");
    }

    public CacheFileHelper.CacheId getCommandCacheFileId() {
        return CacheFileHelper.CacheId.Command;
    }

    /**
     * Results always go to this one file, whichever file the command came from.
     */
    public CacheFileHelper.CacheId getResponseCacheFileId() {
        return CacheFileHelper.CacheId.Response;
    }

    public CacheFileHelper.CacheId getRecordingCacheFileId() {
        return CacheFileHelper.CacheId.Recording;
    }
}
