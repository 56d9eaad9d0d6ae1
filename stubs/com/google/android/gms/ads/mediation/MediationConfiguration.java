// Stand-in for the Google Mobile Ads SDK's MediationConfiguration: plain, used as a type only.
package com.google.android.gms.ads.mediation;

public class MediationConfiguration {
}
