// Stand-in for Google Mobile Ads' com.google.android.gms.ads.MobileAds (the SDK is not served
// here): initialisation does nothing and the version is 0.0.0, as no ads SDK is present.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context) {
    }

    public static VersionInfo getVersion() {
        return new VersionInfo(0, 0, 0);
    }
}
