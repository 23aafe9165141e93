/*
 * Decides whether a 3DS challenge URL may be opened for an order, given the origin of the page
 * hosting the app. Both must be HTTPS with a host, and the URL may carry no user info.
 */
package ai.galvelin.app;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

final class MasterOpenChallengeUrl {
    private MasterOpenChallengeUrl() {}

    static boolean isAllowed(String orderNo, String challengeUrl, String appOrigin) {
        if (orderNo == null || orderNo.isEmpty() || challengeUrl == null || challengeUrl.isEmpty()) return false;
        try {
            URI url = new URI(challengeUrl);
            URI origin = new URI(appOrigin);
            if (!"https".equalsIgnoreCase(url.getScheme()) || url.getHost() == null || url.getUserInfo() != null) return false;
            if (!"https".equalsIgnoreCase(origin.getScheme()) || origin.getHost() == null) return false;
            // Other HTTPS hosts are accepted; a same-origin URL must be this order's 3DS challenge path.
            if (!url.getHost().equalsIgnoreCase(origin.getHost()) || url.getPort() != origin.getPort()) return true;

            String prefix = "/api/payments/orders/" + encodePath(orderNo) + "/master-open/3ds/";
            // Example: order "A 1" gives prefix /api/payments/orders/A%201/master-open/3ds/. The
            // path needs at least one more character after it and may have no query or fragment.
            return url.getRawPath().startsWith(prefix) && url.getRawPath().length() > prefix.length()
                    && url.getRawQuery() == null && url.getRawFragment() == null;
        } catch (URISyntaxException ignored) {
            return false;
        }
    }

    /**
     * URLEncoder form-encodes a space as +, and a literal + is already %2B by then, so the replace
     * turns only spaces into %20.
     */
    private static String encodePath(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
