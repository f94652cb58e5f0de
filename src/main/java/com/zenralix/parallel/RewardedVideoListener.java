/*
 * Callback interface for rewarded video events; onRewarded passes a RewardItem and
 * onAdFailedToLoad an int error code.
 */
package com.zenralix.parallel;

public interface RewardedVideoListener {
  void onAdLoaded();

  void onAdFailedToLoad(int errorCode);

  void onRewarded(RewardItem reward);

  void onAdOpened();

  void onVideoStarted();

  void onAdClosed();

  void onVideoCompleted();
}
