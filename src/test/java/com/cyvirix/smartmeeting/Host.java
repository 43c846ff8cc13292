/*
 * Shared test helpers. bindMqtt does the host's part: it creates a real MQTTService, takes the
 * binder from onBind and hands it to every service connection the application has bound. The other
 * methods open WebViewActivity with a path extra and read back the page's two bridges and its last
 * loaded URL. lastMessage unwraps the JSON the page received through a javascript: URL.
 */
package com.cyvirix.smartmeeting;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import com.cyvirix.smartmeeting.jsbridge.Action;
import com.cyvirix.smartmeeting.jsbridge.Message;
import com.cyvirix.smartmeeting.service.MQTTBinder;
import com.cyvirix.smartmeeting.service.MQTTService;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the Android host's part that Robolectric leaves out, binding a real MQTTService to the app,
 * and reads a page's bridges and what reached it.
 */
class Host {
    /**
     * Replaced on each bindMqtt call; MqttTest reads its client to check the connection state.
     */
    static MQTTService service;

    static MQTTBinder bindMqtt() {
        Application app = RuntimeEnvironment.getApplication();
        // Runs the queued main-looper tasks before the bound connections are read, so connections
        // registered by posted work are included.
        shadowOf(Looper.getMainLooper()).idle();
        service = Robolectric.buildService(MQTTService.class).create().get();
        MQTTBinder binder = (MQTTBinder) service.onBind(new Intent(app, MQTTService.class));
        // Every bound connection gets the same binder; if none is bound, the binder is still
        // returned but nothing in the app holds it.
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            connection.onServiceConnected(new ComponentName(app, MQTTService.class), binder);
        }
        return binder;
    }

    static WebViewActivity open(String path) {
        // A null path is still put as an extra, and the page then loads login.html, as AppTest
        // shows.
        Intent intent = new Intent().putExtra("path", path);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    static Action action(WebViewActivity page) {
        return (Action) shadowOf(page.mWebView).getJavascriptInterface("action");
    }

    static Message message(WebViewActivity page) {
        return (Message) shadowOf(page.mWebView).getJavascriptInterface("message");
    }

    static String url(WebViewActivity page) {
        return shadowOf(page.mWebView).getLastLoadedUrl();
    }

    /** The JSON of the last javascript:message.onmessage('...') the page got. */
    static JSONObject lastMessage(WebViewActivity page) throws Exception {
        String url = url(page);
        String prefix = "javascript:message.onmessage('";
        if (!url.startsWith(prefix)) {
            throw new AssertionError("no message reached the page: " + url);
        }
        // Drops the prefix and the last two characters, the closing quote and parenthesis: for
        // javascript:message.onmessage('{"a":1}') the text left is {"a":1}.
        String text = url.substring(prefix.length(), url.length() - 2);
        String json = StringEscapeUtils.unescapeEcmaScript(text);
        // After unescaping, json is the string the page's JavaScript would hold. JSON.parse
        // rejects a line break inside it, whether it came raw or escaped, while JSONObject accepts
        // one, so the check has to be made here.
        if (json.contains("\n")) {
            throw new AssertionError("JSON.parse refuses a raw line break in a string: " + json);
        }
        return new JSONObject(json);
    }
}
