/*
 * Static download settings: the downloads provider URI, a set of package names to exclude, the
 * time the class was loaded, and an initialized flag that starts false. startTime and initialized
 * are public and mutable.
 */
package com.zenralix.parallel.utility;

import android.net.Uri;

import java.util.HashSet;
import java.util.Set;

public final class DownloadConfig
{
    public static final Set<String> excludedPackages;
    public static final Uri downloadsUri;
    public static long startTime;
    public static boolean initialized;
    
    static
    {
        downloadsUri = Uri.parse("content://downloads/my_downloads");
        excludedPackages = new HashSet<>();
        // Records when this class was first loaded, not when any download began.
        DownloadConfig.startTime = System.currentTimeMillis();
        excludedPackages.add("com.sec.android.gallery3d");
        excludedPackages.add("com.android.gallery3d");
        excludedPackages.add("com.android.contacts");
        excludedPackages.add("com.android.providers.downloads.ui");
        excludedPackages.add("com.zenralix.parallel");
        initialized = false;
    }
}
