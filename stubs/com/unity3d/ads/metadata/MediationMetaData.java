// Stand-in for the Unity Ads SDK's MediationMetaData: plain, called members only.
package com.unity3d.ads.metadata;

import android.content.Context;

public class MediationMetaData {
    public MediationMetaData(Context context) {
    }

    public boolean set(String key, Object value) {
        return true;
    }

    public void commit() {
    }
}
