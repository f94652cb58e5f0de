/*
 * Mutable pair of two public values with value-based equals and hashCode. Both of those methods
 * call methods on the values, so first and second must not be null.
 */
package com.zenralix.parallel.utility;

public final class Pair2<F, S>
{
    public F first;
    public S second;
    
    public Pair2(F f, S s)
    {
        this.first = f;
        this.second = s;
    }
    
    @Override
    public final boolean equals(Object o)
    {
        boolean isEquals = true;
        if(o != this)
        {
            if(!(o instanceof Pair2))
            {
                isEquals = false;
            }
            else
            {
                @SuppressWarnings("UnusedAssignment")
                Pair2 p = null;
                try
                {
                    p = (Pair2) o;
                }
                catch (ClassCastException classCastException)
                {
                    return false;
                }
                // equals is called on this pair's own values, so a null first or second here
                // throws NullPointerException.
                if(!this.first.equals(p.first) || !this.second.equals(p.second))
                {
                    isEquals = false;
                }
            }
        }
        return isEquals;
    }
    
    @Override
    public final int hashCode()
    {
        // For example, a first hash of 1 and a second hash of 2 give (1 + 527) * 31 + 2 = 16370.
        return (this.first.hashCode() + 527) * 31 + this.second.hashCode();
    }
    
    public static <A, B> Pair2<A, B> of(A a, B b)
    {
        return new Pair2<>(a, b);
    }
}
