/*
 * Base for the Robolectric tests: each test starts MainActivity with its bridge and destroys it
 * afterwards, unless the test has already done so. call() posts a JSON message to the WebView's
 * androidBridge interface as page script would. received() waits for the bridge thread and the
 * main looper, then parses the argument of the last evaluated JavaScript. listen() reuses call()'s
 * counter, so the id it returns is the callback id that later events carry.
 */
package org.talsano.avogbanna;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the host around MainActivity as the app runs: Android starts the activity and the services,
 * and the page's script calls the plugins through the bridge's MessageHandler.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeRun {

    final Application context = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> app;
    Bridge bridge;
    /**
     * Incremented before each message, so ids start at 1 and stay unique within one test; listen
     * reads it back.
     */
    private int callbackId;

    @Before
    public void startApp() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        // Set before setup(), so it is already in place when the activity and its bridge are
        // created.
        ShadowWebView.setCurrentWebViewPackage(webView);
        app = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = app.get().getBridge();
    }

    @After
    public void stopApp() {
        // Skipped when a test has already destroyed the activity itself.
        if (!app.get().isDestroyed()) app.pause().stop().destroy();
    }

    /** Sends a plugin call as the page's script does; returns what the page then receives. */
    JSONObject call(String plugin, String method, String options) throws Exception {
        MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        // Options must already be JSON text, such as "{}"; the plugin and method names are pasted
        // in unescaped.
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + ++callbackId + "\",\"pluginId\":\"" + plugin
            + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return received();
    }

    /** Adds a page listener as the script's addListener does; returns its callback id. */
    String listen(String plugin, String event) throws Exception {
        call(plugin, "addListener", "{\"eventName\":\"" + event + "\"}");
        return String.valueOf(callbackId);
    }

    /** The last message that the page received, once the bridge's thread and the main thread are idle. */
    JSONObject received() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // Queued behind the posted call on the bridge's thread, so the latch opens once that call
        // has run there.
        bridge.execute(done::countDown);
        // The await result is ignored: after ten seconds the test goes on and reads whatever
        // script was evaluated last.
        done.await(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        // Parses the text between the first '(' and the last ')' of the script, such as the JSON
        // object a callback is called with; null when no script has run.
        return script == null ? null : new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }
}
