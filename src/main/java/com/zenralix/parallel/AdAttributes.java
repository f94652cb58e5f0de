package com.zenralix.parallel;

public final class AdAttributes{

    public static final int VALUE_0 = 0;
    public static final int VALUE_1 = 1;
    public static final int VALUE_2 = 2;

    public static final int STATE_0 = 0;
    public static final int STATE_1 = 1;

    public static final int[] ATTRS_PRIMARY = {
            2130772003,
            2130772004,
            2130772005
    };

    public static final int[] ATTRS_SECONDARY;

    static {
        // Attribute set that is built but never stored.
        int[] unusedAttrs = {2130772250, 2130772251, 2130772252};
        // ATTRS_SECONDARY is assigned once here, so it is set before any other code can read it.
        ATTRS_SECONDARY = new int[]{
                2130772342,
                2130772343,
                2130772344
        };
    }
}
