/*
 * Checks how the application and the page activity start. The application passes itself and an
 * appid parameter to the speech SDK, and it holds an MQTT binder only after a service connection
 * delivers one. The launcher page loads login.html with both JavaScript bridges. It keeps
 * universal access off for file URLs, loads an asset URL in place and overrides an http one.
 * home.html requests the permissions still missing and shows a toast when any of them comes back
 * denied.
 */
package com.cyvirix.smartmeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.webkit.WebViewClient;

import com.cyvirix.smartmeeting.jsbridge.Action;
import com.cyvirix.smartmeeting.jsbridge.Message;
import com.cyvirix.smartmeeting.util.MainApplication;
import com.iflytek.cloud.SpeechUtility;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void startInitialisesSpeechAndHoldsTheBoundMqttBinder() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        assertSame(app, SpeechUtility.context);
        assertEquals("appid=" + app.getString(R.string.app_id), SpeechUtility.params);
        // This is null before Host.bindMqtt runs, so the binder comes from the connection callback
        // that Host fires, not from application start.
        assertNull(app.getMqttBinder());
        // assertSame shows the application keeps the exact binder handed to onServiceConnected,
        // not a copy or a wrapper.
        assertSame(Host.bindMqtt(), app.getMqttBinder());
    }

    @Test
    public void launcherLoadsLoginPageWithBothBridges() {
        WebViewActivity page = Host.open(null);
        assertEquals("file:///android_asset/login.html", Host.url(page));
        assertTrue(shadowOf(page.mWebView).getJavascriptInterface("action") instanceof Action);
        assertTrue(shadowOf(page.mWebView).getJavascriptInterface("message") instanceof Message);
        // Unlike home.html in the next test, the launcher page asks for no permissions.
        assertNull(shadowOf(page).getLastRequestedPermission());
        assertFalse(page.mWebView.getSettings().getAllowUniversalAccessFromFileURLs());
        WebViewClient client = shadowOf(page.mWebView).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(page.mWebView, "file:///android_asset/list.html"));
        assertTrue(client.shouldOverrideUrlLoading(page.mWebView, "http://localhost/list.html"));
        // A plain parent-directory path and a percent-encoded one both fall back to login.html, so
        // a path extra cannot load a page outside the assets.
        assertEquals("file:///android_asset/login.html", Host.url(Host.open("../../data/home.html")));
        assertEquals("file:///android_asset/login.html", Host.url(Host.open("%2e%2e/data/home.html")));
    }

    @Test
    public void homePageAsksForMissingPermissionsAndToastsADenial() {
        // RECORD_AUDIO is granted first, which shows the request covers only permissions that are
        // still missing: nine are asked for and this one is left out.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        WebViewActivity page = Host.open("home.html");
        assertEquals("file:///android_asset/home.html", Host.url(page));
        String[] asked = shadowOf(page).getLastRequestedPermission().requestedPermissions;
        List<String> askedList = Arrays.asList(asked);
        assertEquals(9, asked.length);
        assertTrue(askedList.contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertFalse(askedList.contains(Manifest.permission.RECORD_AUDIO));

        // A new int array is all zeros, and zero equals PERMISSION_GRANTED, so this first callback
        // reports every permission as granted and shows no toast.
        int[] results = new int[asked.length];
        page.onRequestPermissionsResult(102, asked, results);
        assertNull(ShadowToast.getTextOfLatestToast());
        // Denying one entry, index 3, is enough to show the toast on the callback with request
        // code 102.
        results[3] = PackageManager.PERMISSION_DENIED;
        page.onRequestPermissionsResult(102, asked, results);
        assertEquals("请打开请求的权限", ShadowToast.getTextOfLatestToast());
    }
}
