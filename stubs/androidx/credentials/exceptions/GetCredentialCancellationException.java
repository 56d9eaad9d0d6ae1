/* Stand-in for androidx.credentials' GetCredentialCancellationException: the user backed out of the chooser. */
package androidx.credentials.exceptions;

public class GetCredentialCancellationException extends GetCredentialException {
    public GetCredentialCancellationException(String message) {
        super(message);
    }
}
