package com.zenralix.parallel.install;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.model.AppInstallInfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Clones into the space the apps that the install table holds as waiting (type 3, status 100),
 * one at a time off the main thread. AppInstallProvider starts it for each new row; an SDK call
 * ("action_preform_install") first records its package.
 */
public final class AppInstallService extends Service {
    static int counter;
    final Set<String> pendingPackages = Collections.synchronizedSet(new HashSet<String>());
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void start(Context context) {
        context.startService(new Intent(context, AppInstallService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final int vuid = DAApp.getInstance().getMdServerFlag();
        if (intent != null && "action_preform_install".equals(intent.getAction())) {
            // A new row starts this service again through the provider.
            AppInstallManager.getInstance().addInstallRecord(vuid, intent.getStringExtra("extra_argument"), (JSONObject) null);
        }
        List<AppInstallInfo> installs = AppInstallManager.getInstance().getPendingInstalls();
        if (installs != null) {
            for (AppInstallInfo info : installs) {
                final String packageName = info.getPackageName();
                // A package already under way is not queued twice; a failed one stays waiting and
                // is tried again at the next start.
                if (info.getInstallType() == 3 && info.getInstallStatus() == 100 && pendingPackages.add(packageName)) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // No APK path and no install flags: the app installed on the device is cloned.
                            int result = AppInstallManager.getInstance().installPackage(packageName, null, 0);
                            if (result == 0) {
                                handler.post(new AppInstallService$5(AppInstallService.this, packageName, vuid, 2));
                            } else {
                                pendingPackages.remove(packageName);
                            }
                        }
                    });
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * True when the package's row for vuid took the status.
     */
    final boolean updateInstallStatus(String packageName, int vuid, int status) {
        ContentValues values = new ContentValues(1);
        values.put("install_status", status);
        return AppInstallManager.getInstance().updateInstallRecord(packageName, vuid, values) > 0;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }
}
