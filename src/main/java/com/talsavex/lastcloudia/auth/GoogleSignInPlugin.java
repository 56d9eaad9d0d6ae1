/*
 * Bridges a Unity game to Android's Credential Manager to get a Google ID token, in two modes. The
 * interactive path, signIn, lets the user pick any Google account and reports back to Unity with
 * UnitySendMessage: the token on success, an error text on failure. The silent path,
 * getGoogleIdTokenSilently, limits the request to accounts already authorized for the app, may
 * pick one without a prompt, and reports through a Java Callback instead. Both paths start the
 * request on the activity's UI thread. Both get their results on one shared single-thread
 * executor, so result handlers from different requests never run at the same time.
 */
package com.talsavex.lastcloudia.auth;

import android.app.Activity;
import android.util.Log;

import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.unity3d.player.UnityPlayer;
import com.xshield.dc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Unity Android Plugin for Google Sign-In using AndroidX Credentials API
 */
public class GoogleSignInPlugin {

    private static final String TAG = "GoogleSignInPlugin";
    private static final String UNITY_CALLBACK_OBJECT = "GoogleSignInBridge";
    // One thread serves every request's callbacks, so no call leaves an idle thread behind.
    private static final ExecutorService CALLBACK_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Initiates Google Sign-In flow
     */
    public static void signIn(String webClientId) {
        // Without a current activity there is nothing to anchor the credential prompt to, so the
        // failure is reported to Unity at once and no request is started.
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            Log.e(TAG, dc._͎ɍɒ_(-2047539091));
            UnityPlayer.UnitySendMessage(dc._̓ȏƒǑ(1858398689), "OnSignInFailed", dc._̓ȏƒǑ(1858398305));
            return;
        }

        // The request is posted to the UI thread, so signIn returns to its Unity caller before any
        // result exists; the outcome only ever arrives later as a Unity message.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Not filtering by authorized accounts lists every Google account on the
                    // device, and disabling auto-select makes the user choose one explicitly, even
                    // when only one exists.
                    GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
                            .setServerClientId(webClientId)
                            .setFilterByAuthorizedAccounts(false)
                            .setAutoSelectEnabled(false)
                            .build();

                    GetCredentialRequest request = new GetCredentialRequest.Builder()
                            .addCredentialOption(googleIdOption)
                            .build();

                    CredentialManager credentialManager = CredentialManager.create(activity);
                    android.os.CancellationSignal cancellationSignal = new android.os.CancellationSignal();

                    // The callbacks run on CALLBACK_EXECUTOR rather than the UI thread, so
                    // handleSignInResult and handleSignInError execute there, one at a time.
                    credentialManager.getCredentialAsync(
                        activity,
                        request,
                        cancellationSignal,
                        CALLBACK_EXECUTOR,
                        new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                            @Override
                            public void onResult(GetCredentialResponse result) {
                                handleSignInResult(result);
                            }

                            @Override
                            public void onError(GetCredentialException e) {
                                handleSignInError(e);
                            }
                        }
                    );
                } catch (Exception e) {
                    // This catch only covers failures thrown while building or starting the
                    // request on the UI thread; asynchronous failures arrive through onError
                    // instead. The message sent to Unity may be null if the exception has none.
                    Log.e(dc.ʒʔ̔Ɠ(-1396965206), dc._͎ɍɒ_(-2047540227) + e.getMessage(), e);
                    UnityPlayer.UnitySendMessage(dc._̓ȏƒǑ(1858398689), dc.ʒʔ̔Ɠ(-1396965302), e.getMessage());
                }
            }
        });
    }

    /**
     * Handles successful sign-in result
     */
    private static void handleSignInResult(GetCredentialResponse result) {
        // Only a custom credential whose type is the Google ID token type is accepted; any other
        // credential falls through to the "Unexpected credential type" failure below.
        if (result.getCredential() instanceof CustomCredential) {
            CustomCredential credential = (CustomCredential) result.getCredential();
            if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
                GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.getData());
                String idToken = googleIdTokenCredential.getIdToken();

                Log.d(dc.ʒʔ̔Ɠ(-1396965206), dc.ʎɎǒˏ(787796327));
                // The raw ID token is the message argument, so the Unity side receives it as a
                // plain string.
                UnityPlayer.UnitySendMessage(dc._̓ȏƒǑ(1858398689), dc.ʎɎǒˏ(787796031), idToken);
                return;
            }
        }

        Log.e(dc.ʒʔ̔Ɠ(-1396965206), "Unexpected credential type");
        UnityPlayer.UnitySendMessage(dc._̓ȏƒǑ(1858398689), dc.ʒʔ̔Ɠ(-1396965302), "Unexpected credential type");
    }

    /**
     * Handles sign-in errors
     */
    private static void handleSignInError(GetCredentialException e) {
        String errorMessage;
        // A user cancellation is logged at debug level without a stack trace, while every other
        // error is logged as an error with its exception. Both cases send the same failure message
        // to Unity, differing only in the text prefix.
        if (e instanceof GetCredentialCancellationException) {
            errorMessage = dc._̓ȏƒǑ(1858399217) + e.getMessage();
            Log.d(dc.ʒʔ̔Ɠ(-1396965206), dc.ǌƑˎˌ(-159944162));
        } else {
            errorMessage = dc.ǌƑˎˌ(-159943882) + e.getMessage();
            Log.e(dc.ʒʔ̔Ɠ(-1396965206), dc._̓ȏƒǑ(1858398841) + e.getMessage(), e);
        }

        UnityPlayer.UnitySendMessage(dc._̓ȏƒǑ(1858398689), dc.ʒʔ̔Ɠ(-1396965302), errorMessage);
    }

    /**
     * Silent re-authentication - gets ID token without user interaction
     */
    public static void getGoogleIdTokenSilently(String serverClientId, Callback callback) {
        // Unlike signIn, this path never messages Unity; every outcome, including a missing
        // activity, goes to the supplied callback.
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            callback.onFailure(new IllegalStateException(dc._̓ȏƒǑ(1858398305)));
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Restricting the request to previously authorized accounts and enabling
                    // auto-select lets Credential Manager return a token without user input when
                    // an eligible account is found.
                    GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
                            .setServerClientId(serverClientId)
                            .setFilterByAuthorizedAccounts(true)
                            .setAutoSelectEnabled(true)
                            .build();

                    GetCredentialRequest request = new GetCredentialRequest.Builder()
                            .addCredentialOption(googleIdOption)
                            .build();

                    CredentialManager credentialManager = CredentialManager.create(activity);
                    android.os.CancellationSignal cancellationSignal = new android.os.CancellationSignal();

                    credentialManager.getCredentialAsync(
                        activity,
                        request,
                        cancellationSignal,
                        CALLBACK_EXECUTOR,
                        new SilentSignInCallback(callback)
                    );
                } catch (Exception e) {
                    // A synchronous failure reaches the callback on the UI thread, whereas results
                    // and errors from the request arrive on CALLBACK_EXECUTOR, so callers must not
                    // assume a particular thread.
                    callback.onFailure(e);
                }
            }
        });
    }

    /**
     * Callback interface for silent sign-in operations
     */
    public interface Callback {
        /**
         * Receives the Google ID token string taken from the credential.
         */
        void onSuccess(String token);
        void onFailure(Exception e);
    }

    /**
     * Internal callback for silent sign-in
     */
    private static class SilentSignInCallback implements CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
        /**
         * The caller's callback; each response or error this adapter receives is forwarded to
         * exactly one of its methods.
         */
        private final Callback callback;

        SilentSignInCallback(Callback callback) {
            this.callback = callback;
        }

        @Override
        public void onResult(GetCredentialResponse response) {
            // Applies the same credential-type check as handleSignInResult, but reports a mismatch
            // as an exception passed to onFailure.
            if (response.getCredential() instanceof CustomCredential) {
                CustomCredential credential = (CustomCredential) response.getCredential();
                if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
                    GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.getData());
                    String idToken = googleIdTokenCredential.getIdToken();
                    callback.onSuccess(idToken);
                    return;
                }
            }
            callback.onFailure(new Exception(dc.Əˑɓ_(518578528)));
        }

        @Override
        public void onError(GetCredentialException e) {
            // Errors, including cancellation, are passed through unchanged, so the caller can tell
            // them apart by exception type.
            callback.onFailure(e);
        }
    }
}
