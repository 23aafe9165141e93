/*
 * Shows a card-verification challenge page in a separate full-screen WebView laid over the app and
 * reports to JavaScript when it ends. open checks the URL with MasterOpenChallengeUrl against the
 * bridge page's origin, builds the overlay, arms a 15-minute deadline and enables the back
 * handler. close and active let the caller end or query the challenge for one order. Every ending
 * goes through destroyOverlay, and dismiss adds a challengeClosed event with the reason. Fields
 * are read and written on the main thread, and a non-null activeOrderNo marks an open challenge.
 */
package ai.galvelin.app;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.URI;

@CapacitorPlugin(name = "NativeMasterOpenChallenge")
public class NativeMasterOpenChallengePlugin extends Plugin {
    /**
     * 15 × 60 × 1000 = 900,000 ms, computed in int and well within range.
     */
    private static final long CHALLENGE_TIMEOUT_MS = 15 * 60 * 1000;

    private final Handler deadlineHandler = new Handler(Looper.getMainLooper());
    private FrameLayout overlay;
    private WebView challengeWebView;
    private String activeOrderNo;
    private OnBackPressedCallback backCallback;
    private Runnable deadlineTask;
    /**
     * Absolute deadline on the elapsedRealtime clock, which keeps counting during deep sleep; 0
     * when no challenge is timed.
     */
    private long deadlineElapsedRealtime;

    /**
     * Starts the deadline for a newly opened challenge; checkDeadline ignores ticks while
     * activeOrderNo is null.
     */
    private void armDeadline() {
        deadlineElapsedRealtime = SystemClock.elapsedRealtime() + CHALLENGE_TIMEOUT_MS;
        deadlineTask = this::checkDeadline;
        scheduleDeadlineCheck();
    }

    private void scheduleDeadlineCheck() {
        if (deadlineTask == null) return;
        deadlineHandler.removeCallbacks(deadlineTask);
        // postDelayed measures time on a clock that stops in deep sleep, so the delay is
        // recomputed from elapsedRealtime each time and clamped at 0 for a deadline already past.
        long delay = deadlineElapsedRealtime - SystemClock.elapsedRealtime();
        deadlineHandler.postDelayed(deadlineTask, Math.max(0, delay));
    }

    private void checkDeadline() {
        if (activeOrderNo == null || deadlineTask == null) return;
        if (SystemClock.elapsedRealtime() >= deadlineElapsedRealtime) {
            dismiss("timeout");
            return;
        }
        // Not expired yet; check again when the remaining time has passed.
        scheduleDeadlineCheck();
    }

    /**
     * Removing the queued callback first keeps a pending check from firing after the challenge has
     * ended.
     */
    private void clearDeadline() {
        if (deadlineTask != null) deadlineHandler.removeCallbacks(deadlineTask);
        deadlineTask = null;
        deadlineElapsedRealtime = 0;
    }

    @Override
    protected void handleOnResume() {
        // A posted check can run late if the device slept, so resuming re-evaluates the deadline
        // and dismisses with timeout once it has passed.
        getActivity().runOnUiThread(() -> {
            if (activeOrderNo != null && deadlineTask != null) checkDeadline();
        });
    }

    @Override
    public void load() {
        getActivity().runOnUiThread(() -> {
            // Created disabled so the back button behaves normally until a challenge opens; while
            // enabled, back closes the challenge as a user dismissal.
            backCallback = new OnBackPressedCallback(false) {
                @Override
                public void handleOnBackPressed() {
                    dismiss("user");
                }
            };
            getActivity().getOnBackPressedDispatcher().addCallback(getActivity(), backCallback);
        });
    }

    @PluginMethod()
    public void open(PluginCall call) {
        // Missing parameters become empty strings, which isAllowed rejects.
        String orderNo = call.getString("orderNo", "");
        String url = call.getString("url", "");
        getActivity().runOnUiThread(() -> {
            String appOrigin;
            try {
                URI currentApp = new URI(getBridge().getWebView().getUrl());
                appOrigin = currentApp.getScheme() + "://" + currentApp.getAuthority();
            } catch (Exception error) {
                call.reject("Payment app origin is unavailable", "MASTER_OPEN_ORIGIN_UNAVAILABLE");
                return;
            }
            if (!MasterOpenChallengeUrl.isAllowed(orderNo, url, appOrigin)) {
                call.reject("Invalid payment challenge URL", "MASTER_OPEN_CHALLENGE_URL_INVALID");
                return;
            }
            // Only one challenge may be open at a time. A repeat open for the same order resolves
            // as opened without reloading, and a different order is rejected as busy.
            if (activeOrderNo != null) {
                if (!activeOrderNo.equals(orderNo)) {
                    call.reject("Another payment challenge is active", "MASTER_OPEN_CHALLENGE_BUSY");
                } else {
                    JSObject result = new JSObject();
                    result.put("opened", true);
                    call.resolve(result);
                }
                return;
            }
            try {
                FrameLayout content = getActivity().findViewById(android.R.id.content);
                overlay = new FrameLayout(getActivity());
                overlay.setBackgroundColor(Color.WHITE);
                // From API 35 the window draws edge to edge; the padding keeps the challenge and its
                // close button below the status bar and MainActivity's cover.
                ViewCompat.setOnApplyWindowInsetsListener(overlay, (view, insets) -> {
                    view.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.statusBars()).top, 0, 0);
                    return insets;
                });
                challengeWebView = new WebView(getActivity());
                WebSettings settings = challengeWebView.getSettings();
                // Scripts and DOM storage are on for the challenge page; file and content URLs,
                // script-opened windows and mixed HTTP content are off.
                settings.setJavaScriptEnabled(true);
                settings.setDomStorageEnabled(true);
                settings.setAllowFileAccess(false);
                settings.setAllowContentAccess(false);
                settings.setJavaScriptCanOpenWindowsAutomatically(false);
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                CookieManager.getInstance().setAcceptCookie(true);
                // Third-party cookie acceptance is set per WebView, here only for the challenge
                // WebView.
                CookieManager.getInstance().setAcceptThirdPartyCookies(challengeWebView, true);
                CookieManager.getInstance().flush();
                // Bind each callback to the WebView that created it so a stale WebView can never
                // close a newer challenge.
                WebView sessionWebView = challengeWebView;
                sessionWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        // Returning true blocks the navigation. A stale WebView's navigations are
                        // blocked silently, HTTPS ones proceed, and any other scheme ends the
                        // challenge with load_error.
                        if (view != sessionWebView || challengeWebView != sessionWebView) return true;
                        if ("https".equalsIgnoreCase(request.getUrl().getScheme())) return false;
                        dismiss("load_error");
                        return true;
                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        // Only main-frame failures end the challenge; errors in subresources or
                        // iframes are ignored.
                        if (view == sessionWebView && challengeWebView == sessionWebView && request.isForMainFrame()) {
                            dismiss("load_error");
                        }
                    }

                    @Override
                    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse error) {
                        // A status of 400 or more on the main document, such as 404 or 500, ends
                        // the challenge.
                        if (view == sessionWebView && challengeWebView == sessionWebView
                                && request.isForMainFrame() && error.getStatusCode() >= 400) {
                            dismiss("load_error");
                        }
                    }
                });
                overlay.addView(challengeWebView, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                ));
                TextView closeButton = new TextView(getActivity());
                closeButton.setText("✕");
                closeButton.setTextColor(Color.BLACK);
                closeButton.setTextSize(24);
                closeButton.setGravity(Gravity.CENTER);
                closeButton.setContentDescription("Close card verification");
                closeButton.setBackgroundColor(Color.WHITE);
                // 56 by 56 is in pixels and the text size of 24 is in sp. The button sits
                // top-right over the WebView because it is added after it.
                FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(56, 56, Gravity.TOP | Gravity.END);
                overlay.addView(closeButton, closeParams);
                closeButton.setOnClickListener(view -> dismiss("user"));
                content.addView(overlay, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                ));
                // Triggers the listener above so the status-bar padding is applied for the first
                // time.
                ViewCompat.requestApplyInsets(overlay);
                activeOrderNo = orderNo;
                armDeadline();
                backCallback.setEnabled(true);
                challengeWebView.loadUrl(url);
                JSObject result = new JSObject();
                result.put("opened", true);
                call.resolve(result);
            } catch (RuntimeException error) {
                // Removes whatever part of the overlay was already added and clears activeOrderNo,
                // the deadline and the back handler, so a later open starts fresh.
                destroyOverlay();
                call.reject("Payment challenge could not be opened", "MASTER_OPEN_CHALLENGE_OPEN_FAILED", error);
            }
        });
    }

    @PluginMethod()
    public void close(PluginCall call) {
        String orderNo = call.getString("orderNo", "");
        getActivity().runOnUiThread(() -> {
            // Only the active order's challenge is closed; any other orderNo, including empty,
            // gets closed false. This path sends no challengeClosed event, unlike dismiss.
            boolean closed = orderNo.equals(activeOrderNo);
            if (closed) destroyOverlay();
            JSObject result = new JSObject();
            result.put("closed", closed);
            call.resolve(result);
        });
    }

    @PluginMethod()
    public void active(PluginCall call) {
        String orderNo = call.getString("orderNo", "");
        getActivity().runOnUiThread(() -> {
            JSObject result = new JSObject();
            // True only while this order is the active one and its overlay still exists.
            result.put("active", orderNo.equals(activeOrderNo) && overlay != null);
            call.resolve(result);
        });
    }

    /**
     * Shared exit for user, timeout and load_error endings. It returns at once when nothing is
     * open, so several triggers for one challenge send a single event.
     */
    private void dismiss(String reason) {
        if (activeOrderNo == null) return;
        // Copied first because destroyOverlay clears activeOrderNo.
        String orderNo = activeOrderNo;
        destroyOverlay();
        JSObject result = new JSObject();
        result.put("orderNo", orderNo);
        result.put("reason", reason);
        notifyListeners("challengeClosed", result);
    }

    /**
     * Each step checks for null, so teardown can run after a partial open, after dismiss, or twice
     * in a row.
     */
    private void destroyOverlay() {
        clearDeadline();
        if (backCallback != null) backCallback.setEnabled(false);
        activeOrderNo = null;
        if (challengeWebView != null) {
            challengeWebView.stopLoading();
            challengeWebView.loadUrl("about:blank");
            challengeWebView.destroy();
            challengeWebView = null;
        }
        if (overlay != null) {
            // The overlay may never have been attached if open failed early, so the parent can be
            // null.
            ViewGroup parent = (ViewGroup) overlay.getParent();
            if (parent != null) parent.removeView(overlay);
            overlay = null;
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Activity teardown removes any open challenge without emitting challengeClosed.
        destroyOverlay();
        super.handleOnDestroy();
    }
}
