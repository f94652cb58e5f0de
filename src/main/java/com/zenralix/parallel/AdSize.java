/*
 * Wraps a com.google.android.gms.ads AdSize and passes width, height, equality, hashing and text
 * straight to it, and exposes six preset sizes built from fixed width and height pairs.
 */
package com.zenralix.parallel;

@Deprecated
public final class AdSize
{
    /**
     * The negative width and height go unchanged into the wrapped size; this class gives them no
     * meaning of its own.
     */
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);
    public static final AdSize BANNER_320X50 = new AdSize(320, 50);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);
    public static final AdSize FULL_BANNER = new AdSize(468, 60);
    public static final AdSize LEADERBOARD = new AdSize(728, 90);
    public static final AdSize WIDE_SKYSCRAPER = new AdSize(160, 600);
    private final com.google.android.gms.ads.AdSize adSize;

    private AdSize(int width, int height) {
        this(new com.google.android.gms.ads.AdSize(width, height));
    }

    public AdSize(com.google.android.gms.ads.AdSize adSize) {
        this.adSize = adSize;
    }

    public final int getHeight() {
        return adSize.getHeight();
    }

    public final int getWidth() {
        return adSize.getWidth();
    }

    @Override
    public final boolean equals(Object obj) {
        // A null or foreign object fails instanceof and gives false; otherwise two wrappers are
        // equal exactly when their wrapped sizes are equal, and hashCode delegates the same way so
        // equal wrappers hash alike.
        if (!(obj instanceof AdSize)) {
            return false;
        }
        final AdSize other = (AdSize)obj;
        return this.adSize.equals(other.adSize);
    }

    @Override
    public final int hashCode() {
        return this.adSize.hashCode();
    }

    @Override
    public final String toString() {
        return this.adSize.toString();
    }
}
