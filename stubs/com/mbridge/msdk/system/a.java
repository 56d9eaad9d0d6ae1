// Stand-in for the Mintegral SDK's privacy-settings interface (named "a" there): plain, called members only.
package com.mbridge.msdk.system;

import android.content.Context;

public interface a {
    void setCoppaStatus(Context context, boolean isChild);

    void setConsentStatus(Context context, int status);
}
