/*
 * Callback that receives a page's JSON message along with its activity.
 */
package com.cyvirix.smartmeeting.Interface;

import com.cyvirix.smartmeeting.WebViewActivity;

import org.json.JSONObject;

public interface MessageListener {
    void onMessage(WebViewActivity activity, JSONObject data);
}
