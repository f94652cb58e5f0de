/*
 * Holds the state of a drag-up animation for one item of an AppListAdapter: its list position, the
 * offsets dx and dy, the starting image bounds and the current step, one of the STEP constants.
 * The helper methods look up that item's PackageData to toggle its visibility and ask the adapter
 * to redraw.
 */
package com.zenralix.parallel.model;

import android.graphics.Rect;

import com.zenralix.parallel.AppListAdapter;

public class AppDragUpAnimationData {
    public int pos;
    public int dx;
    public int dy;
    public static final int STEP_INIT = 0;
    public static final int STEP_UPDATE_POS = 1;
    public static final int STEP_UPDATE_RUBISH_ANIMATION = 2;

    public Rect originImageRect = new Rect();
    /**
     * Starts at STEP_INIT; moving to later steps is left to the code that owns this object.
     */
    public int animationStep = STEP_INIT;

    public AppDragUpAnimationData(int pos, int dx, int dy, Rect rect) {
        this.pos = pos;
        this.dx = dx;
        this.dy = dy;
        // Keeps the caller's Rect itself, replacing the one made at declaration, so later changes
        // to that Rect show up here.
        originImageRect = rect;
    }

    public void setItemViewVisble(AppListAdapter appListAdapter, boolean visable) {
        // A position with no PackageData is skipped without error.
        PackageData packageData = appListAdapter.getPackageData(pos);
        if (packageData != null) {
            packageData.setItemVisible(visable);
        }
    }

    public void notifyDataSetChanged(AppListAdapter appListAdapter) {
        appListAdapter.notifyDataSetChanged();
    }
}
