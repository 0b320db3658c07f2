/*
 * Records real touches and keys on the decor view while the Recorder sends steps to the studio
 * subscriber, then replays each step through agent.call. Each test adds one control under a 200 by
 * 60 button in a vertical layout and drives it with Host.touch or Host.tap. It then reads the
 * descriptor from the next message and asserts the command name, its params and a replay code of
 * 100, plus the control's state after the replay.
 */
package com.fenrato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.fenrato.example.Host;
import com.fenrato.testingrecorder.Recorder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class RecordReplayTest extends ExtensionTest {
    private LinearLayout layout;
    private Button button;
    /**
     * Touches are dispatched to the decor view at window coordinates, which is why at returns
     * window positions.
     */
    private View decor;
    /**
     * Masked actions seen by a pad, filled in by the listener from actionRecorder.
     */
    private final List<Integer> actions = new ArrayList<Integer>();

    @Before
    public void startRecording() {
        layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        button = new Button(activity);
        layout.addView(button, new LinearLayout.LayoutParams(200, 60));
        show(layout);
        decor = activity.getWindow().getDecorView();
        provider.getSingleton(Recorder.class).start("studio");
    }

    /**
     * Adds the view 300 wide at the given height below what is already there, then idles so it has
     * been laid out.
     */
    private <T extends View> T add(T view, int height) {
        layout.addView(view, new LinearLayout.LayoutParams(300, height));
        Host.idle(100);
        return view;
    }

    private View.OnTouchListener actionRecorder() {
        // List.add returns true, so this listener consumes every touch it sees.
        return (view, event) -> actions.add(event.getActionMasked());
    }

    private JSONObject recorded() throws Exception {
        // The descriptor sits at data.params.descriptor of the next message the agent received.
        return agent.receive().getJSONObject("data").getJSONObject("params").getJSONObject("descriptor");
    }

    private int replay(JSONObject step) throws Exception {
        return agent.call(step.getString("cmd"), step.getJSONObject("params")).getInt("code");
    }

    /** Window coordinates of a point of a view, as fractions of its size. */
    private static float[] at(View view, float fx, float fy) {
        // Example: a view at 0,60 in the window that is 300 wide and 320 high gives (150, 220) for
        // .5, .5.
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new float[] {location[0] + view.getWidth() * fx, location[1] + view.getHeight() * fy};
    }

    @Test
    public void datePickerGestures() throws Exception {
        DatePicker picker = add(new DatePicker(activity), 320);
        picker.updateDate(2020, 0, 1);
        long downTime = SystemClock.uptimeMillis();
        // A down and up that leave the date unchanged record nothing.
        Host.touch(decor, downTime, MotionEvent.ACTION_DOWN, at(picker, .5f, .5f));
        Host.touch(decor, downTime, MotionEvent.ACTION_UP, at(picker, .5f, .5f));
        Host.idle(100);
        assertTrue(agent.received().isEmpty());

        Host.touch(decor, downTime, MotionEvent.ACTION_DOWN, at(picker, .5f, .5f));
        // Changing the date while the finger is down records a setDate step with the new date,
        // where the month is the zero-based value passed to updateDate.
        picker.updateDate(2021, 4, 9);
        Host.touch(decor, downTime, MotionEvent.ACTION_UP, at(picker, .5f, .5f));
        Host.idle(100);
        JSONObject step = recorded();
        assertEquals("android.setDate", step.getString("cmd"));
        assertEquals("{year: 2021, month: 4, day: 9}", "{year: " + step.getJSONObject("params").getInt("year") + ", month: "
                + step.getJSONObject("params").getInt("month") + ", day: " + step.getJSONObject("params").getInt("day") + "}");

        picker.updateDate(2020, 0, 1);
        assertEquals(100, replay(step));
        assertEquals(2021, picker.getYear());
        assertEquals(9, picker.getDayOfMonth());
    }

    @Test
    public void seekBarDrag() throws Exception {
        SeekBar seekBar = add(new SeekBar(activity), 60);
        final List<Integer> seen = new ArrayList<Integer>();
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                seen.add(progress);
            }

            public void onStartTrackingTouch(SeekBar bar) {
            }

            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        long downTime = SystemClock.uptimeMillis();
        // The drag runs from 10% to 60% across the bar, and the recorded value must equal the
        // progress the drag left behind.
        Host.touch(decor, downTime, MotionEvent.ACTION_DOWN, at(seekBar, .1f, .5f));
        Host.touch(decor, downTime, MotionEvent.ACTION_MOVE, at(seekBar, .6f, .5f));
        Host.touch(decor, downTime, MotionEvent.ACTION_UP, at(seekBar, .6f, .5f));
        Host.idle(100);
        int progress = seekBar.getProgress();
        JSONObject step = recorded();
        assertEquals("android.setValue", step.getString("cmd"));
        assertEquals(progress, step.getJSONObject("params").getInt("value"));

        seekBar.setProgress(0);
        seen.clear();
        assertEquals(100, replay(step));
        // Replaying from 0 must report exactly one progress change, straight to the recorded
        // value.
        assertEquals("[" + progress + "]", seen.toString());
    }

    @Test
    public void textTypedIntoAFieldIsRecordedBeforeTheNextStep() throws Exception {
        EditText field = add(new EditText(activity), 80);
        Host.tap(field);
        assertEquals("android.tap", recorded().getString("cmd"));
        field.requestFocus();
        // The typed h is reported as a setText step only when the next step, the button tap,
        // happens, and it arrives before that tap.
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_H));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_H));
        Host.tap(button);
        JSONObject step = recorded();
        assertEquals("android.setText", step.getString("cmd"));
        assertEquals("h", step.getJSONObject("params").getString("text"));
        assertEquals("android.tap", recorded().getString("cmd"));

        Host.tap(field);
        recorded();
        // Clearing the field also records a step, with empty text, and clearing received then
        // drops the button's tap step that follows.
        field.setText("");
        Host.tap(button);
        assertEquals("", recorded().getJSONObject("params").getString("text"));
        agent.received().clear();

        assertEquals(100, replay(step));
        assertEquals("h", field.getText().toString());
    }

    @Test
    public void checkBoxTapsRecordTheirState() throws Exception {
        CheckBox box = add(new CheckBox(activity), 60);
        final int[] clicks = new int[1];
        box.setOnClickListener(view -> clicks[0]++);
        Host.tap(box);
        JSONObject step = recorded();
        assertEquals("android.toggle", step.getString("cmd"));
        // The step records the state the tap left, which is checked.
        assertTrue(step.getJSONObject("params").getBoolean("checked"));

        assertEquals(100, replay(step));
        assertEquals(1, clicks[0]);
        // Setting checked to false in the step and replaying it clicks the box once more and
        // leaves it unchecked.
        step.getJSONObject("params").put("checked", false);
        assertEquals(100, replay(step));
        assertEquals(2, clicks[0]);
        assertFalse(box.isChecked());
    }

    @Test
    public void pinchesRecordTheirDirection() throws Exception {
        View pad = add(new View(activity), 300);
        pad.setOnTouchListener(actionRecorder());
        // The first pass pinches out, with fingers moving from 40% and 60% to 10% and 90% of the
        // 300-wide pad, and the second pass reverses it. The spans go from 60 to 240 or back, so
        // ZoomTranslator reports a distance of 240 / 2 - 40 = 80 in both passes.
        for (boolean out : new boolean[] {true, false}) {
            float[] near1 = at(pad, .4f, .5f);
            float[] near2 = at(pad, .6f, .5f);
            float[] far1 = at(pad, .1f, .5f);
            float[] far2 = at(pad, .9f, .5f);
            long downTime = SystemClock.uptimeMillis();
            Host.touch(decor, downTime, MotionEvent.ACTION_DOWN, out ? near1 : far1);
            // The second finger goes down with pointer index 1 shifted into the action.
            Host.touch(decor, downTime, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), out ? near1 : far1, out ? near2 : far2);
            Host.touch(decor, downTime, MotionEvent.ACTION_MOVE, out ? far1 : near1, out ? far2 : near2);
            Host.touch(decor, downTime, MotionEvent.ACTION_UP, out ? far1 : near1, out ? far2 : near2);
            Host.idle(100);
            JSONObject step = recorded();
            assertEquals("android.zoom", step.getString("cmd"));
            assertEquals(out, step.getJSONObject("params").getBoolean("pinchOut"));

            actions.clear();
            assertEquals(100, replay(step));
            assertTrue(actions.contains(MotionEvent.ACTION_POINTER_DOWN));
            // Leftover messages are dropped before the next pass reads its own step.
            agent.received().clear();
        }
    }

    @Test
    public void slowSwipesAndLongPressesReplayTheirTouches() throws Exception {
        View pad = add(new View(activity), 300);
        pad.setOnTouchListener(actionRecorder());
        long downTime = SystemClock.uptimeMillis();
        Host.touch(decor, downTime, MotionEvent.ACTION_DOWN, at(pad, .2f, .5f));
        // The sleeps make the drag slow, and it is recorded as a general gesture holding all three
        // touches.
        Thread.sleep(300);
        Host.touch(decor, downTime, MotionEvent.ACTION_MOVE, at(pad, .5f, .5f));
        Thread.sleep(300);
        Host.touch(decor, downTime, MotionEvent.ACTION_UP, at(pad, .8f, .5f));
        Host.idle(100);
        JSONObject step = recorded();
        assertEquals("android.gesture", step.getString("cmd"));
        assertEquals(3, step.getJSONObject("params").getJSONArray("touches").length());

        actions.clear();
        assertEquals(100, replay(step));
        // The replay gives down, move and up, matching the recorded touches.
        assertEquals("[0, 2, 1]", actions.toString());

        final int[] longClicks = new int[1];
        pad.setOnLongClickListener(view -> ++longClicks[0] > 0);
        // The recording listener consumed every touch, which would keep the view's own long-press
        // handling from running, so it is removed here.
        pad.setOnTouchListener(null);
        Host.touch(decor, downTime, MotionEvent.ACTION_DOWN, at(pad, .5f, .5f));
        // Holding the finger down for 600 ms records a gesture whose replay must fire exactly one
        // long click.
        Thread.sleep(600);
        Host.touch(decor, downTime, MotionEvent.ACTION_UP, at(pad, .5f, .5f));
        Host.idle(100);
        step = recorded();
        assertEquals("android.gesture", step.getString("cmd"));
        longClicks[0] = 0;
        assertEquals(100, replay(step));
        assertEquals(1, longClicks[0]);
    }
}
