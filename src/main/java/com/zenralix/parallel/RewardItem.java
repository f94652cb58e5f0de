/*
 * Reads a reward's type and amount from a wrapped IRewardItem, giving null or 0 when there is no
 * delegate or the call throws RemoteException.
 */
package com.zenralix.parallel;

import android.os.RemoteException;

/**
 *
 * 奖励实体
 */
public final class RewardItem {
  private final com.google.android.gms.ads.internal.reward.client.IRewardItem delegate;

  public final String getType() {
    String type = null;

    if (this.delegate != null) {
      try {
        type = this.delegate.getType();
      } catch (RemoteException e) {
        ;
      }
    }

    return type;
  }

  public final int getAmount() {
    int amount = 0;

    if (this.delegate != null) {
      try {
        amount = this.delegate.getAmount();
      } catch (RemoteException e) {
        ;
      }
    }

    return amount;
  }

  public RewardItem(com.google.android.gms.ads.internal.reward.client.IRewardItem delegate) {
    this.delegate = delegate;
  }
}
