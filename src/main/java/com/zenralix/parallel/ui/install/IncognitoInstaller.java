package com.zenralix.parallel.ui.install;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.install.AppInstallManager;
import com.zenralix.parallel.ui.IncognitoInstallGuideActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Installs an app into the virtual space only: the APK (a file, or the copy installed on the
 * device) is copied to the cache as "<package>.apk", installed for the clone user from there, and
 * the install guide then offers to remove the outside copy (or tells of the failure). One task a
 * source at a time, listed in tasks while it runs.
 */
public final class IncognitoInstaller implements Runnable {
    public static final Map<String, IncognitoInstaller> tasks = new ConcurrentHashMap<>();

    private final Context context;
    private final String source;
    private final String label;
    private final int from;

    private IncognitoInstaller(Context context, String source, String label, int installType, int from) {
        this.context = context.getApplicationContext();
        this.source = source;
        this.label = label;
        this.from = from;
    }

    /**
     * source is an APK file path or the name of a package installed on the device; from names the
     * caller for the guide (0 home, 1 incognito install). The install record's type stays
     * whatever the caller wrote; the copy is installed the same way for each.
     */
    public static IncognitoInstaller create(Context context, String source, String label, int installType, int from) {
        return new IncognitoInstaller(context, source, label, installType, from);
    }

    public void start(long delayMillis) {
        if (tasks.putIfAbsent(source, this) != null) {
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread(IncognitoInstaller.this, "incognito-install").start();
            }
        }, delayMillis);
    }

    @Override
    public void run() {
        String packageName = null;
        boolean installed = false;
        try {
            PackageManager pm = context.getPackageManager();
            File apk = new File(source);
            if (apk.isFile()) {
                PackageInfo archive = pm.getPackageArchiveInfo(source, 0);
                packageName = archive == null ? null : archive.packageName;
            } else {
                packageName = source;
                apk = new File(pm.getApplicationInfo(source, 0).sourceDir);
            }
            if (packageName != null) {
                File copy = IncognitoInstallGuideActivity.getApkCacheFile(packageName);
                installed = copyFile(apk, copy) && AppInstallManager.getInstance()
                        .installPackage(packageName, copy.getAbsolutePath(), 0) == 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            tasks.remove(source);
        }
        if (packageName != null) {
            IncognitoInstallGuideActivity.startInstallGuide(context, packageName, from, installed);
        }
    }

    private static boolean copyFile(File from, File to) {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
