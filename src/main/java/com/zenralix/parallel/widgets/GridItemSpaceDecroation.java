package com.zenralix.parallel.widgets;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws divider lines between the cells of a grid: one under each row but the last, one between
 * neighbouring columns. The grid's width and height, when given, bound the lines; otherwise the
 * list's own size does.
 */
public class GridItemSpaceDecroation extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private final int width;
    private int itemHeight;

    public GridItemSpaceDecroation(Drawable divider) {
        this(0, 0, divider);
    }

    public GridItemSpaceDecroation(int width, int itemHeight, Drawable divider) {
        this.width = width;
        this.itemHeight = itemHeight;
        this.divider = divider;
    }

    public void setItemHeight(int itemHeight) {
        this.itemHeight = itemHeight;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null || !(parent.getLayoutManager() instanceof GridLayoutManager)) {
            return;
        }
        int spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
        int itemCount = parent.getAdapter() == null ? 0 : parent.getAdapter().getItemCount();
        int lastRow = (itemCount - 1) / spanCount;
        int right = width > 0 ? Math.min(width, parent.getWidth()) : parent.getWidth();
        int bottom = itemHeight > 0 ? Math.min(itemHeight, parent.getHeight()) : parent.getHeight();
        int lineWidth = Math.max(1, divider.getIntrinsicWidth());
        int lineHeight = Math.max(1, divider.getIntrinsicHeight());
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || child.getTop() >= bottom) {
                continue;
            }
            if (position / spanCount < lastRow) {
                divider.setBounds(child.getLeft(), child.getBottom() - lineHeight,
                        Math.min(child.getRight(), right), child.getBottom());
                divider.draw(c);
            }
            if (position % spanCount < spanCount - 1 && child.getRight() < right) {
                divider.setBounds(child.getRight() - lineWidth, child.getTop(), child.getRight(),
                        Math.min(child.getBottom(), bottom));
                divider.draw(c);
            }
        }
    }
}
