/*
 * JavaScript bridge, exposed as window.message, that carries page messages to native code. send
 * parses a JSON string and passes it, in list order, to every listener in
 * WebViewActivity.mMessages. downloadFile hands a URL to whichever app views it.
 */
package com.cyvirix.smartmeeting.jsbridge;

import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.cyvirix.smartmeeting.Interface.MessageListener;
import com.cyvirix.smartmeeting.WebViewActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class Message {
    private final WebViewActivity webViewActivity;

    public Message(WebViewActivity webViewActivity) {
        this.webViewActivity = webViewActivity;
    }

    @JavascriptInterface
    public void send(String message) {
        try {
            // Invalid JSON is printed and dropped, and no listener runs.
            JSONObject  messageObj = new JSONObject(message);
            for(MessageListener messageOp : WebViewActivity.mMessages) {
                messageOp.onMessage(webViewActivity, messageObj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 下载一个文件
    @JavascriptInterface
    public void downloadFile(String url) {
        // The URL opens in whatever app handles it, such as a browser, which does the download.
        // startActivity throws ActivityNotFoundException if no app can handle it.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(Uri.parse(url));
        webViewActivity.startActivity(intent);
    }
}
