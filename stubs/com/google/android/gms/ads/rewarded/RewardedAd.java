// Stand-in for Google Mobile Ads' com.google.android.gms.ads.rewarded.RewardedAd. No ad is
// fetched: load() reports, on the main looper, an empty ad whose show() reports shown and then
// dismissed at once and never grants a reward. It reports a load failure (no fill) only after a
// test's RewardedAd.setFailToLoad(true).
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {

    private static boolean failToLoad;

    private FullScreenContentCallback fullScreenContentCallback;

    private RewardedAd() {
    }

    /** Test hook: makes every later load report onAdFailedToLoad (true) or load again (false). */
    public static void setFailToLoad(boolean fail) {
        failToLoad = fail;
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            final RewardedAdLoadCallback loadCallback) {
        final boolean fail = failToLoad;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fail) {
                    loadCallback.onAdFailedToLoad(
                            new LoadAdError(3, "No fill.", "com.google.android.gms.ads"));
                } else {
                    loadCallback.onAdLoaded(new RewardedAd());
                }
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    /** Shows nothing; the user watches no ad, so rewardListener is never called. */
    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        if (fullScreenContentCallback != null) {
            fullScreenContentCallback.onAdShowedFullScreenContent();
            fullScreenContentCallback.onAdDismissedFullScreenContent();
        }
    }
}
