package ai.galvelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class NativeGoogleAuthPluginTest extends Host {
    private static final String CLIENT_ID = "{\"serverClientId\":\"123-abc.apps.googleusercontent.com\"}";

    @Before
    public void start() {
        launch();
    }

    private String signIn(String options) throws Exception {
        return answer(call("NativeGoogleAuth", "signInWithGoogle", options));
    }

    @Test
    public void signInReturnsAnIdTokenForTheDevicesGoogleAccount() throws Exception {
        addGoogleAccount("ada@example.com");
        // The regex pulls idToken out of the answer script. The token's second dot-separated part
        // is base64url JSON, so aud must echo the serverClientId that was sent and email must be
        // the first Google account.
        String idToken = signIn(CLIENT_ID).replaceAll(".*\"idToken\":\"([^\"]+)\".*", "$1");
        JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(idToken.split("\\.")[1]),
                StandardCharsets.UTF_8));
        assertEquals("123-abc.apps.googleusercontent.com", payload.getString("aud"));
        assertEquals("ada@example.com", payload.getString("email"));
    }

    @Test
    public void failuresRejectWithTheirCodes() throws Exception {
        assertTrue(signIn(CLIENT_ID).contains("\"code\":\"NATIVE_GOOGLE_UNAVAILABLE\""));
        addGoogleAccount("ada@example.com");
        // Blank: refused before any request, though the account would now answer one.
        assertTrue(signIn("{\"serverClientId\":\"  \"}").contains("\"code\":\"NATIVE_GOOGLE_UNAVAILABLE\""));
        // Once the provider service is gone from the package manager, the same request gives
        // NATIVE_GOOGLE_FAILED instead of NATIVE_GOOGLE_UNAVAILABLE.
        shadowOf(activity.getPackageManager())
                .removeService(new ComponentName(activity.getPackageName(), PROVIDER_SERVICE));
        assertTrue(signIn(CLIENT_ID).contains("\"code\":\"NATIVE_GOOGLE_FAILED\""));
    }
}
