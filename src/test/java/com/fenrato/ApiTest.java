/*
 * Tests the automation API against a small live view tree. It covers the JSON export of the tree
 * and lookup by identifier, queries built for views and evaluated back to them, and the JSON
 * decoding and formatting rules. It also checks which touch events each GestureAutomation call
 * delivers, read from the masked action and pointer count that a touch listener writes as text.
 */
package com.fenrato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrato.example.Host;
import com.fenrato.testing.api.automation.ElementAutomation;
import com.fenrato.testing.api.automation.GestureAutomation;
import com.fenrato.testing.api.automation.JsonFormatter;
import com.fenrato.testing.api.query.Query;
import com.fenrato.testing.api.query.QueryBuilder;
import com.fenrato.testing.serialization.JSONCoder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ApiTest extends ExtensionTest {

    private Button button;
    private TextView first;
    private TextView second;

    /**
     * Builds a vertical layout holding the button with id button1, then a frame with two TextViews
     * that have no id, first before second; it shows the layout and returns it so a test can add
     * more views.
     */
    private LinearLayout showViews() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        button = new Button(activity);
        button.setId(android.R.id.button1);
        FrameLayout frame = new FrameLayout(activity);
        first = new TextView(activity);
        second = new TextView(activity);
        frame.addView(first);
        frame.addView(second);
        layout.addView(button);
        layout.addView(frame);
        return show(layout);
    }

    /**
     * Searches depth-first in pre-order by the type field and returns the first match or null; it
     * throws if a node that does not match has no children array.
     */
    private static JSONObject findNode(JSONObject node, String type) throws Exception {
        if (node.getString("type").equals(type)) {
            return node;
        }
        JSONArray children = node.getJSONArray("children");
        for (int i = 0; i < children.length(); i++) {
            JSONObject found = findNode(children.getJSONObject(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void exportsTheViewTreeAndFindsViewsByIdentifier() throws Exception {
        showViews();
        ElementAutomation elements = provider.getSingleton(ElementAutomation.class);
        JSONObject export = elements.getElements();

        assertTrue(export.getString("navHash").matches("[0-9a-f]+"));
        JSONObject layout = findNode(export.getJSONArray("elements").getJSONObject(0), LinearLayout.class.getName());
        JSONArray children = layout.getJSONArray("children");
        assertEquals(Button.class.getName(), children.getJSONObject(0).getString("type"));
        assertEquals(FrameLayout.class.getName(), children.getJSONObject(1).getString("type"));
        assertEquals(2, children.getJSONObject(1).getJSONArray("children").length());

        JSONObject buttonNode = children.getJSONObject(0);
        assertEquals("android", buttonNode.getString("platformKey"));
        assertTrue(buttonNode.getString("typeChain").startsWith("android.widget.Button::android.widget.TextView::"));
        assertEquals("button1", buttonNode.getJSONObject("properties").getString("id"));
        assertTrue(buttonNode.getJSONObject("properties").has("mLeft"));

        // The identifier in the export maps back to the same Button instance, and an unknown
        // identifier gives null rather than throwing.
        assertSame(button, elements.findViewByIdentifier(buttonNode.getInt("identifier")));
        assertNull(elements.findViewByIdentifier(-12345));
    }

    @Test
    public void queriesFindTheViewTheyWereBuiltFor() throws Exception {
        showViews();
        QueryBuilder builder = provider.getSingleton(QueryBuilder.class);

        Query byId = builder.buildQueryForView(button);
        assertEquals("{\"id\":\"button1\"}", byId.toString());
        assertSame(button, byId.evaluateQuery());

        Query byType = builder.buildQueryForView(second);
        // second has no id and comes after first in the same frame, so its query carries index 1
        // to tell the two apart.
        assertEquals(1, byType.toJSONObject().getInt("index"));
        assertSame(second, byType.evaluateQuery());
        assertSame(first, builder.buildQueryForView(first).evaluateQuery());

        // A query that matches nothing, whether by id or by an index past the views of that type,
        // evaluates to null.
        assertNull(new Query(provider, new JSONObject().put("id", "unknown")).evaluateQuery());
        assertNull(new Query(provider, new JSONObject().put("type", TextView.class.getName()).put("index", 99)).evaluateQuery());
    }

    @Test
    public void coderAndFormatterRules() throws Exception {
        JSONCoder coder = new JSONCoder(new JSONObject("{\"point\": {\"x\": 10, \"y\": 5}, \"flag\": true}"));
        assertEquals(new PointF(10, 5), coder.decodePointForKey("point"));
        // An absent point decodes to (-1, -1), while absent boolean, int and string keys give back
        // the default passed in.
        assertEquals(new PointF(-1, -1), coder.decodePointForKey("absent"));
        assertTrue(coder.decodeBooleanForKey("flag", Boolean.FALSE));
        assertFalse(coder.decodeBooleanForKey("absent", Boolean.FALSE));
        assertEquals(7, coder.decodeIntForKey("absent", 7));
        assertNull(coder.decodeStringForKey("absent", null));

        JsonFormatter formatter = provider.getSingleton(JsonFormatter.class);
        // Non-finite numbers become strings, a char becomes a one-letter string, an int passes
        // through unchanged, and an object with no primitive value gives null.
        assertEquals("NaN", formatter.primitiveFieldsToJson(Float.NaN));
        assertEquals("Infinity", formatter.primitiveFieldsToJson(Double.POSITIVE_INFINITY));
        assertEquals("c", formatter.primitiveFieldsToJson('c'));
        assertEquals(3, formatter.primitiveFieldsToJson(3));
        assertNull(formatter.primitiveFieldsToJson(new Object()));
    }

    @Test
    public void gesturesReachTheControls() throws Exception {
        // touches holds each event as masked action and pointer count, for example 0/1 for a
        // one-finger down and 5/2 for a second finger going down; times holds each event's time.
        final List<String> touches = new ArrayList<String>();
        final List<Long> times = new ArrayList<Long>();
        final View pad = new View(activity);
        pad.setOnTouchListener((view, event) -> {
            touches.add(event.getActionMasked() + "/" + event.getPointerCount());
            times.add(event.getEventTime());
            return true;
        });
        LinearLayout layout = showViews();
        // Host.idle(100) runs before getCenterOfControl, so the centre is read only after the 300
        // by 300 pad has been added.
        layout.addView(pad, new LinearLayout.LayoutParams(300, 300));
        Host.idle(100);
        final GestureAutomation gestures = provider.getSingleton(GestureAutomation.class);
        final PointF center = gestures.getCenterOfControl(pad);

        final boolean[] clicked = new boolean[1];
        button.setOnClickListener(view -> clicked[0] = true);
        // clicked is checked straight after offMain returns, so the tap must already have fired
        // the click listener by then.
        Host.offMain(() -> gestures.tap(button));
        assertTrue(clicked[0]);

        // With these zero arguments tapAtPoint delivers no events at all.
        Host.offMain(() -> gestures.tapAtPoint(pad, center, 0, 0, 0));
        assertTrue(touches.isEmpty());

        // The two-argument form is called directly on the test thread and gives one down and one
        // up.
        gestures.tapAtPoint(pad, center);
        assertEquals("[0/1, 1/1]", touches.toString());

        touches.clear();
        times.clear();
        // With 2, 20, 20 two full taps arrive, and the second down is no earlier than the first
        // up.
        Host.offMain(() -> gestures.tapAtPoint(pad, center, 2, 20, 20));
        assertEquals("[0/1, 1/1, 0/1, 1/1]", touches.toString());
        assertTrue(times.get(2) >= times.get(1));

        touches.clear();
        Host.offMain(() -> gestures.dragToPoint(pad, center, new PointF(center.x + 10, center.y), 1));
        assertEquals("[0/1, 1/1]", touches.toString());

        touches.clear();
        // A right swipe is 20 events: a down, 18 moves and an up.
        Host.offMain(() -> gestures.swipe(pad, GestureAutomation.SwipeDirection.Right));
        assertEquals(20, touches.size());
        assertEquals("0/1", touches.get(0));
        assertEquals("2/1", touches.get(1));
        assertEquals("1/1", touches.get(19));

        touches.clear();
        // The pinch is a down, a second finger down, a single two-pointer move, the second finger
        // up, and then the up.
        Host.offMain(() -> gestures.pinchAtPoint(pad, center, 20, 3));
        assertEquals("[0/1, 5/2, 2/2, 6/2, 1/1]", touches.toString());

        touches.clear();
        // An argument of 10 gives three two-pointer moves, while 3 gives none and leaves only the
        // finger downs and ups.
        Host.offMain(() -> gestures.twoFingerRotateAtPoint(pad, center, 10));
        assertEquals("[0/1, 5/2, 2/2, 2/2, 2/2, 6/2, 1/1]", touches.toString());

        touches.clear();
        Host.offMain(() -> gestures.twoFingerRotateAtPoint(pad, center, 3));
        assertEquals("[0/1, 5/2, 6/2, 1/1]", touches.toString());
    }
}
