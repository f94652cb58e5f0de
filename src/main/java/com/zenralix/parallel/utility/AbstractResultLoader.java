package com.zenralix.parallel.utility;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

/**
 * Caches the last result passed to deliverResult() so that onStartLoading() can hand it out again; onReset() clears it.
 */
public abstract class AbstractResultLoader<D> extends AsyncTaskLoader<D>
{
    private D result;
    
    public AbstractResultLoader(Context context)
    {
        super(context);
    }
    
    @Override
    public void deliverResult(D data)
    {
        this.result = data;
        // The result is stored even when isStarted() is false and nothing is forwarded.
        if(this.isStarted())
        {
            super.deliverResult(this.result);
        }
    }
    
    @Override
    protected void onStartLoading()
    {
        if(this.result != null)
        {
            this.deliverResult(this.result);
        }
        // forceLoad() runs when takeContentChanged() is true or nothing is cached; a cached result alone skips it.
        if(this.takeContentChanged() || this.result == null)
        {
            this.forceLoad();
        }
    }
    
    @Override
    protected void onReset()
    {
        super.onReset();
        this.onStopLoading();
        if(this.result != null)
        {
            this.result = null;
        }
    }
    
    @Override
    protected final void onAbandon()
    {
        super.onAbandon();
        this.cancelLoad();
    }

    /**
     * Runs one load outside any LoaderManager; its result comes to onResult on the main thread.
     */
    public final void start()
    {
        this.registerListener(0, new OnLoadCompleteListener<D>()
        {
            @Override
            public void onLoadComplete(Loader<D> loader, D data)
            {
                AbstractResultLoader.this.unregisterListener(this);
                AbstractResultLoader.this.onResult(data);
            }
        });
        this.startLoading();
    }

    public void onResult(Object result)
    {
    }
}
