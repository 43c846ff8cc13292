/*
 * Hosts one bundled HTML page from the app's assets in a WebView and connects it to native code.
 * onCreate picks the page from the "path" extra and configures the WebView. It exposes the Action
 * and Message bridges to JavaScript as "action" and "message", loads the page and registers for
 * MQTT messages. Native events reach the page through sendMessage, which calls message.onmessage
 * with an escaped JSON string, and results from pages opened by push come back through
 * action.onresult. File uploads go through a system chooser, and the pending WebView callback is
 * held until onActivityResult answers it with the picked files.
 */
package com.cyvirix.smartmeeting;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.GestureDetector;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.cyvirix.smartmeeting.Interface.MessageListener;
import com.cyvirix.smartmeeting.Interface.OnMQTTArrived;
import com.cyvirix.smartmeeting.Interface.OnResultListener;
import com.cyvirix.smartmeeting.jsbridge.Action;
import com.cyvirix.smartmeeting.jsbridge.Message;
import com.cyvirix.smartmeeting.service.MQTTBinder;
import com.cyvirix.smartmeeting.staticFile.ControlDevice;
import com.cyvirix.smartmeeting.staticFile.MQTTMessage;
import com.cyvirix.smartmeeting.staticFile.MessageDialog;
import com.cyvirix.smartmeeting.util.MainApplication;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends Activity {
    /**
     * Read by the bridge classes for their context, and the target of every JavaScript call made
     * from native code.
     */
    public WebView mWebView;
    /**
     * Default page, replaced in onCreate when the intent carries an acceptable path.
     */
    protected String mPath = "file:///android_asset/login.html";
    /**
     * Cached login time; null until it is set or first read from preferences.
     */
    protected Long mLoginTime;
    protected GestureDetector detector;
    /**
     * Request code for file chooser results, distinct from 0, which push uses for child pages.
     */
    private final static int REQUEST_CODE_FILE_CHOOSER = 1;
    public final static int P_REQUEST_CODE = 100;
    /**
     * Pending upload callback from onShowFileChooser; afterFileChooseGoing answers it and clears
     * it.
     */
    private ValueCallback<Uri[]> mUploadCallbackForHighApi;
    /**
     * Pending callback from the older openFileChooser hooks, used below API 21.
     */
    private ValueCallback<Uri> mUploadCallbackForLowApi;
    /**
     * Shared by every instance; Message.send passes each page message to all three listeners in
     * this order.
     */
    public final static List<MessageListener> mMessages = new ArrayList<>();

    static {
        mMessages.add(new ControlDevice());
        mMessages.add(new MessageDialog());
        mMessages.add(new MQTTMessage());
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String path = intent.getStringExtra("path");
        if (path != null && !Uri.decode(path).contains("..")) {
            mPath = "file:///android_asset/"+path;
        }
        System.out.println("path:"+mPath);

        mWebView = new WebView(this);

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);                    //允许执行js
        settings.setAllowUniversalAccessFromFileURLs(false); //不允许js读取任意文件和不同HOST的数据
        settings.setJavaScriptCanOpenWindowsAutomatically(true);// 允许执行js弹窗
        settings.setDatabaseEnabled(true);
        // Database files go to the app-private "database" directory.
        final String dir = getApplicationContext().getDir("database",
                Context.MODE_PRIVATE).getPath();
        settings.setDatabasePath(dir);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);// 允许获取当前位置
        settings.setLoadWithOverviewMode(true);// 以概览模式加载页面

        setContentView(mWebView);

        // Pages call these objects as window.action and window.message. Their @JavascriptInterface
        // methods run on a WebView background thread, not the UI thread.
        mWebView.addJavascriptInterface(new Action(this), "action");
        mWebView.addJavascriptInterface(new Message(this), "message");

        mWebView.setWebChromeClient(new WebChromeClient() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // Kept so afterFileChooseGoing can answer it when the chooser returns.
                mUploadCallbackForHighApi = filePathCallback;

                Intent chooseIntent = fileChooserParams.createIntent();
                chooseIntent.addCategory(Intent.CATEGORY_OPENABLE);
                if (chooseIntent.getType().contains("*")) {
                    chooseIntent.setType("*/*");
                }
                try {
                    startActivityForResult(chooseIntent, REQUEST_CODE_FILE_CHOOSER);
                }catch (ActivityNotFoundException ex) {
                    // With no chooser app the callback is dropped, and false tells the WebView it
                    // will not be called.
                    mUploadCallbackForHighApi = null;
                    Toast.makeText(WebViewActivity.this, "您设备上没有可以选择文件的APP", Toast.LENGTH_LONG).show();
                    return false;
                }

                return true;
            }

            // Older WebView versions call these openFileChooser overloads; both route to
            // openFilerChooser and ignore the accept type.
            protected void openFileChooser(ValueCallback<Uri> filePathCallback, String acceptType) {
                openFilerChooser(filePathCallback);
            }

            public void openFileChooser(ValueCallback<Uri> filePathCallback, String acceptType, String capture) {
                openFilerChooser(filePathCallback);
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            // Deprecated signature; each load error is shown as a short toast.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(WebViewActivity.this, "Oh no! " + description, Toast.LENGTH_SHORT).show();
            }

            // 页面开始加载
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return !url.startsWith("file:///android_asset/");
            }

            // 页面结束加载

            @Override
            public void onPageFinished(WebView view, String url) {

            }
        });

        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Consuming the long press keeps the WebView's own long-press handling from
                // running.
                return true;
            }
        });

        // 加载需要显示的网页
        mWebView.loadUrl(mPath);

        // Permissions are requested only on API 23 and above, and only for pages whose path
        // contains home.html.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(mPath.indexOf("home.html") > -1) {
                checkPermission();
            }
        }

        addMQTTListener();
    }

    /**
     * Used by the pre-Lollipop hooks; the result comes back to onActivityResult under
     * REQUEST_CODE_FILE_CHOOSER.
     */
    private void openFilerChooser(ValueCallback<Uri> uriValueCallback) {
        mUploadCallbackForLowApi = uriValueCallback;
        Intent i = Intent.createChooser(getFilerChooserIntent(), "File Chooser");
        startActivityForResult(i, REQUEST_CODE_FILE_CHOOSER);

    }

    private Intent getFilerChooserIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (intent.getType() == null || intent.getType().contains("*")) {
            intent.setType("*/*");
        }
        return intent;
    }

    /**
     * Bound to the thread that constructs the activity, the main thread, so retries run there.
     */
    Handler handler = new Handler();

    /**
     * Retries every 20 ms until the application exposes an MQTT binder, then registers
     * mMqttMessage once. onDestroy cancels pending retries and unregisters.
     */
    protected void addMQTTListener() {
        MQTTBinder mqttBinder = MainApplication.getInstance().getMqttBinder();
        if(mqttBinder == null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    addMQTTListener();
                }
            }, 20L);
            return;
        }

        mqttBinder.addOnMQTTMessage(mMqttMessage);
    }

    /**
     * Forwards each MQTT message to the page as {typeName: "mqtt_arrived", topic, message}. The
     * payload is Base64 encoded because raw bytes cannot go into JSON text.
     */
    OnMQTTArrived mMqttMessage = new OnMQTTArrived() {
        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
        @Override
        public void onArrived(String topic, byte[] message) {
            JSONObject result = new JSONObject();
            // DEFAULT adds line breaks, and the escaping in sendMessage keeps them inside the
            // JavaScript string.
            String body = Base64.encodeToString(message, Base64.DEFAULT);

            try {
                result.put("typeName", "mqtt_arrived");
                result.put("topic", topic);
                result.put("message", body);
                sendMessage(result);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    public void setLoginTime(long loginTime) {
        // Writes synchronously with commit, then updates the cache so getLoginTime skips the read.
        SharedPreferences sh = getSharedPreferences("smart_home_conf", Context.MODE_PRIVATE);
        sh.edit().putLong("login_time", loginTime).commit();
        mLoginTime = loginTime;
    }

    @SuppressLint("toast")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Shows at most one toast, for the first denied permission, then stops.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Toast.makeText(this, "请打开请求的权限", Toast.LENGTH_SHORT).show();
                }

                break;
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public void checkPermission() {
        //获取权限列表
        final String[] permList={Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.CHANGE_WIFI_MULTICAST_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS
        };

        // Only permissions not yet granted are collected, and they are requested in one call with
        // code 102. Nothing is requested when all are granted.
        List<String> requestPermList = new ArrayList<>();
        for (String p : permList) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                requestPermList.add(p);
            }
        }

        //判断是否有权限未授予
        if (requestPermList.size() > 0) {
            String[] requestArray = new String[requestPermList.size()];
            requestPermList.toArray(requestArray);

            requestPermissions(requestArray, 102);
        }

    }

    public long getLoginTime() {
        // Preferences are read only while the cache is empty; 0 means no login time was stored.
        if (mLoginTime == null) {
            SharedPreferences sh = getSharedPreferences("smart_home_conf", Context.MODE_PRIVATE);
            mLoginTime = sh.getLong("login_time", 0);
        }

        return mLoginTime;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Code 0 comes from Action.push: the child page's message is passed to action.onresult
        // together with the child's result code. Every other code, including the file chooser's,
        // goes to mOnResultListener first.
        if (requestCode == 0) {
            // A child closed without setResult, for example by the back key, returns no intent, so
            // the page gets no callback.
            if(intent != null && intent.hasExtra("message")) {
                String str = intent.getStringExtra("message");
                // escapeEcmaScript escapes quotes and backslashes so the text cannot end the
                // single-quoted literal, e.g. it's becomes it\'s.
                mWebView.loadUrl("javascript:action.onresult("+resultCode+", '"+ StringEscapeUtils.escapeEcmaScript(str)+"')");
            }
        }else {
            mOnResultListener.onResult(requestCode, resultCode, intent);
        }


        if (requestCode == REQUEST_CODE_FILE_CHOOSER) {
            // Any other result code leaves the pending upload callback unanswered.
            if (resultCode == RESULT_OK || resultCode == RESULT_CANCELED) {
                afterFileChooseGoing(resultCode,intent);
            }
        }
    }

    private void afterFileChooseGoing(int resultCode, Intent intent) {
        // On API 21 and above, parseResult turns the result into a Uri array, or null when
        // cancelled. The callback is then cleared so the next chooser can start.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // sdk 5.0 及以上
            if(mUploadCallbackForHighApi == null) {
                return;
            }

            mUploadCallbackForHighApi.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            mUploadCallbackForHighApi = null;

        }else { // sdk 5.0 以下
            if(mUploadCallbackForLowApi == null) {
                return;
            }

            // A cancelled chooser can return no intent, which gives null.
            Uri result = intent == null ? null: intent.getData();
            mUploadCallbackForLowApi.onReceiveValue(result);
            mUploadCallbackForLowApi = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any pending addMQTTListener retry and unregisters, so the binder stops calling
        // into this destroyed activity.
        handler.removeCallbacksAndMessages(null);
        MQTTBinder mqttBinder = MainApplication.getInstance().getMqttBinder();
        if(mqttBinder != null) {
            mqttBinder.removeOnMQTTMessage(mMqttMessage);
        }
    }

    /**
     * The default listener ignores results; setOnResult replaces it.
     */
    OnResultListener mOnResultListener = new OnResultListener();

    public void setOnResult(OnResultListener onResult) {
        mOnResultListener = onResult;
    }

    public void sendMessage(JSONObject data) {
        // May be called from any thread, such as MQTT callbacks. The load is posted to the UI
        // thread because WebView calls must run there. The page receives JSON text, not an object.
        final String content = String.valueOf(data);
        System.out.println("content:"+content);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl("javascript:message.onmessage('"+StringEscapeUtils.escapeEcmaScript(content)+"')");
            }
        });
    }
}
