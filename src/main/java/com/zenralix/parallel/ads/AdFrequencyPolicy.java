package com.zenralix.parallel.ads;

import com.zenralix.parallel.ads.placement.PlacementManager;
import com.zenralix.parallel.utility.ConfigPreferences;

import java.util.concurrent.TimeUnit;

/**
 * How often one placement may show an ad, by its placement policy: at most maxDailyCnt shows a day
 * (0 means no daily limit) and more than interval minutes between two shows. The last show time
 * and the day's count are stored per page id.
 */
public final class AdFrequencyPolicy {
    private final PlacementManager.AdPolicy adPolicy;
    private final int pageId;

    public AdFrequencyPolicy(PlacementManager.AdPolicy adPolicy, int pageId) {
        this.adPolicy = adPolicy;
        this.pageId = pageId;
    }

    /**
     * False without a policy for this page or with a disabled one.
     */
    public boolean canShow() {
        PlacementManager.PlacementPolicy policy = adPolicy != null ? adPolicy.getPlacementPolicy(pageId) : null;
        if (policy == null || !policy.isEnable()) {
            return false;
        }
        ConfigPreferences preferences = ConfigPreferences.getInstance();
        long now = System.currentTimeMillis();
        if (Math.abs(now - preferences.getLongWithDefault(lastShowKey())) <= TimeUnit.MINUTES.toMillis(policy.getInterval())) {
            return false;
        }
        return policy.getMaxDailyCnt() <= 0 || showsToday(preferences, now) < policy.getMaxDailyCnt();
    }

    public void recordShow() {
        ConfigPreferences preferences = ConfigPreferences.getInstance();
        long now = System.currentTimeMillis();
        preferences.putInt2(countKey(), showsToday(preferences, now) + 1);
        preferences.putLong2(dayKey(), day(now));
        preferences.putLong2(lastShowKey(), now);
    }

    private int showsToday(ConfigPreferences preferences, long now) {
        return preferences.getLongWithDefault(dayKey()) == day(now) ? preferences.getIntWithDefault(countKey()) : 0;
    }

    private static long day(long time) {
        return TimeUnit.MILLISECONDS.toDays(time);
    }

    private String lastShowKey() {
        return "ad_last_show_time_" + pageId;
    }

    private String dayKey() {
        return "ad_show_day_" + pageId;
    }

    private String countKey() {
        return "ad_show_count_" + pageId;
    }
}
