/*
 * Hosts web pages and runs a two-way JSON message bridge between their JavaScript and native code.
 * init enables JavaScript, exposes NativeJavaScriptInterface to pages as ZmdjNaCom and installs
 * the clients. After each error-free page load, the client injects the asset script ZMDJCom.js and
 * calls onNativeInit(). Native requests go out through getData or getData2 as a
 * type/responseId/callbackId/data object passed to ZmdjCom.Bridge.naGetData, with the callback
 * stored under a fresh callbackId. Messages from JS arrive in jsGetData, which either completes a
 * stored callback by responseId or hands the message to webViewApi.exec and returns its string to
 * the page.
 */
package com.ixmenix.utils.webview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.util.AttributeSet;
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

    /**
     * Receives page titles. It must be set by init before any title arrives, because
     * onReceivedTitle calls it directly.
     */
    private ISetting iSetting;

    private WebViewApi webViewApi;

    /**
     * Pending native-to-JS requests, keyed by generated callbackId. The map is concurrent because
     * jsGetData runs on the WebView's JavaScript bridge thread while getData runs on the caller's
     * thread.
     */
    private Map<String, WebViewCallback> callbackMap;

    /**
     * Sequence part of generated callback ids, reset to 0 by init; the timestamp next to it
     * separates ids from earlier init calls.
     */
    private int count = 0;

    public interface ISetting {
        void setTitle(String title);
    }

    public ZmdjWebView(Context context) {
        super(context);
        mContext = context;
    }

    public ZmdjWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public ZmdjWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    /**
     * Must run before any page loads, since the bridge uses callbackMap and webViewApi and both
     * are set only here.
     */
    public void init(WebViewApi webViewApi, ISetting iSetting) {
        // 初始化
        this.count = 0;
        this.iSetting = iSetting;

        this.webViewApi = webViewApi;
        this.callbackMap = new ConcurrentHashMap<>();
        // 参数设置
        getSettings().setJavaScriptEnabled(true);

        addJavascriptInterface(new NativeJavaScriptInterface(), "ZmdjNaCom");

        // 支持Javascript打开窗口
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // 设置缓存模式 LOAD_CACHE_ONLY---从本地缓存加载页面LOAD_DEFAULT---默认模式
        // LOAD_NO_CACHE---适用于不需要缓存的离线开发
        // LOAD_CACHE_ELSE_NETWORK---只要本地有，无论是否过期，或者no-cache，都使用缓存中的数据
        getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        // 设置是否可以存储(断网时)
        getSettings().setDatabaseEnabled(true);
        // setWebViewClient
        setWebChromeClient(new ScanWebChromeClient());
        setWebViewClient(new ScanWebViewClient());
    }

    class NativeJavaScriptInterface {

        /**
         * 在JS中调用：ZmdjNaCom.jsGetData(dataString);
         * 
         * @param dataString
         */
        @JavascriptInterface
        public String jsGetData(String dataString) {
            // Empty input returns "" without parsing.
            if (TextUtils.isEmpty(dataString)) {
                return "";
            }

            LogUtils.d("zhima_webview", "jsGetData=(" + dataString + ")");
            JsonNode dataNode = Jackson.toJsonNode(dataString);

            // 先拆包
            WVAObject obj = Jackson.toObject(dataNode, WVAObject.class);

            // data stays null when the message has no "data" field, and is passed on as is.
            JsonNode data = null;
            if (dataNode.has("data")) {
                data = dataNode.get("data");
            }

            // 执行过回调
            if (!TextUtils.isEmpty(obj.responseId)) {
                // A non-empty responseId marks a reply to an earlier getData call. The matching
                // callback gets the data node once and is then removed, and "" is returned even
                // when the id is unknown.
                if (callbackMap.containsKey(obj.responseId)) {
                    WebViewCallback iGet = callbackMap.get(obj.responseId);
                    if (iGet != null) {
                        iGet.exec(data);
                    }
                    callbackMap.remove(obj.responseId);
                }
                return "";
            }

            // 如果是其他类型的
            return webViewApi.exec(obj, data);

        }

    }

    public void loadJavaScript(final String url) {
        // WebView calls must happen on the UI thread. Posting lets callers on the bridge thread
        // use this method, and queued scripts run in posting order.
        post(new Runnable() {
            @Override
            public void run() {

                LogUtils.d("zhima_webview", url);

                loadUrl(url);
            }
        });
    }

    class ScanWebViewClient extends WebViewClient {
        private boolean isSuccess = false;
        private boolean isError = false;
        /**
         * Prevents injecting twice for one load: onPageStarted clears it, and the first error-free
         * onPageFinished sets it.
         */
        private boolean isJsNativeDataLoaded = false;
        private int finishedLoadTimes = 0;

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            LogUtils.d("zhima_webview", "页面加载出错=" + description + ";ErrorCode:" + errorCode + ";FailingUrl"
                    + failingUrl);

            isError = true;
            isSuccess = false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            LogUtils.d("zhima_webview", "页面加载开始=" + url);
            isJsNativeDataLoaded = false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            finishedLoadTimes++;

            // Example: start, error, finish skips injection and then clears isError, so the next
            // load can inject again. Start then finish with no error injects ZMDJCom.js and
            // onNativeInit once.
            if (!isError) {
                isSuccess = true;

                if (!isJsNativeDataLoaded) {
                    injectNativeJs();
                    isJsNativeDataLoaded = true;
                }
            }
            isError = false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtils.d("zhima_webview", "shouldOverrideUrlLoading=" + url);
            // 电话和其他站点交给系统打开，原生接口只留给本站页面
            if (url.startsWith("tel:") || (url.startsWith("http") && !TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(String.valueOf(view.getUrl())).getHost()))) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                mContext.startActivity(intent);
            } else {
                view.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {// 证书无效时中止加载
            handler.cancel();
        }

        private void injectNativeJs() {
            // The script goes first, then onNativeInit. Both pass through loadJavaScript's queue,
            // so the call runs after the script.
            String jsData = FileUtils.readFileByAsset(getContext(), "ZMDJCom.js");
            loadJavaScript("javascript:" + jsData);
            LogUtils.d("zhima_webview>>>", "注入js通信脚本");

            loadJavaScript("javascript:onNativeInit()");
            LogUtils.d("zhima_webview>>>", "加载=javascript:onNativeInit()");
        }
    }

    class ScanWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // Forwards each received title to the ISetting given to init.
            iSetting.setTitle(title);
        }
    }

    /**
     * Turns wvaObj into a reply when it carries a callbackId: that id becomes responseId and
     * callbackId is cleared; otherwise both are blanked. wvaObj is changed in place.
     */
    public void getData(WVAObject wvaObj, JsonNode data, WebViewCallback iGet) {
        if (!TextUtils.isEmpty(wvaObj.callbackId)) {
            wvaObj.responseId = wvaObj.callbackId;
            wvaObj.callbackId = "";
        } else {
            wvaObj.callbackId = "";
            wvaObj.responseId = "";
        }

        if (iGet != null) {
            // Example: the third registered call gets "ZmdjCom_3_" plus the current millis. A JS
            // message must carry that id as responseId to reach iGet through jsGetData.
            wvaObj.callbackId = "ZmdjCom_" + (++count) + "_" + System.currentTimeMillis();
            callbackMap.put(wvaObj.callbackId, iGet);
        }

        Map<String, Object> wvaMap = new HashMap<>();
        wvaMap.put("type", wvaObj.type);
        wvaMap.put("responseId", wvaObj.responseId);
        wvaMap.put("callbackId", wvaObj.callbackId);
        wvaMap.put("data", data);

        String dataJson = Jackson.toJson(wvaMap);
        loadJavaScript("javascript:ZmdjCom.Bridge.naGetData(" + dataJson + ")");
    }

    /**
     * Same steps as getData, except data is a String, so it is serialized as a JSON string value
     * rather than as a nested object.
     */
    public void getData2(WVAObject wvaObj, String data, WebViewCallback iGet) {
        if (!TextUtils.isEmpty(wvaObj.callbackId)) {
            wvaObj.responseId = wvaObj.callbackId;
            wvaObj.callbackId = "";
        } else {
            wvaObj.callbackId = "";
            wvaObj.responseId = "";
        }

        if (iGet != null) {
            wvaObj.callbackId = "ZmdjCom_" + (++count) + "_" + System.currentTimeMillis();
            callbackMap.put(wvaObj.callbackId, iGet);
        }

        Map<String, Object> wvaMap = new HashMap<>();
        wvaMap.put("type", wvaObj.type);
        wvaMap.put("responseId", wvaObj.responseId);
        wvaMap.put("callbackId", wvaObj.callbackId);
        wvaMap.put("data", data);

        String dataJson = Jackson.toJson(wvaMap);
        loadJavaScript("javascript:ZmdjCom.Bridge.naGetData(" + dataJson + ")");
    }
}
