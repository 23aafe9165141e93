/*
 * Starts the Capacitor bridge activity with the app's two native plugins and installs the custom
 * chrome client on the bridge WebView. On API 35 and later it also keeps a white strip over the
 * status bar whose height follows the status-bar inset.
 */
package ai.galvelin.app;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge that picks them
        // up.
        registerPlugin(NativeGoogleAuthPlugin.class);
        registerPlugin(NativeMasterOpenChallengePlugin.class);
        super.onCreate(savedInstanceState);
        // Set after super.onCreate because the bridge and its WebView exist only from then on.
        bridge.getWebView().setWebChromeClient(new GalvelinWebChromeClient(bridge));

        // Keep status-bar text dark against the light app UI.
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                .setAppearanceLightStatusBars(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Cover the status-bar inset with a white view kept above the WebView.
            FrameLayout content = findViewById(android.R.id.content);
            View statusBarCover = new View(this);
            statusBarCover.setBackgroundColor(Color.WHITE);
            // Height starts at 0 and is set by the insets listener below; requestApplyInsets at
            // the end triggers the first pass.
            FrameLayout.LayoutParams coverParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    0,
                    Gravity.TOP);
            content.addView(statusBarCover, coverParams);
            ViewCompat.setOnApplyWindowInsetsListener(content, (view, insets) -> {
                int top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
                // The layout is updated only when the inset changes; a 63 px top inset gives a 63
                // px cover.
                if (coverParams.height != top) {
                    coverParams.height = top;
                    statusBarCover.setLayoutParams(coverParams);
                }
                // Raised again on each inset pass so views added to content after the cover stay
                // beneath it.
                statusBarCover.bringToFront();
                return insets;
            });
            ViewCompat.requestApplyInsets(content);
        }
    }
}
