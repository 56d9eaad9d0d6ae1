/* Stand-in for androidx.credentials' GetCredentialException: getting a credential failed. */
package androidx.credentials.exceptions;

public class GetCredentialException extends Exception {
    public GetCredentialException(String message) {
        super(message);
    }
}
