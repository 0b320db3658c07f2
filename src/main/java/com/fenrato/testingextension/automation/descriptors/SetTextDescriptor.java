/*
 * Carries the "android.setText" command: a query and the full text to put in the field. The text
 * comes from setText, as the text translator records it, or from the parameters, where a missing
 * "text" key decodes to the empty string. It is encoded back under the same key. performOperation
 * gives the evaluated view and the text to the text automation and reports success.
 */
package com.fenrato.testingextension.automation.descriptors;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.api.automation.TextAutomation;
import com.fenrato.testing.api.query.Query;
import com.fenrato.testing.serialization.JSONCoder;
import com.fenrato.testingextension.HandlesCommand;
import com.fenrato.testingextension.Result;
import com.fenrato.testingextension.automation.QueryDescriptor;

/**
 * Sets the text of a text field.
 */
@HandlesCommand(value = "android.setText", requiredParams = {"query", "text"})
public class SetTextDescriptor extends QueryDescriptor {
    private static final String kTEXT = "text";

    // Null until setText or initWithJsonCoder runs.
    private String text;

    public SetTextDescriptor(DependencyProvider dependencyProvider) {
        super(dependencyProvider);
    }

    public void setText(String text) {
        this.text = text;
    }

    protected void performOperation(Query query, Callback callback) {
        TextAutomation automation = mDependencyProvider.getSingleton(TextAutomation.class);
        automation.setText(query.evaluateQuery(), text);
        callback.reportResult(Result.SuccessfulResult());
    }

    public void initWithJsonCoder(JSONCoder jsonCoder) {
        super.initWithJsonCoder(jsonCoder);
        // The "" default makes an absent key decode to empty text rather than null.
        text = jsonCoder.decodeStringForKey(kTEXT, "");
    }

    public void encodeWithJsonCoder(JSONCoder jsonCoder) {
        super.encodeWithJsonCoder(jsonCoder);
        jsonCoder.encode(kTEXT, text);
    }
}
