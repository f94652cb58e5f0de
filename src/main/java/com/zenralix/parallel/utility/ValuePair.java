package com.zenralix.parallel.utility;

/**
 * Two values that belong together, e.g. a latitude and a longitude.
 */
public final class ValuePair<F, S>
{
    public final F first;
    public final S second;

    public ValuePair(F first, S second)
    {
        this.first = first;
        this.second = second;
    }
}
