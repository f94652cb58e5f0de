/*
 * Draws a drawable divider between consecutive rows of a RecyclerView that uses a
 * LinearLayoutManager, in either orientation. getItemOffsets reserves room before every item
 * except position 0: the drawable's intrinsic height when vertical, or its intrinsic width when
 * horizontal. onDrawOver then paints the drawable for each attached child after the first. Both
 * passes get the orientation from getOrientation2, which throws for any other layout manager. A
 * null drawable turns both passes into no-ops, and the start and end paddings shift the divider's
 * bounds.
 */
package com.zenralix.parallel.sdkui;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public final class DividerItemDecoration2 extends RecyclerView.ItemDecoration {

    /**
     * Insets in pixels, read on every draw pass, so a change shows up at the next redraw.
     */
    private int paddingStart = 0;
    private int paddingEnd = 0;

    private Drawable divider;

    /**
     * Creates a divider {@link RecyclerView.ItemDecoration} that can be used with a
     * {@link android.support.v7.widget.LinearLayoutManager}.
     *
     * @param drawable Drawable that should be used as a divider.
     */
    public DividerItemDecoration2(Drawable drawable) {
        divider = drawable;
    }

    /**
     * Delegates to the one-argument constructor; the byte argument is ignored, so both
     * constructors build the same decoration.
     */
    public DividerItemDecoration2(Drawable drawable, byte unused) {
        this(drawable);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        if (divider == null) {
            return;
        }
        // Position 0 gets no offset, so space is reserved only between rows; a view without an
        // adapter position reports -1 and also gets none.
        if (parent.getChildPosition(view) < 1) {
            return;
        }

        if (getOrientation2(parent) == LinearLayoutManager.VERTICAL) {
            // Only the leading edge is offset, so with a 2px divider each row after the first is
            // pushed 2px further down.
            outRect.top = divider.getIntrinsicHeight();
        } else {
            outRect.left = divider.getIntrinsicWidth();
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            super.onDrawOver(c, parent, state);
            return;
        }

        // Initialization needed to avoid compiler warning
        int left = 0, right = 0, top = 0, bottom = 0, size;
        int orientation = getOrientation2(parent);
        int childCount = parent.getChildCount();

        if (orientation == LinearLayoutManager.VERTICAL) {
            size = divider.getIntrinsicHeight();
            left = parent.getPaddingLeft() + paddingStart;
            right = parent.getWidth() - parent.getPaddingRight() - paddingEnd;
        } else { //horizontal
            size = divider.getIntrinsicWidth();
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();
        }

        // Index 0 is skipped, so n attached children yield n - 1 divider draws.
        for (int i = 1; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            if (orientation == LinearLayoutManager.VERTICAL) {
                // Bounds run from the child's top minus its top margin for size pixels, e.g. top
                // 100, margin 0 and a 2px divider give 100 to 102, spanning the padded width
                // computed above.
                top = child.getTop() - params.topMargin;
                bottom = top + size;
            } else { //horizontal
                // Horizontal bounds start at the child's left minus its margin, with paddingStart
                // added to left and paddingEnd taken from right, e.g. left 200, margin 0, size 2
                // and zero paddings give 200 to 202.
                left = child.getLeft() - params.leftMargin + paddingStart;
                right = left + size - paddingEnd;
            }
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    /**
     * Reads the orientation on every call and throws IllegalStateException when the parent's
     * layout manager is not a LinearLayoutManager, so a wrong setup fails on the first offset or
     * draw pass.
     */
    private static int getOrientation2(RecyclerView parent) {
        if (parent.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
            return layoutManager.getOrientation();
        } else {
            throw new IllegalStateException(
                    "DividerItemDecoration can only be used with a LinearLayoutManager.");
        }
    }

    public void setPaddingStart(int paddingStart) {
        this.paddingStart = paddingStart;
    }

    public void setPaddingEnd(int paddingEnd) {
        this.paddingEnd = paddingEnd;
    }


}
