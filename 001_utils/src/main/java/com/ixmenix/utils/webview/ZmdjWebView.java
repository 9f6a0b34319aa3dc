/*
 * Extends WebView with a two-way JSON message bridge between native code and page script. init
 * must run first: it enables JavaScript, registers NativeJavaScriptInterface as ZmdjNaCom and
 * installs clients that drive the progress view and title. When a page finishes loading, a bridge
 * script from assets is injected and onNativeInit is called. Native code sends messages with
 * getData, optionally registering a callback under a generated callbackId; the page's reply comes
 * into jsGetData with that id as responseId, runs the callback and removes it, while other page
 * messages go to WebViewApi.
 */
package com.ixmenix.utils.webview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixmenix.utils.FileUtils;
import com.ixmenix.utils.Jackson;
import com.ixmenix.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jackson.JsonNode;

public class ZmdjWebView extends WebView {
	
	private Context mContext;
	private Map<String, WebViewCallback> callbackMap;
	private WebViewApi webViewApi;
	private ISetting iSetting;
	private View progressView;
	/**
	 * Sequence number used in generated callback ids; init resets it to zero.
	 */
	private int count=0;
	
	public interface ISetting{
		public void setTitle(String title);
		public void showErrorTitle();
		public void hideErrorTitle();
	}

	public ZmdjWebView(Context _context) {
		super(_context);
		mContext=_context;
	}

	public ZmdjWebView(Context _context, AttributeSet attrs) {
		super(_context, attrs);
		mContext=_context;
	}

	public ZmdjWebView(Context _context, AttributeSet attrs, int defStyle) {
		super(_context, attrs, defStyle);
		mContext=_context;
	}
	
	/**
	 * Creates a new callback map, so callbacks still pending from an earlier init are dropped.
	 */
	public void init(WebViewApi _webViewApi, ISetting _iSetting, View _progressView){
		count=0;
		iSetting=_iSetting;
		progressView=_progressView;
		webViewApi=_webViewApi;
		callbackMap=new ConcurrentHashMap<String, WebViewCallback>();
		getSettings().setJavaScriptEnabled(true);
		addJavascriptInterface(new NativeJavaScriptInterface(), "ZmdjNaCom");
		getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		getSettings().setDatabaseEnabled(true);
		setWebChromeClient(new ScanWebChromeClient());
		setWebViewClient(new ScanWebViewClient());
	}
	
	/**
	 * Posts to the view's thread because bridge calls from jsGetData arrive on a background thread
	 * and WebView methods must run on the UI thread; posted calls run in the order given.
	 */
	public void loadJavaScript(final String url) {
		post(new Runnable() {
					public void run() {
						LogUtils.d("zhima_webview", url);
						loadUrl(url);
					}
		});
	}
	
	class ScanWebViewClient extends WebViewClient {
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			LogUtils.d("zhima_webview", "页面加载出错=" + description + ";ErrorCode:" + errorCode + ";FailingUrl" + failingUrl);
			if(progressView!=null)progressView.setVisibility(View.GONE);
			if(iSetting!=null)iSetting.showErrorTitle();
		}

		@Override
		public void onPageStarted(WebView view, String url,
				Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			LogUtils.d("zhima_webview", "页面加载开始=" + url);
			if(progressView!=null)progressView.setVisibility(View.VISIBLE);
			if(iSetting!=null)iSetting.hideErrorTitle();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if(progressView!=null)progressView.setVisibility(View.GONE);
			LogUtils.d("zhima_webview", "页面加载完成=" + url);
			//注入js
			String jsData=FileUtils.readFileByAsset(getContext(), "ZMDJCom.js");
			loadJavaScript("javascript:"+jsData);
			LogUtils.d("zhima_webview", "注入js通信脚本");
			//加载代码
			loadJavaScript("javascript:onNativeInit()");
			LogUtils.d("zhima_webview", "加载=javascript:onNativeInit()");
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			LogUtils.d("zhima_webview", "shouldOverrideUrlLoading=" + url);
			//电话和其他站点交给系统打开，原生接口只留给本站页面
			if (url.startsWith("tel:") || (url.startsWith("http") && !TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(String.valueOf(view.getUrl())).getHost()))) {
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
				mContext.startActivity(intent);
			} else {
				view.loadUrl(url);
			}
			return true;
		}

		@Override
		public void onReceivedSslError(WebView view,
				SslErrorHandler handler, SslError error) {
			super.onReceivedSslError(view, handler, error);
		}
	}
	
	class ScanWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			return super.onJsAlert(view, url, message, result);
		}

		@Override
		public boolean onJsConfirm(WebView view,String url, String message, JsResult result) {
			return super.onJsConfirm(view, url, message, result);
		}

		@Override
		public boolean onJsPrompt(WebView view, String url,String message, String defaultValue,JsPromptResult result) {
			return super.onJsPrompt(view, url, message,defaultValue, result);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			if(iSetting!=null)iSetting.setTitle(title);
		}
	}
	
	class NativeJavaScriptInterface {
		@JavascriptInterface
		public String jsGetData(String json) {
			if(TextUtils.isEmpty(json))return "";
			LogUtils.d("zhima_webview", "jsGetData=("+json+")");
			JsonNode node=Jackson.toJsonNode(json);
			WVAObject webParam=Jackson.toObject(node, WVAObject.class);
			JsonNode data=null;
			if(node.has("data")){
				data=node.get("data");
			}
			if(!TextUtils.isEmpty(webParam.responseId)){
				if(callbackMap.containsKey(webParam.responseId)){
					WebViewCallback iwc=callbackMap.get(webParam.responseId);
					if(iwc!=null)iwc.exec(data);
					callbackMap.remove(webParam.responseId);
				}
			} else {
				return webViewApi.exec(webParam, data);
			}
			return "";
		}
	}
	
	/**
	 * If the page sent a callbackId, this call answers it, so that id becomes responseId. With
	 * iWebViewCallback a new id is registered; for example the first call after init uses
	 * ZmdjCom_1_ followed by the current milliseconds. The map is serialized to JSON and passed to
	 * ZmdjCom.Bridge.naGetData.
	 */
	public void getData(WVAObject webParam, JsonNode data, WebViewCallback iWebViewCallback){
		if(!TextUtils.isEmpty(webParam.callbackId)){
			webParam.responseId=webParam.callbackId;
			webParam.callbackId="";
		} else {
			webParam.callbackId="";
			webParam.responseId="";
		}
		if(iWebViewCallback!=null){
			webParam.callbackId="ZmdjCom_"+(++count)+"_"+System.currentTimeMillis();
			callbackMap.put(webParam.callbackId, iWebViewCallback);
		}
		Map<String, Object> map=new HashMap<String, Object>();
		map.put("type", webParam.type);
		map.put("responseId", webParam.responseId);
		map.put("callbackId", webParam.callbackId);
		map.put("data", data);
		loadJavaScript("javascript:ZmdjCom.Bridge.naGetData("+Jackson.toJson(map)+")");
	}
	
}
