/*
 * Carries the "android.toggle" command: a query and the checked state the button should end in,
 * rather than a number of taps. performOperation passes that state to the toggle automation with
 * the evaluated view and then reports success. Decoding falls back to false when "checked" is
 * absent, and encoding writes the key every time.
 */
package com.fenrato.testingextension.automation.descriptors;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.api.automation.ToggleAutomation;
import com.fenrato.testing.api.query.Query;
import com.fenrato.testing.serialization.JSONCoder;
import com.fenrato.testingextension.HandlesCommand;
import com.fenrato.testingextension.Result;
import com.fenrato.testingextension.automation.QueryDescriptor;

/**
 * Brings a checkable button to a checked state.
 */
@HandlesCommand(value = "android.toggle", requiredParams = {"query", "checked"})
public class ToggleDescriptor extends QueryDescriptor {
    private static final String kCHECKED = "checked";

    // Defaults to false, the same value decoding uses for a missing key.
    private boolean checked;

    public ToggleDescriptor(DependencyProvider dependencyProvider) {
        super(dependencyProvider);
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    protected void performOperation(Query query, Callback callback) {
        ToggleAutomation automation = mDependencyProvider.getSingleton(ToggleAutomation.class);
        automation.setChecked(query.evaluateQuery(), checked);
        callback.reportResult(Result.SuccessfulResult());
    }

    public void initWithJsonCoder(JSONCoder jsonCoder) {
        super.initWithJsonCoder(jsonCoder);
        checked = jsonCoder.decodeBooleanForKey(kCHECKED, Boolean.FALSE);
    }

    public void encodeWithJsonCoder(JSONCoder jsonCoder) {
        super.encodeWithJsonCoder(jsonCoder);
        jsonCoder.encode(kCHECKED, checked);
    }
}
