package com.zenralix.parallel.widgets;

import android.support.v7.widget.RecyclerView;

/**
 * An adapter of sections: each section is one header row followed by its items. Subclasses give
 * the counts, the view types and the binding per section; positions in the flat list are mapped
 * here.
 */
public abstract class SectionedRecycleBaseAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public abstract int getSectionCount();

    public abstract int getItemCountInSection(int section);

    public abstract int getHeaderViewType(int section);

    public abstract int getItemViewType(int section, int position);

    public abstract void onBindHeaderViewHolder(VH holder, int section);

    public abstract void onBindItemViewHolder(VH holder, int section, int position);

    public long getSectionId(int section) {
        return section;
    }

    /**
     * Headers and items of every section.
     */
    public final int getTotalItemCount() {
        int count = 0;
        for (int section = 0; section < getSectionCount(); section++) {
            count += 1 + getItemCountInSection(section);
        }
        return count;
    }

    /**
     * The section holding the flat position, or -1 past the end.
     */
    public int getSectionForPosition(int position) {
        int start = 0;
        for (int section = 0; section < getSectionCount(); section++) {
            int end = start + 1 + getItemCountInSection(section);
            if (position < end) {
                return section;
            }
            start = end;
        }
        return -1;
    }

    /**
     * The item's index within its section; -1 for a header or past the end.
     */
    public int getPositionInSection(int position) {
        int start = 0;
        for (int section = 0; section < getSectionCount(); section++) {
            int end = start + 1 + getItemCountInSection(section);
            if (position < end) {
                return position - start - 1;
            }
            start = end;
        }
        return -1;
    }

    /**
     * The flat position (headers counted) of the item at position within section.
     */
    public int getFlatPosition(int section, int position) {
        int start = 0;
        for (int i = 0; i < section; i++) {
            start += 1 + getItemCountInSection(i);
        }
        return start + 1 + position;
    }

    public boolean isHeader(int position) {
        return getSectionForPosition(position) >= 0 && getPositionInSection(position) < 0;
    }

    public void notifySectionsChanged() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return getTotalItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        int section = getSectionForPosition(position);
        int index = getPositionInSection(position);
        return index < 0 ? getHeaderViewType(section) : getItemViewType(section, index);
    }

    /**
     * A header's id is its section's id in the high half; an item adds its index plus one.
     */
    @Override
    public long getItemId(int position) {
        int section = getSectionForPosition(position);
        return (getSectionId(section) << 32) | (getPositionInSection(position) + 1);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        int section = getSectionForPosition(position);
        int index = getPositionInSection(position);
        if (index < 0) {
            onBindHeaderViewHolder(holder, section);
        } else {
            onBindItemViewHolder(holder, section, index);
        }
    }
}
