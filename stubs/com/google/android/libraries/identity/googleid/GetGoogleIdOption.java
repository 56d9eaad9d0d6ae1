/* Stand-in for the Google ID option of Google's identity library: asks for a Google ID token for a server client id. */
package com.google.android.libraries.identity.googleid;

import androidx.credentials.CredentialOption;

public final class GetGoogleIdOption extends CredentialOption {
    private final String serverClientId;
    private final boolean filterByAuthorizedAccounts;
    private final boolean autoSelectEnabled;

    private GetGoogleIdOption(String serverClientId, boolean filterByAuthorizedAccounts, boolean autoSelectEnabled) {
        this.serverClientId = serverClientId;
        this.filterByAuthorizedAccounts = filterByAuthorizedAccounts;
        this.autoSelectEnabled = autoSelectEnabled;
    }

    public String getServerClientId() {
        return serverClientId;
    }

    public boolean getFilterByAuthorizedAccounts() {
        return filterByAuthorizedAccounts;
    }

    public static final class Builder {
        private String serverClientId;
        private boolean filterByAuthorizedAccounts = true;
        private boolean autoSelectEnabled;

        public Builder setServerClientId(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder setFilterByAuthorizedAccounts(boolean filterByAuthorizedAccounts) {
            this.filterByAuthorizedAccounts = filterByAuthorizedAccounts;
            return this;
        }

        public Builder setAutoSelectEnabled(boolean autoSelectEnabled) {
            this.autoSelectEnabled = autoSelectEnabled;
            return this;
        }

        public GetGoogleIdOption build() {
            return new GetGoogleIdOption(serverClientId, filterByAuthorizedAccounts, autoSelectEnabled);
        }
    }
}
