/*
 * Exercises ZmdjWebView set up with a lambda page API and a title callback, through its clients
 * and JavaScript interface. It checks that a finish after an error injects nothing, while each
 * clean finish injects the bridge script and then onNativeInit, and that an SSL error cancels the
 * load. It also checks that data travels both ways, including getData2 answers that carry a page
 * request's callbackId as responseId.
 */
package com.ixmenix.utils.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;

import com.ixmenix.utils.Jackson;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZmdjWebViewTest {
    private static final String BRIDGE_CALL = "javascript:ZmdjCom.Bridge.naGetData(";

    /**
     * Reads the message JSON from the last loaded URL, asserting that it is a naGetData call and
     * dropping the closing parenthesis.
     */
    private JsonNode lastMessage(ShadowWebView shadow) {
        String url = shadow.getLastLoadedUrl();
        assertTrue(url.startsWith(BRIDGE_CALL));
        return Jackson.toJsonNode(url.substring(BRIDGE_CALL.length(), url.length() - 1));
    }

    @Test
    public void bridgesThePageAndNative() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ZmdjWebView webView = new ZmdjWebView(activity);
        activity.setContentView(webView);
        final List<String> titles = new ArrayList<>();
        webView.init((wvaObj, data) -> wvaObj.type + ":" + data.get("q").asText(), titles::add);
        ShadowWebView shadow = shadowOf(webView);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        WebViewClient client = webView.getWebViewClient();
        // Runs whatever setup queued on the main looper, so later checks see only tasks queued by
        // the events below.
        looper.idle();

        client.onReceivedError(webView, -2, "down", "http://page/");
        client.onPageFinished(webView, "http://page/");
        looper.idle();
        // A finish that follows an error loads nothing, so no URL has been loaded yet.
        assertNull(shadow.getLastLoadedUrl());
        // A finish with no error before it queues the bridge script and then onNativeInit as two
        // tasks.
        client.onPageFinished(webView, "http://page/");
        looper.runOneTask();
        assertTrue(shadow.getLastLoadedUrl().contains("naGetData: function (msg)"));
        looper.runOneTask();
        assertEquals("javascript:onNativeInit()", shadow.getLastLoadedUrl());
        webView.loadUrl("http://page/");
        client.shouldOverrideUrlLoading(webView, "http://page/next");
        assertEquals("http://page/next", shadow.getLastLoadedUrl());
        // Starting and finishing the next page injects again, so onNativeInit is the last URL.
        client.onPageStarted(webView, "http://page/next", null);
        client.onPageFinished(webView, "http://page/next");
        looper.idle();
        assertEquals("javascript:onNativeInit()", shadow.getLastLoadedUrl());
        client.shouldOverrideUrlLoading(webView, "https://other/");
        assertEquals(Uri.parse("https://other/"), shadowOf(activity).getNextStartedActivity().getData());

        final boolean[] cancelled = new boolean[1];
        // The handler's cancel must be called, so the load is refused on an SSL error.
        client.onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
        webView.getWebChromeClient().onReceivedTitle(webView, "Home");
        assertEquals("Home", titles.get(0));

        ZmdjWebView.NativeJavaScriptInterface page = (ZmdjWebView.NativeJavaScriptInterface) shadow.getJavascriptInterface("ZmdjNaCom");
        assertEquals("ask:hi", page.jsGetData("{\"type\":\"ask\",\"callbackId\":\"\",\"responseId\":\"\",\"data\":{\"q\":\"hi\"}}"));

        final JsonNode[] reply = new JsonNode[1];
        WVAObject wvaObj = new WVAObject();
        wvaObj.type = "push";
        // The callback stores the page's reply for the check after jsGetData.
        webView.getData(wvaObj, Jackson.toJsonNode("{\"n\":1}"), data -> reply[0] = data);
        looper.idle();
        JsonNode msg = lastMessage(shadow);
        assertEquals(1, msg.get("data").get("n").asInt());
        page.jsGetData("{\"type\":\"push\",\"responseId\":\"" + msg.get("callbackId").asText() + "\",\"data\":\"ok\"}");
        assertEquals("ok", reply[0].asText());

        WVAObject request = new WVAObject();
        request.type = "ask";
        request.callbackId = "ZmdjJs_1_1";
        // getData2 answers a page's request: its callbackId becomes the responseId, the message's
        // own callbackId is empty, and the string result is sent as a JSON string.
        webView.getData2(request, "pong", null);
        looper.idle();
        msg = lastMessage(shadow);
        assertEquals("ZmdjJs_1_1", msg.get("responseId").asText());
        assertEquals("", msg.get("callbackId").asText());
        assertTrue(msg.get("data").isTextual());
        assertEquals("pong", msg.get("data").asText());
    }
}
