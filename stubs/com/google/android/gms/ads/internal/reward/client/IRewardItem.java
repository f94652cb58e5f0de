// Stand-in for the Google Mobile Ads (play-services-ads) binder interface behind a rewarded
// video's reward; only the two calls the app makes.
package com.google.android.gms.ads.internal.reward.client;

import android.os.IInterface;
import android.os.RemoteException;

public interface IRewardItem extends IInterface {
    String getType() throws RemoteException;

    int getAmount() throws RemoteException;
}
