/*
 * Carries the "android.gesture" command: a query naming a control and a JSON array of recorded
 * touches. The array is filled either by setTouches, as the gesture translator does, or by
 * initWithJsonCoder from the command's parameters. encodeWithJsonCoder writes it back under the
 * same "touches" key, so a recorded step decodes the way it was encoded. performOperation resolves
 * the query to a view, hands the array unchanged to the motion event automation and reports
 * success.
 */
package com.fenrato.testingextension.automation.descriptors;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.api.automation.MotionEventAutomation;
import com.fenrato.testing.api.query.Query;
import com.fenrato.testing.serialization.JSONCoder;
import com.fenrato.testingextension.HandlesCommand;
import com.fenrato.testingextension.Result;
import com.fenrato.testingextension.automation.QueryDescriptor;

import org.json.JSONArray;

/**
 * Replays recorded touches (see {@link MotionEventAutomation#replayTouches}) on a control's
 * window.
 */
@HandlesCommand(value = "android.gesture", requiredParams = {"query", "touches"})
public class GestureDescriptor extends QueryDescriptor {
    private static final String kTOUCHES = "touches";

    // Starts as an empty array, so an instance built without setTouches encodes an empty array
    // rather than null.
    private JSONArray touches = new JSONArray();

    public GestureDescriptor(DependencyProvider dependencyProvider) {
        super(dependencyProvider);
    }

    public void setTouches(JSONArray touches) {
        this.touches = touches;
    }

    protected void performOperation(Query query, Callback callback) {
        MotionEventAutomation automation = mDependencyProvider.getSingleton(MotionEventAutomation.class);
        automation.replayTouches(query.evaluateQuery(), touches);
        callback.reportResult(Result.SuccessfulResult());
    }

    public void initWithJsonCoder(JSONCoder jsonCoder) {
        super.initWithJsonCoder(jsonCoder);
        touches = jsonCoder.decodeArrayForKey(kTOUCHES);
    }

    public void encodeWithJsonCoder(JSONCoder jsonCoder) {
        super.encodeWithJsonCoder(jsonCoder);
        jsonCoder.encode(kTOUCHES, touches);
    }
}
