/* Stand-in for androidx.credentials' CredentialManagerCallback: receives a result or an error. */
package androidx.credentials;

public interface CredentialManagerCallback<R, E extends Throwable> {
    void onResult(R result);

    void onError(E e);
}
