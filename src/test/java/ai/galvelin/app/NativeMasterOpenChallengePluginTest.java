/*
 * Exercises the NativeMasterOpenChallenge plugin end to end on Host's device. open puts a second
 * WebView in an overlay above the app, and active and close query or remove that overlay by order
 * number. The overlay also closes itself on its close button, on back, on a fifteen-minute timer
 * and on main-frame load failures. Each test first launches the app and registers a
 * challengeClosed listener, so that closedReasons can read the events the page receives.
 */
package ai.galvelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

public class NativeMasterOpenChallengePluginTest extends Host {
    private static final String ACS = "https://acs.example.com/challenge";
    /**
     * The callback id of the challengeClosed listener; event scripts are recognised by carrying
     * this id.
     */
    private String listener;

    @Before
    public void start() throws Exception {
        launch();
        listener = call("NativeMasterOpenChallenge", "addListener", "{\"eventName\":\"challengeClosed\"}");
    }

    private String send(String method, String orderNo, String url) throws Exception {
        return answer(call("NativeMasterOpenChallenge", method,
                new JSONObject().put("orderNo", orderNo).put("url", url).toString()));
    }

    /** The reasons of the challengeClosed events that reached the web page's listener. */
    private List<String> closedReasons() {
        return scripts().stream().filter(s -> s.contains("\"callbackId\":\"" + listener + "\""))
                .map(s -> s.replaceAll(".*\"orderNo\":\"A1\",\"reason\":\"(\\w+)\".*", "$1")).collect(Collectors.toList());
    }

    @Test
    public void openShowsTheChallengeInAWhiteFullScreenOverlayBelowTheStatusBar() throws Exception {
        statusBar(63);
        assertTrue(send("open", "A1", ACS).contains("\"data\":{\"opened\":true}"));
        assertEquals(ACS, shadowOf(challenge()).getLastLoadedUrl());
        View overlay = (View) challenge().getParent();
        assertEquals(Color.WHITE, ((ColorDrawable) overlay.getBackground()).getColor());
        // A height of -1 is MATCH_PARENT, so the overlay fills the content view, while the close
        // button starts 63 px down, below the inset set first.
        assertEquals(-1, overlay.getLayoutParams().height);
        assertEquals("✕", ((TextView) closeButton()).getText().toString());
        assertSame(overlay, closeButton().getParent());
        assertEquals(63, top(closeButton()));
        // An http URL is refused even while an overlay is already open for the same order.
        assertTrue(send("open", "A1", "http://acs.example.com/challenge").contains("MASTER_OPEN_CHALLENGE_URL_INVALID"));
    }

    @Test
    public void activeAndCloseFollowTheOrdersOverlayWithoutAnEvent() throws Exception {
        send("open", "A1", ACS);
        assertTrue(send("active", "A1", null).contains("\"active\":true"));
        assertTrue(send("active", "B2", null).contains("\"active\":false"));
        // Asking about or closing another order leaves A1's overlay in place, and a close
        // requested by the page sends no challengeClosed event, so the list stays empty.
        assertTrue(send("close", "B2", null).contains("\"closed\":false"));
        assertNotNull(challenge());
        assertTrue(send("close", "A1", null).contains("\"closed\":true"));
        assertNull(challenge());
        assertTrue(send("active", "A1", null).contains("\"active\":false"));
        assertEquals(List.of(), closedReasons());
    }

    @Test
    public void reopeningKeepsThePageAndAnotherOrderIsBusy() throws Exception {
        send("open", "A1", ACS);
        WebView page = challenge();
        // Opening the same order again answers opened: true, but it keeps the existing WebView and
        // does not load the new URL.
        assertTrue(send("open", "A1", ACS + "/again").contains("\"opened\":true"));
        assertSame(page, challenge());
        assertEquals(ACS, shadowOf(page).getLastLoadedUrl());
        // A second order is refused as busy while A1's overlay shows, and A1's page stays.
        assertTrue(send("open", "B2", ACS).contains("MASTER_OPEN_CHALLENGE_BUSY"));
        assertSame(page, challenge());
    }

    @Test
    public void eachCloseReasonIsSentOnceAndBackThenGoesToTheApp() throws Exception {
        Runnable[] closers = {
            () -> closeButton().performClick(),
            () -> activity.getOnBackPressedDispatcher().onBackPressed(),
            () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15)),
            () -> client().shouldOverrideUrlLoading(challenge(), request("intent://pay", true)),
            () -> client().onReceivedError(challenge(), request(ACS, true), null),
            () -> client().onReceivedHttpError(challenge(), request(ACS, true), response(400)),
        };
        for (Runnable closer : closers) {
            send("open", "A1", ACS);
            WebView page = challenge();
            closer.run();
            // Later triggers from the closed page send nothing more.
            shadowOf(page).getWebViewClient().onReceivedError(page, request(ACS, true), null);
            settle();
            assertNull(challenge());
        }
        assertEquals(List.of("user", "user", "timeout", "load_error", "load_error", "load_error"), closedReasons());
        // With no overlay left, back reaches the activity and finishes it, and no seventh event is
        // sent.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(6, closedReasons().size());
    }

    @Test
    public void noTimeoutBeforeFifteenMinutesNorOnAnEarlyResume() throws Exception {
        send("open", "A1", ACS);
        // One second short of fifteen minutes, a pause and resume must not close the challenge or
        // restart its timer, since the single second that remains still fires the timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15).minusSeconds(1));
        controller.pause().resume();
        settle();
        assertTrue(send("active", "A1", null).contains("\"active\":true"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
        assertEquals(List.of("timeout"), closedReasons());
    }

    @Test
    public void subresourceErrorsAndHttpNavigationInPlaceKeepTheChallenge() throws Exception {
        send("open", "A1", ACS);
        // Failures of subresources (not main frame) are ignored. An https main-frame navigation
        // returns false, so it loads in place inside the challenge WebView.
        client().onReceivedError(challenge(), request(ACS + ".css", false), null);
        client().onReceivedHttpError(challenge(), request(ACS + ".png", false), response(404));
        assertEquals(false, client().shouldOverrideUrlLoading(challenge(), request(ACS + "/step2", true)));
        settle();
        assertNotNull(challenge());
        assertEquals(List.of(), closedReasons());
    }

    @Test
    public void destroyingTheActivityRemovesTheOverlay() throws Exception {
        send("open", "A1", ACS);
        // Finishing and destroying the activity must take the overlay out of the content view.
        activity.finish();
        controller.pause().stop().destroy();
        assertNull(challenge());
    }
}
