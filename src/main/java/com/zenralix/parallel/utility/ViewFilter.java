/*
 * Predicate over views; ConditionalLayoutListener removes itself once accept returns true.
 */
package com.zenralix.parallel.utility;

import android.view.View;

public abstract interface ViewFilter
{
    public abstract boolean accept(View view);
}
