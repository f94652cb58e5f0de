/*
 * Callback pair that signals when an action starts and when it finishes.
 */
package com.zenralix.parallel.utility;

public abstract interface ActionCallback
{
    abstract void onStart();
    
    abstract void onFinish();
}
