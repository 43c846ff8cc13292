package com.cyvirix.smartmeeting;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cyvirix.smartmeeting.util.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app on Robolectric: mvn -q test -Dtest=AppStart [-Dpath=home.html] */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        Host.bindMqtt();
        Intent intent = new Intent().putExtra("path", System.getProperty("path"));
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        System.out.println("loaded: " + shadowOf(activity.mWebView).getLastLoadedUrl());
        System.out.println("MQTT binder: " + (MainApplication.getInstance().getMqttBinder() != null));
    }
}
