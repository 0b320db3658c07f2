/*
 * Lets test code run JavaScript inside an Android WebView that a Query finds, and get the result
 * back as a string. callJavascript registers a numbered pending request with a latch, injects the
 * helper library and the agent extension on the UI thread, then runs _tsLib.executeRequest with a
 * key built from this wrapper's identity hash and the request number. The browser's reply arrives
 * either through the evaluateJavascript callback (API 19 and up) or through the _tsCallbacks
 * JavaScript interface (API 18 and below). Both paths end in JavascriptCallbacks.returnValue,
 * which finds the wrapper in a static map and releases the waiting caller. On API 18 and below,
 * prepareWebView installs a WebViewClient that adds that interface once a page has loaded,
 * wrapping Cordova clients where it finds them.
 */
package com.fenrato.testing.api;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.ReflectionUtils;
import com.fenrato.testing.SystemUtils;
import com.fenrato.testing.ThreadUtils;
import com.fenrato.testing.api.query.Query;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a WebView and provides methods to perform actions in the webpage or
 * interrogate it for information.
 */
public class WebView {
    /**
     * Creates a wrapper from a query alone; BuilderImpl supplies the DependencyProvider it was
     * constructed with and delegates to the static factory.
     */
    public static interface Builder {
        public WebView createWithFindable(Query findable);
    }

    static class BuilderImpl implements Builder {
        private DependencyProvider mDependencyProvider;

	public BuilderImpl(DependencyProvider dependencyProvider) {
	    mDependencyProvider = dependencyProvider;
	}

	@Override
	public WebView createWithFindable(Query findable) {
	    return WebView.createWithFindable(mDependencyProvider, findable);
	}
    }

    /**
     * Source of this wrapper's request numbers, starting at 1. getAndIncrement gives each
     * callJavascript call a distinct number even when several threads call at once.
     */
    private AtomicInteger mRequestId = new AtomicInteger(1);
    /**
     * Guards mRequestInfos, which is written by the calling thread and emptied by whichever thread
     * delivers the browser's reply.
     */
    private final Object mLock = new Object();

    /**
     * State of one outstanding callJavascript call. The reply thread sets either responseValue or
     * exception and then counts the latch down. The caller reads them only after await returns
     * true, and the latch's ordering guarantees make those writes visible to it.
     */
    private static class PendingRequestInfo {

        CountDownLatch latch;

        String responseValue;

        JavascriptException exception;
    }

    /**
     * Pending requests of this wrapper, keyed by request number. Each entry is removed once,
     * either by the reply or by the caller after a timeout or interrupt, so whichever comes second
     * finds nothing.
     */
    private HashMap<Integer, PendingRequestInfo> mRequestInfos = new HashMap<Integer, PendingRequestInfo>();

    /**
     * WebViews that already carry the _tsCallbacks interface. Only the keys matter (values are
     * null), and weak keys let a discarded WebView drop out of the map.
     */
    private static final WeakHashMap<android.webkit.WebView, Object> sInjectedWebViews = new WeakHashMap<android.webkit.WebView, Object>();

    /**
     * Guards sPendingRequests across all wrappers, and also the membership check in
     * prepareWebView43.
     */
    private static final Object sLock = new Object();

    /**
     * Maps a wrapper key of the form "identityHash|requestNumber" to the wrapper that sent the
     * request, so the static JavascriptCallbacks, which holds no wrapper reference, can route a
     * reply. For example, wrapper hash 12345 with request 7 gives the key "12345|7".
     */
    private static final HashMap<String, WebView> sPendingRequests = new HashMap<String, WebView>();

    /**
     * Per-WebView page state: false from onPageStarted, true once the interface is present and the
     * page has finished loading or was already at 100% progress.
     */
    private static final WeakHashMap<android.webkit.WebView, Boolean> sWebViewsReady = new WeakHashMap<android.webkit.WebView, Boolean>();

    /**
     * Milliseconds callJavascript waits for a reply before it gives up and returns an empty
     * string.
     */
    private static final int JAVASCRIPT_EVALUATION_TIMEOUT = 3000;

    // Dependency-injected system.
    private final DependencyProvider mDependencyProvider;

    /**
     * Resolved again on every getNativeControl call, so the wrapper follows whatever view the
     * query matches at that moment.
     */
    Query mQuery;

    private static final String TAG = "TestStudioApi-WebView";

    // Set to true to enable verbose logging.
    private static final boolean LOCAL_LOGD = false;

    /**
     * Debug output is dropped unless LOCAL_LOGD is true, while logw always writes.
     */
    private static void logd(String s) {
	if (LOCAL_LOGD) {
	    Log.d(TAG, s);
	}
    }

    private static void logw(String s) {
	Log.w(TAG, s);
    }

    private static void logw(String s, Throwable throwable) {
	Log.d(TAG, s, throwable);
    }

    /**
     * Creates a JavaScript WebView
     *
     * @param query
     *            - query used to find the WebView instance
     * @param dependencyProvider
     *            - dependency provider used by testing infrastructure
     */
    public static WebView createWithFindable(DependencyProvider dependencyProvider, Query query) {
	return new WebView(dependencyProvider, query);
    }

    WebView(DependencyProvider dependencyProvider, Query query) {
	this.mDependencyProvider = dependencyProvider;
	this.mQuery = query;
    }

    /**
     * Gets the web view instance.
     *
     * @return WebView object
     */
    private android.webkit.WebView getNativeControl() throws UnsupportedControlException {
	// The query is evaluated each time, so a WebView that replaced an earlier one is picked up.
	// Any result that is not a WebView, including null, raises UnsupportedControlException,
	// because null fails instanceof.
	View targetView = mQuery.evaluateQuery();
	if (targetView instanceof android.webkit.WebView) {
	    return (android.webkit.WebView) targetView;
	}

	throw new UnsupportedControlException("Target control is not a WebView: " + mQuery.toString(), mQuery);
    }

    /**
     * Ensures _tsLib objects have been created within the browser.
     *
     * _tsLib objects are used in the browser for evaluating Javascript code and
     * fetching return values.
     *
     * Runs on the UI thread, injecting the JavaScript utility lib and the
     * browser-side extension into the WebView.
     */
    private void ensureBrowserSideObjectExists(final android.webkit.WebView webView) {
	// Runs both scripts on the UI thread and waits for them when called from another thread, so
	// _tsLib exists before callJavascriptInBrowser runs executeRequest. The utils script is
	// guarded by window._tsLib and the extension by an || check on its window object, so repeated
	// calls on the same page do not redefine them. A new page load starts without them and gets
	// them again on the next request.
	runOnUiThread(webView.getHandler(), new Runnable() {
	    @Override
	    public void run() {
		logd("Injecting javascript utility lib");
		injectBrowserSideUtils(webView);
		logd("Injected javascipt utility lib. Injecting browser-side extension");
		runScript(webView, getBrowserSideExtension(), null);
		logd("Injected browser-side extension");
	    }
	});
    }

    private void injectBrowserSideUtils(final android.webkit.WebView webView) {
	SystemUtils systemUtils = mDependencyProvider.getSingleton(SystemUtils.class);
	// API 19 and up gets the variant whose executeRequest returns its response to
	// evaluateJavascript. Older versions get the one that reports through the _tsCallbacks
	// interface, because loading a javascript: URL yields no return value.
	if (systemUtils.getAPILevel() >= 19) {
	    runScript(webView, getBrowserSideUtils44(), null);
	} else {
	    runScript(webView, getBrowserSideUtils43(), null);
	}
    }

    /**
     * Executes Javascript code within the browser context.
     *
     * @param webView
     *            - WebView within which to evaluate the code
     * @param toEval
     *            - script to eval
     * @param callback
     *            - a ValueCallback on which to receive the result of the
     *            command
     */
    @TargetApi(19)
    private void runScript(android.webkit.WebView webView, String toEval, ValueCallback<String> callback) {
	SystemUtils systemUtils = mDependencyProvider.getSingleton(SystemUtils.class);
	// evaluateJavascript hands the script's result, encoded as JSON, to callback on the UI thread.
	// The javascript: URL fallback gives no result, so callback goes unused on that path and
	// replies must come through _tsCallbacks.
	if (systemUtils.getAPILevel() >= 19) {
	    webView.evaluateJavascript(toEval, callback);
	} else {
	    webView.loadUrl("javascript:" + toEval);
	}
    }

    /**
     * Executes JavaScript within the Web View.
     *
     * @return the value returned by the browser (null for undefined), or an
     *         empty string if the evaluation timed out or the wait was interrupted
     * @throws JavascriptException
     *             An exception thrown when there is a problem with the Javascript,
     *             or when called from the UI thread, on which the browser answers
     */
    public String callJavascript(String toEval) throws JavascriptException, UnsupportedControlException {
	ThreadUtils threadUtils = mDependencyProvider.getSingleton(ThreadUtils.class);
	// On API 19 and up the reply is delivered by a callback on the UI thread. Waiting here on that
	// same thread would block the callback until the timeout, so the call is refused instead. On
	// older versions the reply comes through the JavaScript interface, and the code lets the call
	// go ahead even on the UI thread.
	if (threadUtils.executingOnUIThread()) {
	    logd("callJavascript() called from UI thread");
	    if (mDependencyProvider.getSingleton(SystemUtils.class).getAPILevel() >= 19) {
		throw JavascriptException.createWithMessage("callJavascript() can't wait for the browser on the UI thread");
	    }
	} else {
	    logd("callJavascript() called from background thread");
	}

	// The entry is registered before the script is sent. The reply may arrive on another thread
	// before await starts, and returnJavascriptValue must find the entry then. A latch counted
	// down early simply makes await return at once.
	CountDownLatch latch = new CountDownLatch(1);
	int requestId = mRequestId.getAndIncrement();
	PendingRequestInfo requestInfo = new PendingRequestInfo();
	requestInfo.latch = latch;
	synchronized (mLock) {
	    mRequestInfos.put(requestId, requestInfo);
	}

	// A false result means no reply will come, so the wait below ends by timing out and the call
	// returns an empty string.
	callJavascriptInBrowser(Integer.toString(requestId), toEval);

	try {
	    // Waits at most JAVASCRIPT_EVALUATION_TIMEOUT ms. On timeout the entry is removed, so a
	    // late reply is logged and dropped instead of filling a request nobody waits for.
	    if (!latch.await(JAVASCRIPT_EVALUATION_TIMEOUT, TimeUnit.MILLISECONDS)) {
		logw("Timed out attempting to evaluate Javascript: " + toEval);
		retrievePendingRequestInfo(requestId);
		return "";
	    }
	} catch (InterruptedException e) {
	    logw("Thread interrupted while waiting for response from browser");
	    retrievePendingRequestInfo(requestId);
	    // Restores the interrupt flag that catching InterruptedException cleared, so callers
	    // further up can still see it.
	    Thread.currentThread().interrupt();
	    return "";
	}

        // Set when the browser's eval threw. The reply carries the error's toString text, and it
        // is raised here as a JavascriptException on the caller's thread.
        if (requestInfo.exception != null) {
	    throw requestInfo.exception;
        }

	// May be null: returnValue passes optString("responseValue", null), and JSON.stringify leaves
	// the key out when eval returned undefined. Non-string results come back as text; for example,
	// evaluating "1+1" yields "2".
	return requestInfo.responseValue;
    }

    /**
     * Called on the reply thread with the bare request number, the part after the '|'. It must
     * parse as an int, or parseInt throws. Removing the entry before setting it means a reply for
     * a request that already timed out is ignored.
     */
    void returnJavascriptValue(String requestId, String response) {
	logd("Request " + requestId + " returned value " + response);

	PendingRequestInfo requestInfo = retrievePendingRequestInfo(Integer.parseInt(requestId));

	if (null == requestInfo) {
	    logw("Unable to find request info matching request id " + requestId);
	    return;
	}

	requestInfo.responseValue = response;
	requestInfo.latch.countDown();
    }

    /**
     * The error path mirrors returnJavascriptValue: the entry is removed first, and the error text
     * is stored as an exception for callJavascript to rethrow after the latch opens.
     */
    void throwJavascriptException(String requestId, String errorMessage) {
        logd("throwJavascriptException(" + requestId + ", " + errorMessage + ")");

	PendingRequestInfo requestInfo = retrievePendingRequestInfo(Integer.parseInt(requestId));

	if (null == requestInfo) {
	    logw("Unable to find request info matching request id " + requestId);
	    return;
	}

	requestInfo.exception = JavascriptException.createWithMessage(errorMessage);
	requestInfo.latch.countDown();
    }

    /**
     * Shared by the success, error, timeout and interrupt paths. HashMap.remove returns null when
     * the number was never registered or was already taken.
     */
    private PendingRequestInfo retrievePendingRequestInfo(Integer requestId) {
	synchronized (mLock) {
	    return mRequestInfos.remove(requestId);
	}
    }

    /**
     * JavaScript is switched on unconditionally, since every request evaluates script. On API 18
     * and below, only prepareWebView43 adds the _tsCallbacks interface; without it, requests on
     * those versions get no reply and time out.
     */
    public static void prepareWebView(DependencyProvider dependencyProvider, final android.webkit.WebView webView) {
	if (null == webView) {
	    logd("Cannot prepare null WebView");
	    throw new NullPointerException("webView may not be null");
	}

	WebSettings settings = webView.getSettings();
	if (!settings.getJavaScriptEnabled()) {
	    settings.setJavaScriptEnabled(true);
	}

	SystemUtils systemUtils = dependencyProvider.getSingleton(SystemUtils.class);
	if (systemUtils.getAPILevel() <= 18) {
	    prepareWebView43(dependencyProvider, webView);
	}
    }

    /**
     * Builds a Cordova 3 wrapper client by reflection. It reads the cordova and appView fields of
     * the app's existing client, passes them to the named wrapper class's (CordovaInterface,
     * CordovaWebView) constructor, and stores clientToInject in the wrapper's
     * injectedWebViewClient field. Any failure prints the stack trace and returns null.
     */
    private static WebViewClient loadWebViewClientForCordovaV3(Object webViewClient, String className, WebViewClient clientToInject) {
	try {
	    ClassLoader classLoader = WebView.class.getClassLoader();
	    Class tsCordovaWebViewClientClass = classLoader.loadClass(className);
	    Class cordovaClientClass;
	    // getDeclaredField sees only fields declared on that exact class. For the IceCream wrapper
	    // the cordova and appView fields are therefore looked up two levels above it; for the
	    // other wrapper, on its direct parent.
	    if(className.equals("cordova.TSIceCreamCordovaWebViewClient")){
		cordovaClientClass = tsCordovaWebViewClientClass.getSuperclass().getSuperclass();
	    }else{
		cordovaClientClass = tsCordovaWebViewClientClass.getSuperclass();
	    }

	    Field cordova = cordovaClientClass.getDeclaredField("cordova");
	    cordova.setAccessible(true);

	    Object cordovaObject = cordova.get(webViewClient);

	    Field appView = cordovaClientClass.getDeclaredField("appView");
	    appView.setAccessible(true);
	    Object appViewObject = appView.get(webViewClient);

	    Class<?> cordovaInterfaceClass = Class.forName("org.apache.cordova.CordovaInterface");
	    Class<?> cordovaWebViewClass = Class.forName("org.apache.cordova.CordovaWebView");

	    Object tsCordovaWebViewClient = tsCordovaWebViewClientClass.getConstructor(cordovaInterfaceClass, cordovaWebViewClass).newInstance(cordovaObject, appViewObject);

	    Field injectedWebViewClient = tsCordovaWebViewClientClass.getDeclaredField("injectedWebViewClient");
	    injectedWebViewClient.setAccessible(true);
	    injectedWebViewClient.set(tsCordovaWebViewClient, clientToInject);

	    return (WebViewClient) tsCordovaWebViewClient;

	} catch (Exception ex) {
	    ex.printStackTrace();
	}

	return null;
    }

    /**
     * Cordova 4 variant: it reads the parentEngine field from the existing client, builds
     * cordova.TSSystemWebViewClient around that SystemWebViewEngine, and stores clientToInject in
     * the new client. It returns null after printing the stack trace on any failure.
     */
    private static WebViewClient loadWebViewClientForCordovaV4(Object webViewClient, WebViewClient clientToInject) {
	try {
	    ClassLoader classLoader = WebView.class.getClassLoader();
	    Class tsCordovaWebViewClientClass = classLoader.loadClass("cordova.TSSystemWebViewClient");

	    Class cordovaClientClass = tsCordovaWebViewClientClass.getSuperclass();

	    Field parentEngine = cordovaClientClass.getDeclaredField("parentEngine");
	    parentEngine.setAccessible(true);

	    Object parentEngineObject = parentEngine.get(webViewClient);

	    Class<?> systemWebViewEngineClass = Class.forName("org.apache.cordova.engine.SystemWebViewEngine");

	    Object tsSystemWebViewClient = tsCordovaWebViewClientClass.getConstructor(systemWebViewEngineClass).newInstance(parentEngineObject);

	    Field injectedWebViewClient = tsCordovaWebViewClientClass.getDeclaredField("injectedWebViewClient");
	    injectedWebViewClient.setAccessible(true);
	    injectedWebViewClient.set(tsSystemWebViewClient, clientToInject);

	    return (WebViewClient) tsSystemWebViewClient;

	} catch (Exception ex) {
	    ex.printStackTrace();
	}

	return null;
    }

    /**
     * Installs a WebViewClient that tracks page loads and adds _tsCallbacks on a finished load
     * whenever it is still missing. It then adds the interface right away if the current page has
     * already finished loading.
     */
    private static void prepareWebView43(DependencyProvider dependencyProvider, final android.webkit.WebView webView) {
	logd("prepareWebView called for WebView " + webView);

	Object webViewClient = findWebViewClient(dependencyProvider, webView);

	// When reflection finds no client, a plain WebViewClient stands in, so its class name leads to
	// the direct install below.
	if (webViewClient == null) {
	    webViewClient = new WebViewClient();
	}
	String className = webViewClient.getClass().getName();
	Log.d(TAG, className);

	// Injected WebViewClient, used to add JavascriptInterface at appropriate
	// times.
	WebViewClient injectedWebViewClient = new WebViewClient() {
	    @Override
	    public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
		logd("PageStarted url=" + url);
		logd("Marking WebView " + webView.toString() + " unready");
		synchronized (sWebViewsReady) {
		    sWebViewsReady.put(webView, false);
		}
	    }

	    @Override
	    public void onPageFinished(android.webkit.WebView view, String url) {
		logd("PageFinished url=" + url);
		boolean shouldInject = true;
		// The first finished load without the interface adds it and reloads the page. That
		// reload's own finish then finds the WebView recorded and marks it ready. For a fresh
		// WebView loading a page: finish one injects and reloads, finish two sets ready to true.
		synchronized (sInjectedWebViews) {
		    if (sInjectedWebViews.containsKey(webView)) {
			logd("Javascript interface already injected into this WebView");
			shouldInject = false;
		    }
		}

		if (shouldInject) {
		    logd("Injecting Javascript interface from PageFinished callback");
		    injectJavascriptInterface(webView, true);
		} else {
		    logd("Marking WebView " + webView.toString() + " ready");
		    synchronized (sWebViewsReady) {
			sWebViewsReady.put(webView, true);
		    }
		}
	    }
	};

	// The existing client's class name decides how to install. Cordova 3 clients (IceCream or
	// plain) and the Cordova 4 SystemWebViewClient are replaced by wrapper instances built from
	// their own fields, with injectedWebViewClient set inside them. A plain or unrecognised client
	// is replaced outright by injectedWebViewClient.
	if(className.equals("org.apache.cordova.IceCreamCordovaWebViewClient")){
	    webView.setWebViewClient(loadWebViewClientForCordovaV3(webViewClient, "cordova.TSIceCreamCordovaWebViewClient", injectedWebViewClient));
	}else if(className.equals("org.apache.cordova.CordovaWebViewClient")){
	    webView.setWebViewClient(loadWebViewClientForCordovaV3(webViewClient, "cordova.TSCordovaWebViewClient", injectedWebViewClient));
	}else if(className.equals("org.apache.cordova.engine.SystemWebViewClient")) {
	    webView.setWebViewClient(loadWebViewClientForCordovaV4(webViewClient, injectedWebViewClient));
	} else if (className.equals("android.webkit.WebViewClient")) {
	    webView.setWebViewClient(injectedWebViewClient);
	} else{
	    Log.w(TAG, String.format("Unexpected class %s found.", className));
	    webView.setWebViewClient(injectedWebViewClient);
	}

	logd("After installing WebViewClient, progress is " + webView.getProgress());
	// Progress 100 means the current page finished before this client was installed, so
	// onPageFinished will not fire for it. The WebView is marked ready and, if needed, injected
	// here.
	boolean pageLoadComplete = 100 == webView.getProgress();
	if (pageLoadComplete) {
	    sWebViewsReady.put(webView, true);
	}

	boolean shouldInjectInterface = false;
	synchronized (sLock) {
	    if (!sInjectedWebViews.containsKey(webView)) {
		logd("Have not yet injected Javascript interface into " + webView);
		shouldInjectInterface = true;
	    } else {
		logd("Have already injected Javascript interface into " + webView);
	    }
	}

	// The page is reloaded only when a URL is loaded, because objects added by
	// addJavascriptInterface reach a page only on its next load. If the page has not finished,
	// onPageFinished does the injection later instead.
	boolean shouldRefresh = webView.getUrl() != null;
	if (shouldInjectInterface && pageLoadComplete) {
	    injectJavascriptInterface(webView, shouldRefresh);
	}
    }

    /**
     * Reads the WebView's current client by reflection, since there is no public getter on these
     * API levels. From API 16 it goes through the provider object, on API 14 and 15 through a
     * getWebViewClient method on the WebView, and below that through the private CallbackProxy
     * field. Each caught reflective failure is logged and yields null.
     */
    private static Object findWebViewClient(DependencyProvider dependencyProvider, final android.webkit.WebView webView) {
	SystemUtils systemUtils = dependencyProvider.getSingleton(SystemUtils.class);
	int apiLevel = systemUtils.getAPILevel();

	ReflectionUtils reflectionUtils = dependencyProvider.getSingleton(ReflectionUtils.class);
	Object webViewClient = null;
	try {
	    if (apiLevel >= 16) {
		Method getWebViewProviderMethod = reflectionUtils.getMethod(webView.getClass(), "getWebViewProvider");
		Object provider = getWebViewProviderMethod.invoke(webView);
		Method getWebViewClientMethod = reflectionUtils.getMethod(provider.getClass(), "getWebViewClient");
		webViewClient = getWebViewClientMethod.invoke(provider);
	    } else if (apiLevel >= 14) {
		Method getWebViewClientMethod = reflectionUtils.getMethod(webView.getClass(), "getWebViewClient");
		webViewClient = getWebViewClientMethod.invoke(webView);
	    } else {
		Field callbackProxyField = reflectionUtils.getDeclaredField(android.webkit.WebView.class, "mCallbackProxy");
		callbackProxyField.setAccessible(true);
		Object callbackProxy = callbackProxyField.get(webView);
		Class<?> callbackProxyClass = reflectionUtils.getClassWithName("android.webkit.CallbackProxy");
		Field webViewClientField = reflectionUtils.getDeclaredField(callbackProxyClass, "mWebViewClient");
		webViewClientField.setAccessible(true);
		webViewClient = webViewClientField.get(callbackProxy);
	    }
	} catch (InvocationTargetException ex) {
	    logw("InvocationTargetException installing WebViewClient", ex);
	} catch (NoSuchMethodException ex) {
	    logw("NoSuchMethodException installing WebViewClient", ex);
	} catch (IllegalAccessException ex) {
	    logw("IllegalAccessException installing WebViewClient", ex);
	} catch (NoSuchFieldException ex) {
	    logw("NoSuchFieldException installing WebViewClient", ex);
	} catch (ClassNotFoundException ex) {
	    logw("ClassNotFoundException installing WebViewClient", ex);
	}

	return webViewClient;
    }

    private static void injectJavascriptInterface(final android.webkit.WebView webView, boolean shouldReloadPage) {
	logd("Injecting Javascript interface");
	// A new, stateless JavascriptCallbacks is registered under the page-side name _tsCallbacks.
	webView.addJavascriptInterface(new JavascriptCallbacks(), "_tsCallbacks");

	// The WebView is recorded before reloading, so the reload's onPageFinished finds it and marks
	// it ready instead of injecting and reloading again.
	synchronized (sInjectedWebViews) {
	    sInjectedWebViews.put(webView, null);
	}

	String url = webView.getUrl();
	if (shouldReloadPage) {
	    // With no URL there is nothing to reload, so an empty HTML document is loaded to trigger
	    // the load that exposes the interface.
	    if (null == url) {
		logd("Loading empty page");
		webView.loadData("", "text/html", null);
	    } else {
		logd("Loading " + url);
		webView.loadUrl(url);
	    }
	}
    }

    /**
     * Executes JavaScript within the Web View.
     *
     * @param requestId
     *            - unique identifier for the Javascript evaluation request. When
     *            the WebView makes a callback with the response to the
     *            Javascript evaluation request, it will reference the same
     *            identifier
     * @param toEval
     *            - Javascript evluated by the WebView
     * @return true if successful
     */
    private boolean callJavascriptInBrowser(final String requestId, final String toEval) throws UnsupportedControlException {
	ThreadUtils threadUtils = mDependencyProvider.getSingleton(ThreadUtils.class);
	logd("callJavascriptInBrowser() on thread " + Thread.currentThread().getId()
		+ (threadUtils.executingOnUIThread() ? " (UI)" : ""));

	// getNativeControl throws rather than returning null, so an unresolved query propagates
	// UnsupportedControlException out of callJavascript.
	final android.webkit.WebView webView = getNativeControl();
	if (null == webView) {
	    logw("Unable to find wrapped WebView by query " + mQuery.toString());
	    return false;
	}

	logd("Injecting browser-side objects");
	ensureBrowserSideObjectExists(webView);
	logd("Injected browser-side objects");

	// Encode request JSON
	final String wrapperKey = Integer.toString(System.identityHashCode(this)) + "|" + requestId;
	// The key is registered before the script runs, so the reply, which may arrive on another
	// thread immediately, can find this wrapper.
	synchronized (sLock) {
	    sPendingRequests.put(wrapperKey, this);
	}

        JSONObject request = new JSONObject();
	// A JSONException here makes the method return false before anything is sent to the browser.
	try {
	    request.put("requestId", wrapperKey);
	    request.put("toEval", toEval);
	} catch (JSONException ex) {
	    logw("Error encoding request for browser", ex);
	    return false;
	}

	// Execute request
	String escapedToEval = toEval.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
	escapedToEval = escapedToEval.replace("'", "\\'");
	logd("Executing request " + escapedToEval);
	// For example: _tsLib.executeRequest('12345|7', 'document.title');
	final String script = "_tsLib.executeRequest('" + wrapperKey + "', '" + escapedToEval + "');";

	runOnUiThread(webView.getHandler(), new Runnable() {
	    public void run() {
		// The callback only receives a value on API 19 and up. It gets the JSON text of the object
		// executeRequest returned, such as {"requestId":"12345|7","responseValue":"Title"}, and
		// feeds it to the same parser the page-side interface uses.
		runScript(webView, script, new ValueCallback<String>() {
		    @Override
		    public void onReceiveValue(String result) {
		        new JavascriptCallbacks().returnValue(result);
		    }
		});
	    }
	});

	return true;
    }

    /**
     * Executes a given runnable on the Android UI thread. If there is no
     * handler or the current thread is already the UI thread, the Runnable
     * will be called immediately.
     */
    void runOnUiThread(Handler uiThreadHandler, final Runnable toRun) {
	if (null == toRun) {
	    throw new NullPointerException("toRun may not be null");
	}

	ThreadUtils threadUtils = mDependencyProvider.getSingleton(ThreadUtils.class);

	logd("runOnUiThread() on thread " + Thread.currentThread().getId()
		+ (threadUtils.executingOnUIThread() ? " (UI)" : ""));

	if (null != uiThreadHandler && !threadUtils.executingOnUIThread()) {
	    logd("runOnUiThread called from non-main thread; running via handler");
	    final CountDownLatch finished = new CountDownLatch(1);
	    uiThreadHandler.post(new Runnable() {
		@Override
		public void run() {
		    toRun.run();
		    finished.countDown();
		}
	    });
	    try {
		// If interrupted, this returns without waiting, and toRun may still run on the UI thread
		// afterwards.
		finished.await();
	    } catch (InterruptedException e) {
		Thread.currentThread().interrupt();
	    }
	} else {
	    logd("runOnUiThread has no handler or is already on main thread, so just executing the runnable");
	    toRun.run();
	}
    }

    /**
     * Helper for API 18 and below. eval's result, or the error's toString, is JSON-encoded
     * together with the request key and passed to _tsCallbacks.returnValue, because script run
     * through a javascript: URL returns nothing to Java.
     */
    private String getBrowserSideUtils43() {
	String fileText = "if (!window._tsLib) {";
	fileText += "window._tsLib = {";
	fileText += "executeRequest: function (requestId, toEval) {";
	fileText += "try {";
	fileText += "var responseValue = eval(toEval);";
	fileText += "var response = {requestId: requestId, responseValue: responseValue};";
	fileText += "encodedResponse = JSON.stringify(response);";
	fileText += "_tsCallbacks.returnValue(encodedResponse);";
	fileText += "} catch (err) {";
	fileText += "encodedResponse = JSON.stringify({requestId: requestId, error: err.toString()});";
	fileText += "_tsCallbacks.returnValue(encodedResponse);";
	fileText += "}";
	fileText += "}";
	fileText += "};";
	fileText += "}";
	return fileText;
    }

    /**
     * Helper for API 19 and up. executeRequest returns a parsed copy of the response object, which
     * evaluateJavascript serialises back to JSON for the Java callback. The round trip through
     * JSON drops values it cannot express, such as functions or undefined.
     */
    private String getBrowserSideUtils44() {
	String fileText = "if (!window._tsLib) {";
	fileText += "window._tsLib = {";
	fileText += "executeRequest: function (requestId, toEval) {";
	fileText += "try {";
	fileText += "var responseValue = eval(toEval);";
	fileText += "var response = {requestId: requestId, responseValue: responseValue};";
	fileText += "encodedResponse = JSON.stringify(response);";
	fileText += "return JSON.parse(encodedResponse);";
	fileText += "} catch (err) {";
	fileText += "encodedResponse = JSON.stringify({requestId: requestId, error: err.toString()});";
	fileText += "return JSON.parse(encodedResponse);";
	fileText += "}";
	fileText += "}";
	fileText += "};";
	fileText += "}";
	return fileText;
    }

    /**
     * Returns a self-invoking script that sets up a small module system and installs the agent
     * object on window only when it is absent. build() runs each factory listed in the manifest in
     * order, giving it an object that exposes only the namespaces nsAccess allows. Later factories
     * can therefore read earlier ones: constants comes before utils and executor. mainAndroid
     * reads the executor only when its returned function is called, which happens after build has
     * finished.
     */
    protected final String getBrowserSideExtension() {
	// executeMessage dispatches a {cmd, params} message through commandMap and returns the JSON of
	// a result with code 100 for success or 200 for failure. Unknown commands fail with "unknown
	// command". Element queries match by tag, id, name, class or XPath, plus an index, and an
	// array of queries descends through frames. Dialog preparation queues expected alerts,
	// confirms or prompts: each call handles the next unhandled entry, and the original function
	// returns once all are handled. For example, with two prepared confirms, only the first having
	// dialogResult true, the calls return true, then false.
	return "!function() {" +
	    "    \"use strict\";" +
	    "    function build(manifest) {" +
	    "        var ns, i, finalBuild = {};" +
	    "        for (i in namespaces) finalBuild[namespaces[i]] = {};" +
	    "        var nsBuild = {};" +
	    "        for (ns in nsAccess) {" +
	    "            var accessObject = {};" +
	    "            for (i in nsAccess[ns]) accessObject[nsAccess[ns][i]] = finalBuild[nsAccess[ns][i]];" +
	    "            nsBuild[ns] = accessObject;" +
	    "        }" +
	    "        for (ns in manifest) for (i in manifest[ns]) {" +
	    "            var name = manifest[ns][i];" +
	    "            if (\"function\" != typeof getBuildObj(ns)[name]) throw new Error(name + \" is not a function\");" +
	    "            finalBuild[ns][name] = getBuildObj(ns)[name](nsBuild[ns]);" +
	    "        }" +
	    "        return finalBuild;" +
	    "    }" +
	    "    var namespaces = [ \"common\", \"messaging\", \"api\", \"application\" ], nsAccess = {" +
	    "        common: [ \"common\", \"messaging\", \"api\", \"application\" ]," +
	    "        messaging: [ \"common\", \"messaging\" ]," +
	    "        api: [ \"common\", \"messaging\", \"api\" ]," +
	    "        application: [ \"common\", \"api\" ]" +
	    "    }, getBuildObj = function() {" +
	    "        var buildObj = {};" +
	    "        return function(key) {" +
	    "            if (!key) throw new Error(\"getBuildObj() requires a key\");" +
	    "            return key in buildObj || (buildObj[key] = {}), buildObj[key];" +
	    "        };" +
	    "    }();" +
	    "    getBuildObj(\"common\").constantsGlobal = function() {" +
	    "        function formatErr(code, exception) {" +
	    "            var errObj = {" +
	    "                code: code," +
	    "                description: this.descriptions[code]" +
	    "            };" +
	    "            return exception && (errObj.exception = exception), {" +
	    "                error: errObj" +
	    "            };" +
	    "        }" +
	    "        var global = {" +
	    "            VERSION: \"1.1.0\"," +
	    "            PROTOCOL_VERSION: \"2\"" +
	    "        };" +
	    "        return function(constants) {" +
	    "            constants = constants || {};" +
	    "            for (var i in global) constants[i] = global[i];" +
	    "            return \"errors\" in constants && (constants.errors.formatErr = function() {" +
	    "                return formatErr.apply(constants.errors, arguments);" +
	    "            }), constants;" +
	    "        };" +
	    "    }, getBuildObj(\"api\").constants = function(r) {" +
	    "        var constants = {" +
	    "            itemTypes: {" +
	    "                AGENT: \"AGENT\"," +
	    "                SUITE: \"SUITE\"," +
	    "                TEST: \"TEST\"," +
	    "                STEP: \"STEP\"," +
	    "                OPERATION: \"OPERATION\"" +
	    "            }," +
	    "            dialogs: {" +
	    "                ALERT: \"alert_dialog\"," +
	    "                CONFIRM: \"confirm_dialog\"," +
	    "                PROMPT: \"prompt_dialog\"" +
	    "            }," +
	    "            statuses: {" +
	    "                PASS: \"PASS\"," +
	    "                SKIP: \"SKIP\"," +
	    "                FAIL: \"FAIL\"" +
	    "            }," +
	    "            responseCodes: {" +
	    "                SUCCESS: 100," +
	    "                FAILURE: 200" +
	    "            }," +
	    "            resultTypes: {" +
	    "                REASON: \"REASON\"," +
	    "                EXCEPTION: \"EXCEPTION\"," +
	    "                INVALID_AGENT: \"INVALID_AGENT\"" +
	    "            }," +
	    "            platforms: {" +
	    "                WEB: \"web\"," +
	    "                IOS: \"ios\"," +
	    "                ANDROID: \"android\"," +
	    "                WP8: \"wp8\"," +
	    "                NODE: \"node\"" +
	    "            }," +
	    "            errors: {" +
	    "                codes: {" +
	    "                    SOCKET_ALREADY_CONNECTED: 10," +
	    "                    SOCKET_NOT_CONNECTED: 20," +
	    "                    EM_ALREADY_EXECUTING: 100," +
	    "                    EM_END_EXECUTION_FAILED: 110," +
	    "                    EM_UNHANDLED_EXCEPTION: 120," +
	    "                    EM_AGENT_DISCONNECTED: 130" +
	    "                }," +
	    "                descriptions: {" +
	    "                    10: \"Test Studio is already connected to the message server.\"," +
	    "                    20: \"Test Studio is not connected to the message server.\"," +
	    "                    100: \"Tests are already executing. Wait until they are finished before attempting to execute again.\"," +
	    "                    110: \"A failure occurred while attempting to close the app under test on the agent.\"," +
	    "                    120: \"An unhandled exception occurred during test execution.\"," +
	    "                    130: \"The agent is disconnected from the message server.\"" +
	    "                }" +
	    "            }" +
	    "        };" +
	    "        return r.common.constantsGlobal(constants);" +
	    "    }, getBuildObj(\"api\").utils = function(require) {" +
	    "        var constants = require.api.constants;" +
	    "        return {" +
	    "            createSuccessResponse: function(params) {" +
	    "                var response = {" +
	    "                    result: {" +
	    "                        code: constants.responseCodes.SUCCESS," +
	    "                        reason: \"success\"" +
	    "                    }" +
	    "                };" +
	    "                return params && (response.params = params), response;" +
	    "            }," +
	    "            createFailResponse: function(reason) {" +
	    "                var response = {" +
	    "                    result: {" +
	    "                        code: constants.responseCodes.FAILURE," +
	    "                        reason: reason" +
	    "                    }" +
	    "                };" +
	    "                return response;" +
	    "            }" +
	    "        };" +
	    "    }, getBuildObj(\"api\").mainAndroid = function(require) {" +
	    "        return function() {" +
	    "            var telerik_testing_js_agent = {}, executor = require.api.executor;" +
	    "            return telerik_testing_js_agent.executeMessage = function(message) {" +
	    "                var result = executor.processMessage(message);" +
	    "                return JSON.stringify(result);" +
	    "            }, telerik_testing_js_agent.elementExists = function(query) {" +
	    "                return !!executor.findTargetElement(query);" +
	    "            }, telerik_testing_js_agent;" +
	    "        };" +
	    "    }, getBuildObj(\"api\").executor = function(require) {" +
	    "        function web_prepareDomain(params, replyWith) {" +
	    "            return params && params.url && stateStorage ? (stateStorage.read({" +
	    "                wsUrl: null," +
	    "                sharedKey: null," +
	    "                resumeId: null," +
	    "                timeout: null" +
	    "            }, function(state) {" +
	    "                window.location.href = params.url + \"?wsUrl=\" + encodeURIComponent(state.wsUrl) + \"&sharedKey=\" + state.sharedKey + \"&resumeId=\" + state.resumeId + \"&timeout=\" + state.timeout;" +
	    "            }), createSuccessResponse(null, replyWith)) : void 0;" +
	    "        }" +
	    "        function web_executeScript(params, replyWith) {" +
	    "            if (params && params.script) try {" +
	    "                var targetElement = null;" +
	    "                if (HasQueryObjects(params.query) && (targetElement = FindTargetElement(params.query),                 !targetElement)) throw new Error(\"Element not found.\");" +
	    "                var scriptResult = eval(params.script);" +
	    "                return params.getResult ? ValidateResult(scriptResult) : scriptResult = !0, createSuccessResponse({                    scriptResult: scriptResult                }, replyWith);" +
	    "            } catch (e) {" +
	    "                return createFailResponse(\"string\" == typeof e ? e : e.message, replyWith);" +
	    "            }" +
	    "        }" +
	    "        function web_dialogs_prepare(params, replyWith) {" +
	    "            return params && params.key && dialogsState[params.key] ? (OverwriteDialog(params.key),             dialogsState[params.key].push({                prepareOptions: params.options,                handled: !1            }), createSuccessResponse(null, replyWith)) : void 0;" +
	    "        }" +
	    "        function web_dialogs_getState(params, replyWith) {" +
	    "            return createSuccessResponse({                dialogsState: dialogsState            }, replyWith);" +
	    "        }" +
	    "        function CustomAlert(text) {" +
	    "            for (var alertStates = dialogsState[dialogKeys.ALERT], ii = 0; ii < alertStates.length; ii++) {" +
	    "                var state = alertStates[ii];" +
	    "                if (!state.handled) {" +
	    "                    state.handled = !0, state.actualText = text;" +
	    "                    break;" +
	    "                }" +
	    "            }" +
	    "            RestoreDialogIfAllHandled(dialogKeys.ALERT);" +
	    "        }" +
	    "        function CustomConfirm(text) {" +
	    "            for (var result = !1, confirmStates = dialogsState[dialogKeys.CONFIRM], ii = 0; ii < confirmStates.length; ii++) {" +
	    "                var state = confirmStates[ii];" +
	    "                if (!state.handled) {" +
	    "                    state.handled = !0, state.actualText = text, confirmStates[ii].prepareOptions && confirmStates[ii].prepareOptions.dialogResult && (result = !0);" +
	    "                    break;" +
	    "                }" +
	    "            }" +
	    "            return RestoreDialogIfAllHandled(dialogKeys.CONFIRM), result;" +
	    "        }" +
	    "        function CustomPrompt(text, defaultText) {" +
	    "            for (var result = null, promptStates = dialogsState[dialogKeys.PROMPT], ii = 0; ii < promptStates.length; ii++) {" +
	    "                var state = promptStates[ii];" +
	    "                if (!state.handled) {" +
	    "                    state.handled = !0, state.actualText = text, state.defaultText = defaultText, promptStates[ii].prepareOptions && promptStates[ii].prepareOptions.dialogResult && (result = promptStates[ii].prepareOptions.dialogResult);" +
	    "                    break;" +
	    "                }" +
	    "            }" +
	    "            return RestoreDialogIfAllHandled(dialogKeys.PROMPT), result;" +
	    "        }" +
	    "        function OverwriteDialog(key) {" +
	    "            switch (key) {" +
	    "              case dialogKeys.ALERT:" +
	    "                alert !== CustomAlert && (originalDialogs[key] = window.alert, window.alert = CustomAlert);" +
	    "                break;" +
	    "              case dialogKeys.CONFIRM:" +
	    "                confirm !== CustomConfirm && (originalDialogs[key] = window.confirm, window.confirm = CustomConfirm);" +
	    "                break;" +
	    "              case dialogKeys.PROMPT:" +
	    "                prompt !== CustomPrompt && (originalDialogs[key] = window.prompt, window.prompt = CustomPrompt);" +
	    "            }" +
	    "        }" +
	    "        function RestoreDialogIfAllHandled(key) {" +
	    "            for (var states = dialogsState[key], ii = 0; ii < states.length; ii++) if (!states[ii].handled) return;" +
	    "            switch (key) {" +
	    "              case dialogKeys.ALERT:" +
	    "                alert = originalDialogs[key];" +
	    "                break;" +
	    "              case dialogKeys.CONFIRM:" +
	    "                confirm = originalDialogs[key];" +
	    "                break;" +
	    "              case dialogKeys.PROMPT:" +
	    "                prompt = originalDialogs[key];" +
	    "            }" +
	    "        }" +
	    "        function FindSingleTargetElement(query, root, doc) {" +
	    "            if (!query || !root || !doc) return null;" +
	    "            var index, matchingElements, targetElement = null;" +
	    "            if (void 0 !== query.tagName) index = void 0 !== query.index ? parseInt(query.index, 10) : 0," +
	    "             matchingElements = root.getElementsByTagName(query.tagName), matchingElements.length > index && (targetElement = matchingElements[index]); else if (void 0 !== query.id) targetElement = doc.getElementById(query.id); else if (void 0 !== query.name) index = void 0 !== query.index ? parseInt(query.index, 10) : 0," +
	    "             matchingElements = doc.getElementsByName(query.name), matchingElements.length > index && (targetElement = matchingElements[index]); else if (void 0 !== query.className) index = void 0 !== query.index ? parseInt(query.index, 10) : 0," +
	    "             matchingElements = root.getElementsByClassName(query.className), matchingElements.length > index && (targetElement = matchingElements[index]); else if (void 0 !== query.xpath) {" +
	    "                if (!doc.evaluate) throw new Error(\"This browser does not support xPath queries.\");" +
	    "                index = void 0 !== query.index ? parseInt(query.index, 10) : 0;" +
	    "                for (var iterator = doc.evaluate(query.xpath, root, null, 0, null), iterationItem = iterator.iterateNext(), counter = 0; iterationItem && index > counter; ) iterationItem = iterator.iterateNext()," +
	    "                 counter++;" +
	    "                counter == index && (targetElement = iterationItem);" +
	    "            }" +
	    "            return targetElement;" +
	    "        }" +
	    "        function FindTargetElement(query) {" +
	    "            var targetElement = null;" +
	    "            if (Array.isArray(query)) {" +
	    "                var doc = document;" +
	    "                targetElement = document;" +
	    "                for (var ii = 0; ii < query.length; ii++) targetElement && targetElement.tagName && (\"iframe\" == targetElement.tagName.toLowerCase() || \"frame\" == targetElement.tagName.toLowerCase()) && (doc = targetElement.contentDocument," +
	    "                 targetElement = targetElement.contentDocument), targetElement = FindSingleTargetElement(query[ii], targetElement, doc);" +
	    "            } else targetElement = FindSingleTargetElement(query, document, document);" +
	    "            return targetElement;" +
	    "        }" +
	    "        function HasQueryObjects(queries) {" +
	    "            if (!Array.isArray(queries)) return !1;" +
	    "            for (var ii = 0; ii < queries.length; ii++) if (queries[ii]) return !0;" +
	    "            return !1;" +
	    "        }" +
	    "        function ValidateResult(result) {" +
	    "            try {" +
	    "                JSON.stringify(result);" +
	    "            } catch (error) {" +
	    "                throw new Error(\"Result cannot be stringified and transferred through the wire\");" +
	    "            }" +
	    "        }" +
	    "        function processMessage(msg) {" +
	    "            if (!msg || \"object\" != typeof msg) return response = createFailResponse(\"unknown command\");" +
	    "            var response, command = msg.cmd, params = msg.params;" +
	    "            return response = command in commandMap ? commandMap[command](params) : createFailResponse(\"unknown command\");" +
	    "        }" +
	    "        function createSuccessResponse(params, replyWith) {" +
	    "            return \"function\" == typeof replyWith ? (replyWith(constants.responseCodes.SUCCESS, params),             void 0) : apiUtils.createSuccessResponse(params);" +
	    "        }" +
	    "        function createFailResponse(reason, replyWith) {" +
	    "            return \"function\" == typeof replyWith ? (replyWith(constants.responseCodes.FAILURE, reason),             void 0) : apiUtils.createFailResponse(reason);" +
	    "        }" +
	    "        var apiUtils = require.api.utils, stateStorage = require.api.stateStorage, constants = require.api.constants, dialogKeys = constants.dialogs, originalDialogs = {}, dialogsState = {};" +
	    "        for (var key in dialogKeys) dialogsState[dialogKeys[key]] = [];" +
	    "        var commandMap = {" +
	    "            \"web.prepareDomain\": web_prepareDomain," +
	    "            \"web.executeScript\": web_executeScript," +
	    "            \"web.dialogs.prepare\": web_dialogs_prepare," +
	    "            \"web.dialogs.getState\": web_dialogs_getState" +
	    "        };" +
	    "        return {" +
	    "            processMessage: processMessage," +
	    "            findTargetElement: FindTargetElement," +
	    "            commandMap: commandMap" +
	    "        };" +
	    "    };" +
	    "    var manifest = {" +
	    "        common: [ \"constantsGlobal\" ]," +
	    "        api: [ \"constants\", \"utils\", \"mainAndroid\", \"executor\" ]" +
	    "    }, finalBuild = build(manifest);" +
	    "    window.app_telerik_testing_js_agent = window.app_telerik_testing_js_agent || finalBuild.api.mainAndroid();" +
	    "}();";
    }

    private static class JavascriptCallbacks {
	@JavascriptInterface
	public String returnValue(String encodedResponse) {
	    logd("returnValue: '" + encodedResponse + "'");
	    try {
	        JSONObject response = new JSONObject(encodedResponse);
		String wrapperKey = response.getString("requestId");
		WebView wrapper;
		synchronized (sLock) {
		    // Removing the key means a second reply for the same key finds no wrapper and is
		    // dropped.
		    wrapper = sPendingRequests.remove(wrapperKey);
		}
		if (null == wrapper) {
		    logw("Unable to find requesting WebView by id" + wrapperKey);
		    return "";
		}

	        // The wrapper key "12345|7" yields "7", which the wrapper parses back into its request
	        // number.
	        String requestId = requestIdFromWrapperKey(wrapperKey);

		String responseValue = response.optString("responseValue", null);
		// The presence of an "error" key chooses the exception path, even when the value beside it
		// is empty.
		if (response.has("error")) {
                    String error = response.optString("error", null);
		    wrapper.throwJavascriptException(requestId, error);
		} else {
		    wrapper.returnJavascriptValue(requestId, responseValue);
		}
	    } catch (JSONException ex) {
		logw("Unable to parse JSON return value", ex);
		return "";
	    }
	    return "";
	}
    }

    /**
     * split takes a regular expression, so the bar is escaped. Index 1 is the text after the first
     * bar, which is always present for keys built by callJavascriptInBrowser.
     */
    private static String requestIdFromWrapperKey(String wrapperKey) {
	return wrapperKey.split("\\|")[1];
    }
}
