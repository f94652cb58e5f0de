package com.zenralix.parallel.widgets;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * A fragment pager adapter that remembers the fragment at each position, including one the
 * fragment manager restored, so callers can reach the page's fragment.
 */
public abstract class TagedFragmentPagerAdapter extends FragmentPagerAdapter {

    private final SparseArray<Fragment> fragments = new SparseArray<Fragment>();

    public TagedFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        if (item instanceof Fragment) {
            fragments.put(position, (Fragment) item);
        }
        return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * The fragment shown at the position, or null while it has not been created.
     */
    public Fragment getFragment(int position) {
        return fragments.get(position);
    }
}
