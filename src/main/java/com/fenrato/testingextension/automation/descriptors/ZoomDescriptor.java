/*
 * Carries the "android.zoom" command: a query, a zoom point, a finger distance and a direction.
 * performOperation resolves the view and asks the gesture automation for its top left corner and
 * center. It converts the stored point from control-relative coordinates into the coordinates
 * those calls return. It then runs a pinch in or a pinch out over NUM_STEPS steps and reports
 * success. The same three keys are decoded and encoded, with a distance of 0 and a pinch in as the
 * defaults.
 */
package com.fenrato.testingextension.automation.descriptors;

import android.graphics.PointF;
import android.view.View;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.api.automation.GestureAutomation;
import com.fenrato.testing.api.query.Query;
import com.fenrato.testing.serialization.JSONCoder;
import com.fenrato.testingextension.HandlesCommand;
import com.fenrato.testingextension.Result;
import com.fenrato.testingextension.automation.QueryDescriptor;

/**
 * Pinches a control in or out with two fingers around a point relative to its top left corner.
 */
@HandlesCommand(value = "android.zoom", requiredParams = "query")
public class ZoomDescriptor extends QueryDescriptor {
    private static final String kPOINT = "point";
    private static final String kDISTANCE = "distance";
    private static final String kPINCH_OUT = "pinchOut";
    /**
     * A fixed step count passed to both pinch calls; it is not one of the command's parameters.
     */
    private static final int NUM_STEPS = 10;

    /**
     * Each axis is checked on its own, so (-1, 40) uses the center's x together with a y 40 below
     * the top edge.
     */
    private PointF point = new PointF(-1.0f, -1.0f); // negative coordinates mean the control's center
    private float distance;
    private boolean pinchOut;

    public ZoomDescriptor(DependencyProvider dependencyProvider) {
        super(dependencyProvider);
    }

    public void setZoom(PointF point, float distance, boolean pinchOut) {
        this.point = point;
        this.distance = distance;
        this.pinchOut = pinchOut;
    }

    protected void performOperation(Query query, Callback callback) {
        View control = query.evaluateQuery();
        GestureAutomation ga = mDependencyProvider.getSingleton(GestureAutomation.class);
        PointF topLeft = ga.getTopLeftOfControl(control);
        PointF center = ga.getCenterOfControl(control);
        // With topLeft (100, 200), center (150, 260) and point (10, -1), zoomCenter is (110, 260):
        // x is offset from the left edge, while y falls back to the center. A coordinate of
        // exactly 0 counts as an offset, which gives the edge itself.
        PointF zoomCenter = new PointF(point.x < 0 ? center.x : point.x + topLeft.x, point.y < 0 ? center.y : point.y + topLeft.y);
        if (pinchOut) {
            ga.pinchOutAtPoint(control, zoomCenter, distance, NUM_STEPS);
        } else {
            ga.pinchAtPoint(control, zoomCenter, distance, NUM_STEPS);
        }
        callback.reportResult(Result.SuccessfulResult());
    }

    public void initWithJsonCoder(JSONCoder jsonCoder) {
        super.initWithJsonCoder(jsonCoder);
        point = jsonCoder.decodePointForKey(kPOINT);
        distance = jsonCoder.decodeFloatForKey(kDISTANCE, 0);
        pinchOut = jsonCoder.decodeBooleanForKey(kPINCH_OUT, Boolean.FALSE);
    }

    public void encodeWithJsonCoder(JSONCoder jsonCoder) {
        super.encodeWithJsonCoder(jsonCoder);
        jsonCoder.encode(kPOINT, point);
        // Widened to double before encoding; decoding reads it back as a float.
        jsonCoder.encode(kDISTANCE, (double) distance);
        jsonCoder.encode(kPINCH_OUT, pinchOut);
    }
}
