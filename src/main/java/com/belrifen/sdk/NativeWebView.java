/*
 * Puts one WebView into the activity's content root and sizes it from a fractional frame. The
 * WebView's page, navigation, back key and crash events are forwarded as named messages to a Unity
 * object through UnitySendMessage. The constructor queues creation on the UI thread, and every
 * later call is queued behind it in order. Once the view is gone, each call finds webView null and
 * does nothing; this happens after a failed create, destroy or renderer loss. Layout is recomputed
 * when the frame changes and whenever the content root changes size.
 */
package com.belrifen.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

// Native Android WebView for the H5 ad surface.
//
// The page gets a `nativeWebView` JavaScript bridge: `nativeWebView.postMessage(text)`
// reaches C# as the "NativeMessage" message on the name passed to the constructor.
//
// All WebView API runs on the activity (UI) thread; every public method marshals
// there.
public class NativeWebView {

    private final Activity activity;
    /**
     * Name of the Unity object that receives every message sent by tell.
     */
    private final String listener;
    private final boolean logConsole;

    /**
     * Null before create runs, after creation failed, and after destroyNow. Every UI-thread action
     * checks it.
     */
    private WebView webView;

    /**
     * The same listener instance is kept so destroyNow can unregister it from the content root.
     */
    private View.OnLayoutChangeListener onLayout;

    // Position and size as fractions (0..1) of the content view, origin top-left.
    private float left = 0f;
    private float top = 0f;
    private float width = 1f;
    private float height = 1f;

    public NativeWebView(Activity activity, String listener, boolean logConsole) {
        this.activity = activity;
        this.listener = listener;
        this.logConsole = logConsole;

        // On the UI thread this runs at once; from another thread it is posted first, so later
        // public calls always see create's result.
        ui(new Runnable() {
            @Override
            public void run() {
                create();
            }
        });
    }

    // --- Public API (any thread) -------------------------------------------

    public void destroy() {
        ui(new Runnable() {
            @Override
            public void run() {
                destroyNow();
            }
        });
    }

    public void evaluate(final String javascript) {
        ui(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.evaluateJavascript(javascript, null);
                }
            }
        });
    }

    public void loadHtml(final String html, final String baseUrl) {
        ui(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
                }
            }
        });
    }

    public void loadUrl(final String url) {
        ui(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.loadUrl(url);
                }
            }
        });
    }

    public void setAlpha(final float alpha) {
        ui(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.setAlpha(alpha);
                }
            }
        });
    }

    public void setFrame(final float left, final float top, final float width, final float height) {
        ui(new Runnable() {
            @Override
            public void run() {
                // The fractions are stored even while webView is null, and every later layout pass
                // reuses them.
                NativeWebView.this.left = left;
                NativeWebView.this.top = top;
                NativeWebView.this.width = width;
                NativeWebView.this.height = height;

                layout();
            }
        });
    }

    public void setPaused(final boolean paused) {
        ui(new Runnable() {
            @Override
            public void run() {
                if (webView == null) {
                    return;
                }

                if (paused) {
                    webView.onPause();
                } else {
                    webView.onResume();
                }
            }
        });
    }

    // Hidden by default; showing brings the view to front and gives it focus.
    public void setVisible(final boolean visible) {
        ui(new Runnable() {
            @Override
            public void run() {
                // Skipping an unchanged state avoids re-running bringToFront and the focus
                // changes.
                if (webView == null || NativeWebView.this.visible == visible) {
                    return;
                }

                NativeWebView.this.visible = visible;
                webView.setVisibility(visible ? View.VISIBLE : View.GONE);

                if (visible) {
                    webView.bringToFront();
                    webView.requestFocus();
                } else {
                    webView.clearFocus();
                    // Hands focus back to the content root so the hidden view does not keep
                    // receiving keys.
                    content().requestFocus();
                }
            }
        });
    }

    /**
     * Starts false to match the GONE visibility set in create.
     */
    private boolean visible = false;

    public void stop() {
        ui(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.stopLoading();
                }
            }
        });
    }

    // False once creating a WebView has failed on this device.
    private static volatile boolean unavailable = false;

    public static boolean isAvailable() {
        return !unavailable;
    }

    // --- Internals ---------------------------------------------------------

    // The activity's content root.
    private ViewGroup content() {
        return activity.findViewById(android.R.id.content);
    }

    private void create() {
        // The System WebView can be missing or broken; a failure here must cost
        // only this surface, not the whole app.
        try {
            // An anonymous subclass is used only to intercept the Back key.
            webView = new WebView(activity) {
                @Override
                public boolean onKeyDown(int keyCode, KeyEvent event) {
                    // Back is consumed here and reported to Unity on key-up.
                    return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
                }

                @Override
                public boolean onKeyUp(int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        tell("NativeBack", "");
                        return true;
                    }

                    return super.onKeyUp(keyCode, event);
                }
            };
        } catch (Throwable error) {
            // Records the failure for every later isAvailable caller and tells Unity that this
            // surface is gone.
            unavailable = true;
            webView = null;
            tell("NativeLost", "");
            return;
        }

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Lets the page start audio or video without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setSupportZoom(false);
        settings.setSupportMultipleWindows(false);

        // Transparent, so the game shows through empty parts of the page.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);

        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);

        webView.setVisibility(View.GONE);                          // shown on demand via setVisible

        // Only methods annotated with @JavascriptInterface are exposed to the page.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void postMessage(String payload) {
                // JavaScript interface methods are invoked on a WebView background thread; tell
                // only forwards the string to Unity.
                tell("NativeMessage", payload);
            }
        }, "nativeWebView");

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                // Returning true suppresses the default console logging.
                return !logConsole;
            }
        });

        webView.setWebViewClient(new Client());

        // Added at 0x0; layout below gives it its real size.
        content().addView(webView, new FrameLayout.LayoutParams(0, 0));

        onLayout = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only size changes matter, because position and size both scale with the parent;
                // for example, a rotation from 1080x1920 to 1920x1080 triggers a relayout.
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    layout();
                }
            }
        };

        content().addOnLayoutChangeListener(onLayout);

        // If the content root is not measured yet, its width and height are 0, so the view stays
        // 0x0 until the layout listener fires.
        layout();
    }

    private void destroyNow() {
        if (webView == null) {
            return;
        }

        // Clearing the field first makes queued calls, and a second destroy, no-ops while teardown
        // proceeds on the local reference.
        WebView view = webView;
        webView = null;

        content().removeOnLayoutChangeListener(onLayout);

        // Detach the bridge and client before tearing it down.
        view.stopLoading();
        view.removeJavascriptInterface("nativeWebView");
        // The default client stops page callbacks from reaching Unity during teardown.
        view.setWebViewClient(new WebViewClient());

        content().removeView(view);
        view.destroy();
    }

    private void layout() {
        if (webView == null) {
            return;
        }

        ViewGroup parent = content();
        int parentWidth = parent.getWidth();
        int parentHeight = parent.getHeight();

        // Example: a parent of 1080x1920 with the frame (0.1, 0.25, 0.8, 0.5) gives an 864x960
        // view at left margin 108 and top margin 480.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            Math.round(parentWidth * width), Math.round(parentHeight * height));

        params.leftMargin = Math.round(parentWidth * left);
        params.topMargin = Math.round(parentHeight * top);

        webView.setLayoutParams(params);
    }

    private void tell(String method, String payload) {
        // Null payloads become the empty string before being sent to Unity.
        UnityPlayer.UnitySendMessage(listener, method, payload == null ? "" : payload);
    }

    private void ui(Runnable action) {
        // runOnUiThread runs the action immediately when already on the UI thread, otherwise it
        // posts it to the UI queue.
        activity.runOnUiThread(action);
    }

    private class Client extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            tell("NativePageStarted", url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            tell("NativePageFinished", url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Subresource failures are ignored; only main-frame failures are reported, as
            // "code|description".
            if (request.isForMainFrame()) {
                tell("NativePageFailed", error.getErrorCode() + "|" + error.getDescription());
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            if (request.isForMainFrame()) {
                // The status code is sent twice, for example "404|HTTP 404".
                tell("NativePageFailed", response.getStatusCode() + "|HTTP " + response.getStatusCode());
            }
        }

        // The renderer can die; drop only this surface and tell the host.
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            tell("NativeLost", "");

            // Returning true tells the WebView the app handled the crash, so the process keeps
            // running with only this view removed.
            destroyNow();
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            // Lowercasing lets "HTTPS" match; a missing scheme becomes "" and falls through to the
            // non-web path.
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();

            // Ordinary web navigation stays inside the WebView.
            if (scheme.equals("http") || scheme.equals("https") ||
                scheme.equals("about") || scheme.equals("data") || scheme.equals("blob")) {
                return false;
            }

            // Other schemes from subframes are blocked.
            if (!request.isForMainFrame()) {
                // Returning true cancels the navigation.
                return true;
            }

            // Anything else (intent:, market:, tel:, mailto:...) is handed to the OS.
            try {
                // NEW_TASK starts the target in its own task; failures such as no matching app are
                // ignored, and true is still returned so the WebView does not try to load the URL
                // itself.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception ignored) {
            }

            return true;
        }

    }

}
