package com.zenralix.parallel;

/**
 * Attribute arrays of the custom views, read by index in the order of their declare-styleable.
 */
public final class Styleables {

    public static final int[] TIPS_VIEW = R.styleable.TipsView;

    private Styleables() {
    }
}
