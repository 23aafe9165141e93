/*
 * Exposes a Capacitor method that runs the Android Credential Manager's Sign in with Google flow
 * and resolves the JavaScript call with the Google ID token. The server client ID comes from the
 * caller and is built into a single-option credential request. The callback either resolves with
 * the token or rejects with one of four codes, which separate unavailability, an unusable
 * credential, user cancellation and any other failure.
 */
package ai.galvelin.app;

import android.os.CancellationSignal;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

@CapacitorPlugin(name = "NativeGoogleAuth")
public class NativeGoogleAuthPlugin extends Plugin {
    @PluginMethod
    public void signInWithGoogle(PluginCall call) {
        // A missing or blank serverClientId falls back to empty and is rejected before any sign-in
        // UI is shown.
        String serverClientId = call.getString("serverClientId", "").trim();
        if (serverClientId.isEmpty()) {
            call.reject("Google server client ID is missing", "NATIVE_GOOGLE_UNAVAILABLE");
            return;
        }

        GetSignInWithGoogleOption option = new GetSignInWithGoogleOption.Builder(serverClientId).build();
        GetCredentialRequest request = new GetCredentialRequest.Builder().addCredentialOption(option).build();
        // Results are delivered on the activity's main executor, so both callbacks run on the UI
        // thread.
        CredentialManager.create(getActivity()).getCredentialAsync(
                getActivity(),
                request,
                new CancellationSignal(),
                getActivity().getMainExecutor(),
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse response) {
                        Credential credential = response.getCredential();
                        // Only a custom credential whose type is the Google ID token type can be
                        // read as a GoogleIdTokenCredential; anything else is rejected with the
                        // invalid-credential code.
                        if (!(credential instanceof CustomCredential)
                                || !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                                        .equals(credential.getType())) {
                            call.reject("Unsupported Google credential", "NATIVE_GOOGLE_CREDENTIAL_INVALID");
                            return;
                        }
                        try {
                            // Parsing failures that surface as runtime exceptions are rejected
                            // with the same invalid-credential code as an unsupported type.
                            GoogleIdTokenCredential googleCredential = GoogleIdTokenCredential.createFrom(
                                    credential.getData());
                            JSObject result = new JSObject();
                            result.put("idToken", googleCredential.getIdToken());
                            call.resolve(result);
                        } catch (RuntimeException error) {
                            call.reject("Google credential could not be parsed", "NATIVE_GOOGLE_CREDENTIAL_INVALID", error);
                        }
                    }

                    @Override
                    public void onError(GetCredentialException error) {
                        if (error instanceof GetCredentialCancellationException) {
                            call.reject("Google sign-in was cancelled", "NATIVE_GOOGLE_CANCELLED", error);
                        } else if (error instanceof NoCredentialException) {
                            call.reject("Google Credential Manager is unavailable", "NATIVE_GOOGLE_UNAVAILABLE", error);
                        } else {
                            call.reject("Google sign-in failed", "NATIVE_GOOGLE_FAILED", error);
                        }
                    }
                });
    }
}
