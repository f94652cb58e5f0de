package com.zenralix.parallel.utility;

import java.util.Random;

public final class RandomUtils
{
    private static final Random RANDOM = new Random();

    /**
     * True with the given chance in percent: 0 never, 100 always.
     */
    public static boolean rollPercent(int percent)
    {
        return RANDOM.nextInt(100) < percent;
    }
}
