/*
 * Reacts to an interstitial's full-screen events for MainActivity. It reaches the activity and the
 * record-time flag through the AdLoadCallback that created it. When the ad shows or fails to show,
 * it clears the progress dialog and advances the level scene; on dismissal it only clears the
 * dialog.
 */
package com.rennenia.bubblelevel.activity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

import app.level.InterstitialPrefs;

class AdContentCallback extends FullScreenContentCallback {

    final AdLoadCallback loadCallback;

    AdContentCallback(AdLoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        super.onAdDismissedFullScreenContent();
        if (!loadCallback.activity.isFinishing())
            this.loadCallback.activity.hideProgressDialog();
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {
        super.onAdFailedToShowFullScreenContent(adError);
        if (!loadCallback.activity.isFinishing()) {
            this.loadCallback.activity.hideProgressDialog();
            this.loadCallback.activity.showDefaultScene();
        }
    }

    @Override
    public void onAdShowedFullScreenContent() {
        super.onAdShowedFullScreenContent();

        // Storing the show time here feeds the 120000 ms gap that
        // MainActivity.onSwitchButtonPressed checks before loading the next interstitial.
        if (loadCallback.recordShowTime)
            InterstitialPrefs.setLastInterstitialTime(loadCallback.activity, System.currentTimeMillis());

        if (!loadCallback.activity.isFinishing()) {
            loadCallback.activity.hideProgressDialog();
            loadCallback.activity.showDefaultScene();
        }
    }
}
