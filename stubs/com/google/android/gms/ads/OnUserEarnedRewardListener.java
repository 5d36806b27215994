// Stand-in for Google Mobile Ads' com.google.android.gms.ads.OnUserEarnedRewardListener. The
// stand-in rewarded ad never calls it.
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {

    void onUserEarnedReward(RewardItem rewardItem);
}
