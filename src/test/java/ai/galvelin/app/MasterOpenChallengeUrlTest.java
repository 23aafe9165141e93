/*
 * Checks the static rule that decides whether a challenge URL may open for an order, given the
 * app's origin. A same-origin URL must be the order's own master-open/3ds path with one non-empty
 * segment after it and nothing more. Other hosts need only https and no user info, and a blank
 * order or URL is refused.
 */
package ai.galvelin.app;

import static ai.galvelin.app.MasterOpenChallengeUrl.isAllowed;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MasterOpenChallengeUrlTest {
    private static final String APP = "https://localhost";
    private static final String PATH = "https://localhost/api/payments/orders/A1/master-open/3ds/";

    @Test
    public void sameOriginNeedsThisOrdersChallengePathAlone() {
        assertTrue(isAllowed("A1", PATH + "abc", APP));
        assertFalse(isAllowed("A1", PATH, APP));
        assertFalse(isAllowed("A1", PATH + "abc?step=2", APP));
        assertFalse(isAllowed("A1", PATH + "abc#top", APP));
        assertFalse(isAllowed("A2", PATH + "abc", APP));
        // The order number must appear percent-encoded as a single path segment, so "A B/1"
        // becomes A%20B%2F1, while a plus for the space and a raw slash do not match.
        assertTrue(isAllowed("A B/1", "https://localhost/api/payments/orders/A%20B%2F1/master-open/3ds/x", APP));
        assertFalse(isAllowed("A B/1", "https://localhost/api/payments/orders/A+B/1/master-open/3ds/x", APP));
    }

    @Test
    public void otherHttpsHostsPassWithoutUserInfo() {
        assertTrue(isAllowed("A1", "https://acs.example.com/challenge?step=2", APP));
        assertFalse(isAllowed("A1", "https://user@acs.example.com/challenge", APP));
        assertFalse(isAllowed("A1", "http://acs.example.com/challenge", APP));
        // When the app's own origin is plain http, even an https host is refused.
        assertFalse(isAllowed("A1", "https://acs.example.com/challenge", "http://localhost"));
    }

    @Test
    public void missingOrderOrUrlIsRefused() {
        assertFalse(isAllowed(null, PATH + "abc", APP));
        assertFalse(isAllowed("", PATH + "abc", APP));
        assertFalse(isAllowed("A1", null, APP));
        assertFalse(isAllowed("A1", "", APP));
    }
}
