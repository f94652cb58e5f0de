/*
 * Holds plain integer constants and two arrays of R.attr attribute ids; the primary array is set
 * by its initializer, the secondary one in the static block below.
 */
package com.zenralix.parallel;

public final class AdAttributes{

    public static final int VALUE_0 = 0;
    public static final int VALUE_1 = 1;
    public static final int VALUE_2 = 2;

    public static final int STATE_0 = 0;
    public static final int STATE_1 = 1;

    public static final int[] ATTRS_PRIMARY = {
            R.attr.adSize,
            R.attr.adSizes,
            R.attr.adUnitId
    };

    public static final int[] ATTRS_SECONDARY;

    static {
        // Attribute set that is built but never stored.
        int[] unusedAttrs = {R.attr.adUnusedAttr0, R.attr.adUnusedAttr1, R.attr.adUnusedAttr2};
        // ATTRS_SECONDARY is final and assigned only here, so its contents are fixed when the
        // class first loads.
        ATTRS_SECONDARY = new int[]{
                R.attr.adSecondaryAttr0,
                R.attr.adSecondaryAttr1,
                R.attr.adSecondaryAttr2
        };
    }
}
