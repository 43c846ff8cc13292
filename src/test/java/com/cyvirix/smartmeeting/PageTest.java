/*
 * Drives WebViewActivity's navigation and device features through its action and message bridges.
 * A pushed page is started for result, and its result or pop comes back to the opener as a
 * javascript:action.onresult call. finish restarts the task on a new page, and message_show starts
 * the dialog activity only when there is content. A QR result after control_add is answered as
 * control_add_rsp. The web file chooser runs through onActivityResult, and downloadFile opens a
 * browse intent.
 */
package com.cyvirix.smartmeeting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.widget.TextView;

import com.cyvirix.smartmeeting.staticFile.MessageDialog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PageTest {
    @Test
    public void pushedPageResultAndPopReachTheOpener() {
        WebViewActivity opener = Host.open(null);
        Host.action(opener).push("list.html");
        IntentForResult pushed = shadowOf(opener).getNextStartedActivityForResult();
        // push starts the child page with request code 0.
        assertEquals(0, pushed.requestCode);
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, pushed.intent).setup().get();
        assertEquals("file:///android_asset/list.html", Host.url(page));

        Host.action(page).result("3", "it's");
        assertTrue(page.isFinishing());
        // The child's result code and intent are passed back by hand, as the host would on return.
        shadowOf(opener).receiveResult(pushed.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        // The result's quote is escaped as \' so the JavaScript string literal stays closed, and 3
        // is passed as a number.
        assertEquals("javascript:action.onresult(3, 'it\\'s')", Host.url(opener));

        Host.action(page).pop();
        shadowOf(opener).receiveResult(pushed.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        // pop reports -1 with empty text.
        assertEquals("javascript:action.onresult(-1, '')", Host.url(opener));
    }

    @Test
    public void finishReplacesTheTaskAndStoresLoginTimeOnlyForHome() {
        WebViewActivity login = Host.open(null);
        Host.action(login).finish("list.html");
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals("list.html", next.getStringExtra("path"));
        // NEW_TASK together with CLEAR_TASK replaces the whole back stack with the new page.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        // A new page reads login time 0, so the finish to list.html stored none.
        assertEquals(0, Host.open(null).getLoginTime());

        Host.action(login).finish("home.html");
        assertEquals("home.html", shadowOf(login).getNextStartedActivity().getStringExtra("path"));
        assertTrue(Host.open("home.html").getLoginTime() > 0);
    }

    @Test
    public void messageShowOpensTheDialogOnlyWithContent() {
        WebViewActivity page = Host.open(null);
        Host.message(page).send("{\"typeName\":\"message_show\",\"data\":{\"title\":\"T\"}}");
        // A message with a title but no content starts no dialog.
        assertNull(shadowOf(page).getNextStartedActivity());

        Host.message(page).send("{\"typeName\":\"message_show\",\"data\":{\"title\":\"T\",\"content\":\"C\"}}");
        Intent intent = shadowOf(page).getNextStartedActivity();
        Activity dialog = Robolectric.buildActivity(MessageDialog.MessageDialogActivity.class, intent).setup().get();
        assertEquals("T", dialog.getTitle());
        ViewGroup content = dialog.findViewById(android.R.id.content);
        // The content text is the first child of the dialog's content frame.
        assertEquals("C", ((TextView) content.getChildAt(0)).getText().toString());
    }

    @Test
    public void qrcodeResultReachesThePageAfterATypedMessage() throws Exception {
        WebViewActivity page = Host.open(null);
        Intent qr = new Intent().putExtra("qrcode", "q1");
        // With request code 98345, a QR result sent before control_add, and one without a qrcode
        // extra sent after it, both leave the page at login.html.
        page.onActivityResult(98345, Activity.RESULT_OK, qr);
        Host.message(page).send("{\"typeName\":\"control_add\"}");
        page.onActivityResult(98345, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("file:///android_asset/login.html", Host.url(page));

        // Only this result, which carries qrcode and comes after control_add, is answered, with
        // code 0 and the qrcode under data.
        page.onActivityResult(98345, Activity.RESULT_OK, qr);
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject rsp = Host.lastMessage(page);
        assertEquals("control_add_rsp", rsp.getString("typeName"));
        assertEquals(0, rsp.getInt("code"));
        assertEquals("q1", rsp.getJSONObject("data").getString("qrcode"));
    }

    @Test
    public void fileChooserHandsTheChosenUriOrNullToThePage() {
        // Robolectric has no WebView provider; this one parses a chooser result as Android's does.
        Object statics = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebViewFactoryProvider.Statics.class}, (proxy, method, args) ->
                        (int) args[0] == Activity.RESULT_OK ? new Uri[] {((Intent) args[1]).getData()} : null);
        // Every provider call returns statics, so FileChooserParams.parseResult uses the lambda
        // above: RESULT_OK gives the intent's data as a one-element array, and any other code
        // gives null.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {WebViewFactoryProvider.class},
                (proxy, method, args) -> statics));
        WebViewActivity page = Host.open(null);
        WebChromeClient client = shadowOf(page.mWebView).getWebChromeClient();
        List<Uri[]> chosen = new ArrayList<>();
        ValueCallback<Uri[]> callback = chosen::add;

        assertTrue(client.onShowFileChooser(page.mWebView, callback, new ImageParams()));
        IntentForResult chooser = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(1, chooser.requestCode);
        assertEquals("*/*", chooser.intent.getType());
        assertTrue(chooser.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        Uri uri = Uri.parse("content://files/1");
        page.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(uri));
        assertArrayEquals(new Uri[] {uri}, chosen.get(0));

        client.onShowFileChooser(page.mWebView, callback, new ImageParams());
        page.onActivityResult(1, Activity.RESULT_CANCELED, null);
        // A cancelled choice delivers null to the callback, stored as the second entry.
        assertNull(chosen.get(1));

        // With checkActivities on, starting an intent that no activity resolves fails, so the
        // chooser returns false and shows a toast.
        shadowOf(page.getApplication()).checkActivities(true);
        assertFalse(client.onShowFileChooser(page.mWebView, callback, new ImageParams()));
        assertEquals("您设备上没有可以选择文件的APP", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadFileOpensTheUrlToBrowse() {
        WebViewActivity page = Host.open(null);
        // The URL is opened with a browse intent rather than downloaded in the app.
        Host.message(page).downloadFile("http://localhost/agenda.pdf");
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(Uri.parse("http://localhost/agenda.pdf"), intent.getData());
    }

    /**
     * File chooser parameters asking for images; only the accept types and createIntent return
     * data.
     */
    static class ImageParams extends WebChromeClient.FileChooserParams {
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[] {"image/*"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    }
}
