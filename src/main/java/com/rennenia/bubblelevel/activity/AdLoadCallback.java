/*
 * Receives the result of an interstitial load started by MainActivity.showInterstitialAd. On
 * success it installs an AdContentCallback that shares this object's activity and flag, then shows
 * the ad at once. On failure, if the app config enables a premium fallback, it opens
 * PremiumActivity with request code 1112, which MainActivity.onActivityResult answers by advancing
 * the scene.
 */
package com.rennenia.bubblelevel.activity;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import app.level.InterstitialPrefs;

class AdLoadCallback extends InterstitialAdLoadCallback {

    final boolean recordShowTime;
    final MainActivity activity;

    AdLoadCallback(MainActivity activity, boolean recordShowTime) {
        this.activity = activity;
        this.recordShowTime = recordShowTime;
    }

    @Override
    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
        super.onAdLoaded(interstitialAd);
        interstitialAd.setFullScreenContentCallback(new AdContentCallback(this));

        interstitialAd.show(activity);
    }

    @Override
    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
        super.onAdFailedToLoad(loadAdError);
        if (activity.getAppConfig() != null && activity.getAppConfig().isPremiumFallbackEnabled()) {
            // The fallback screen counts like a shown interstitial for the two-minute gap, but
            // only when the caller asked for time recording.
            if (recordShowTime)
                InterstitialPrefs.setLastInterstitialTime(activity, System.currentTimeMillis());

            activity.startActivityForResult(new Intent(activity, PremiumActivity.class).
                    putExtra("start_source", 1), 1112);
        }
    }
}
