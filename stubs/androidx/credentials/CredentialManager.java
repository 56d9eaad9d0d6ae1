/*
 * Stand-in for androidx.credentials' CredentialManager with Google's ID token provider: it answers from
 * the Google accounts that the device's AccountManager holds and remembers which accounts signed in to
 * which server client id.
 */
package androidx.credentials;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.CancellationSignal;

import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

public final class CredentialManager {
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    private final Context context;

    private CredentialManager(Context context) {
        this.context = context;
    }

    public static CredentialManager create(Context context) {
        return new CredentialManager(context);
    }

    /**
     * Interactive (not filtered by authorized accounts): the first Google account is chosen and becomes
     * authorized for the server client id. Filtered: only an account authorized before qualifies.
     * The result or error goes to the callback on the given executor.
     */
    public void getCredentialAsync(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
                                   Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        GetGoogleIdOption option = null;
        for (CredentialOption candidate : request.getCredentialOptions()) {
            if (candidate instanceof GetGoogleIdOption) {
                option = (GetGoogleIdOption) candidate;
            }
        }
        if (option == null || option.getServerClientId() == null || option.getServerClientId().trim().isEmpty()) {
            executor.execute(() -> callback.onError(new GetCredentialException("No Google ID option with a server client id")));
            return;
        }

        String clientId = option.getServerClientId();
        SharedPreferences authorized = this.context.getSharedPreferences("credential-manager-authorized", Context.MODE_PRIVATE);
        Set<String> authorizedAccounts = new HashSet<>(authorized.getStringSet(clientId, new HashSet<>()));
        Account chosen = null;
        for (Account account : AccountManager.get(this.context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (chosen == null && (!option.getFilterByAuthorizedAccounts() || authorizedAccounts.contains(account.name))) {
                chosen = account;
            }
        }

        if (chosen == null) {
            GetCredentialException error = option.getFilterByAuthorizedAccounts()
                    ? new GetCredentialException("No authorized Google account for this client")
                    : new GetCredentialCancellationException("No Google account chosen");
            executor.execute(() -> callback.onError(error));
            return;
        }

        authorizedAccounts.add(chosen.name);
        authorized.edit().putStringSet(clientId, authorizedAccounts).apply();
        GoogleIdTokenCredential credential = new GoogleIdTokenCredential(chosen.name, idToken(chosen.name, clientId));
        executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
    }

    /** The ID token: a SHA-256 digest of the account and the server client id, in hex. */
    private static String idToken(String accountName, String clientId) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((accountName + "\n" + clientId).getBytes(StandardCharsets.UTF_8));
            StringBuilder token = new StringBuilder();
            for (byte b : digest) {
                token.append(String.format("%02x", b));
            }
            return token.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
