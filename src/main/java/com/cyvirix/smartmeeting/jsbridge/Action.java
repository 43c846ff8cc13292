/*
 * JavaScript bridge, exposed as window.action, that lets a page open, replace and close
 * WebViewActivity screens. push starts a child screen with request code 0, so its result returns
 * through the parent's onActivityResult. pop and result set that result and finish the screen.
 * finish starts a new task on the given page.
 */
package com.cyvirix.smartmeeting.jsbridge;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.cyvirix.smartmeeting.WebViewActivity;

import java.util.Date;

public class Action {
    private final WebViewActivity webViewActivity;

    public Action(WebViewActivity webViewActivity) {
        this.webViewActivity = webViewActivity;
    }

    // 从当前页跳转到另一个页面
    @JavascriptInterface
    public void push(String path) {
        // The path is checked in the new activity's onCreate, not here.
        Intent intent = new Intent(webViewActivity.mWebView.getContext(), WebViewActivity.class);
        intent.putExtra("path", path);
        webViewActivity.startActivityForResult(intent, 0);
    }

    // 新页面替换当前页显示
    @JavascriptInterface
    public void finish(String path) {
        // Opening a page whose path contains home.html records the current time as the login time.
        if(path.indexOf("home.html") > -1) {
            webViewActivity.setLoginTime(new Date().getTime());
        }

        Intent intent = new Intent(webViewActivity.mWebView.getContext(), WebViewActivity.class);
        intent.putExtra("path", path);
        // Clears the whole task, so every existing screen closes and back cannot return to them.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        webViewActivity.startActivity(intent);
    }

    // 弹出当前页
    @JavascriptInterface
    public void pop() {
        Intent intent = new Intent(webViewActivity, WebViewActivity.class);
        // An empty message makes the parent call action.onresult(-1, ''), since RESULT_OK is -1.
        intent.putExtra("message", "");
        webViewActivity.setResult(Activity.RESULT_OK, intent);
        // Bridge calls arrive off the UI thread, so finish is posted to it.
        webViewActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webViewActivity.finish();
            }
        });
    }

    @JavascriptInterface
    public void result(String code, String data) {
        Intent intent = new Intent(webViewActivity, WebViewActivity.class);
        intent.putExtra("message", data);
        // code must be a decimal integer, e.g. "0" gives RESULT_CANCELED. Anything else throws
        // NumberFormatException before the result is set.
        webViewActivity.setResult(Integer.parseInt(code), intent);
        webViewActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webViewActivity.finish();
            }
        });
    }

}
