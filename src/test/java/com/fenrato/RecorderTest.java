/*
 * Checks when the Recorder sends a step to its subscribers and what that step holds. Taps and the
 * back key are sent while recording, and nothing is sent while paused or after stop. A long hold
 * or two fingers become gestures, and row picks from lists, spinners and expandable lists are
 * recorded so that the agent can replay them. Each step arrives as a notify.descriptorRecorded
 * message addressed to a subscriber by toId. The window callback and the app's item and
 * child-click listeners must be the same objects again after recording stops.
 */
package com.fenrato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.Spinner;

import com.fenrato.example.Host;
import com.fenrato.testingrecorder.Recorder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class RecorderTest extends ExtensionTest {
    /**
     * Row labels shared by the list and spinner adapters.
     */
    private static final String[] ROWS = {"zero", "one", "two"};

    private Recorder recorder;
    private LinearLayout layout;
    private Button button;
    /**
     * Key actions the button sees, 0 for down and 1 for up; the listener returns true from
     * List.add and so consumes every key.
     */
    private final List<Integer> keys = new ArrayList<Integer>();

    @Before
    public void showButton() {
        recorder = provider.getSingleton(Recorder.class);
        layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        button = new Button(activity);
        button.setId(android.R.id.button1);
        button.setOnKeyListener((view, keyCode, event) -> keys.add(event.getAction()));
        layout.addView(button, new LinearLayout.LayoutParams(200, 60));
        show(layout);
    }

    private <T extends View> T add(T view, int height) {
        layout.addView(view, new LinearLayout.LayoutParams(300, height));
        Host.idle(100);
        return view;
    }

    /** The next recorded step for the subscriber; its navHash names the screen. */
    private JSONObject recorded(String subscriber) throws Exception {
        JSONObject msg = agent.receive();
        assertEquals(subscriber, msg.getString("toId"));
        assertEquals("notify.descriptorRecorded", msg.getJSONObject("data").getString("cmd"));
        JSONObject params = msg.getJSONObject("data").getJSONObject("params");
        assertTrue(params.getString("navHash").length() > 0);
        return params.getJSONObject("descriptor");
    }

    private void assertNothingRecorded() {
        // Idles first so that any pending step would already have been sent before the received
        // list is checked.
        Host.idle(100);
        assertTrue(agent.received().isEmpty());
    }

    private void pressBack() {
        View decor = activity.getWindow().getDecorView();
        // The button takes focus so the key events have a focused target.
        button.requestFocus();
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void tapsAndKeysReachEverySubscriberWhileRecording() throws Exception {
        Window.Callback original = activity.getWindow().getCallback();
        // Both subscribers receive the same tap step, studio's message first.
        recorder.start("studio");
        recorder.start("studio2");
        Host.tap(button);
        JSONObject tap = recorded("studio");
        // A plain tap is recorded with the button's id query and tapType 5.
        assertEquals("{\"cmd\":\"android.tap\",\"params\":{\"query\":{\"id\":\"button1\"},\"tapType\":5}}", tap.toString());
        assertEquals(tap.toString(), recorded("studio2").toString());

        recorder.stop("studio2");
        // With studio2 stopped, the back key reaches only studio, as pressHardwareKey with keyCode
        // 4, the value of KeyEvent.KEYCODE_BACK.
        pressBack();
        assertEquals("{\"cmd\":\"android.pressHardwareKey\",\"params\":{\"keyCode\":4}}", recorded("studio").toString());

        // While paused a tap records nothing, and after resume taps record again.
        recorder.pause();
        Host.tap(button);
        assertNothingRecorded();
        recorder.resume();
        Host.tap(button);
        assertEquals("android.tap", recorded("studio").getString("cmd"));

        recorder.stop("studio");
        Host.tap(button);
        assertNothingRecorded();
        // Stopping the last subscriber puts back the window callback that was there before
        // recording.
        assertSame(original, activity.getWindow().getCallback());
    }

    @Test
    public void holdAndTwoFingersAreNoTap() throws Exception {
        recorder.start("studio");
        int[] at = new int[2];
        button.getLocationInWindow(at);
        float[] finger = {at[0] + 20, at[1] + 20};
        View decor = activity.getWindow().getDecorView();
        long downTime = SystemClock.uptimeMillis();
        Host.touch(decor, downTime, MotionEvent.ACTION_DOWN, finger);
        // A 550 ms hold is not a tap and is recorded as a general gesture.
        Thread.sleep(550);
        Host.touch(decor, downTime, MotionEvent.ACTION_UP, finger);
        Host.idle(100);
        assertEquals("android.gesture", recorded("studio").getString("cmd"));

        float[] other = {at[0] + 60, at[1] + 20};
        Host.touch(decor, downTime, MotionEvent.ACTION_DOWN, finger);
        // A second finger makes the same short touch a gesture too.
        Host.touch(decor, downTime, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), finger, other);
        Host.touch(decor, downTime, MotionEvent.ACTION_UP, finger, other);
        Host.idle(100);
        assertEquals("android.gesture", recorded("studio").getString("cmd"));
    }

    @Test
    public void rowPicksAreRecordedAndReplayed() throws Exception {
        final List<String> picked = new ArrayList<String>();
        ListView list = add(new ListView(activity), 150);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, ROWS));
        AdapterView.OnItemClickListener appListener = (parent, view, position, id) -> picked.add("list " + position);
        list.setOnItemClickListener(appListener);
        Host.idle(100);

        recorder.start("studio");
        // A tap on the second row records selectRow with row 1 while the app's own listener still
        // runs.
        Host.tap(list.getChildAt(1));
        JSONObject step = recorded("studio");
        assertEquals("android.selectRow", step.getString("cmd"));
        assertEquals(1, step.getJSONObject("params").getInt("row"));
        assertEquals("[list 1]", picked.toString());

        recorder.stop("studio");
        // After stop the app's listener is the same instance again, and replaying the step picks
        // row 1 a second time.
        assertSame(appListener, list.getOnItemClickListener());
        assertEquals(100, agent.call(step.getString("cmd"), step.getJSONObject("params")).getInt("code"));
        assertEquals("[list 1, list 1]", picked.toString());
    }

    @Test
    public void spinnerAndExpandableChildPicks() throws Exception {
        Spinner spinner = add(new Spinner(activity, Spinner.MODE_DIALOG), 60);
        spinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, ROWS));
        List<Map<String, String>> groups = Arrays.asList(Collections.singletonMap("t", "g0"), Collections.singletonMap("t", "g1"));
        List<List<Map<String, String>>> children = Arrays.asList(
                Arrays.asList(Collections.singletonMap("t", "c0")),
                Arrays.asList(Collections.singletonMap("t", "c0"), Collections.singletonMap("t", "c1")));
        // An app's own subclass, with its own child-click listener.
        ExpandableListView expandable = add(new ExpandableListView(activity) {}, 300);
        final List<String> childPicks = new ArrayList<String>();
        expandable.setOnChildClickListener((list, view, group, child, id) -> childPicks.add(group + "/" + child));
        expandable.setAdapter(new SimpleExpandableListAdapter(activity, groups, android.R.layout.simple_expandable_list_item_1,
                new String[] {"t"}, new int[] {android.R.id.text1}, children, android.R.layout.simple_list_item_1,
                new String[] {"t"}, new int[] {android.R.id.text1}));
        expandable.expandGroup(1);
        Host.idle(100);

        recorder.start("studio");
        // Tapping the dialog spinner and then selecting index 2 records selectRow with row 2.
        Host.tap(spinner);
        spinner.setSelection(2);
        Host.idle(100);
        JSONObject step = recorded("studio");
        assertEquals("android.selectRow", step.getString("cmd"));
        assertEquals(2, step.getJSONObject("params").getInt("row"));
        // Robolectric's spinner shadow tells the listener once more.
        agent.received().clear();

        // Rows: g0, g1, c0, c1
        Host.tap(expandable.getChildAt(3));
        // The fourth visible row is c1, child 1 of group 1, recorded as row 1 in group 1.
        JSONObject params = recorded("studio").getJSONObject("params");
        assertEquals(1, params.getInt("row"));
        assertEquals(1, params.getInt("group"));
        // The app's listener is back once recording stops.
        recorder.stop("studio");
        // The first 1/1 came from the tap while recording, and the second comes from this click
        // after stop.
        expandable.performItemClick(expandable.getChildAt(3), 3, 0);
        assertEquals("[1/1, 1/1]", childPicks.toString());
    }

    @Test
    public void pressHardwareKeyCommandIsNotRecorded() throws Exception {
        recorder.start("studio");
        button.requestFocus();
        // The command delivers a down and an up to the focused button but records no step, while a
        // later real tap still does.
        assertEquals(100, agent.call("android.pressHardwareKey", new JSONObject("{keyCode: 4}")).getInt("code"));
        assertEquals("[0, 1]", keys.toString());
        assertNothingRecorded();
        Host.tap(button);
        assertEquals("android.tap", recorded("studio").getString("cmd"));

        // Without keyCode the command fails with that reason.
        assertEquals("Missing required parameter: keyCode", agent.call("android.pressHardwareKey", new JSONObject()).getString("reason"));
    }
}
