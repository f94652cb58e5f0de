package com.zenralix.parallel.utility;

/**
 * Told when an image request starts and when it has finished (loaded or failed).
 */
public abstract class ImageLoadCallback
{
    public abstract void onStart();

    public abstract void onFinish();
}
