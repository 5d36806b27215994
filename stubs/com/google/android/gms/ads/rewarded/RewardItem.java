// Stand-in for Google Mobile Ads' com.google.android.gms.ads.rewarded.RewardItem (the reward of a
// rewarded ad; the stand-in never grants one).
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
