// Stand-in for Google's credential provider on the device (a sign-in service, not rebuilt here).
// It answers Sign in with Google with the device's first Google account and an unsigned token.
package device;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.ClearCredentialUnknownException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnknownException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executor;

public class GoogleCredentialProviderStandIn implements CredentialProvider {
    private final Context context;

    public GoogleCredentialProviderStandIn(Context context) {
        this.context = context;
    }

    @Override
    public boolean isAvailableOnDevice() {
        // Always true in this stub, whereas Google's provider reports itself available only when
        // Google Play services can serve it.
        return true;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        Account[] accounts = AccountManager.get(this.context).getAccountsByType("com.google");
        for (CredentialOption option : request.getCredentialOptions()) {
            if (!(option instanceof GetSignInWithGoogleOption) || accounts.length == 0) continue;
            try {
                String payload = new JSONObject()
                        .put("aud", ((GetSignInWithGoogleOption) option).getServerClientId())
                        .put("email", accounts[0].name).toString();
                // The payload holds only aud and email, whereas Google's ID tokens also carry
                // claims such as iss, sub and exp.
                String idToken = base64Url("{\"alg\":\"none\"}") + "." + base64Url(payload) + ".";
                GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                        .setId(accounts[0].name).setIdToken(idToken).build();
                executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
                return;
            } catch (JSONException error) {
                throw new IllegalStateException(error);
            }
        }
        executor.execute(() -> callback.onError(new NoCredentialException("No Google account")));
    }

    private static String base64Url(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        // Creating credentials, and clearing state below, always fail in this stub, whereas
        // Google's provider can save credentials and clear credential state.
        executor.execute(() -> callback.onError(new CreateCredentialUnknownException("Not supported")));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onError(new ClearCredentialUnknownException("Not supported")));
    }
}
