/* Stand-in for the Google ID option of Google's identity library: asks for a Google ID token for a server client id. */
package com.google.android.libraries.identity.googleid;

import androidx.credentials.CredentialOption;

public final class GetGoogleIdOption extends CredentialOption {
    private final String serverClientId;
    private final boolean filterByAuthorizedAccounts;

    private GetGoogleIdOption(String serverClientId, boolean filterByAuthorizedAccounts) {
        this.serverClientId = serverClientId;
        this.filterByAuthorizedAccounts = filterByAuthorizedAccounts;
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

        public Builder setServerClientId(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder setFilterByAuthorizedAccounts(boolean filterByAuthorizedAccounts) {
            this.filterByAuthorizedAccounts = filterByAuthorizedAccounts;
            return this;
        }

        /** The chooser here always picks the first account, so this changes nothing. */
        public Builder setAutoSelectEnabled(boolean autoSelectEnabled) {
            return this;
        }

        public GetGoogleIdOption build() {
            return new GetGoogleIdOption(serverClientId, filterByAuthorizedAccounts);
        }
    }
}
