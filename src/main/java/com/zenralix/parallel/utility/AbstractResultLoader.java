package com.zenralix.parallel.utility;

import android.content.Context;

/**
 * Caches the last result passed to a() so that h() can hand it out again; p() clears it.
 */
public abstract class AbstractResultLoader<D> extends android.support.v4.content.a<D>
{
    private D result;
    
    public AbstractResultLoader(Context context)
    {
        super(context);
    }
    
    @Override
    public void a(D data)
    {
        this.result = data;
        // The result is stored even when f() is false and nothing is forwarded.
        if(this.f())
        {
            super.a(this.result);
        }
    }
    
    @Override
    protected void h()
    {
        if(this.result != null)
        {
            this.a(this.result);
        }
        // j() runs when q() is true or nothing is cached; a cached result alone skips it.
        if(this.q() || this.result == null)
        {
            this.j();
        }
    }
    
    @Override
    protected void p()
    {
        super.p();
        this.l();
        if(this.result != null)
        {
            this.result = null;
        }
    }
    
    @Override
    protected final void n()
    {
        super.n();
        this.i();
    }
}
