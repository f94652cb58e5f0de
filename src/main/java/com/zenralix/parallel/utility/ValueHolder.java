/*
 * Mutable box for a single value of type T; it holds null until setValue is called.
 */
package com.zenralix.parallel.utility;

public final class ValueHolder<T>
{
    private T value;
    
    public final T getValue()
    {
        return this.value;
    }
    
    public final void setValue(T value)
    {
        this.value = value;
    }
}
