/*
 * Supplies the bridge WebView's chrome client, swapping the default video poster for one
 * transparent pixel so video elements show no placeholder image before playback.
 */
package ai.galvelin.app;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

final class GalvelinWebChromeClient extends BridgeWebChromeClient {
    private final Bitmap transparentVideoPoster;

    GalvelinWebChromeClient(Bridge bridge) {
        super(bridge);
        // Built once in the constructor and returned on every poster request.
        transparentVideoPoster = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        transparentVideoPoster.eraseColor(Color.TRANSPARENT);
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        // Replace the default video poster with a transparent 1x1 bitmap.
        return transparentVideoPoster;
    }
}
