// Stand-in for Google Mobile Ads' com.google.android.gms.ads.FullScreenContentCallback: the events
// of a full-screen ad. Subclasses override the ones they need.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
