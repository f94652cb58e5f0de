/*
 * Collects, off the main thread, the process list reported by ProcessClient and the names of
 * running packages that could be cleaned, and returns both as a Pair of that list and a new list
 * of names. Packages with a uid below 10000, the range Android keeps for system processes, are
 * dropped. Foreground packages and this app's own package are dropped as well.
 */
package com.zenralix.parallel.ui.cleaner;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.util.Pair;

import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.MemoryMonitor;
import com.zenralix.parallel.ProcessClient;
import com.zenralix.parallel.utility.AbstractResultLoader;
import com.zenralix.parallel.utility.ViewUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class CleanDataLoader
        extends AbstractResultLoader {
    public CleanDataLoader(Context context) {
        super(context);
    }

    @Override
    public final Object loadInBackground() {
        long startTime = System.currentTimeMillis();
        Context context = getContext();
        List
                processRunningInfoList =
                ProcessClient.getInstance(DAApp.getInstance()).getProcessInfoList(DAApp
                                .getInstance().getMdServerFlag(),
                        1);
        MemoryMonitor memoryMonitor = new MemoryMonitor(context);
        Set<String> runningPkgs = memoryMonitor.getRunningPackages();
        String myself = context.getPackageName();
        Iterator<String> it = runningPkgs.iterator();
        while (it.hasNext()) {
            PackageInfo pkgInfo = ViewUtils.getPackageInfo(context, it.next());
            // A package whose info cannot be found stays in the set; only packages with a known
            // system uid are removed.
            if (pkgInfo != null && pkgInfo.applicationInfo.uid < 10000) {
                it.remove();
            }
        }
        runningPkgs.removeAll(memoryMonitor.getForegroundPackages());
        runningPkgs.remove(myself);

        List<String> cachedPkgs = new ArrayList<>(runningPkgs.size());
        for (String cachedPkg : runningPkgs) {
            cachedPkgs.add(cachedPkg);
        }

        long costTime = System.currentTimeMillis() - startTime;
        // Pads the load to at least two seconds: a scan that took 500 ms sleeps another 1500 ms,
        // while a scan that took longer returns at once.
        if (costTime < 2000) {
            SystemClock.sleep(2000 - costTime);
        }
        return new Pair<>(processRunningInfoList, cachedPkgs);
    }
}
