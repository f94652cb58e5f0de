package com.zenralix.parallel.utility;

import android.content.Context;

import com.zenralix.doubleagent.service.DAActivityManager;

/**
 * Switches the engine between its normal mode (0) and the low-memory mode, in which it keeps fewer
 * cloned apps running.
 */
public final class StorageCleaner
{
    public static final int LOW_MEMORY_MODE = 1;
    private static StorageCleaner instance;

    public static synchronized StorageCleaner getInstance()
    {
        if (instance == null)
        {
            instance = new StorageCleaner();
        }
        return instance;
    }

    public void setMode(Context context, int mode)
    {
        DAActivityManager.getInstance(context).setLowMemoryMode(mode == LOW_MEMORY_MODE);
    }
}
