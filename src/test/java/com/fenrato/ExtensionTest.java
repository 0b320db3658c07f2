/*
 * Subclasses get agent, provider and activity filled in by startExtension before their own @Before
 * methods run, since JUnit runs superclass @Before methods first; show sets the content view and
 * idles before returning.
 */
package com.fenrato;

import android.app.Activity;
import android.app.Application;
import android.view.View;

import com.fenrato.example.Host;
import com.fenrato.stubs.ExecutionAgentStub;
import com.fenrato.stubs.InputInjectionShadow;
import com.fenrato.stubs.ScriptingWebViewShadow;
import com.fenrato.testing.DependencyProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Starts the extension as the example does, connected to the agent stand-in, with an activity
 * showing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {InputInjectionShadow.class, ScriptingWebViewShadow.class})
public abstract class ExtensionTest {
    protected ExecutionAgentStub agent;
    protected DependencyProvider provider;
    protected Activity activity;

    @Before
    public void startExtension() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        agent = new ExecutionAgentStub(application);
        provider = Host.start(application, agent).getDependencyProvider();
        // setup() drives the activity through create, start and resume, so it is showing before
        // any test uses it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    // Returns its argument so that callers keep a typed reference to the view they just showed.
    protected <T extends View> T show(T content) {
        activity.setContentView(content);
        Host.idle(100);
        return content;
    }
}
