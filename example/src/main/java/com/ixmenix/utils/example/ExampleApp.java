/*
 * Runs the library end to end as a JUnit test under Robolectric and prints what it sees: the
 * multi-open checks, a stats upload of six page records, and a page call answered by a greeting
 * API. Sleeps and a latch give the background work of the manager and the stats service time to
 * finish before results are printed or the service is terminated.
 */
package com.ixmenix.utils.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Build;

import com.ixmenix.utils.Jackson;
import com.ixmenix.utils.mutiapp.MutiAppPreventManager;
import com.ixmenix.utils.stat.StatService;
import com.ixmenix.utils.stat.bean.StatDevice;
import com.ixmenix.utils.stat.bean.StatPage;
import com.ixmenix.utils.webview.ZmdjWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The app's part: it hands the library its application, an upload, a page API and a title setting.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();

        MutiAppPreventManager manager = MutiAppPreventManager.getInstance();
        manager.init(application);
        System.out.println("isCloneBody: " + manager.isCloneBody());
        // The installed list is filled in off this thread; half a second lets it arrive before
        // printing, though it may still print null.
        Thread.sleep(500);
        System.out.println("installed multi-open apps: " + manager.getInstalledMutiApp());

        final CountDownLatch uploaded = new CountDownLatch(1);
        StatDevice device = new StatDevice();
        device.model = Build.MODEL;
        // The device and each record are Jackson JSON strings. The upload prints the request body,
        // releases the latch and reports success, so the sent records are deleted.
        StatService statService = new StatService(application, Jackson.toJson(device), pram -> {
            System.out.println("upload: " + pram);
            uploaded.countDown();
            return true;
        });
        // Six records mean the first upload carries the oldest five and the sixth follows in a
        // later batch.
        for (int i = 1; i <= 6; i++) {
            StatPage page = new StatPage();
            page.page = "page" + i;
            statService.add(Jackson.toJson(page));
        }
        statService.start();
        // Waits up to ten seconds for the first upload; a timeout is not treated as a failure.
        uploaded.await(10, TimeUnit.SECONDS);
        Thread.sleep(300); // lets the upload thread delete what it sent before the store closes
        statService.terminate();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ZmdjWebView webView = new ZmdjWebView(activity);
        activity.setContentView(webView);
        // The API greets the request's name field, and titles are printed.
        webView.init((wvaObj, data) -> "hello " + data.get("name").asText(),
                title -> System.out.println("title: " + title));
        // what the page's ZmdjCom.call("greet", {name: "page"}) sends through the interface
        Object bridge = shadowOf(webView).getJavascriptInterface("ZmdjNaCom");
        // The bridge is held as an Object, so jsGetData is looked up and invoked reflectively;
        // setAccessible allows the call even if the declaring class is not public.
        java.lang.reflect.Method jsGetData = bridge.getClass().getMethod("jsGetData", String.class);
        jsGetData.setAccessible(true);
        // With name set to page, the printed answer is hello page.
        System.out.println("page asked greet, native answered: " + jsGetData.invoke(bridge,
                "{\"type\":\"greet\",\"callbackId\":\"\",\"responseId\":\"\",\"data\":{\"name\":\"page\"}}"));
    }
}
