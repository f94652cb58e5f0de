/*
 * Turns the uids that IOUtils.getRunningUids reports as running into package names. It asks
 * PackageManagerEx for each uid's packages and joins every non-empty answer into one list, in uid
 * order. A shared uid can add several packages, and uids with no packages are skipped. getInstance
 * hands out a lazily created singleton, although the lookup itself is static.
 */
package com.zenralix.parallel;

import com.zenralix.doubleagent.utility.PackageManagerEx;
import com.zenralix.doubleagent.client.IOUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class RunningProcessHelper {
    private static RunningProcessHelper instance;

    public static synchronized RunningProcessHelper getInstance() {
        RunningProcessHelper runningProcessHelper;
        synchronized (RunningProcessHelper.class) {
            if (instance == null) {
                instance = new RunningProcessHelper();
            }
            runningProcessHelper = instance;
        }
        return runningProcessHelper;
    }

    public static List<String> getRunningPackageNames() {
        int[] runningUids = IOUtils.getRunningUids();
        List arrayList = new ArrayList();
        PackageManagerEx packageQuery = new PackageManagerEx(DAApp.getInstance());
        for (int uid : runningUids) {
            String[] packages = packageQuery.getPackagesForUid(uid);
            if (packages != null && packages.length > 0) {
                arrayList.addAll(Arrays.asList(packages));
            }
        }
        return arrayList;
    }
}
