package ai.galvelin.app;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The device under the app, as the start and the tests share it: Robolectric stands in for Android,
 * with a WebView installed, and the web page's part played through Capacitor's MessageHandler.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.RecordingWebView.class, Host.NoServiceWorkers.class})
public abstract class Host {
    /** The device's service that declares the credential provider. */
    protected static final String PROVIDER_SERVICE = "device.CredentialProviderService";
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected Bridge bridge;
    protected WebView webView;
    private int callbackId;

    /** Sets the device up, then starts the app as its launcher does. */
    protected void launch() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.102";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // The device's credential provider is the stand-in of stubs/, not the framework service.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        Context context = RuntimeEnvironment.getApplication();
        ServiceInfo provider = new ServiceInfo();
        provider.packageName = context.getPackageName();
        provider.name = PROVIDER_SERVICE;
        provider.metaData = new Bundle();
        provider.metaData.putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY",
                device.GoogleCredentialProviderStandIn.class.getName());
        shadowOf(context.getPackageManager()).addOrUpdateService(provider);

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = activity.getBridge();
        webView = bridge.getWebView();
        settle();
    }

    /** Gives the device a Google account, as the credential provider stand-in reads them. */
    protected void addGoogleAccount(String name) {
        shadowOf(AccountManager.get(activity)).addAccount(new Account(name, "com.google"));
    }

    /** Every script the bridge has evaluated in the app's WebView, in order. */
    protected List<String> scripts() {
        return ((RecordingWebView) Shadow.extract(webView)).scripts;
    }

    /**
     * Posts what the web page's Capacitor runtime posts for PLUGIN.METHOD and returns the callback
     * id, once the plugin has answered (addListener answers only with its events).
     */
    protected String call(String pluginId, String methodName, String options) throws Exception {
        String id = String.valueOf(++callbackId);
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage(new JSONObject().put("type", "message").put("callbackId", id)
                .put("pluginId", pluginId).put("methodName", methodName)
                .put("options", new JSONObject(options)).toString());
        for (int round = 0; round < 10 && answer(id) == null; round++) settle();
        return id;
    }

    /** The last script sent for callback id. */
    protected String answer(String id) {
        String answer = "\"callbackId\":\"" + id + "\"";
        return scripts().stream().filter(s -> s.contains(answer)).reduce((a, b) -> b).orElse(null);
    }

    /** Lets the bridge's thread and the main looper run what they have queued. */
    protected void settle() {
        for (int round = 0; round < 3; round++) {
            CountDownLatch drained = new CountDownLatch(1);
            bridge.execute(drained::countDown);
            try {
                drained.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** From now on the system gives the window a status-bar inset of px on top. */
    protected void statusBar(int px) {
        View content = activity.findViewById(android.R.id.content);
        ViewCompat.setOnApplyWindowInsetsListener((View) content.getParent(), (view, insets) -> new WindowInsetsCompat.Builder(insets)
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, px, 0, 0)).build());
        ViewCompat.requestApplyInsets(content);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A request of the challenge page, as its WebView hands it to the WebViewClient. */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** The challenge page's answer with an HTTP status. */
    static WebResourceResponse response(int status) {
        return new WebResourceResponse("text/html", "utf-8", status, "Status", null, null);
    }

    /** The challenge overlay's WebView, or null while none shows. */
    protected WebView challenge() {
        return find(activity.findViewById(android.R.id.content));
    }

    /** The challenge WebView's client, as the page's loads reach it. */
    protected WebViewClient client() {
        return shadowOf(challenge()).getWebViewClient();
    }

    /** The overlay's close button, found as a screen reader finds it. */
    protected View closeButton() {
        ArrayList<View> found = new ArrayList<>();
        activity.findViewById(android.R.id.content)
                .findViewsWithText(found, "Close card verification", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    /** A view's top in the window, in px. */
    static int top(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return at[1];
    }

    private WebView find(View view) {
        if (view instanceof WebView && view != webView) return (WebView) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** A WebView that keeps every script evaluated in it. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** Robolectric has no WebView provider; the device's ServiceWorkerController does nothing here. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
