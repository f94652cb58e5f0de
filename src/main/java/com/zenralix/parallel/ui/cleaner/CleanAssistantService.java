/*
 * Runs the parallel-space clean in a background IntentService with no UI. It reports progress to a
 * ResultReceiver passed in the intent. onHandleIntent gathers parallel-space processes and running
 * user packages, stretches that work to at least 2 seconds, then cleanProcesses stops the
 * packages. It sends code 100 at start, 101 with each app label, and 102 with the bytes released.
 */
package com.zenralix.parallel.ui.cleaner;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.zenralix.mdremote.common.DAProcessInfo;
import com.zenralix.parallel.AppWhiteLists;
import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.MemoryMonitor;
import com.zenralix.parallel.ProcessClient;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.ViewUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CleanAssistantService extends IntentService {

    /**
     * Null when the intent is null or has no receiver extra; every send is then skipped.
     */
    private ResultReceiver resultReceiver;

    public CleanAssistantService() {
        super("cleanAssistant");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            resultReceiver = intent.getParcelableExtra("extra_receiver");
        }
        long curr = System.currentTimeMillis();

        Context context = getApplicationContext();
        List<DAProcessInfo> processes = ProcessClient.getInstance(DAApp.getInstance()).getProcessInfoList(DAApp.getInstance().getMdServerFlag(), 1);
        MemoryMonitor memoryMonitor = new MemoryMonitor(context);
        Set<String> packages = memoryMonitor.getRunningPackages();
        String selfPkg = context.getPackageName();
        PackageInfo info;
        for (Iterator<String> iterator = packages.iterator(); iterator.hasNext(); ) {
            info = ViewUtils.getPackageInfo(context, iterator.next());
            // Drops packages whose uid is below 10000, the first application uid on Android, which
            // leaves only user-installed apps. Packages without package info stay in the set.
            if (info != null && info.applicationInfo.uid < 10000) {
                iterator.remove();
            }
        }
        // filter foreground packages
        packages.removeAll(memoryMonitor.getForegroundPackages());
        // filter self
        packages.remove(selfPkg);
        List<String> filtered = new ArrayList<String>(packages.size());
        for (String packageName : packages) {
            filtered.add(packageName);
        }
        long duration = System.currentTimeMillis() - curr;

        // Pads the scan to at least 2000 ms: a 600 ms scan sleeps 1400 ms more.
        if (duration < 2000) {
            SystemClock.sleep(2000 - duration);
        }

        Pair<List<DAProcessInfo>, List<String>> tupple = new Pair<List<DAProcessInfo>, List<String>>
                (processes,filtered);
        cleanProcesses(tupple.first);
    }

    private void cleanProcesses(List<DAProcessInfo> processes) {

        ProcessClient processClient = ProcessClient.getInstance(DAApp.getInstance());
        int flag = DAApp.getInstance().getMdServerFlag();
        ActivityManager systemService = (ActivityManager) DAApp.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        if (resultReceiver != null) {
            resultReceiver.send(100, null);
        }
        long cleanedPsMemory = 0;
        Set<String> whiteList = ConfigPreferences.getInstance().getStringSetWithDefault("clean_parallel_space_white_list");
        List<String> whiteListArray = new ArrayList<String>();
        whiteListArray.addAll(whiteList);
        Set<String> psAllPackageNames = new HashSet<String>(processes.size());
        for (DAProcessInfo info : processes) {
            psAllPackageNames.add(info.getPackageName());
        }
        psAllPackageNames.removeAll(whiteList);
        psAllPackageNames.removeAll(AppWhiteLists.gmsPackages);
        boolean needWhiteListPrompt = psAllPackageNames.size() > 0;
        String foregroundPackage = null;
        if (!TextUtils.isEmpty(foregroundPackage)) {
            whiteList.add(foregroundPackage);
        }

        // One call handles all parallel-space packages. The loop below only sends labels to the
        // receiver, 30 ms apart.
        processClient.killPackages(flag, whiteListArray);

        if (whiteList != null && whiteList.size() > 0) {
            Iterator<DAProcessInfo> iterator = processes.iterator();
            while (iterator.hasNext()) {
                DAProcessInfo info = iterator.next();
                if(whiteList.contains(info.getPackageName()))
                {
                    iterator.remove();
                }

            }

        }
        if (processes != null && processes.size() > 0) {
            Set<String> names = new HashSet<String>(processes.size());
            for (DAProcessInfo info : processes) {
                names.add(info.getPackageName());
                // Adds each process's usage times 1024 (<< 10); a package with several processes
                // counts each one.
                cleanedPsMemory += info.getMemUsed() << 10;
            }

            for (String packageName : names) {
                if (resultReceiver != null) {
                    Bundle bundle = new Bundle();
                    // Sends the app label rather than the package name under extra_package.
                    bundle.putString("extra_package", ViewUtils.getAppLabel(ViewUtils.getPackageInfo(getApplicationContext(), packageName)).toString());
                    resultReceiver.send(101, bundle);
                }
                SystemClock.sleep(30);
            }

        }

        // Code 102 carries the summed parallel-space bytes under extra_releaseMemory.
        if (resultReceiver != null) {
            Bundle bundle = new Bundle();
            bundle.putLong("extra_releaseMemory", cleanedPsMemory);
            resultReceiver.send(102, bundle);
        }
    }

}
