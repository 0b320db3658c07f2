/*
 * Tests JavaScript calls made through the testing WebView wrapper, run against a native WebView
 * shown next to a Button. Each script goes through call, which runs it via Host.offMain and
 * returns what it stored in value. The tests check returned values, three failure cases,
 * JavaScript being switched on, and the page-side agent.
 */
package com.fenrato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.widget.Button;
import android.widget.LinearLayout;

import com.fenrato.example.Host;
import com.fenrato.testing.api.JavascriptException;
import com.fenrato.testing.api.UnsupportedControlException;
import com.fenrato.testing.api.WebView;
import com.fenrato.testing.api.query.Query;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class WebViewTest extends ExtensionTest {
    private android.webkit.WebView nativeWebView;
    private WebView webView;
    /**
     * A one-slot array lets the lambda in call store its result, since a lambda cannot assign to a
     * local variable.
     */
    private final String[] value = new String[1];

    @Before
    public void showWebView() throws Exception {
        LinearLayout layout = new LinearLayout(activity);
        layout.addView(new Button(activity));
        nativeWebView = new android.webkit.WebView(activity);
        layout.addView(nativeWebView);
        show(layout);
        // Index 0 of the WebView type picks the native view. The Button exists so that
        // failuresThrow has a control that is not a WebView.
        webView = find("android.webkit.WebView");
    }

    private WebView find(String type) throws Exception {
        Query query = new Query(provider, new JSONObject().put("type", type).put("index", 0));
        return provider.getSingleton(WebView.Builder.class).createWithFindable(query);
    }

    private String call(final WebView target, final String script) throws Exception {
        Host.offMain(() -> value[0] = target.callJavascript(script));
        return value[0];
    }

    @Test
    public void scriptsReturnTheirValue() throws Exception {
        assertEquals("3", call(webView, "1 + 2"));
        assertEquals("ab", call(webView, "'a' + 'b'"));
        assertEquals("3", call(webView, "1 +\n2"));
        // A var statement evaluates to undefined, which comes back as null.
        assertNull(call(webView, "var x = 1"));
    }

    @Test
    public void failuresThrow() throws Exception {
        try {
            call(webView, "null.x");
            fail();
        } catch (JavascriptException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().startsWith("TypeError"));
        }
        try {
            call(find("android.widget.Button"), "1");
            fail();
        } catch (UnsupportedControlException ex) {
            assertTrue(ex.getMessage().startsWith("Target control is not a WebView: "));
        }
        try {
            // This call is made directly on the test's own thread, without Host.offMain, so it is
            // expected to be rejected with a message naming the UI thread.
            webView.callJavascript("1");
            fail();
        } catch (JavascriptException ex) {
            assertTrue(ex.getMessage().contains("UI thread"));
        }
    }

    @Test
    public void prepareWebViewEnablesJavascript() {
        // A new WebView has JavaScript turned off by default.
        assertFalse(nativeWebView.getSettings().getJavaScriptEnabled());
        WebView.prepareWebView(provider, nativeWebView);
        assertTrue(nativeWebView.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void theBrowserSideAgentExecutesMessages() throws Exception {
        // The script looks up the window global whose name ends in _js_agent and asks it to run
        // 2*21. The reply should carry code 100 and scriptResult 42.
        String response = call(webView, "window[Object.keys(window).filter(function (key) { return /_js_agent$/.test(key); })[0]]"
                + ".executeMessage({cmd: 'web.executeScript', params: {script: '2*21', getResult: true}})");
        JSONObject json = new JSONObject(response);
        assertEquals(100, json.getJSONObject("result").getInt("code"));
        assertEquals(42, json.getJSONObject("params").getInt("scriptResult"));
    }
}
