/*
 * Plays the Unity game's part on Robolectric: drives NativeWebView as the game's C# would, reads
 * the install referrer, and prints what the surface did and what the game was sent. Its input
 * comes from system properties (url or html with baseUrl, frame, js, message, referrer); see the
 * README for the command.
 */
package com.belrifen.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.android.vending.InstallReferrerService;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);

        // The game's part, in its order.
        NativeWebView surface = new NativeWebView(activity, "WebViewListener", true);
        ShadowWebView engine = shadowOf(findWebView(content));
        // The engine's part: every load succeeds and reports its page events.
        engine.performSuccessfulPageLoadClientCallbacks();

        String[] frame = System.getProperty("frame", "0,0,1,1").split(",");
        surface.setFrame(Float.parseFloat(frame[0]), Float.parseFloat(frame[1]),
            Float.parseFloat(frame[2]), Float.parseFloat(frame[3]));

        if (System.getProperty("html") != null) {
            surface.loadHtml(System.getProperty("html"), System.getProperty("baseUrl"));
        } else {
            surface.loadUrl(System.getProperty("url", "https://example.com/"));
        }

        surface.setVisible(true);

        if (System.getProperty("js") != null) {
            surface.evaluate(System.getProperty("js"));
        }

        // Runs the posted page events and the next frame's layout pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The page's part: a message through the bridge.
        if (System.getProperty("message") != null) {
            Object bridge = engine.getJavascriptInterface("nativeWebView");
            Method postMessage = bridge.getClass().getMethod("postMessage", String.class);
            postMessage.setAccessible(true);
            postMessage.invoke(bridge, System.getProperty("message"));
        }

        WebView view = findWebView(content);
        // Robolectric's WebView keeps no frame of its own, so its size is the measured one.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        System.out.println("content root: " + content.getWidth() + "x" + content.getHeight());
        System.out.println("webview: " + view.getMeasuredWidth() + "x" + view.getMeasuredHeight()
            + " at left " + params.leftMargin + ", top " + params.topMargin
            + (view.getVisibility() == View.VISIBLE ? ", visible" : ", hidden"));
        System.out.println("loaded url: " + engine.getLastLoadedUrl());
        if (engine.getLastLoadDataWithBaseURL() != null) {
            System.out.println("loaded html: " + engine.getLastLoadDataWithBaseURL().data
                + " at base " + engine.getLastLoadDataWithBaseURL().baseUrl);
        }
        System.out.println("evaluated: " + engine.getLastEvaluatedJavascript());

        System.out.println("referrer: " + readReferrer(activity));

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            System.out.println("game received: " + item.msg);
        }
    }

    private static String readReferrer(Activity activity) throws InterruptedException {
        // The Play Store's part: its referrer service, with the referrer recorded for this app.
        Application app = activity.getApplication();
        InstallReferrerService service = new InstallReferrerService();
        if (System.getProperty("referrer") != null) {
            service.record(app.getPackageName(), System.getProperty("referrer"));
        }
        Intent bind = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE")
            .setComponent(new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService"));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service);

        final String[] got = new String[1];
        final boolean[] done = new boolean[1];
        InstallReferrer.read(activity, new InstallReferrer.Done() {
            @Override
            public void with(String referrer) {
                got[0] = referrer;
                done[0] = true;
            }
        });

        // The Binder call runs on a worker thread that posts its answer to the main looper.
        while (!done[0]) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return got[0];
    }

    private static WebView findWebView(ViewGroup content) {
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof WebView) {
                return (WebView) content.getChildAt(i);
            }
        }
        return null;
    }

}
