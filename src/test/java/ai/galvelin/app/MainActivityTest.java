/*
 * Launches the app on Host's device and checks what the activity sets up: both plugins registered
 * on the bridge, dark status-bar icons for a light bar, the WebView's chrome client and its video
 * poster, and a white view that takes the status-bar inset.
 */
package ai.galvelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.WindowCompat;

import org.junit.Test;

public class MainActivityTest extends Host {
    @Test
    public void startsTheBridgeWithBothPluginsUnderALightStatusBar() {
        launch();
        assertNotNull(bridge.getPlugin("NativeGoogleAuth"));
        assertNotNull(bridge.getPlugin("NativeMasterOpenChallenge"));
        assertTrue(WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView())
                .isAppearanceLightStatusBars());

        assertTrue(shadowOf(webView).getWebChromeClient() instanceof GalvelinWebChromeClient);
        // The default poster must be one fully transparent pixel: 1 by 1 px, with alpha 0 at (0,
        // 0).
        Bitmap poster = shadowOf(webView).getWebChromeClient().getDefaultVideoPoster();
        assertEquals(1, poster.getWidth());
        assertEquals(1, poster.getHeight());
        assertEquals(0, Color.alpha(poster.getPixel(0, 0)));

        // With a 63 px top inset, the last child of the content view must be a white strip exactly
        // 63 px tall, so the check relies on that strip being added last.
        statusBar(63);
        ViewGroup content = activity.findViewById(android.R.id.content);
        View top = content.getChildAt(content.getChildCount() - 1);
        assertEquals(63, top.getLayoutParams().height);
        assertEquals(Color.WHITE, ((ColorDrawable) top.getBackground()).getColor());
    }
}
