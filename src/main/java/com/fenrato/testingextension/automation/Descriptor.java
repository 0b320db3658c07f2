package com.fenrato.testingextension.automation;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.serialization.JSONCoder;
import com.fenrato.testing.teststudioframework.common.AutomationMessage;
import com.fenrato.testingextension.Result;

/**
 * One command: decoded from its parameters, run, and encoded again when it is recorded.
 */
public abstract class Descriptor {

    /**
     * Receives the one result of a command.
     */
    public interface Callback {
        void reportResult(Result result);
    }

    protected DependencyProvider mDependencyProvider;

    public Descriptor(DependencyProvider dependencyProvider) {
        mDependencyProvider = dependencyProvider;
    }

    /**
     * Reports exactly one result through the callback, which may be called from any thread.
     */
    public abstract void executeCommandAsync(AutomationMessage msg, Callback callback);

    /**
     * Called with the command's params before executeCommandAsync; the default reads nothing.
     */
    public void initWithJsonCoder(JSONCoder jsonCoder) {
    }

    public void encodeWithJsonCoder(JSONCoder jsonCoder) {
    }
}
