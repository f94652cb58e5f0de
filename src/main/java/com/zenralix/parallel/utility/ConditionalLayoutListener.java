/*
 * Global-layout listener that asks a ViewFilter about its target view on every layout pass and
 * removes itself the first time the filter accepts.
 */
package com.zenralix.parallel.utility;

import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

final class ConditionalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
{
    private ViewFilter filter;
    private View view;
    
    ConditionalLayoutListener(ViewFilter viewFilter, View targetView)
    {
        this.filter = viewFilter;
        this.view = targetView;
    }
    
    @Override
    public final void onGlobalLayout()
    {
        if(this.filter.accept(this.view))
        {
            // Below API 16 only the older removeGlobalOnLayoutListener name exists; API 16 and
            // later use removeOnGlobalLayoutListener.
            if(Build.VERSION.SDK_INT < 16)
            {
                this.view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else
            {
                this.view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        }
    }
}
