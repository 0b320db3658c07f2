/*
 * Carries the "android.setValue" command: a query and one integer progress value for a seek bar.
 * The value comes from setValue, as the seek bar translator records it, or from the required
 * "value" parameter, and it is encoded back under the same key. performOperation gives the
 * evaluated view and the value to the number value automation, then reports success; the value is
 * not range-checked here.
 */
package com.fenrato.testingextension.automation.descriptors;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.api.automation.NumberValueAutomation;
import com.fenrato.testing.api.query.Query;
import com.fenrato.testing.serialization.JSONCoder;
import com.fenrato.testingextension.HandlesCommand;
import com.fenrato.testingextension.Result;
import com.fenrato.testingextension.automation.QueryDescriptor;

/**
 * Sets the progress of a seek bar.
 */
@HandlesCommand(value = "android.setValue", requiredParams = {"query", "value"})
public class SetValueDescriptor extends QueryDescriptor {
    private static final String kVALUE = "value";

    // An int, so a fractional value cannot be carried; it is 0 until set.
    private int value;

    public SetValueDescriptor(DependencyProvider dependencyProvider) {
        super(dependencyProvider);
    }

    public void setValue(int value) {
        this.value = value;
    }

    protected void performOperation(Query query, Callback callback) {
        NumberValueAutomation automation = mDependencyProvider.getSingleton(NumberValueAutomation.class);
        automation.setValue(query.evaluateQuery(), value);
        callback.reportResult(Result.SuccessfulResult());
    }

    public void initWithJsonCoder(JSONCoder jsonCoder) {
        super.initWithJsonCoder(jsonCoder);
        value = jsonCoder.decodeIntForKey(kVALUE);
    }

    public void encodeWithJsonCoder(JSONCoder jsonCoder) {
        super.encodeWithJsonCoder(jsonCoder);
        jsonCoder.encode(kVALUE, value);
    }
}
