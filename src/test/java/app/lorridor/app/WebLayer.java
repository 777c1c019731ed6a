/*
 * Stands in for the web layer and the device WebView: launch builds MainActivity, post sends a
 * plugin call through the bridge's JavaScript interface, and await settles the bridge's plugin
 * thread and the main looper until an answer for that call's id appears among the scripts the app
 * evaluated. RecordingWebView keeps every evaluated script so answers can be matched by callback
 * id, and DeviceServiceWorkerController supplies a service worker controller for the bridge to
 * use. call is simply post followed by await.
 */
package app.lorridor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the web layer and the device's WebView for the tests: starts MainActivity as the launcher
 * does, posts bridge messages as the web layer's JavaScript does and reads the bridge's answers.
 */
final class WebLayer {
    /**
     * Answers come back as "window.Capacitor.fromNative(<json>)" scripts; the JSON is what lies
     * between this prefix and the final character.
     */
    private static final String ANSWER_PREFIX = "window.Capacitor.fromNative(";
    /**
     * Pre-incremented per post, so callback ids start at "1" and each post gets a fresh one.
     */
    private static int callbackIds;

    private WebLayer() {}

    static ActivityController<MainActivity> launch() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "140.0.7339.0";
        // The package is set before the activity is built, so it is in place when MainActivity
        // starts.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Sets how important this app's process is to the system, as getMyMemoryState reports it. */
    static void setImportance(Context context, int importance) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = Process.myPid();
        process.importance = importance;
        // Replaces the process list with a single entry for this process, carrying the given
        // importance.
        shadowOf(context.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
    }

    /** Sends a plugin call and returns the bridge's answer: success, data or error. */
    static JSONObject call(Bridge bridge, String pluginId, String method, JSONObject options) throws Exception {
        return await(bridge, post(bridge, pluginId, method, options));
    }

    /** Posts a plugin call as the web layer's JavaScript does and returns its callback id. */
    static String post(Bridge bridge, String pluginId, String method, JSONObject options) {
        String callbackId = String.valueOf(++callbackIds);
        // The bridge's message handler is the object registered as the "androidBridge" JavaScript
        // interface.
        MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        // The message is built by string concatenation, so pluginId and method must not contain
        // quotes; options are inserted as their JSON text.
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"" + pluginId
                + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return callbackId;
    }

    /** Waits for the last answer to a posted call. */
    static JSONObject await(Bridge bridge, String callbackId) throws Exception {
        // Up to 500 rounds with a 10 ms sleep, about five seconds of sleeping, before giving up;
        // the last answer is returned because one call can be answered more than once.
        for (int round = 0; round < 500; round++) {
            settle(bridge);
            List<JSONObject> answers = answersTo(callbackId);
            if (!answers.isEmpty()) {
                return answers.get(answers.size() - 1);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("No answer to call " + callbackId);
    }

    /** Runs what the bridge's plugin thread and the main thread have queued. */
    static void settle(Bridge bridge) throws Exception {
        // The plugin thread is idled first and the main looper second, so work the plugin posts to
        // the main thread runs within the same settle.
        Field thread = Bridge.class.getDeclaredField("handlerThread");
        thread.setAccessible(true);
        shadowOf(((android.os.HandlerThread) thread.get(bridge)).getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every message the bridge has sent back to one call, oldest first. */
    static List<JSONObject> answersTo(String callbackId) throws Exception {
        List<JSONObject> answers = new ArrayList<>();
        // Iterates over a copy, so scripts recorded while answers are parsed do not disturb the
        // loop.
        for (String script : new ArrayList<>(RecordingWebView.SCRIPTS)) {
            if (script.startsWith(ANSWER_PREFIX)) {
                // Drops the prefix and the trailing closing parenthesis; optString yields an empty
                // string when an answer has no callbackId, so it never matches.
                JSONObject answer = new JSONObject(script.substring(ANSWER_PREFIX.length(), script.length() - 1));
                if (callbackId.equals(answer.optString("callbackId"))) {
                    answers.add(answer);
                }
            }
        }
        return answers;
    }

    /** Keeps every script that the app evaluates in a web view, not only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static and shared by every WebView, and only ever appended to.
         */
        static final List<String> SCRIPTS = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            SCRIPTS.add(script);
            // Delegating keeps the shadow's last-script and last-callback tracking, which the
            // browser tests read.
            super.evaluateJavascript(script, callback);
        }
    }

    /** The device WebView's service worker controller, which Robolectric does not provide. */
    @Implements(ServiceWorkerController.class)
    public static class DeviceServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Returns a controller with no service worker settings that ignores any client it is
            // given.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
