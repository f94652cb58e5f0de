/*
 * Forwards each broadcast this receiver gets to a delegate receiver that runs under a plugin
 * context. The context and the delegate are looked up on the first broadcast and cached. If either
 * lookup returns null, the receiver latches into a failed state and drops every later broadcast.
 * Before calling the delegate, it hands over its own pending result, so the delegate can finish
 * the broadcast or keep it open.
 */
package com.zenralix.doubleagent.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class BroadcastReceiverDelegate extends BroadcastReceiver {
    private boolean mFailed = false;
    private BroadcastReceiver mDelegate = null;
    private Context mContext = null;

    protected abstract Context getPluginContext();

    protected abstract BroadcastReceiver getDelegate(Context context);

    protected Intent beforeReceive(Intent intent) {
        return intent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mFailed) {
            return;
        }
        if (mContext == null) {
            mContext = getPluginContext();
        }
        if (mContext == null) {
            mFailed = true;
            return;
        }
        if (mDelegate == null) {
            mDelegate = getDelegate(mContext);
        }
        if (mDelegate == null) {
            mFailed = true;
            return;
        }
        // Subclasses may rewrite the intent, or return null to drop this one broadcast without
        // entering the failed state.
        intent = beforeReceive(intent);
        if (intent == null) {
            return;
        }
        PendingResult pendingResult = Reflection.android.content.BroadcastReceiver.getPendingResult.invoke(this);
        Reflection.android.content.BroadcastReceiver.setPendingResult.invoke(mDelegate, pendingResult);
        mDelegate.onReceive(mContext, intent);
        // goAsync clears a receiver's pending result, so a null here means the delegate took the
        // broadcast over. This receiver's result is then cleared too, so the framework does not
        // finish the broadcast on return while the delegate still holds it.
        if(Reflection.android.content.BroadcastReceiver.getPendingResult.invoke(mDelegate) == null) {
            Reflection.android.content.BroadcastReceiver.setPendingResult.invoke(this, (Object) null);
        }
    }
}
