package com.zenralix.parallel.service.statusbar.viewer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenralix.doubleagent.service.statusbar.DANotificationListener;
import com.zenralix.doubleagent.service.statusbar.DAStatusBarNotification;
import com.zenralix.doubleagent.service.statusbar.DAStatusBarService;
import com.zenralix.parallel.StatusBarItem;
import com.zenralix.parallel.ads.formats.NativeAd;
import com.zenralix.parallel.service.statusbar.ics.IcsStatusBarItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Lists the clone apps' notifications, newest first, as they are posted and removed, with room for
 * one native ad row; the screen closes when the last row goes.
 */
public class NotificationListFragment extends Fragment {
    List<NativeAd> nativeAds;
    AdItem adItem;
    Adapter adapter;
    NotificationList notificationList;

    private final DANotificationListener listener = new DANotificationListener() {
        @Override
        public void onInitialize(final List<DAStatusBarNotification> notifications) {
            runOnList(new Runnable() {
                @Override
                public void run() {
                    for (DAStatusBarNotification sbn : notifications) {
                        adapter.post(sbn);
                    }
                }
            });
        }

        @Override
        public void onNotificationPosted(final DAStatusBarNotification notification) {
            runOnList(new Runnable() {
                @Override
                public void run() {
                    adapter.post(notification);
                }
            });
        }

        @Override
        public void onNotificationRemoved(final Collection<DAStatusBarNotification> notifications) {
            runOnList(new Runnable() {
                @Override
                public void run() {
                    adapter.remove(notifications);
                    closeWhenEmpty();
                }
            });
        }
    };

    public static NotificationListFragment newInstance() {
        return new NotificationListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.notificationList = new NotificationList(getContext());
        this.notificationList.setLayoutManager(new LinearLayoutManager(getContext()));
        this.adapter = new Adapter();
        this.notificationList.setAdapter(this.adapter);
        DAStatusBarService.getInstance(getContext()).registerListener(this.listener);
        return this.notificationList;
    }

    @Override
    public void onDestroyView() {
        DAStatusBarService.getInstance(getContext()).unregisterListener(this.listener);
        super.onDestroyView();
    }

    private void runOnList(Runnable runnable) {
        if (this.notificationList != null) {
            this.notificationList.post(runnable);
        }
    }

    private void closeWhenEmpty() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        /**
         * Closes the host activity once the notification list has no rows left. Otherwise it does nothing.
         */
        this.notificationList.post(new Runnable() {
            @Override
            public final void run() {
                if (NotificationListFragment.this.adapter.getItemCount() == 0) {
                    activity.finish();
                }
            }
        });
    }

    /** The list view; refresh redraws every row. */
    static final class NotificationList extends RecyclerView {
        NotificationList(Context context) {
            super(context);
        }

        void refresh() {
            getAdapter().notifyDataSetChanged();
        }
    }

    /** The ad row: the ad's title. */
    final class AdItem {
        final NativeAd nativeAd;

        AdItem(NativeAd nativeAd) {
            this.nativeAd = nativeAd;
        }
    }

    /** Rows are StatusBarItems, newest first, then the ad row if there is one. */
    final class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<StatusBarItem> items = new ArrayList<>();
        private AdItem ad;

        void post(DAStatusBarNotification sbn) {
            remove(java.util.Collections.singletonList(sbn));
            IcsStatusBarItem item = (IcsStatusBarItem) StatusBarItem.create(getContext(), notificationList, false);
            item.bind(sbn);
            this.items.add(item);
            java.util.Collections.sort(this.items);
            notifyDataSetChanged();
        }

        void remove(Collection<DAStatusBarNotification> removed) {
            for (DAStatusBarNotification sbn : removed) {
                for (int i = 0; i < this.items.size(); i++) {
                    if (this.items.get(i).matchesNotification(sbn)) {
                        this.items.remove(i);
                        break;
                    }
                }
            }
            notifyDataSetChanged();
        }

        /** Sets the ad row and returns its position. */
        int addItem(AdItem adItem) {
            this.ad = adItem;
            return this.items.size();
        }

        @Override
        public int getItemCount() {
            return this.items.size() + (this.ad == null ? 0 : 1);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new FrameLayout(parent.getContext())) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            FrameLayout frame = (FrameLayout) holder.itemView;
            frame.removeAllViews();
            if (position < this.items.size()) {
                View row = this.items.get(position).getView();
                if (row.getParent() != null) {
                    ((ViewGroup) row.getParent()).removeView(row);
                }
                frame.addView(row);
            } else {
                TextView title = new TextView(frame.getContext());
                title.setText(this.ad.nativeAd.getTitle());
                frame.addView(title);
            }
        }
    }
}
