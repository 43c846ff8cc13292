/*
 * Boots the app on Robolectric, binds the MQTT service, opens a page at the optional path
 * property, then prints the URL the page loaded and whether the application now holds a binder.
 */
package com.cyvirix.smartmeeting;

import com.cyvirix.smartmeeting.util.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app on Robolectric: mvn -q test -Dtest=AppStart [-Dpath=home.html] */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        Host.bindMqtt();
        WebViewActivity activity = Host.open(System.getProperty("path"));
        System.out.println("loaded: " + Host.url(activity));
        System.out.println("MQTT binder: " + (MainApplication.getInstance().getMqttBinder() != null));
    }
}
