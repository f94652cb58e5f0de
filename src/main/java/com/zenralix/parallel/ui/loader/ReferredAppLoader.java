package com.zenralix.parallel.ui.loader;

/**
 * Names the home list's sort keys: the apps it orders by label and by package priority.
 */
public final class ReferredAppLoader {

    /**
     * What the home comparators read from an app entry.
     */
    public interface AppComparatorInter {
        String getName();

        String getPackageName();
    }
}
