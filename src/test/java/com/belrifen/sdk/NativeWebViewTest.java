/*
 * Tests NativeWebView through the WebView it adds to the activity's content root, created fresh in
 * create for game object "game". It covers placement from fractional frames, showing and hiding,
 * loading, the JavaScript bridge, navigation rules, the back key, pausing, destroying and renderer
 * loss. Messages to the game are read back from the log under UnityPlayer.TAG as
 * "game.Method(argument)", so received and messages compare whole ordered sequences.
 * StoppableWebView replaces Robolectric's WebView shadow for this class so that stop() can be
 * observed.
 */
package com.belrifen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeWebViewTest.StoppableWebView.class)
public class NativeWebViewTest {

    // Robolectric's WebView ignores stopLoading; this records it.
    @Implements(WebView.class)
    public static class StoppableWebView extends ShadowWebView {
        /**
         * Set by stopLoading and read through Shadow.extract in loadsContentAndReportsThePage.
         */
        boolean stopped;

        @Implementation
        protected void stopLoading() {
            stopped = true;
        }
    }

    private Activity activity;
    private ViewGroup content;
    private NativeWebView surface;
    private WebView view;

    @Before
    public void create() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        content = activity.findViewById(android.R.id.content);
        surface = new NativeWebView(activity, "game", false);
        // Takes the last child of the content root, so it relies on the constructor appending its
        // WebView there.
        view = (WebView) content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void createsAndPlacesTheSurface() {
        assertSame(content, view.getParent());
        // The view starts GONE and only appears after setVisible(true).
        assertEquals(View.GONE, view.getVisibility());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        // The bridge is registered under "nativeWebView"; talksWithThePage calls its postMessage
        // through this same name.
        assertNotNull(shadowOf(view).getJavascriptInterface("nativeWebView"));

        // The arguments are left, top, width and height as fractions of the content root;
        // assertFrame checks them in the same order.
        surface.setFrame(0.1f, 0.25f, 0.8f, 0.5f);
        assertFrame(content.getWidth(), content.getHeight());

        // A rotation swaps the content root's size.
        content.layout(0, 0, 640, 300);
        // No new setFrame call comes between, so this shows the frame is recomputed when the root
        // changes size: 640x300 gives width round(512.0)=512, height 150, left 64 and top 75.
        assertFrame(640, 300);

        surface.setAlpha(0.5f);
        assertEquals(0.5f, view.getAlpha(), 0f);
    }

    /**
     * Each expected value is the fraction from setFrame times the parent size, rounded with
     * Math.round, so 0.8 of 641 expects 513.
     */
    private void assertFrame(int parentWidth, int parentHeight) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals(Math.round(parentWidth * 0.8f), params.width);
        assertEquals(Math.round(parentHeight * 0.5f), params.height);
        assertEquals(Math.round(parentWidth * 0.1f), params.leftMargin);
        assertEquals(Math.round(parentHeight * 0.25f), params.topMargin);
    }

    @Test
    public void showsAndHidesOnlyOnAChange() {
        View sibling = new View(activity);
        content.addView(sibling);

        surface.setVisible(true);
        assertEquals(View.VISIBLE, view.getVisibility());
        // Showing the view also moves it to the end of the child list, drawing it above its
        // siblings.
        assertSame(view, content.getChildAt(content.getChildCount() - 1));

        // The same state again does not bring the view back to front.
        sibling.bringToFront();
        surface.setVisible(true);
        // The sibling stays last, so a repeated setVisible(true) changes nothing, not even the
        // order.
        assertSame(sibling, content.getChildAt(content.getChildCount() - 1));

        surface.setVisible(false);
        assertEquals(View.GONE, view.getVisibility());
        // Hiding also takes focus away from the view.
        assertFalse(view.hasFocus());
    }

    @Test
    public void loadsContentAndReportsThePage() {
        surface.loadUrl("https://example.com/a");
        assertEquals("https://example.com/a", shadowOf(view).getLastLoadedUrl());

        surface.loadHtml("<p>hi</p>", "https://example.com/");
        ShadowWebView.LoadDataWithBaseURL html = shadowOf(view).getLastLoadDataWithBaseURL();
        assertEquals("<p>hi</p>", html.data);
        assertEquals("https://example.com/", html.baseUrl);
        assertEquals("text/html", html.mimeType);

        surface.stop();
        assertTrue(((StoppableWebView) Shadow.extract(view)).stopped);

        WebViewClient client = shadowOf(view).getWebViewClient();
        // The client's callbacks are called directly, and the URL must pass through unchanged into
        // both messages.
        client.onPageStarted(view, "https://example.com/a", null);
        client.onPageFinished(view, "https://example.com/a");
        assertEquals(messages("NativePageStarted(https://example.com/a)",
            "NativePageFinished(https://example.com/a)"), received());
    }

    @Test
    public void reportsOnlyMainFrameErrors() {
        WebViewClient client = shadowOf(view).getWebViewClient();
        // A failed subresource, not for the main frame, must send the game nothing.
        client.onReceivedError(view, request("https://example.com/a.png", false), error(-2, "lookup"));
        assertEquals(messages(), received());

        client.onReceivedError(view, request("https://example.com/", true), error(-2, "lookup"));
        client.onReceivedHttpError(view, request("https://example.com/", true),
            new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        // Failures are sent as "code|description"; for HTTP errors the code is the status and the
        // description is "HTTP " plus it, so 404 gives "404|HTTP 404".
        assertEquals(messages("NativePageFailed(-2|lookup)", "NativePageFailed(404|HTTP 404)"), received());
    }

    @Test
    public void talksWithThePage() throws Exception {
        surface.evaluate("window.go()");
        assertEquals("window.go()", shadowOf(view).getLastEvaluatedJavascript());

        Object bridge = shadowOf(view).getJavascriptInterface("nativeWebView");
        Method postMessage = bridge.getClass().getMethod("postMessage", String.class);
        // The bridge's class need not be public, so the method is made accessible before invoke.
        postMessage.setAccessible(true);
        postMessage.invoke(bridge, "hello");
        // A null message reaches the game as an empty argument.
        postMessage.invoke(bridge, (Object) null);
        assertEquals(messages("NativeMessage(hello)", "NativeMessage()"), received());
    }

    @Test
    public void keepsWebNavigationAndHandsOtherSchemesToTheSystem() {
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Returning false keeps these in the WebView; "HTTPS" in capitals shows the scheme check
        // ignores case.
        for (String url : new String[] {"http://a.test/", "HTTPS://a.test/", "about:blank",
                "data:text/html,hi", "blob:https://a.test/1"}) {
            assertFalse(url, client.shouldOverrideUrlLoading(view, request(url, true)));
        }

        // A sub-frame request for another scheme is cancelled, and nothing is started for it.
        assertTrue(client.shouldOverrideUrlLoading(view, request("market://details?id=x", false)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(view, request("market://details?id=x", true)));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("market://details?id=x"), started.getData());
        // FLAG_ACTIVITY_NEW_TASK must be set on the view intent handed to the system.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // With no app for the scheme, startActivity throws; the navigation is still cancelled.
        shadowOf(activity.getApplication()).checkActivities(true);
        // With checkActivities(true), Robolectric throws when no activity resolves the intent, and
        // the override must still return true.
        assertTrue(client.shouldOverrideUrlLoading(view, request("nohandler:x", true)));
    }

    @Test
    public void consumesBackAndTellsTheGame() {
        // Robolectric's WebView hands no key to the view, so the key events are dispatched to it
        // as the engine would.
        assertTrue(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK).dispatch(view, null, null));
        // Both the down and the up event are consumed, yet the game receives exactly one
        // NativeBack.
        assertTrue(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK).dispatch(view, null, null));
        assertEquals(messages("NativeBack()"), received());
    }

    @Test
    public void pausesAndDestroys() {
        surface.setPaused(true);
        assertTrue(shadowOf(view).wasOnPauseCalled());
        surface.setPaused(false);
        assertTrue(shadowOf(view).wasOnResumeCalled());

        surface.destroy();
        // Destroying removes the view from the content root and calls the WebView's destroy.
        assertNull(view.getParent());
        assertTrue(shadowOf(view).wasDestroyCalled());

        // After destroy, loads and visibility changes are ignored: no URL is recorded and the view
        // stays GONE.
        surface.loadUrl("https://example.com/late");
        surface.setVisible(true);
        assertNull(shadowOf(view).getLastLoadedUrl());
        assertEquals(View.GONE, view.getVisibility());
    }

    @Test
    public void dropsTheSurfaceWhenTheRendererIsGone() {
        // Returning true marks the renderer loss as handled; the surface then detaches its view
        // and tells the game NativeLost.
        assertTrue(shadowOf(view).getWebViewClient().onRenderProcessGone(view, null));
        assertEquals(messages("NativeLost()"), received());
        assertNull(view.getParent());
    }

    private List<String> received() {
        // Idles the main looper first, so any message still queued there is logged before the log
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> received = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            received.add(item.msg);
        }
        return received;
    }

    private static List<String> messages(String... calls) {
        List<String> messages = new ArrayList<String>();
        for (String call : calls) {
            messages.add("game." + call);
        }
        return messages;
    }

    /**
     * Only the URL and the main-frame flag vary; the other request fields are fixed and not
     * examined by the tests shown.
     */
    private static WebResourceRequest request(final String url, final boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static WebResourceError error(final int code, final String description) {
        return new WebResourceError() {
            @Override public int getErrorCode() { return code; }
            @Override public CharSequence getDescription() { return description; }
        };
    }

}
