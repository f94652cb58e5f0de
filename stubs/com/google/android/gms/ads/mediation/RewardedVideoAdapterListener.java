// Stand-in for Google Mobile Ads (play-services-ads)
// com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdListener: the listener a
// rewarded-video adapter is initialized with; the app calls none of its members.
package com.google.android.gms.ads.mediation;

public interface RewardedVideoAdapterListener {
}
