/*
 * Holds the views of one list cell and gives it scale and fade feedback. Clicks on the whole item
 * are passed to an OnListItemClickListener together with the adapter and the adapter position. The
 * action and drag callbacks all come down to three moves: growing to 110% (success and drag
 * start), restoring full background and title opacity (failure and drag end), and shrinking back
 * to 100% (resetDragState).
 */
package com.zenralix.parallel;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenralix.parallel.widgets.MarqueeTextView;
import com.zenralix.parallel.widgets.OnListItemClickListener;
import com.zenralix.parallel.widgets.ParallelIconView;

public final class ListItemViewHolder extends RecyclerView.ViewHolder implements ActionCallback, DraggableHolder, View.OnClickListener {

	public ParallelIconView iconView;
	public MarqueeTextView titleView;
	public ImageView imageView;

	public TextView badgeView;
	public ViewGroup badgeContainer;

	public TextView summaryView;
	public LinearLayout container;

    private Interpolator interpolator;
    private OnListItemClickListener clickListener;
    public RecyclerView.Adapter adapter;

	/**
	 * The click listener is set on the item view before the child views are looked up, so the
	 * whole cell is clickable whatever its layout holds.
	 */
	public ListItemViewHolder(View itemView, RecyclerView.Adapter adapter, OnListItemClickListener clickListener) {
		super(itemView);
        this.adapter = adapter;
        this.clickListener = clickListener;
        itemView.setOnClickListener(this);

		iconView = (ParallelIconView) itemView.findViewById(R.id.iconview_cell);
		titleView = (MarqueeTextView) itemView.findViewById(R.id.textview_title);
		imageView = (ImageView) itemView.findViewById(R.id.imageview_image);

        interpolator = new AnimationInterpolator();

		summaryView = (TextView) itemView.findViewById(R.id.textview_summary);
		container = (LinearLayout) itemView.findViewById(R.id.container_title);
		badgeView = (TextView) itemView.findViewById(R.id.textview_badge);
		badgeContainer = (ViewGroup) itemView.findViewById(R.id.container_badge);

	}

	@SuppressWarnings("unchecked")
    @Override
    public final void onClick(View v) {
        if (clickListener != null) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the holder's position
            // cannot be determined, so the listener may receive -1.
            clickListener.onItemClick(adapter, getAdapterPosition(), v);
        }
    }

    @Override
	public final void onSuccess() {
		// The pivot is moved to the cell centre so the 10% growth spreads evenly on all sides
		// rather than from the top-left corner.
		itemView.setPivotX(itemView.getWidth() / 2);
		itemView.setPivotY(itemView.getHeight() / 2);
		itemView.animate().scaleX(1.1f).scaleY(1.1f).setDuration(300).setInterpolator(interpolator);
	}

	public final void animateScaleDown() {
		// Returns to normal size in 100 ms, faster than the 300 ms growth in onSuccess.
		itemView.animate().scaleX(1f).scaleY(1f).setDuration(100).setInterpolator(interpolator);
	}

	@Override
	public final void onFailure() {
		
		// Restores full opacity of the background and the title. Scale is left as it is, so a drag
		// that ends here still needs resetDragState to shrink.
		itemView.getBackground().setAlpha(0xff);
		titleView.setAlpha(1f);
	}

	/**
	 * The picked-up cell grows as on success.
	 */
	@Override
	public final void onDragStart() {
		onSuccess();
	}

	/**
	 * Back to full opacity once the drag is over.
	 */
	@Override
	public final void onDragEnd() {
		onFailure();
	}

	/**
	 * On release the cell shrinks back to its size.
	 */
	public final void resetDragState() {
		animateScaleDown();
	}
}
