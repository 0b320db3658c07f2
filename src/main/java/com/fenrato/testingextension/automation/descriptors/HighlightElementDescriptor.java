/*
 * Handles the highlight command by drawing a highlight rectangle over one on-screen view, or
 * clearing the highlight. A decoded cancel flag takes priority and only clears the highlight.
 * Otherwise the view is found by a numeric identifier if one was decoded, or else by the inherited
 * query. Its on-screen bounds go to the annotation service, and a failure result is reported if no
 * view is found.
 */
package com.fenrato.testingextension.automation.descriptors;

import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.annotations.AnnotationService;
import com.fenrato.testing.api.automation.ElementAutomation;
import com.fenrato.testing.api.query.Query;
import com.fenrato.testing.serialization.JSONCoder;
import com.fenrato.testingextension.HandlesCommand;
import com.fenrato.testingextension.Result;
import com.fenrato.testingextension.automation.Descriptor;
import com.fenrato.testingextension.automation.QueryDescriptor;

@HandlesCommand(value = "ctrl.highlightElement", requiredParams = {})
public class HighlightElementDescriptor extends QueryDescriptor {
    private static final String kCANCEL = "cancel";
    private static final String kIDENTIFIER = "identifier";
    private static final String TAG = "TestStudioExtension";

    // Decoded from the "cancel" key with a default of false; when true, performOperation clears
    // the highlight and returns before any lookup.
    private boolean cancel = false;
    // Stays null when the key is absent, which makes performOperation fall back to the query; an
    // empty string is still non-null and looks up id 0.
    private String identifier;

    public HighlightElementDescriptor(DependencyProvider dependencyProvider) {
        super(dependencyProvider);
    }

    protected void performOperation(Descriptor.Callback callback) {
        AnnotationService annotationService = mDependencyProvider.getSingleton(AnnotationService.class);
        View targetView = null;

        if (this.cancel) {
            annotationService.clear();
            callback.reportResult(Result.SuccessfulResult());
            return;
        }

        // The identifier is checked before the query, so it wins when both are present.
        if (this.identifier != null) {
            int id = 0;

            try {
                if (!TextUtils.isEmpty(this.identifier)) {
                    // Integer.decode also accepts "0x"/"#" hex and leading-zero octal, so "0x1F"
                    // and "31" give the same id; a non-numeric string throws and is caught below.
                    id = Integer.decode(this.identifier);
                }

                ElementAutomation automation = mDependencyProvider.getSingleton(ElementAutomation.class);
                targetView = automation.findViewByIdentifier(id);
            } catch (Exception ex) {
                // Lookup errors are only logged; targetView stays null and the "Unable to find"
                // result below is reported instead.
                Log.d(TAG, ex.getMessage());
            }
        } else if (this.query != null) {
            Query targetQuery;
            try {
                // A timeout or lookup failure is reported as a failed result with the exception
                // message, and no highlight is changed.
                targetQuery = getTargetForQuery(TARGET_TIMEOUT);
            } catch (Exception e) {
                callback.reportResult(new Result(false, e.getMessage()));
                return;
            }

            targetView = targetQuery.evaluateQuery();
        }

        if (targetView != null) {
            int[] location = new int[2];
            targetView.getLocationOnScreen(location);
            // Screen coordinates are used, so a 100x40 view at (20, 300) gives the rectangle (20,
            // 300, 120, 340).
            RectF rect = new RectF(location[0], location[1], location[0] + targetView.getWidth(), location[1] + targetView.getHeight());
            annotationService.highlightRect(rect);
            callback.reportResult(Result.SuccessfulResult());
        } else {
            // Clears any earlier highlight so it does not stay up after a failed lookup.
            annotationService.clear();
            callback.reportResult(new Result(false, "Unable to find specified element."));
        }
    }

    // Empty, because the callback-only overload above does its own lookup.
    protected void performOperation(Query findable, Descriptor.Callback callback) {
    }

    public void initWithJsonCoder(JSONCoder jsonCoder) {
        super.initWithJsonCoder(jsonCoder);
        cancel = jsonCoder.decodeBooleanForKey(kCANCEL, false);
        identifier = jsonCoder.decodeStringForKey(kIDENTIFIER, null);
    }

    public void encodeWithJsonCoder(JSONCoder jsonCoder) {
        super.encodeWithJsonCoder(jsonCoder);
    }

}
