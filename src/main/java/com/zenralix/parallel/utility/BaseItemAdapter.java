/*
 * Base for RecyclerView adapters backed by a mutable list, holding the context, inflater,
 * resources and an optional click listener for subclasses to use when binding. Subclasses supply
 * the view holders. Reads here treat a null list as empty. Removing by value notifies the view,
 * while insertion and removal by position leave notification to the caller.
 */
package com.zenralix.parallel.utility;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;

import com.zenralix.parallel.R;
import com.zenralix.parallel.widgets.OnListItemClickListener;

import java.util.List;

public abstract class BaseItemAdapter<VH extends RecyclerView.ViewHolder, T>
        extends RecyclerView.Adapter<VH> {

    /**
     * Null until setItems is called, and setItems may also set it back to null; getItemCount,
     * getItem, addItem and both removals check for that.
     */
    public List<T> items;
    public Context mContext;
    protected Resources resources;

    protected LayoutInflater inflater;
    /**
     * Only stored here; subclasses decide when to call it.
     */
    protected OnListItemClickListener clickListener;

    public BaseItemAdapter(final Context ctx) {
        mContext = ctx;
        inflater = LayoutInflater.from(ctx);
        resources = ctx.getResources();
    }

    public final void setOnItemClickListener(final OnListItemClickListener listener) {
        clickListener = listener;
    }

    public final Context getContext2() {
        return mContext;
    }

    @Override
    public int getItemCount() {
        return (items == null) ? 0 : items.size();
    }

    public final void setItems(final List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * A position equal to size appends. It inserts without notifying the adapter, so the caller
     * must send the matching notify call.
     */
    public final boolean addItem(final int position, final T item) {
        if (items == null || position < 0 || position > items.size()) {
            return false;
        }
        items.add(position, item);
        return true;
    }

    /**
     * An out-of-range position throws from List.remove rather than returning null. No change
     * notification is sent.
     */
    public final T removeItemAt(final int position) {
        return items != null ? items.remove(position) : null;
    }


    /**
     * With duplicates, only the first equal item is removed. The removal is notified at its former
     * index only when the item was found.
     */
    public boolean removeItem(final T item) {
        int index = -1;
        if (items != null) {
            index = items.indexOf(item);
            if (index != -1) {
                removeItemAt(index);
            }
        }
        if (index != -1) {
            notifyItemRemoved(index);
            return true;
        }
        return false;
    }

    public T getItem(int position) {
        if (items == null || position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // Ids are just positions, so an item's id changes when earlier items are added or removed.
        return position;
    }

    public final Drawable getPlaceholderDrawable() {
        return resources.getDrawable(R.drawable.placeholder_generic_background);
    }

    public final int getColor2(int colorId) {
        return resources.getColor(colorId);
    }

}
