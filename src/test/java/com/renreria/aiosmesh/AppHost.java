package com.renreria.aiosmesh;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Plays the device: launches MainActivity and calls its plugins as the app's JavaScript does. */
final class AppHost {
    final ActivityController<MainActivity> controller;
    final WebView webView;
    private int callbackId = 0;

    AppHost() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        webView = controller.get().getBridge().getWebView();
    }

    /** Posts the call to the bridge's message handler and returns the reply evaluated in the WebView. */
    JSONObject call(String pluginId, String methodName, String options) throws Exception {
        return reply(send(pluginId, methodName, options));
    }

    /** Posts the call as the app's JavaScript does, and returns its callback id. */
    String send(String pluginId, String methodName, String options) throws Exception {
        String id = String.valueOf(++callbackId);
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage(new JSONObject().put("type", "message").put("callbackId", id).put("pluginId", pluginId)
                .put("methodName", methodName).put("options", new JSONObject(options)).toString());
        return id;
    }

    /** Waits for the reply to the call, which the bridge evaluates in the WebView on the main looper. */
    JSONObject reply(String id) throws Exception {
        String marker = "\"callbackId\":\"" + id + "\"";
        await(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains(marker));
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }

    /** The message of a call that is rejected. */
    String error(String pluginId, String methodName, String options) throws Exception {
        return call(pluginId, methodName, options).getJSONObject("error").getString("message");
    }

    /** Idles the main looper while the plugin thread works, until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int tries = 0; tries < 500 && !condition.getAsBoolean(); tries++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("Timed out");
        }
    }
}
