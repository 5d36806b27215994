// Stand-in for Google Mobile Ads' com.google.android.gms.ads.interstitial.InterstitialAd. No ad is
// fetched: load() reports, on the main looper, an empty ad whose show() reports shown and then
// dismissed at once. It reports a load failure (no fill) only after a test's
// InterstitialAd.setFailToLoad(true).
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd {

    private static boolean failToLoad;

    private FullScreenContentCallback fullScreenContentCallback;

    private InterstitialAd() {
    }

    /** Test hook: makes every later load report onAdFailedToLoad (true) or load again (false). */
    public static void setFailToLoad(boolean fail) {
        failToLoad = fail;
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            final InterstitialAdLoadCallback loadCallback) {
        final boolean fail = failToLoad;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fail) {
                    loadCallback.onAdFailedToLoad(
                            new LoadAdError(3, "No fill.", "com.google.android.gms.ads"));
                } else {
                    loadCallback.onAdLoaded(new InterstitialAd());
                }
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public void show(Activity activity) {
        if (fullScreenContentCallback != null) {
            fullScreenContentCallback.onAdShowedFullScreenContent();
            fullScreenContentCallback.onAdDismissedFullScreenContent();
        }
    }
}
