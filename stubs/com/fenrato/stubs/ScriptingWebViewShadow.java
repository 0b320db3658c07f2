/*
 * Stand-in for a browser's script engine. Robolectric's WebView runs no JavaScript; this shadow
 * runs each script with Rhino in one scope per WebView, with window as its global, and answers the
 * callback on the main looper with the JSON of the result, as a browser does.
 */
package com.fenrato.stubs;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(android.webkit.WebView.class)
public class ScriptingWebViewShadow extends ShadowWebView {
    private ScriptableObject mWindow;

    @Implementation
    protected synchronized void evaluateJavascript(String script, final ValueCallback<String> callback) {
        // This runs the script at once on any calling thread, unlike Android's WebView, which
        // requires the UI thread.
        Context cx = Context.enter();
        String json;
        try {
            cx.setLanguageVersion(Context.VERSION_ES6);
            if (mWindow == null) {
                mWindow = cx.initStandardObjects();
                mWindow.put("window", mWindow, mWindow);
            }
            Object result = NativeJSON.stringify(cx, mWindow, cx.evaluateString(mWindow, script, "script", 1, null), null, null);
            json = result instanceof Undefined ? "null" : result.toString();
        } catch (RhinoException ex) {
            // A browser answers null for a script that throws.
            json = "null";
        } finally {
            Context.exit();
        }

        if (callback != null) {
            final String value = json;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onReceiveValue(value);
                }
            });
        }
    }
}
