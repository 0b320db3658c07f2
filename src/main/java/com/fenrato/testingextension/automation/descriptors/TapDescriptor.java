/*
 * Taps the view that the inherited query resolves to. It scrolls the view into view and then picks
 * the tap point from the decoded tap type. Center-left and center-right shift a quarter of the
 * view's width from its center. Auto uses a point relative to the top-left corner, or the center
 * for any axis given as negative. Any other type fails with an error result. The decoded fields
 * round-trip through JSON; extras are written only for the Auto type and only when they differ
 * from the defaults.
 */
package com.fenrato.testingextension.automation.descriptors;

import android.graphics.PointF;
import android.util.Log;
import android.view.View;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.api.ControlNotFoundException;
import com.fenrato.testing.api.automation.GestureAutomation;
import com.fenrato.testing.api.automation.ScrollAutomation;
import com.fenrato.testing.api.query.Query;
import com.fenrato.testing.serialization.JSONCoder;
import com.fenrato.testingextension.HandlesCommand;
import com.fenrato.testingextension.Result;
import com.fenrato.testingextension.automation.Descriptor;
import com.fenrato.testingextension.automation.QueryDescriptor;

@HandlesCommand(value = "android.tap", requiredParams = "query")
public class TapDescriptor extends QueryDescriptor {
    private static final boolean LOG_D = true;
    private static final String TAG = "TestStudioExtension";

    private static void logd(String msg) {
        if (LOG_D)  {
            Log.d(TAG, msg);
        }
    }

    enum TapType {
        Center,
        AtLocation,
        CenterLeft,
        CenterRight,
        TapAndHold,
        Auto // tap at point or at center
    }

    private static final int DEFAULT_TAP_COUNT = 1;
    private static final int DEFAULT_TAP_DOWN_DELAY = 10;
    private static final int DEFAULT_TAP_UP_DELAY = 100;

    private TapType tapType = TapType.Auto;
    /**
     * Starts as (-1, -1), but initWithJsonCoder replaces it with whatever the coder decodes for
     * "point"; performOperation then overwrites it with the absolute screen point it tapped.
     */
    private PointF tapLocation = new PointF(-1.0f, -1.0f); // negative coordinates mean no tap location specified

    private int tapCount;
    private int tapDownDelay;
    private int tapUpDelay;

    private static final String kTAP_TYPE = "tapType";

    private static final String kPOINT = "point";

    private static final String kTAP_COUNT = "tapCount";

    private static final String kTAP_DOWN_DELAY = "tapDownDelay";

    private static final String kTAP_UP_DELAY = "tapUpDelay";

    public TapDescriptor(DependencyProvider dependencyProvider) {
        super(dependencyProvider);
    }

    /**
     * Every failure, including the not-found and unsupported-type exceptions thrown inside, is
     * caught and reported as a failed result rather than thrown.
     */
    protected void performOperation(Query query, Callback callback) {
        try {
            View control = query.evaluateQuery();
            if (control == null) {
                logd("Query did not evaluate to a control");
                throw new ControlNotFoundException("Unable to tap control -- could not be found", query);
            }

            ScrollAutomation scrollAutomation = mDependencyProvider.getSingleton(ScrollAutomation.class);
            // Scrolling comes before reading the center and top-left points, so the coordinates
            // reflect the view's position after scrolling.
            scrollAutomation.scrollToView(control);

            GestureAutomation gestureAutomation = mDependencyProvider.getSingleton(GestureAutomation.class);
            PointF centerPoint = gestureAutomation.getCenterOfControl(control);
            PointF topLeftPoint = gestureAutomation.getTopLeftOfControl(control);

            // With width 200 and center x 300, the tap lands at x 250; the width is divided as an
            // int, so a width of 203 gives an offset of 50.
            if (this.tapType == TapType.CenterLeft) {
                this.tapLocation = new PointF(centerPoint.x - control.getWidth() / 4, centerPoint.y);
            } else if (this.tapType == TapType.CenterRight) {
                this.tapLocation = new PointF(centerPoint.x + control.getWidth() / 4, centerPoint.y);
            } else if (this.tapType == TapType.Auto) {
                // the given point is relative to the control's top left corner
                float tapLocationX = (this.tapLocation.x < 0) ? centerPoint.x : this.tapLocation.x + topLeftPoint.x;
                float tapLocationY = (this.tapLocation.y < 0) ? centerPoint.y : this.tapLocation.y + topLeftPoint.y;
                // Each axis is decided separately, so point (10, -1) with top-left (100, 400) and
                // center (200, 450) taps at (110, 450).
                this.tapLocation = new PointF(tapLocationX, tapLocationY);
            } else {
                // Center, AtLocation and TapAndHold reach this branch and report this message as a
                // failure.
                throw new Exception("Unsupported tapType specified.");
            }

            // Tap count and the down and up delays come straight from the decoded values, with
            // defaults of 1, 10 and 100.
            gestureAutomation.tapAtPoint(control, this.tapLocation, this.tapCount, this.tapDownDelay, this.tapUpDelay);

            callback.reportResult(Result.SuccessfulResult());
        } catch (Exception ex) {
            callback.reportResult(new Result(false, ex.getMessage()));
        }
    }

    public void initWithJsonCoder(JSONCoder jsonCoder) {
        super.initWithJsonCoder(jsonCoder);

        // The type travels as its ordinal: Center 0, AtLocation 1, CenterLeft 2, CenterRight 3,
        // TapAndHold 4, Auto 5; any other integer throws ArrayIndexOutOfBoundsException.
        this.tapType = TapType.values()[jsonCoder.decodeIntForKey(kTAP_TYPE, TapType.Auto.ordinal())];

        this.tapLocation = jsonCoder.decodePointForKey(kPOINT);

        this.tapCount = jsonCoder.decodeIntForKey(kTAP_COUNT, DEFAULT_TAP_COUNT);

        this.tapDownDelay = jsonCoder.decodeIntForKey(kTAP_DOWN_DELAY, DEFAULT_TAP_DOWN_DELAY);

        this.tapUpDelay = jsonCoder.decodeIntForKey(kTAP_UP_DELAY, DEFAULT_TAP_UP_DELAY);
    }

    public void encodeWithJsonCoder(JSONCoder jsonCoder) {
        super.encodeWithJsonCoder(jsonCoder);

        jsonCoder.encode(kTAP_TYPE, tapType.ordinal());

        // Non-Auto types encode only their ordinal, so on decoding they get the default count and
        // delays.
        if (this.tapType == TapType.Auto) {
            // The point is written when either coordinate is non-negative, because a negative axis
            // already means "use the center" when decoding.
            if ((this.tapLocation.x >= 0) || (this.tapLocation.y >= 0)) {
                jsonCoder.encode(kPOINT, this.tapLocation);
            }

            // Values at or below a default are omitted, since decoding them back yields the
            // default anyway.
            if (this.tapCount > DEFAULT_TAP_COUNT) {
                jsonCoder.encode(kTAP_COUNT, this.tapCount);
            }

            if (this.tapDownDelay > DEFAULT_TAP_DOWN_DELAY) {
                jsonCoder.encode(kTAP_DOWN_DELAY, this.tapDownDelay);
            }

            if (this.tapUpDelay > DEFAULT_TAP_UP_DELAY) {
                jsonCoder.encode(kTAP_UP_DELAY, this.tapUpDelay);
            }
        }
    }
}
