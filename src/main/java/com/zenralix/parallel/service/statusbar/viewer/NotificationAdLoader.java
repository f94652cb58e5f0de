/*
 * Receives native ad results for the notification list and inserts the first ad as a list row. It
 * writes straight into the fragment's nativeAds, adItem, adapter and notificationList fields, so
 * the fragment must have built its adapter and list before loading finishes. The nested classes
 * are item-touch drawing strategies: one hides the picked view and paints it on the canvas itself,
 * one moves it by translation, and one also lifts its elevation above its siblings while it is
 * active.
 */
package com.zenralix.parallel.service.statusbar.viewer;

import android.graphics.Canvas;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchUIUtil;
import android.view.View;

import com.zenralix.parallel.R;
import com.zenralix.parallel.ads.AdError2;
import com.zenralix.parallel.ads.AdLoadCallback;
import com.zenralix.parallel.ads.formats.NativeAd;
import com.zenralix.parallel.AdManager.AdPolicy;

import java.util.List;

final class NotificationAdLoader implements AdLoadCallback {
    private NotificationListFragment fragment;

    NotificationAdLoader(NotificationListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onLoaded2(List<NativeAd> list) {
        // A null or empty result returns early and leaves the fragment untouched.
        if (list == null || list.size() <= 0) {
            return;
        }
        this.fragment.nativeAds = list;
        NativeAd nativeAd = this.fragment.nativeAds.get(0);
        this.fragment.adItem = this.fragment.new AdItem(nativeAd);
        // Only the first ad gets a row, while the whole list is kept on the fragment and passed to
        // AdPolicy. The adapter returns the new row's id, which is stored as text in the ad's
        // extras under "rowId" after the list is redrawn.
        int rowId = this.fragment.adapter.addItem(this.fragment.adItem);
        this.fragment.notificationList.refresh();
        nativeAd.getExtras().putString("rowId", String.valueOf(rowId));
        AdPolicy.onAdsLoaded(this.fragment.getActivity(), list);
    }

    /**
     * Errors delivered here leave the list unchanged.
     */
    @Override
    public final void onClick2(AdError2 adError2) {
    }

    static final class ChildDrawTouchUi implements ItemTouchUIUtil {
        /**
         * Paints the child shifted by the given offsets between save and restore, so the
         * translation does not carry into later drawing on the same canvas.
         */
        private static void drawChild(Canvas canvas, RecyclerView recyclerView, View view, float f, float f2) {
            canvas.save();
            canvas.translate(f, f2);
            recyclerView.drawChild(canvas, view, 0);
            canvas.restore();
        }

        @Override
        public final void clearView(View view) {
            view.setVisibility(0);
        }

        @Override
        public final void onSelected(View view) {
            // The picked view is made invisible (4) and painted by drawChild instead; clearView
            // makes it visible (0) again.
            view.setVisibility(4);
        }

        @Override
        public final void onDraw(Canvas canvas, RecyclerView recyclerView, View view, float f, float f2, int i, boolean z) {
            // Action state 2 is ItemTouchHelper's drag state. A dragged view is painted in
            // onDrawOver so it lands above the other rows, and any other state paints it here.
            if (i != 2) {
                drawChild(canvas, recyclerView, view, f, f2);
            }
        }

        @Override
        public final void onDrawOver(Canvas canvas, RecyclerView recyclerView, View view, float f, float f2, int i, boolean z) {
            if (i == 2) {
                drawChild(canvas, recyclerView, view, f, f2);
            }
        }
    }

    static class DefaultItemTouchUi implements ItemTouchUIUtil {
        @Override
        public void clearView(View view) {
            // Resets the offsets set in onDraw, so the view is back at rest once the gesture ends.
            ViewCompat.setTranslationX(view, 0.0f);
            ViewCompat.setTranslationY(view, 0.0f);
        }

        @Override
        public void onSelected(View view) {
        }

        @Override
        public void onDraw(Canvas canvas, RecyclerView recyclerView, View view, float f, float f2, int i, boolean z) {
            ViewCompat.setTranslationX(view, f);
            ViewCompat.setTranslationY(view, f2);
        }

        @Override
        public void onDrawOver(Canvas canvas, RecyclerView recyclerView, View view, float f, float f2, int i, boolean z) {
        }
    }

    static final class ElevationItemTouchUi extends DefaultItemTouchUi {
        @Override
        public final void onDraw(Canvas canvas, RecyclerView recyclerView, View view, float f, float f2, int i, boolean z) {
            // While the view is active and no earlier elevation is stored in its tag, the current
            // elevation is saved and the view is raised one above the highest sibling. For
            // example, siblings at 2 and 4 give 5. The tag check keeps the first saved value from
            // being overwritten on later frames.
            if (z) {
                Object tag = view.getTag(R.id.item_touch_helper_previous_elevation);
                if (tag == null) {
                    tag = Float.valueOf(ViewCompat.getElevation(view));
                    float f3 = 0.0f;
                    int childCount = recyclerView.getChildCount();
                    for (int i2 = 0; i2 < childCount; i2++) {
                        View childAt = recyclerView.getChildAt(i2);
                        if (childAt != view) {
                            float p = ViewCompat.getElevation(childAt);
                            if (p > f3) {
                                f3 = p;
                            }
                        }
                    }
                    ViewCompat.setElevation(view, f3 + 1.0f);
                    view.setTag(R.id.item_touch_helper_previous_elevation, tag);
                }
            }
            super.onDraw(canvas, recyclerView, view, f, f2, i, z);
        }

        @Override
        public final void clearView(View view) {
            // Restores the saved elevation only when the tag holds a Float. It then clears the tag
            // so the next gesture saves afresh.
            Object tag = view.getTag(R.id.item_touch_helper_previous_elevation);
            if (tag != null && (tag instanceof Float)) {
                ViewCompat.setElevation(view, ((Float) tag).floatValue());
            }
            view.setTag(R.id.item_touch_helper_previous_elevation, null);
            super.clearView(view);
        }
    }
}
