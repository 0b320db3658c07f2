/*
 * Base for commands on one control. initWithJsonCoder builds a Query from the "query" parameter,
 * and executeCommandAsync waits for it to match a view before handing it to the subclass's
 * performOperation. encodeWithJsonCoder writes the query back, and any exception on the way,
 * including a timeout, becomes a failed Result.
 */
package com.fenrato.testingextension.automation;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.api.ControlNotFoundException;
import com.fenrato.testing.api.query.Query;
import com.fenrato.testing.serialization.JSONCoder;
import com.fenrato.testing.teststudioframework.common.AutomationMessage;
import com.fenrato.testingextension.Result;

import org.json.JSONObject;

/**
 * A command on the control that its "query" parameter finds.
 */
public abstract class QueryDescriptor extends Descriptor {
    private static final String kQUERY = "query";
    /**
     * In milliseconds; with POLL_INTERVAL at 100, the query is tried about 31 times, at 0, 100, up
     * to 3000 ms, not counting the time each evaluation takes.
     */
    protected static final int TARGET_TIMEOUT = 3000;
    private static final int POLL_INTERVAL = 100;

    protected Query query;

    public QueryDescriptor(DependencyProvider dependencyProvider) {
        super(dependencyProvider);
    }

    public void setJsonQuery(Query query) {
        this.query = query;
    }

    @Override
    public void executeCommandAsync(AutomationMessage msg, Callback callback) {
        performOperation(callback);
    }

    /**
     * Waits for the target and runs the operation on it; a failure is reported with its message.
     */
    protected void performOperation(Callback callback) {
        try {
            performOperation(getTargetForQuery(TARGET_TIMEOUT), callback);
        } catch (Exception ex) {
            callback.reportResult(new Result(false, ex.getMessage()));
        }
    }

    /**
     * Subclasses receive the query rather than the view, so they evaluate it again to reach the
     * control.
     */
    protected abstract void performOperation(Query query, Callback callback);

    /**
     * Polls until the query finds a view.
     */
    protected Query getTargetForQuery(int timeoutMs) throws ControlNotFoundException, InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // A null query skips the loop and throws at once.
        while (query != null) {
            if (query.evaluateQuery() != null) {
                return query;
            }
            // The deadline is checked after each evaluation, so the last try happens at or past
            // the deadline before the loop gives up.
            if (System.currentTimeMillis() >= end) {
                break;
            }
            Thread.sleep(POLL_INTERVAL);
        }
        throw new ControlNotFoundException("Unable to find control for query: " + query, query);
    }

    @Override
    public void initWithJsonCoder(JSONCoder jsonCoder) {
        super.initWithJsonCoder(jsonCoder);
        JSONObject json = jsonCoder.decodeObjectForKey(kQUERY);
        // A missing or non-object query leaves the field null, which makes getTargetForQuery throw
        // later.
        query = json == null ? null : new Query(mDependencyProvider, json);
    }

    @Override
    public void encodeWithJsonCoder(JSONCoder jsonCoder) {
        super.encodeWithJsonCoder(jsonCoder);
        // Only a present query is written, so decoding the output gives back the same null or
        // query.
        if (query != null) {
            jsonCoder.encode(kQUERY, query.toJSONObject());
        }
    }
}
