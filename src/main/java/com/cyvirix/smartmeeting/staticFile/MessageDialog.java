/*
 * Shows text from the web page on a separate screen. A message_show command carrying data.title
 * and data.content starts MessageDialogActivity, which displays the content in a plain TextView
 * and the title as the window title.
 */
package com.cyvirix.smartmeeting.staticFile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.cyvirix.smartmeeting.Interface.MessageListener;
import com.cyvirix.smartmeeting.WebViewActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageDialog implements MessageListener {
    @Override
    public void onMessage(WebViewActivity activity, JSONObject json) {
        //json的大体格式
        //{"typeName":"message_show","data":{"title":"恭喜您","content":"您已中奖"}}
        if (!json.has("typeName")) {
            return;
        }

        try {
            String typeName = json.getString("typeName");
            //消息框弹出
            if ("message_show".equals(typeName)) {
                // A missing data object, title or content throws JSONException, which is printed,
                // and no screen opens.
                JSONObject jsonObject = json.getJSONObject("data");

                String title = jsonObject.getString("title");
                String content = jsonObject.getString("content");
                //打开显示消息的界面
                Intent intent = new Intent(activity, MessageDialogActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("content", content);
                //在新任务中启动
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static class MessageDialogActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            String title = getIntent().getStringExtra("title");
            String content = getIntent().getStringExtra("content");
            // The screen is built in code from this single TextView rather than from a layout, so
            // the content is the only view in the window.
            TextView textView = new TextView(this);
            textView.setText(content);
            setTitle(title);
            setContentView(textView);
        }
    }
}
