/*
 * Runs the extension inside a Robolectric test with a small app. Host.start starts the
 * instrumentation and waits until it connects to the agent. The test then sends commands through
 * agent.call and prints the replies. Next it starts the recorder, taps the button as a person
 * would and prints what the agent received. Last, it evaluates a script in the web view from
 * another thread.
 */
package com.fenrato.example;

import android.app.Application;

import com.fenrato.stubs.ExecutionAgentStub;
import com.fenrato.stubs.InputInjectionShadow;
import com.fenrato.stubs.ScriptingWebViewShadow;
import com.fenrato.testing.api.WebView;
import com.fenrato.testing.api.query.Query;
import com.fenrato.testingextension.MobileTestingInstrumentation;
import com.fenrato.testingrecorder.Recorder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Starts the extension in a small app, as the platform would, and drives it through the agent
 * stand-in. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {InputInjectionShadow.class, ScriptingWebViewShadow.class})
public class Example {

    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        ExecutionAgentStub agent = new ExecutionAgentStub(application);
        MobileTestingInstrumentation instrumentation = Host.start(application, agent);
        // setup() takes the activity through create, start and resume; onCreate builds the button
        // with id button1 that the queries below target.
        SampleActivity activity = Robolectric.buildActivity(SampleActivity.class).setup().get();

        // Matches by the id's resource entry name, which is "button1" for android.R.id.button1.
        JSONObject button = new JSONObject().put("id", "button1");
        System.out.println("android.tap -> " + agent.call("android.tap", new JSONObject().put("query", button)));
        // The click listener writes "clicked", so this line shows whether the tap reached the
        // listener.
        System.out.println("the button's listener saw: " + activity.mTextView.getText());
        System.out.println("ctrl.highlightElement -> " + agent.call("ctrl.highlightElement", new JSONObject().put("query", button)));

        // A person taps the button while a subscriber records.
        instrumentation.getDependencyProvider().getSingleton(Recorder.class).start("studio");
        // Sends a down event, then an up event, to the decor view at the button's center, with 20
        // ms and then 100 ms of main-looper time after them; the recorder has to be started before
        // this.
        Host.tap(activity.mButton);
        System.out.println("recorded -> " + agent.receive());

        // An in-process caller runs a script in the web view.
        Query webViewQuery = new Query(instrumentation.getDependencyProvider(), new JSONObject().put("type", "android.webkit.WebView"));
        WebView webView = instrumentation.getDependencyProvider().getSingleton(WebView.Builder.class).createWithFindable(webViewQuery);
        // offMain idles the main looper every 10 ms while the script runs on another thread, so
        // anything the call posts to the main looper can run.
        Host.offMain(() -> System.out.println("callJavascript(\"1 + 2\") -> " + webView.callJavascript("1 + 2")));
    }
}
