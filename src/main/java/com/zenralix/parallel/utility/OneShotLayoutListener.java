/*
 * Global-layout listener that runs its Runnable on every layout pass and removes itself once the
 * shared counter, incremented on each pass, reaches exactly 2.
 */
package com.zenralix.parallel.utility;

import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.concurrent.atomic.AtomicInteger;

final class OneShotLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
{
    private int target;
    private AtomicInteger counter;
    private View view;
    private Runnable runnable;
    
    OneShotLayoutListener(AtomicInteger atomicInteger, View targetView, Runnable what)
    {
        this.counter = atomicInteger;
        this.target = 2;
        this.view = targetView;
        this.runnable = what;
    }
    
    @Override
    public final void onGlobalLayout()
    {
        // From a counter at 0, the first pass gives 1 and the listener stays registered; the
        // second gives 2 and it is removed. A counter that already starts at 2 or above never
        // equals 2 here, so the listener is never removed.
        if(this.counter.addAndGet(1) == this.target)
        {
            if(Build.VERSION.SDK_INT < 16)
            {
                this.view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else
            {
                this.view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        }
        // The Runnable also runs on the pass that unregisters the listener.
        if(this.runnable != null)
        {
            this.runnable.run();
        }
    }
}
