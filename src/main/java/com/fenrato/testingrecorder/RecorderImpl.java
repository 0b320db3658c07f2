/*
 * Records user input for remote subscribers. While started, a window sniffer attached to the
 * current activity's window sees every touch and key event and then always passes it on. A touch
 * down finds the visible view under the finger, builds a query and nav hash for it, and starts a
 * GestureEvent. Later moves add timed touches to it, and an up finishes it after a short delay.
 * Key downs and ups are translated as they happen. The translation manager returns recorded
 * descriptors through translatorCallback, which sends one message per subscriber. The sniffer
 * follows activity changes and is detached once the last subscriber stops.
 */
package com.fenrato.testingrecorder;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.annotations.AnnotationService;
import com.fenrato.testing.api.ActivityWatcher;
import com.fenrato.testing.api.NavHashGenerator;
import com.fenrato.testing.api.query.Query;
import com.fenrato.testing.api.query.QueryBuilder;
import com.fenrato.testing.executionagent.provider.CacheFileHelper;
import com.fenrato.testingextension.AutomationManager;
import com.fenrato.testingextension.ExecutionAgentProtocol;
import com.fenrato.testingextension.MobileTestingInstrumentation;
import com.fenrato.testingrecorder.gestures.GestureEvent;
import com.fenrato.testingrecorder.gestures.GestureTouch;
import com.fenrato.testingrecorder.gestures.KeyPressEvent;
import com.fenrato.testingrecorder.gestures.PointerTouch;
import com.fenrato.testingrecorder.translators.ITranslatorCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

class RecorderImpl implements Recorder {
    private DependencyProvider dependencyProvider;
    private AutomationManager automationManager;
    private NavHashGenerator navHashGenerator;
    private QueryBuilder queryBuilder;
    private TranslationManager translationManager;
    private ActivityWatcher activityWatcher;
    private AnnotationService annotationService;

    /**
     * A set, so starting twice with one id adds one subscriber, and a single stop removes it.
     */
    private HashSet<String> subscribers = new HashSet<String>();
    private boolean started = false;
    private boolean paused = false;

    /**
     * Called by the translation manager with each finished descriptor; it builds a
     * "notify.descriptorRecorded" message addressed to each subscriber in turn.
     */
    private ITranslatorCallback translatorCallback = new ITranslatorCallback() {
        @Override
        public void recordDescriptor(JSONObject descriptor, String navHash) {
            MobileTestingInstrumentation instrumentation = automationManager.getInstrumentation();

            for (String subscId : subscribers) {
                try {
                    JSONObject descriptorRecordedParams = new JSONObject();
                    descriptorRecordedParams.put("descriptor", descriptor);
                    descriptorRecordedParams.put("navHash", navHash);

                    JSONObject recordingMsgData = new JSONObject();
                    recordingMsgData.put("cmd", "notify.descriptorRecorded");
                    recordingMsgData.put("params", descriptorRecordedParams);

                    JSONObject recordingMsg = new JSONObject();
                    recordingMsg.put("toId", subscId);
                    recordingMsg.put("data", recordingMsgData);
                    // Each subscriber's copy gets its own random message id.
                    recordingMsg.put("id", UUID.randomUUID().toString());

                    // the message is written to a cache file; only the cache id travels in the remote message
                    CacheFileHelper.CacheId cacheId = ExecutionAgentProtocol.INSTANCE.getRecordingCacheFileId();
                    ContentResolver contentResolver = instrumentation.getContext().getContentResolver();
                    CacheFileHelper.write(contentResolver, recordingMsg.toString(), cacheId);

                    Message message = Message.obtain();
                    message.what = ExecutionAgentProtocol.MSG_JSON;
                    message.arg1 = 1;
                    message.arg2 = CacheFileHelper.CacheId.toInt(cacheId);
                    automationManager.sendRemoteMessage(message);
                } catch (Exception ex) {
                    // A failure for one subscriber is logged and the loop continues with the rest.
                    Log.i("recorder", "Recorder recordDescriptor error " + ex);
                }
            }
        }
    };


    /**
     * The gesture in progress, replaced on each touch down; the delayed finish reads this field
     * when it runs, not when it was posted.
     */
    private GestureEvent gestureEvent;
    /**
     * Time of the previous touch in the current gesture, used to time each step.
     */
    private Date lastGestureUpdate;
    private Runnable delayedFinishGestureEvent = new Runnable() {
        public void run() {
            try {
                translationManager.translateFinishGestureEvent(gestureEvent);
            } catch (Exception ex) {
                Log.i("recorder", "Recorder delayedFinishGestureEvent error: " + ex.getMessage());
            }
        }
    };

    /**
     * Appends one timed snapshot of all pointer positions to the current gesture; gestureEvent and
     * lastGestureUpdate must already be set by a touch down.
     */
    private void updateGestureEvent(Date currentTime, MotionEvent e) {
        int pointerCount = e.getPointerCount();
        // On touch down lastGestureUpdate was just set to the same time, so the first step lasts
        // 0; events at 0, 16 and 40 ms give steps of 0, 16 and 24 and a total of 40.
        long duration = currentTime.getTime() - lastGestureUpdate.getTime();
        ArrayList<PointerTouch> touches = new ArrayList<PointerTouch>();

        // Keeps the largest pointer count seen during the gesture, not the current one.
        if (pointerCount > gestureEvent.pointerCount) {
            gestureEvent.pointerCount = pointerCount;
        }

        for (int ii = 0; ii < pointerCount; ii++) {
            touches.add(new PointerTouch(e.getX(ii), e.getY(ii), ii));
        }

        //add to gesture total duration
        gestureEvent.duration += duration;
        // Stores the raw action, so pointer index bits in multi-touch actions are kept.
        GestureTouch touch = new GestureTouch(duration, touches, e.getAction());
        gestureEvent.touches.add(touch);
        lastGestureUpdate = currentTime;
    }

    private WindowEventSniffer sniffer = new WindowEventSniffer() {
        @Override
        public boolean dispatchTouchEvent(MotionEvent e) {
            // While paused, events still reach the window but nothing is recorded.
            if (paused) {
                return super.dispatchTouchEvent(e);
            }

            try {
                Date currentTime = new Date();

                // Multi-touch actions carry pointer index bits, so they fall into the default
                // branch and are recorded as plain steps.
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        AtomicReference<View> bestView = new AtomicReference<View>(null);
                        AtomicReference<View> largestView = new AtomicReference<View>(null);
                        Window win = sniffer.getSniffedWin();
                        // Hit-tests in window coordinates from the decor view down, collecting the
                        // last touchable view and the last visible view that contain the point.
                        findView((int) e.getX(), (int) e.getY(), win.getDecorView(), bestView, largestView);

                        // Prefers a touchable view; otherwise uses the deepest visible view
                        // containing the point.
                        View v = bestView.get();
                        if (v == null) {
                            v = largestView.get();
                        }

                        Query query = queryBuilder.buildQueryForView(v);
                        Activity currentActivity = activityWatcher.getCurrentActivity();
                        String navHash = navHashGenerator.generate(currentActivity);
                        DisplayMetrics metrics = new DisplayMetrics();
                        currentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

                        // The gesture clock is reset before the first update so that step has zero
                        // duration.
                        lastGestureUpdate = currentTime;
                        gestureEvent = new GestureEvent(v, query, navHash, metrics.widthPixels, metrics.heightPixels);
                        updateGestureEvent(currentTime, e);

                        translationManager.translateStartGestureEvent(gestureEvent);
                        break;
                    case MotionEvent.ACTION_UP:
                        // The finish is posted 50 ms later on the current thread's Looper, after
                        // the up event has been recorded.
                        updateGestureEvent(currentTime, e);
                        // finish the gesture after a short delay
                        new Handler().postDelayed(delayedFinishGestureEvent, 50);
                        break;
                    default:
                        // Moves and any other actions only add steps; translation happens at start
                        // and finish.
                        updateGestureEvent(currentTime, e);
                }
            } catch (Exception ex) {
                Log.i("recorder", "Recorder dispatchTouchEvent error " + ex);
            }

            // The event is always passed on, even after a recording error, so the app keeps
            // working.
            return super.dispatchTouchEvent(e);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent e) {
            if (paused) {
                return super.dispatchKeyEvent(e);
            }

            try {
                switch(e.getAction()) {
                    case KeyEvent.ACTION_DOWN:
                        // A key down clears any on-screen highlight before the key is translated.
                        annotationService.clear();
                        translationManager.translateKeyDownEvent(new KeyPressEvent(e));
                        break;
                    case KeyEvent.ACTION_UP:
                        translationManager.translateKeyUpEvent(new KeyPressEvent(e));
                        break;
                }
            } catch (Exception ex) {
                Log.i("recorder", "Recorder dispatchKeyEvent error " + ex);
            }

            return super.dispatchKeyEvent(e);
        }
    };

    /**
     * Depth-first walk in child order, so later and deeper matches overwrite earlier ones in both
     * references.
     */
    private void findView(int x, int y, View v, AtomicReference<View> touchable, AtomicReference<View> view) {
        int[] location = new int[2];
        v.getLocationInWindow(location);

        // Edges are inclusive: a 100-wide view at x 0 matches x 0 through 100.
        if (x >= location[0] && x <= location[0] + v.getWidth()
                && y >= location[1] && y <= location[1] + v.getHeight()) {

            // An invisible view that contains the point ends the walk for its whole subtree, and
            // the view itself is not recorded.
            if(v.getVisibility() != View.VISIBLE) {
                return;
            }

            view.set(v);
            // getTouchables contains the view itself only when the view is focusable-in-touch or
            // clickable, so only such views become touch targets.
            if (v.getTouchables().contains(v)) {
                touchable.set(v);
            }

            if (v instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) v;
                for (int ii = 0; ii < viewGroup.getChildCount(); ii++) {
                    View child = viewGroup.getChildAt(ii);
                    findView(x, y, child, touchable, view);
                }
            }
        }
    }

    public RecorderImpl(DependencyProvider depProvider) {
        this.dependencyProvider = depProvider;
        automationManager = dependencyProvider.getSingleton(AutomationManager.class);
        navHashGenerator = dependencyProvider.getSingleton(NavHashGenerator.class);
        queryBuilder = dependencyProvider.get(QueryBuilder.class);
        translationManager = dependencyProvider.getSingleton(TranslationManager.class);
        // Registers the callback that turns translated descriptors into subscriber messages.
        translationManager.setCallback(this.translatorCallback);
        activityWatcher = dependencyProvider.getSingleton(ActivityWatcher.class);
        activityWatcher.addListener(new ActivityWatcher.ActivityChangeListener() {
            @Override
            public void onActivityChange(ActivityWatcher sender, Activity newActivity) {
                // Moves the sniffer to each new activity's window only while recording, and resets
                // translator state so it does not carry across activities.
                if (started) {
                    sniffer.attach(newActivity.getWindow());
                    translationManager.cleanTranslatorResources();
                }
            }
        });
        annotationService = dependencyProvider.getSingleton(AnnotationService.class);
    }

    public void start(String subscriberId) {
        started = true;
        // Recording is marked started even with no activity, so the activity listener attaches the
        // sniffer later.
        subscribers.add(subscriberId);
        Activity a = activityWatcher.getCurrentActivity();
        if(a == null)
        {
            // no activity yet; the sniffer is attached on the next activity change
            return;
        }
        Window window = a.getWindow();
        sniffer.attach(window);
    }

    public void stop(String subscriberId) {
        // Removing an unknown id changes nothing, but if the set is then empty, recording still
        // stops.
        subscribers.remove(subscriberId);
        // we can only stop listening for user gestures if there are no remaining subscribers
        if (subscribers.isEmpty()) {
            sniffer.detach();
            started = false;
            translationManager.cleanTranslatorResources();
        }
    }

    /**
     * Used around synthetic input such as hardware key presses so it is not recorded; the sniffer
     * stays attached.
     */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }
}
