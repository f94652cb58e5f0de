/*
 * Reads device memory figures and the names of running packages through the ActivityManager
 * obtained once in the constructor. Total memory comes from MemoryInfo on newer API levels and
 * from /proc/meminfo on older ones. getUsedMemoryRatio and isLowMemory both build on
 * getTotalMemory. On API 21+, getRunningPackages uses RunningProcessHelper's uid-based lookup when
 * the process list is missing or short.
 */
package com.zenralix.parallel;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.os.Build.VERSION;

import com.zenralix.parallel.sdkui.AppHelper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class MemoryMonitor {
    private Context context;
    private ActivityManager activityManager;

    public MemoryMonitor(Context context) {
        this.context = context;
        activityManager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    public final void killBackgroundProcess(String packageName) {
        activityManager.killBackgroundProcesses(packageName);
    }

    public final long getTotalMemory() {
        long totalMem;
        // MemoryInfo.totalMem exists only from API 16, which is why older releases read the /proc
        // file instead.
        if (VERSION.SDK_INT > 15) {
            MemoryInfo memInfo = new MemoryInfo();
            activityManager.getMemoryInfo(memInfo);
            totalMem = memInfo.totalMem;
        } else {
            totalMem = readTotalMemFromProc();
        }
        return totalMem;
    }

    public final long getAvailMemory() {
        MemoryInfo memInfo = new MemoryInfo();
        activityManager.getMemoryInfo(memInfo);
        return memInfo.availMem;
    }

    public final double getUsedMemoryRatio() {
        long total = getTotalMemory();
        // Gives the share of total memory not reported as available: a total of 4,000,000,000 and
        // 1,000,000,000 available give (4e9 - 1e9) / 4e9 = 0.75.
        return ((double) total - (double) getAvailMemory()) / (double) total;
    }

    public final boolean isLowMemory() {
        // The limit is 3,000,000,000 bytes under variant 2 and 2,000,000,000 otherwise, and
        // variant 4 forces 2,000,000,000 even when variant 2 also holds. A device with
        // 2,500,000,000 bytes is therefore low only under variant 2 without variant 4.
        long threshold = AppHelper.isVariant2() ? 3000000000L : 2000000000L;
        long limit = !AppHelper.isVariant4() ? threshold : 2000000000L;
        return getTotalMemory() < limit;
    }

    private static long readTotalMemFromProc() {
        long totalBytes;
        try {
            FileReader reader = new FileReader("/proc/meminfo");
            BufferedReader bufferedReader = new BufferedReader(reader, 8192);
            // Splitting on whitespace turns a line such as "MemTotal: 3882000 kB" into three
            // parts, so parts[1] holds the number. Shifting it left by 10 multiplies by 1024,
            // which gives 3,975,168,000 bytes.
            String[] parts = bufferedReader.readLine().split("\\s+");
            StringBuilder stringBuilder = new StringBuilder();
            for (String part : parts) {
                stringBuilder.append(part).append("\t");
            }
            // The first line of /proc/meminfo gives MemTotal in kB
            totalBytes = Long.valueOf(parts[1]).longValue() << 10;
            bufferedReader.close();
        } catch (IOException e) {
            // -1 signals that the file could not be read, and callers of getTotalMemory receive it
            // unchanged.
            totalBytes = -1;
        }
        return totalBytes;
    }
    public final Set<String> getRunningPackages() {
        Set<String> set = new HashSet();
        List<RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
        // On API 21+, a null process list or one with five or fewer entries is treated as
        // incomplete, so package names come from the running uids instead.
        if (VERSION.SDK_INT >= 21 && (runningAppProcesses == null || runningAppProcesses.size() <= 5)) {
            RunningProcessHelper.getInstance();
            for (String name : RunningProcessHelper.getRunningPackageNames()) {
                set.add(name);
            }
        } else {
            for (RunningAppProcessInfo info : runningAppProcesses) {
                if (info.pkgList != null && info.pkgList.length > 0) {
                    for (String name2 : info.pkgList) {
                        set.add(name2);
                    }
                }
            }
        }
        return set;
    }

    public final Set<String> getForegroundPackages() {
        Set<String> set;
        if (VERSION.SDK_INT >= 21) {
            List<RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
            if (runningAppProcesses != null && runningAppProcesses.size() > 0) {
                // Only the packages of the first listed process are used, and null is returned
                // when none are found.
                String[] pkgList = ((RunningAppProcessInfo) runningAppProcesses.get(0)).pkgList;
                if (pkgList != null && pkgList.length > 0) {
                    set = new HashSet(pkgList.length);
                    for (String item : pkgList) {
                        set.add(item);
                    }
                    return set;
                }
            }
            set = null;
        } else {
            set = new HashSet(1);
            // Below API 21 the set holds only the package of the top activity of the first task
            // returned.
            set.add(((RunningTaskInfo) activityManager.getRunningTasks(1).get(0)).topActivity.getPackageName());
        }
        return set;
    }
}
