/*
 * Registers a result callback on the web activity whenever a web message with a typeName arrives.
 * When a scan result later comes back under request code 98345 with a qrcode extra, it sends the
 * code to the page as a control_add_rsp message with code 0 and the qrcode inside data.
 */
package com.cyvirix.smartmeeting.staticFile;

import android.content.Intent;

import com.cyvirix.smartmeeting.Interface.MessageListener;
import com.cyvirix.smartmeeting.Interface.OnResultListener;
import com.cyvirix.smartmeeting.WebViewActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ControlDevice implements MessageListener {
    //WebView Activity
    WebViewActivity mWebActivity;

    @Override
    public void onMessage(WebViewActivity activity, JSONObject json) {
        if (!json.has("typeName")) {
            return;
        }

        try {
            // Kept in a field so the callback, which runs later, sends its reply through the
            // activity that registered it.
            mWebActivity = activity;
            activity.setOnResult(new OnResultListener() {
                @Override
                public void onResult(int requestCode, int resultCode, Intent data) {
                    // Results for other request codes, or without a qrcode extra, are ignored and
                    // no reply is sent.
                    if (requestCode == 98345) {
                        if (data != null && data.hasExtra("qrcode")) {
                            try {
                                //获取扫描获取的二维码信息
                                String qrcode = data.getStringExtra("qrcode");

                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("qrcode", qrcode);

                                JSONObject rspJson = new JSONObject();
                                //添加设备，返回二维码操作结果
                                rspJson.put("typeName", "control_add_rsp");
                                rspJson.put("code", 0);
                                rspJson.put("data", jsonObject);
                                mWebActivity.sendMessage(rspJson);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
        }
    }
}
