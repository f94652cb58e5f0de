/*
 * HandlerThread that lazily creates a Handler on its own looper, so callers can post, delay and
 * cancel tasks that then run on this thread.
 */
package com.zenralix.parallel.utility;

import android.os.Handler;
import android.os.HandlerThread;

public final class WorkerThread extends HandlerThread
{
    private Handler handler;
    
    public WorkerThread(String name)
    {
        super(name);
    }
    
    public final void post(Runnable task)
    {
        this.ensureHandler();
        this.handler.post(task);
    }
    
    public final void postDelayed(Runnable task,long when)
    {
        this.ensureHandler();
        this.handler.postDelayed(task,when);
    }
    
    public final void cancel(Runnable task)
    {
        this.ensureHandler();
        this.handler.removeCallbacks(task);
    }
    
    /**
     * Synchronized so that concurrent first calls create only one Handler. HandlerThread.getLooper
     * returns null before start(), so the thread must be started before the first post or cancel.
     */
    private synchronized void ensureHandler()
    {
        if(this.handler == null)
        {
            this.handler = new Handler(this.getLooper());
        }
    }
}
