/*
 * Handles two broadcasts for the home fragment, each carrying the affected component in
 * EXTRA_COMPONENT_NAME. A task-finished broadcast passes the component's package to
 * onTaskFinished. An activity-resumed broadcast looks up a stored offer description for that
 * package and removes it from the store. Two seconds later, through the fragment's main handler,
 * it passes the description and package to onActivityResumed.
 */
package com.zenralix.parallel;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zenralix.parallel.utility.OfferAppsStore;

final class HomeTaskReceiver extends BroadcastReceiver {
    final HomeFragment home;

    HomeTaskReceiver(HomeFragment homeFragment) {
        this.home = homeFragment;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        ComponentName componentName = intent.getParcelableExtra("EXTRA_COMPONENT_NAME");
        // Any other action, or a broadcast without a component, is ignored.
        if (TextUtils.equals(action, "com.zenralix.parallel.ACTION_ON_TASK_FINISHED")) {
            if (componentName != null) {
                HomeFragment.onTaskFinished(this.home, componentName.getPackageName());
            }
        } else if (TextUtils.equals(action, "com.zenralix.parallel.ACTION_ON_ACTIVITY_RESUMED") && componentName != null) {
            final String packageName = componentName.getPackageName();
            final String offerAppDescription = OfferAppsStore.getInstance().getOfferAppDescription(componentName.getPackageName());
            // A package with no stored description schedules nothing.
            if (TextUtils.isEmpty(offerAppDescription)) return;
            // The entry is removed before the delayed call, so a later resume of the same package
            // finds no description and schedules nothing.
            OfferAppsStore.getInstance().removeOfferAppDescription(packageName);
            // The description was captured in a final local, so the delayed call still receives it
            // after the store entry is gone.
            this.home.mainHandler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    HomeFragment.onActivityResumed(HomeTaskReceiver.this.home, offerAppDescription, packageName);
                }
            }, 2000);
        }
    }
}
