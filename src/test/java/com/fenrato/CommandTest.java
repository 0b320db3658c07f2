/*
 * Sends agent commands through the extension against a single 200 by 100 button and checks the
 * code and reason that each reply carries. It covers where taps land by tapType and point, and the
 * failure replies for bad parameters, unknown commands and mismatched controls. It also covers
 * highlighting an element by decimal or hex identifier or by query, checked through the decor
 * view's overlay.
 */
package com.fenrato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.view.MotionEvent;
import android.view.ViewOverlay;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.fenrato.example.Host;
import com.fenrato.testing.api.ActivityWatcher;
import com.fenrato.testing.api.WebView;
import com.fenrato.testing.api.automation.ElementAutomation;
import com.fenrato.testing.api.automation.GestureAutomation;
import com.fenrato.testingrecorder.Recorder;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class CommandTest extends ExtensionTest {
    private Button button;
    /**
     * Down positions in the button's own coordinates, stored as x,y truncated to ints.
     */
    private final List<String> touches = new ArrayList<String>();
    private int clicks;

    @Before
    public void showButton() {
        button = new Button(activity);
        button.setId(android.R.id.button1);
        button.setOnClickListener(view -> clicks++);
        // Returning false lets the button still handle the touch, so each tap also counts as a
        // click.
        button.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touches.add((int) event.getX() + "," + (int) event.getY());
            }
            return false;
        });
        LinearLayout layout = new LinearLayout(activity);
        layout.addView(button, new LinearLayout.LayoutParams(200, 100));
        show(layout);
    }

    /**
     * Sends one command, idles briefly so its effects run, and returns the reply as code then
     * reason, for example 100 success.
     */
    private String call(String cmd, String params) throws Exception {
        JSONObject result = agent.call(cmd, new JSONObject(params));
        Host.idle(10);
        return result.getInt("code") + " " + result.getString("reason");
    }

    /**
     * isEmpty is reached by reflection and made accessible; a non-empty decor overlay means a
     * highlight is showing.
     */
    private boolean highlighted() throws Exception {
        Method isEmpty = ViewOverlay.class.getDeclaredMethod("isEmpty");
        isEmpty.setAccessible(true);
        return !(Boolean) isEmpty.invoke(activity.getWindow().getDecorView().getOverlay());
    }

    @Test
    public void startRegistersEveryMappingAndWatchesActivities() {
        // getSingleton must resolve each of these types without throwing once the extension has
        // started, and the instanceof check also rules out null.
        assertSame(activity, provider.getSingleton(ActivityWatcher.class).getCurrentActivity());
        assertTrue(provider.getSingleton(Instrumentation.class) instanceof Instrumentation);
        provider.getSingleton(GestureAutomation.class);
        provider.getSingleton(WebView.Builder.class);
        provider.getSingleton(Recorder.class);
    }

    @Test
    public void tapLandsWhereItsTypeSays() throws Exception {
        assertEquals("100 success", call("android.tap", "{query: {id: button1}}"));
        assertEquals("100 success", call("android.tap", "{query: {id: button1}, point: {x: 10, y: 5}}"));
        assertEquals("100 success", call("android.tap", "{query: {id: button1}, tapType: 2}"));
        assertEquals("100 success", call("android.tap", "{query: {id: button1}, tapType: 3}"));
        assertEquals(4, clicks);
        // On the 200 by 100 button, the default tap lands at the centre 100,50, the point 10,5
        // lands where given, tapType 2 lands at 50,50 and tapType 3 at 150,50.
        assertEquals("[100,50, 10,5, 50,50, 150,50]", touches.toString());
    }

    @Test
    public void tapFailures() throws Exception {
        // A tapType of 0, an unknown id, a missing query or an unknown command each give code 200
        // with its own reason, and none of them clicks the button.
        assertEquals("200 Unsupported tapType specified.", call("android.tap", "{query: {id: button1}, tapType: 0}"));
        assertTrue(call("android.tap", "{query: {id: nothing}}").startsWith("200 Unable to find control"));
        assertEquals("200 Missing required parameter: query", call("android.tap", "{}"));
        assertEquals("200 Unknown command: android.fly", call("android.fly", "{}"));
        // A tapType past the enum makes the descriptor throw while it decodes.
        assertTrue(call("android.tap", "{query: {id: button1}, tapType: 9}").startsWith("200 "));
        assertEquals(0, clicks);
    }

    @Test
    public void commandsOnTheWrongControlOrRowFailWithoutCrashingTheApp() throws Exception {
        final List<Integer> picked = new ArrayList<Integer>();
        ListView list = new ListView(activity);
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[] {"a", "b", "c"}));
        list.setOnItemClickListener((parent, view, position, id) -> picked.add(position));
        ((LinearLayout) button.getParent()).addView(list, new LinearLayout.LayoutParams(200, 150));
        Host.idle(100);

        // The failure reason names the button's type.
        assertTrue(call("android.setDate", "{query: {id: button1}, year: 2020, month: 1, day: 1}").matches("200 .*Button.*"));
        // Row 7 lies past the three rows, so the reply is 200 and the item listener is never
        // called.
        assertTrue(call("android.selectRow", "{query: {id: list}, row: 7}").matches("200 .+"));
        assertTrue(picked.isEmpty());
        // A plain tap still works afterwards, so the failures left the app running.
        assertEquals("100 success", call("android.tap", "{query: {id: button1}}"));
        assertEquals(1, clicks);
    }

    @Test
    public void highlightByIdentifierQueryAndCancel() throws Exception {
        JSONObject export = provider.getSingleton(ElementAutomation.class).getElements();
        // Takes the identifier of the first exported root element so it can be highlighted.
        int id = export.getJSONArray("elements").getJSONObject(0).getInt("identifier");

        assertEquals("100 success", call("ctrl.highlightElement", "{identifier: '" + id + "'}"));
        assertTrue(highlighted());
        assertEquals("100 success", call("ctrl.highlightElement", "{cancel: true}"));
        assertFalse(highlighted());
        // This is the same identifier in hex, with the sign in front of the 0x prefix, for example
        // -0x1f for -31.
        String hex = (id < 0 ? "-0x" : "0x") + Integer.toHexString(Math.abs(id));
        assertEquals("100 success", call("ctrl.highlightElement", "{identifier: '" + hex + "'}"));
        assertTrue(highlighted());
        // A failed lookup also clears the highlight that was showing.
        assertEquals("200 Unable to find specified element.", call("ctrl.highlightElement", "{identifier: '12'}"));
        assertFalse(highlighted());
        assertEquals("100 success", call("ctrl.highlightElement", "{query: {id: button1}}"));
        assertTrue(highlighted());
        assertEquals("200 Unable to find specified element.", call("ctrl.highlightElement", "{identifier: '0xzz'}"));
        assertFalse(highlighted());
    }
}
