/*
 * Drives ZmdjWebView through its WebViewClient, WebChromeClient and the ZmdjNaCom JavaScript
 * interface under Robolectric. It checks that the progress view follows page start and error, and
 * that after a finished load the bridge script and then onNativeInit are injected as two separate
 * main-looper tasks. It also checks that title and error callbacks reach the setting in order and
 * how links are routed. Finally it checks that calls travel both ways, with a reply matched to its
 * call by the callbackId the page echoes back as responseId.
 */
package com.ixmenix.utils.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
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
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZmdjWebViewTest {

	@Test
	public void bridgesThePageAndNative() {
		Activity activity=Robolectric.buildActivity(Activity.class).setup().get();
		ZmdjWebView webView=new ZmdjWebView(activity);
		activity.setContentView(webView);
		View progress=new View(activity);
		final List<String> titles=new ArrayList<String>();
		// The API answers a page call with its type and its q field joined by a colon, so type ask
		// with q hi yields ask:hi.
		webView.init(new WebViewApi() {
			public String exec(WVAObject wvaObj, JsonNode data) {
				return wvaObj.type+":"+data.get("q").asText();
			}
		}, new ZmdjWebView.ISetting() {
			public void setTitle(String title) { titles.add(title); }
			public void showErrorTitle() { titles.add("error"); }
			public void hideErrorTitle() { titles.add("hide"); }
		}, progress);
		ShadowWebView shadow=shadowOf(webView);
		ShadowLooper looper=shadowOf(Looper.getMainLooper());
		WebViewClient client=webView.getWebViewClient();

		client.onPageStarted(webView, "http://page/", null);
		assertEquals(View.VISIBLE, progress.getVisibility());
		// An error hides the progress view even while a load is under way.
		client.onReceivedError(webView, -2, "down", "http://page/");
		assertEquals(View.GONE, progress.getVisibility());
		client.onPageStarted(webView, "http://page/", null);
		// Runs the tasks queued so far, so the two tasks run one at a time below are the ones
		// queued by onPageFinished.
		looper.idle();
		client.onPageFinished(webView, "http://page/");
		assertEquals(View.GONE, progress.getVisibility());
		looper.runOneTask();
		assertTrue(shadow.getLastLoadedUrl().startsWith("javascript:/* The page side of the ZmdjNaCom bridge."));
		assertTrue(shadow.getLastLoadedUrl().contains("naGetData: function (msg)"));
		looper.runOneTask();
		assertEquals("javascript:onNativeInit()", shadow.getLastLoadedUrl());
		webView.getWebChromeClient().onReceivedTitle(webView, "Home");
		// The setting is expected to get hide, error, hide from the load events above and then the
		// title the chrome client received.
		assertEquals(Arrays.asList("hide", "error", "hide", "Home"), titles);

		// A tel: link is consumed rather than loaded and goes to the system as an ACTION_VIEW
		// intent carrying the same URI.
		assertTrue(client.shouldOverrideUrlLoading(webView, "tel:10086"));
		Intent dial=shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, dial.getAction());
		assertEquals(Uri.parse("tel:10086"), dial.getData());
		webView.loadUrl("http://page/");
		client.shouldOverrideUrlLoading(webView, "http://page/next");
		assertEquals("http://page/next", shadow.getLastLoadedUrl());
		client.shouldOverrideUrlLoading(webView, "https://other/");
		assertEquals(Uri.parse("https://other/"), shadowOf(activity).getNextStartedActivity().getData());
		assertEquals("http://page/next", shadow.getLastLoadedUrl());

		ZmdjWebView.NativeJavaScriptInterface page=(ZmdjWebView.NativeJavaScriptInterface) shadow.getJavascriptInterface("ZmdjNaCom");
		// jsGetData answers a page request at once with the API's string.
		assertEquals("ask:hi", page.jsGetData("{\"type\":\"ask\",\"callbackId\":\"\",\"responseId\":\"\",\"data\":{\"q\":\"hi\"}}"));

		final JsonNode[] reply=new JsonNode[1];
		WVAObject wvaObj=new WVAObject();
		wvaObj.type="push";
		// getData queues a main-looper task that loads a javascript: URL calling naGetData with
		// the message JSON, which carries a generated callbackId.
		webView.getData(wvaObj, Jackson.toJsonNode("{\"n\":1}"), new WebViewCallback() {
			public void exec(JsonNode data) { reply[0]=data; }
		});
		looper.runOneTask();
		String url=shadow.getLastLoadedUrl();
		String prefix="javascript:ZmdjCom.Bridge.naGetData(";
		assertTrue(url.startsWith(prefix));
		// Dropping the call prefix and the closing parenthesis leaves the message JSON.
		JsonNode msg=Jackson.toJsonNode(url.substring(prefix.length(), url.length()-1));
		assertEquals("push", msg.get("type").asText());
		assertEquals(1, msg.get("data").get("n").asInt());
		// The page replies by echoing that callbackId as responseId, and the reply's data then
		// reaches the stored callback.
		page.jsGetData("{\"type\":\"push\",\"responseId\":\""+msg.get("callbackId").asText()+"\",\"data\":\"ok\"}");
		assertEquals("ok", reply[0].asText());
	}
}
