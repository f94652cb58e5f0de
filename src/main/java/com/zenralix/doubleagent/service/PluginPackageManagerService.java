/*
 * Keeps a registry of APKs stored privately under a plugin root directory, each held as a parsed
 * DAPackageParser, and answers package-manager style queries (package, component, intent, provider
 * and permission lookups) against it, filtered by a caller-supplied set of visible package names.
 * The single instance is built on first getInstance, which reads the phantom visibility map from a
 * parcel-encoded config file and then parses every plugin directory on disk. installPackage copies
 * or moves an APK into place, extracts its 32- and 64-bit native libraries, stores its signatures,
 * starts dex optimization on a background thread and then registers the parser. The plugin map and
 * the phantom map are each guarded by their own monitor, while whole installs are serialized on a
 * separate lock. Each plugin's state is recomputed by comparing its version and signatures with
 * any same-named app installed on the device.
 */
package com.zenralix.doubleagent.service;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.SparseArray;

import com.zenralix.doubleagent.client.IOUtils;
import com.zenralix.doubleagent.client.LocalPackageService;
import com.zenralix.doubleagent.config.Configuration;
import com.zenralix.doubleagent.config.LBEUtils;
import com.zenralix.doubleagent.service.arm64.DAARM64Helper;
import com.zenralix.doubleagent.service.pm.DAPackageParser;
import com.zenralix.doubleagent.service.pm.IntentResolverHelper;

import dalvik.system.DexFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PluginPackageManagerService {
    /**
     * Results of compareInstallPackageVersionCode: CODE_USE_HOST when the device copy is at least
     * as new or no plugin exists, CODE_USE_PLUGIN when the plugin copy should be used, and the
     * signature variant when signatures were compared and differed.
     */
    public static final int CODE_USE_HOST = -1;
    public static final int CODE_USE_PLUGIN = 0;
    public static final int CODE_USE_PLUGIN_SIG_NOT_EQUALS = -2;

    /**
     * File name under LocalPackageService's config directory that stores the phantom map; its
     * first int is a format version compared against PHANTOM_CONFIG_VERSION on load.
     */
    private static final String PHANTOM_CONFIG = "phantom.ini";
    private static final int PHANTOM_CONFIG_VERSION = 1;
    /**
     * Suffix given to the optimized output file that optimizedPathFor derives from an APK name.
     */
    private static final String DEX_SUFFIX = ".dex";

    /**
     * Lazily created by getInstance; all callers share this one registry and its on-disk state.
     */
    private static PluginPackageManagerService instance;

    /**
     * Outcome of installPackage; resultCode stays 0 on success and is set to a negative code by
     * whichever check fails first.
     */
    public static class InstallResult {
        public int resultCode;
        public String packageName;
        /**
         * Set only when a package was installed fresh, never on the replace path.
         */
        public boolean isFirstAdded = false;
        /**
         * Set only when an existing plugin was replaced by a higher version with matching
         * signatures.
         */
        public boolean hasReplaced = false;
        /**
         * True when the 64-bit library directory held at least one file after extraction in
         * installApk.
         */
        public boolean native64Bit = false;
    }

    private Context mContext;
    /**
     * Package name to parsed plugin; every read and write goes through synchronized
     * (mPluginPackages), and the same thread may re-enter it from the query helpers.
     */
    private Map<String, DAPackageParser> mPluginPackages;
    /**
     * Maps a phantom (user) package name to the set of host package names allowed to see it; a key
     * present with an empty set hides it from everyone, a missing key means visible to all.
     */
    private Map<String, Set<String>> mPhantomPackages;
    /**
     * Held for the whole of installPackage so two installs never interleave their file operations
     * on the same directories.
     */
    private Object mLock = new Object();

    /**
     * Stores the application context, not the caller's, so the singleton does not hold on to an
     * activity; the first caller's context decides the instance for the life of the process.
     */
    public static synchronized PluginPackageManagerService getInstance(Context context) {
        if (instance == null)
            instance = new PluginPackageManagerService(context.getApplicationContext());
        return instance;
    }

    private PluginPackageManagerService(Context context) {
        mContext = context;
        mPluginPackages = new HashMap<String, DAPackageParser>();
        mPhantomPackages = new HashMap<String, Set<String>>();
        // Phantom entries must be loaded before plugins, because loadApk asks isPhantomPackage to
        // choose between resetting the state and comparing with the device copy.
        loadPhantomPackages();
        loadAllInstallPackage();
    }

    /**
     * Walks every child directory of the plugin root, treating the directory name as the package
     * name, and loads the APK at that package's source path if it exists; the ".installtmp"
     * directory is skipped.
     */
    private void loadAllInstallPackage() {
        String rootPath = LocalPackageService.getPluginRootPath(true);
        IOUtils.nativeChmod(rootPath, 0771);// ug+rwx|o+x
        File root = new File(rootPath);
        if (!root.isDirectory())
            return;
        File[] dirs = root.listFiles();
        if (dirs == null || dirs.length <= 0)
            return;

        // The whole scan holds the plugin map lock, so queries from other threads wait until every
        // APK has been parsed.
        synchronized (mPluginPackages) {
            for (File dir : dirs) {
                if (dir.isDirectory()) {
                    IOUtils.nativeChmod(dir.getAbsolutePath(), 0771);// ug+rwx|o+x
                    String packageName = dir.getName();
                    File apkFile = new File(LocalPackageService.getPluginSourcePath(packageName));
                    if (apkFile.exists() && !TextUtils.equals(".installtmp", packageName)) {
                        IOUtils.nativeChmod(apkFile.getAbsolutePath(), 0644);// u+rw|go+r
                        loadApk(packageName, apkFile.getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * Parses one APK, reusing signatures saved beside it when there are any, and registers the
     * parser only if it produced a package; any parse exception deletes the APK path from disk.
     */
    private void loadApk(String packageName, String apkPath) {
        DAPackageParser parser = null;
        try {
            Signature[] signatures = loadSignatures(packageName, LocalPackageService.getPluginSignaturesPath(packageName, true));
            // Parse flag 1 is used when stored signatures exist and 3 otherwise; the same choice
            // is made in installPackage and installApk.
            int packageFlags = signatures != null && signatures.length > 0 ? 1 : 3;
            parser = DAPackageParser.parsePackage(mContext, apkPath, packageFlags);
            if (parser.testGetPackage() != null) {
                if (signatures != null)
                    parser.setSignature(signatures);
                mPluginPackages.put(packageName, parser);
            }
        } catch (Exception e) {
            IOUtils.nativeRmDir(apkPath);
        }

        // Runs even when testGetPackage was null and the parser was not registered; in that case
        // compareInstallPackageVersionCode finds no entry and returns CODE_USE_HOST without
        // touching any state.
        if (parser != null) {
            if (isPhantomPackage(packageName)) {
                parser.updatePackageState(0);
            } else {
                compareInstallPackageVersionCode(packageName, false);
            }
        }
    }

    /**
     * Reads signatures from files named "0", "1", ... up to the number of entries in the
     * directory, matching what saveSignatures writes; returns null for a missing or empty
     * directory, on any read error, or when no file held bytes.
     */
    private Signature[] loadSignatures(String packageName, String signaturesPath) {
        File signaturesDir = new File(signaturesPath);
        if (!signaturesDir.isDirectory())
            return null;
        String[] sigNames = signaturesDir.list();
        if (sigNames == null || sigNames.length <= 0)
            return null;
        List<Signature> sigs = new ArrayList<Signature>();

        // Only index names are probed, so with 3 entries files "0", "1", "2" are tried; other
        // names in the directory count toward the limit but are never read.
        for (int j = 0; j < sigNames.length; ++j) {
            File sigFile = new File(signaturesDir, String.valueOf(j));
            if (sigFile.isFile()) {
                byte[] sig = new byte[0];
                try {
                    sig = LBEUtils.readFromFile(sigFile);
                } catch (IOException e) {
                    return null;
                }
                // Empty files are skipped rather than turned into a zero-length Signature.
                if (sig != null && sig.length > 0) {
                    sigs.add(new Signature(sig));
                }
            }
        }
        if (sigs.size() > 0)
            return sigs.toArray(new Signature[sigs.size()]);
        else
            return null;
    }

    /**
     * Returns a copy of the hosts allowed to see the given phantom package, or an empty set when
     * there is no entry, so callers cannot alter the shared map.
     */
    public Set<String> getVisiblePackageFor(String userPackageName) {
        Set<String> result = new HashSet<String>();
        synchronized (mPhantomPackages) {
            Set<String> set = mPhantomPackages.get(userPackageName);
            if (set != null && set.size() > 0)
                result.addAll(set);
        }
        return result;
    }

    /**
     * Replaces the visible set for a phantom package (an existing set is cleared and refilled), a
     * null array leaves it registered but visible to none, and the map is then written to disk.
     */
    public void setPhantomPackage(String userPackageName, String[] visiblePackages) {
        synchronized (mPhantomPackages) {
            Set<String> set = mPhantomPackages.get(userPackageName);
            if (set == null) {
                set = new HashSet<String>();
                mPhantomPackages.put(userPackageName, set);
            } else {
                set.clear();
            }
            if (visiblePackages != null) {
                for (String inner : visiblePackages)
                    set.add(inner);
            }
        }
        // Saved after the lock is released; savePhantomPackages takes the same lock itself while
        // it serializes.
        savePhantomPackages();
    }

    /**
     * Returns a snapshot copy of the phantom package names taken under the lock.
     */
    public Set<String> getPhantomPackages() {
        Set<String> result = new HashSet<String>();
        synchronized (mPhantomPackages) {
            Set<String> keys = mPhantomPackages.keySet();
            for (String key : keys)
                result.add(key);
        }
        return result;
    }

    public boolean isPhantomPackage(String userPackageName) {
        synchronized (mPhantomPackages) {
            return mPhantomPackages.containsKey(userPackageName);
        }
    }

    /**
     * Non-phantom packages are visible to every host; e.g. with a map entry for "a" holding only
     * "b", isVisible("a","b") is true, isVisible("a","c") false, and isVisible("x", anything)
     * true.
     */
    public boolean isVisible(String userPackageName, String hostPackageName) {
        synchronized (mPhantomPackages) {
            Set<String> set = mPhantomPackages.get(userPackageName);
            return set == null ? true : set.contains(hostPackageName);
        }
    }

    /**
     * Validates the archive, then either replaces an installed plugin (replace bit 1 set, strictly
     * higher versionCode, equal signatures) into a temporary directory swapped in on success, or
     * installs fresh into the plugin root; bit 2 moves instead of copying and bit 4 skips the
     * device-installed check.
     */
    public InstallResult installPackage(String apkPath, int installFlags) {
        String pluginTempPath = null;
        InstallResult result = new InstallResult();
        result.resultCode = 0;
        synchronized (mLock) {
            // The do/while(false) lets every failed check break straight to the shared cleanup
            // below with its result code already set.
            do {
                if (TextUtils.isEmpty(apkPath)) {
                    result.resultCode = -5;
                    break;
                }

                File apkFile = new File(apkPath);
                if (!apkFile.exists()) {
                    result.resultCode = -5;
                    break;
                }

                if (!apkFile.canRead()) {
                    result.resultCode = -6;
                    break;
                }

                PackageManager pm = mContext.getPackageManager();
                PackageInfo packageInfo;
                try {
                    // Reads the package name and versionCode from the archive through the platform
                    // PackageManager before anything is copied, so a file it cannot parse is
                    // rejected with -9.
                    packageInfo = pm.getPackageArchiveInfo(apkPath, 0);
                    if (packageInfo == null) {
                        result.resultCode = -9;
                        break;
                    }
                } catch (Exception e) {
                    result.resultCode = -9;
                    break;
                }

                String packageName = packageInfo.packageName;
                result.packageName = packageName;

                // Refuses an APK whose package name equals this app's own package name.
                if (isForbiddenPackage(packageName)) {
                    result.resultCode = -4;
                    break;
                }

                // Unless bit 4 is set, a package that the device PackageManager already knows is
                // refused with -13; any lookup failure counts as not installed.
                if (((installFlags & 4) == 0)) {

                    boolean exist;
                    try {
                        ApplicationInfo appliactionInfo = pm.getApplicationInfo(packageName, 0);
                        exist = appliactionInfo != null;
                    } catch (Throwable e) {
                        exist = false;
                    }
                    if (exist) {
                        result.resultCode = -13;
                        break;
                    }
                }

                String destFilePath = LocalPackageService.getPluginSourcePath(packageName);
                DAPackageParser installedParser;
                synchronized (mPluginPackages) {
                    installedParser = mPluginPackages.get(packageName);
                }
                // Replace path: taken only with bit 1 set and a plugin already registered under
                // the same name.
                if ((installFlags & 1) != 0 && installedParser != null) {
                    // The new versionCode must be strictly higher; e.g. installed 10 and archive
                    // 10 gives -15, archive 11 continues.
                    if (installedParser.getVerisonCode() >= packageInfo.versionCode) {
                        result.resultCode = -15;
                        break;
                    }

                    DAPackageParser parser = null;
                    PackageInfo pkgInfo = null;
                    try {
                        // Parses the source APK in place, using signatures saved by
                        // saveTemporarySignatures in the cache directory when present, so its
                        // signatures can be compared before any file is touched.
                        Signature[] signatures = loadSignatures(packageName, getTempSignaturePath(packageName));
                        if (signatures != null) {
                            parser = DAPackageParser.parsePackage(mContext, apkPath, 1);
                            parser.setSignature(signatures);
                        } else {
                            parser = DAPackageParser.parsePackage(mContext, apkPath, 3);
                        }
                    } catch (Exception e1) {
                        result.resultCode = -9;
                        break;
                    }
                    try {
                        pkgInfo = parser.generatePackageInfo(PackageManager.GET_SIGNATURES);
                        if (pkgInfo.signatures == null || pkgInfo.signatures.length == 0) {
                            result.resultCode = -11;
                            break;
                        }
                    } catch (Throwable e) {
                        result.resultCode = -11;
                        break;
                    }

                    // do replace
                    if (!isSignaturesEquals(installedParser.generatePackageInfo(PackageManager.GET_SIGNATURES).signatures, pkgInfo.signatures)) {
                        // The new signatures must equal those of the installed parser in count and
                        // order, otherwise -16 and nothing on disk changes.
                        result.resultCode = -16;
                        break;
                    }

                    // Works in a separate temporary plugin directory, wiped first, so the
                    // installed copy stays intact until the new one is fully in place.
                    pluginTempPath = LocalPackageService.getPluginPath(pkgInfo.packageName, true, true);
                    IOUtils.nativeRmDir(pluginTempPath);
                    String rootSignaturesPath = LocalPackageService.getPluginSignaturesPath(pkgInfo.packageName, true, true);
                    String apkTargetPath = LocalPackageService.getPluginSourcePath(pkgInfo.packageName, true);
                    String pluginRootPath = LocalPackageService.getPluginPath(pkgInfo.packageName, true);

                    installApk(result, pkgInfo, parser, pkgInfo.packageName, apkPath, apkTargetPath, pluginTempPath, rootSignaturesPath,
                            (installFlags & 2) != 0);
                    // On success the old plugin root is removed and the temporary directory
                    // renamed over it; clearing pluginTempPath keeps the cleanup below from
                    // deleting the new install.
                    if (result.resultCode == 0) {
                        File pluginTempFile = new File(pluginTempPath);
                        if (pluginTempFile.exists()) {
                            IOUtils.nativeRmDir(pluginRootPath);
                        }
                        pluginTempFile.renameTo(new File(pluginRootPath));
                        result.hasReplaced = true;
                        pluginTempPath = null;
                    }
                } else if (installedParser != null) {
                    result.resultCode = -7;
                    break;
                } else if (new File(destFilePath).exists()) {
                    result.resultCode = -7;
                    break;
                } else {
                    // do install
                    String apkTargetPath = LocalPackageService.getPluginSourcePath(packageName);
                    // Fresh install writes straight into the real plugin root, so on failure that
                    // directory is remembered and deleted below.
                    String rootPluginTempPath = LocalPackageService.getPluginPath(packageName, true);
                    String rootSignaturesPath = LocalPackageService.getPluginSignaturesPath(packageName, true);
                    installApk(result, null, null, packageName, apkPath, apkTargetPath, rootPluginTempPath, rootSignaturesPath,
                            (installFlags & 2) != 0);
                    if (result.resultCode == 0) {
                        result.isFirstAdded = true;
                    } else {
                        pluginTempPath = rootPluginTempPath;
                    }
                }
            } while (false);
        }

        // Cleanup runs outside mLock and removes the temporary directory of a failed replace or
        // the root of a failed fresh install.
        if (pluginTempPath != null) {
            IOUtils.nativeRmDir(pluginTempPath);
        }
        return result;
    }

    /**
     * Copies or moves the APK to pluginPath, parses it if no parser was passed, saves its
     * signatures, extracts native libraries for the 32-bit and 64-bit ABI lists, starts dex
     * optimization and registers the parser; each failure sets a distinct code and breaks out of
     * the loop.
     */
    private void installApk(InstallResult result, PackageInfo packageInfo, DAPackageParser parser, String packageName, String apkPath, String pluginPath,
            String rootPluginPath, String rootSignaturesPath, boolean move) {
        // createDir deletes whatever is at rootPluginPath and recreates it empty, so no files from
        // an earlier install survive.
        createDir(rootPluginPath);

        // install apk
        while (true) {
            try {
                if (move)
                    LBEUtils.moveFile(apkPath, pluginPath);
                else
                    LBEUtils.copyFile(apkPath, pluginPath);
            } catch (IOException e1) {
                result.resultCode = -8;
                break;
            }

            // The replace path passes in the parser and PackageInfo it already built from the
            // source APK; the fresh path parses the copied file here.
            if (parser == null) {
                try {
                    Signature[] signatures = loadSignatures(packageName, getTempSignaturePath(packageName));
                    if (signatures != null) {
                        parser = DAPackageParser.parsePackage(mContext, pluginPath, 1);
                        parser.setSignature(signatures);
                    } else {
                        parser = DAPackageParser.parsePackage(mContext, pluginPath, 3);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    result.resultCode = -9;
                    break;
                }
            }

            if (packageInfo == null) {
                try {
                    packageInfo = parser.generatePackageInfo(PackageManager.GET_SIGNATURES);
                    if (packageInfo.signatures == null || packageInfo.signatures.length == 0) {
                        result.resultCode = -11;
                        break;
                    }
                } catch (Throwable e) {
                    result.resultCode = -11;
                    break;
                }
            }

            // Signatures are written under the plugin so later startups can pass them to the
            // parser through loadSignatures.
            if (!saveSignatures(packageInfo, rootSignaturesPath)) {
                result.resultCode = -10;
                break;
            }

            try {
                // The 32-bit library directory is named after the first 32-bit ABI (or CPU_ABI
                // before Lollipop), while copyNativeLibs may draw files from every listed ABI into
                // it.
                String abi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Build.SUPPORTED_32_BIT_ABIS[0] : Build.CPU_ABI;
                String nativePath = LocalPackageService.getLibraryPathForAbi(packageInfo.packageName, abi, true);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    copyNativeLibs(pluginPath, nativePath, Build.SUPPORTED_32_BIT_ABIS);
                } else {
                    if (Build.CPU_ABI2 != null) {
                        copyNativeLibs(pluginPath, nativePath, new String[] { Build.CPU_ABI, Build.CPU_ABI2 });
                    } else {
                        copyNativeLibs(pluginPath, nativePath, new String[] { Build.CPU_ABI });
                    }

                }
                String nativePath64 = null;
                // A second, 64-bit library directory is filled only on Lollipop and later when the
                // device reports 64-bit ABIs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.SUPPORTED_64_BIT_ABIS != null && Build.SUPPORTED_64_BIT_ABIS.length > 0) {
                    nativePath64 = LocalPackageService.getLibraryPathForAbi(packageInfo.packageName, Build.SUPPORTED_64_BIT_ABIS[0], true);
                    copyNativeLibs(pluginPath, nativePath64, Build.SUPPORTED_64_BIT_ABIS);
                }
                // native64Bit is decided by whether any file landed in the 64-bit directory, not
                // by the device alone; an APK with no 64-bit libraries leaves it false.
                if (null != nativePath64) {
                    File file = new File(nativePath64);
                    File[] libs = file.listFiles();
                    if (null != libs && libs.length > 0) {
                        result.native64Bit = true;
                    }
                }
            } catch (Exception e) {
                result.resultCode = -14;
                break;
            }

            // Only when 64-bit libraries were extracted are the plugin directory and the APK given
            // the wider modes shown.
            if (result.native64Bit) {
                IOUtils.nativeChmod(rootPluginPath, 0771);// ug+rwx|o+x
                IOUtils.nativeChmod(pluginPath, 0644);// u+rw|go+r
            }

            // Optimization runs on its own thread, so installApk returns before the optimized file
            // is complete.
            performOptimizeDex(pluginPath);
            synchronized (mPluginPackages) {
                mPluginPackages.put(packageInfo.packageName, parser);
            }
            return;
        }
    }

    /**
     * Starts one background thread that optimizes every given path in turn; the output files are
     * created on the calling thread by the OptimizeDexThread constructor before the thread starts.
     */
    public void performOptimizeDex(String... filePath) {
        (new Thread(new OptimizeDexThread(filePath))).start();
    }

    /**
     * Same work as OptimizeDexThread but done synchronously on the calling thread: output paths
     * are derived and created first, then each file is loaded to produce its optimized output,
     * with failures printed and the loop continuing.
     */
    private void OptimizeDex(String... filePath) {
        String[] outPath = new String[filePath.length];
        for (int i = 0; i < filePath.length; i++) {
            File file = new File(filePath[i]);
            outPath[i] = optimizedPathFor(file, file.getParentFile());

            try {
                new File(outPath[i]).createNewFile();
            } catch (IOException e) {
            }
        }
        for (int i = 0; i < filePath.length; i++) {
            try {
                DexFile.loadDex(filePath[i], outPath[i], 0).close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ensure dexes inside apk has been optimized
     * @param apkPath
     *            path of apk file to be optimized
     */
    public void ensureDexOptimized(String apkPath, String packageName) {
        // A package counts as 64-bit only when isNative64Bit finds 64-bit libraries and no 32-bit
        // ones; such packages go to DAARM64Helper, the rest to the background dex thread.
        if (isNative64Bit(packageName))
            DAARM64Helper.optimizeDex(mContext, new String[] { apkPath }, new String[] { packageName });
        else
            performOptimizeDex(apkPath);
    }

    /**
     * Runnable that produces optimized dex output next to each APK, named by optimizedPathFor; the
     * arrays are fixed at construction and index i of each belongs to the same file.
     */
    static class OptimizeDexThread implements Runnable {
        private String[] apkList;
        private String[] odexList;

        public OptimizeDexThread(String[] filePath) {
            apkList = filePath;
            odexList = new String[apkList.length];
            for (int i = 0; i < apkList.length; i++) {
                File file = new File(apkList[i]);
                odexList[i] = optimizedPathFor(file, file.getParentFile());

                // An empty output file is created ahead of loading; a failure to create it is
                // ignored and loadDex is still attempted.
                try {
                    new File(odexList[i]).createNewFile();
                } catch (IOException e) {
                }
            }
        }

        @Override
        public void run() {
            for (int i = 0; i < apkList.length; i++) {
                try {
                    // Loading the dex with an output path writes the optimized file; the returned
                    // DexFile is closed at once because only that side effect is wanted, and one
                    // failure does not stop the rest.
                    DexFile.loadDex(apkList[i], odexList[i], 0).close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Drops the phantom entry (persisting the map if one existed) and then the plugin parser and
     * its directory; the value returned reflects only whether a plugin was removed, since the
     * phantom result is overwritten.
     */
    public boolean uninstallPackage(String packageName) {
        boolean result = false;

        synchronized (mPhantomPackages) {
            result = mPhantomPackages.remove(packageName) != null;
        }
        if (result) {
            savePhantomPackages();
        }

        synchronized (mPluginPackages) {
            result = false;
            DAPackageParser parser = mPluginPackages.remove(packageName);
            if (parser != null) {
                result = true;
                IOUtils.nativeRmDir(LocalPackageService.getPluginPath(packageName, true));
            }
        }
        return result;
    }

    /**
     * Each getter below looks the package up in the plugin map and lets its parser build the info
     * with the given flags, returning null for packages not installed as plugins.
     */
    public PackageInfo getPackageInfo(String packageName, int flags) {
        PackageInfo result = null;
        synchronized (mPluginPackages) {
            DAPackageParser parser = mPluginPackages.get(packageName);
            if (parser != null) {
                result = parser.generatePackageInfo(flags);
            }
        }
        return result;
    }

    public ApplicationInfo getApplicationInfo(String packageName, int flags) {
        ApplicationInfo result = null;
        synchronized (mPluginPackages) {
            DAPackageParser parser = mPluginPackages.get(packageName);
            if (parser != null) {
                result = parser.generateApplicationInfo(flags);
            }
        }
        return result;
    }

    /**
     * Component getters return null both when the package is unknown and when the parser has no
     * component with that name.
     */
    public ActivityInfo getActivityInfo(ComponentName component, int flags) {
        ActivityInfo result = null;
        synchronized (mPluginPackages) {
            DAPackageParser parser = mPluginPackages.get(component.getPackageName());
            if (parser != null) {
                Object activity = parser.getActivityFromComponent(component);
                if (activity != null) {
                    result = parser.generateActivityInfo(activity, flags);
                }
            }
        }
        return result;
    }

    public ActivityInfo getReceiverInfo(ComponentName component, int flags) {
        ActivityInfo result = null;
        synchronized (mPluginPackages) {
            DAPackageParser parser = mPluginPackages.get(component.getPackageName());
            if (parser != null) {
                Object receiver = parser.getReceiverFromComponent(component);
                if (receiver != null) {
                    result = parser.generateReceiverInfo(receiver, flags);
                }
            }
        }
        return result;
    }

    public ServiceInfo getServiceInfo(ComponentName component, int flags) {
        ServiceInfo result = null;
        synchronized (mPluginPackages) {
            DAPackageParser parser = mPluginPackages.get(component.getPackageName());
            if (parser != null) {
                Object service = parser.getServiceFromComponent(component);
                if (service != null) {
                    result = parser.generateServiceInfo(service, flags);
                }
            }
        }
        return result;
    }

    public ProviderInfo getProviderInfo(ComponentName component, int flags) {
        ProviderInfo result = null;
        synchronized (mPluginPackages) {
            DAPackageParser parser = mPluginPackages.get(component.getPackageName());
            if (parser != null) {
                Object provider = parser.getProviderFromComponent(component);
                if (provider != null) {
                    result = parser.generateProviderInfo(provider, flags);
                }
            }
        }
        return result;
    }

    // higher priority, preferred order, default and match first
    private static final Comparator<ResolveInfo> mResolvePrioritySorter = new Comparator<ResolveInfo>() {
        // Sorts in descending order by priority, then preferredOrder, then isDefault, then match;
        // e.g. priorities 5 and 0 return -1 so the priority-5 entry comes first, and equal fields
        // on all four give 0.
        public int compare(ResolveInfo r1, ResolveInfo r2) {
            int v1 = r1.priority;
            int v2 = r2.priority;
            if (v1 != v2) {
                return (v1 > v2) ? -1 : 1;
            }
            v1 = r1.preferredOrder;
            v2 = r2.preferredOrder;
            if (v1 != v2) {
                return (v1 > v2) ? -1 : 1;
            }
            if (r1.isDefault != r2.isDefault) {
                return r1.isDefault ? -1 : 1;
            }
            v1 = r1.match;
            v2 = r2.match;
            if (v1 != v2) {
                return (v1 > v2) ? -1 : 1;
            }
            return 0;
        }
    };

    /**
     * Resolves activities only among visible plugins: an explicit component yields at most one
     * entry, an intent restricted to a package searches that plugin, and otherwise every visible
     * plugin is searched; a null or empty visible set gives an empty list.
     */
    public List<ResolveInfo> queryIntentActivities(Intent intent, String resolvedType, int flags, Set<String> visibleApps) {
        List<ResolveInfo> result = new ArrayList<ResolveInfo>(1);
        if (visibleApps != null && visibleApps.size() != 0) {
            ComponentName comp = intent.getComponent();
            // On API 15 and later an intent with no component but a selector is resolved through
            // the selector, including the selector's component.
            if (comp == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && intent.getSelector() != null) {
                intent = intent.getSelector();
                comp = intent.getComponent();
            }
            synchronized (mPluginPackages) {
                // Explicit targets return straight away unsorted, which is harmless because the
                // list holds at most one entry.
                if (comp != null && comp.getPackageName() != null) {
                    if (visibleApps.contains(comp.getPackageName()) && mPluginPackages.get(comp.getPackageName()) != null) {
                        // getActivityInfo takes the plugin map lock again; Java monitors are
                        // re-entrant, so this nested call on the same thread does not block.
                        ActivityInfo activity = getActivityInfo(comp, flags);
                        if (activity != null) {
                            ResolveInfo ri = new ResolveInfo();
                            ri.activityInfo = activity;
                            result.add(ri);
                        }
                    }
                    return result;
                } else {
                    // A package restriction outside the visible set yields an empty result rather
                    // than falling back to searching all plugins.
                    String pkgName = intent.getPackage();
                    if (pkgName != null) {
                        if (visibleApps.contains(pkgName)) {
                            DAPackageParser parser;
                            parser = mPluginPackages.get(pkgName);
                            if (parser != null) {
                                IntentResolverHelper.queryIntentActivityForPackage(mContext, parser, intent, flags, result);
                            }
                        }
                    } else {
                        Iterator<String> iter = visibleApps.iterator();
                        while (iter.hasNext()) {
                            pkgName = iter.next();
                            DAPackageParser parser = mPluginPackages.get(pkgName);
                            if (parser != null) {
                                IntentResolverHelper.queryIntentActivityForPackage(mContext, parser, intent, flags, result);
                            }
                        }
                    }
                }
            }

            // Matches gathered from several plugins are ordered with mResolvePrioritySorter so the
            // best candidate comes first.
            Collections.sort(result, mResolvePrioritySorter);
        }
        return result;
    }

    /**
     * Same resolution rules as queryIntentActivities, but receivers are looked up and stored in
     * the activityInfo field of each ResolveInfo.
     */
    public List<ResolveInfo> queryIntentReceivers(Intent intent, String resolvedType, int flags, Set<String> visibleApps) {
        List<ResolveInfo> result = new ArrayList<ResolveInfo>(1);
        if (visibleApps != null && visibleApps.size() != 0) {
            ComponentName comp = intent.getComponent();
            if (comp == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && intent.getSelector() != null) {
                intent = intent.getSelector();
                comp = intent.getComponent();
            }
            synchronized (mPluginPackages) {
                if (comp != null && comp.getPackageName() != null) {
                    if (visibleApps.contains(comp.getPackageName()) && mPluginPackages.get(comp.getPackageName()) != null) {
                        ActivityInfo activity = getReceiverInfo(comp, flags);
                        if (activity != null) {
                            ResolveInfo ri = new ResolveInfo();
                            ri.activityInfo = activity;
                            result.add(ri);
                        }
                    }
                    return result;
                } else {
                    String pkgName = intent.getPackage();
                    if (pkgName != null) {
                        if (visibleApps.contains(pkgName)) {
                            DAPackageParser parser;
                            parser = mPluginPackages.get(pkgName);
                            if (parser != null) {
                                IntentResolverHelper.queryIntentReceiverForPackage(mContext, parser, intent, flags, result);
                            }
                        }
                    } else {
                        Iterator<String> iter = visibleApps.iterator();
                        while (iter.hasNext()) {
                            pkgName = iter.next();
                            DAPackageParser parser = mPluginPackages.get(pkgName);
                            if (parser != null) {
                                IntentResolverHelper.queryIntentReceiverForPackage(mContext, parser, intent, flags, result);
                            }
                        }
                    }
                }
            }

            Collections.sort(result, mResolvePrioritySorter);
        }
        return result;
    }

    /**
     * Same resolution rules as queryIntentActivities, applied to services, with results stored in
     * serviceInfo.
     */
    public List<ResolveInfo> queryIntentServices(Intent intent, String resolvedType, int flags, Set<String> visibleApps) {
        List<ResolveInfo> result = new ArrayList<ResolveInfo>(1);
        if (visibleApps != null && visibleApps.size() != 0) {
            ComponentName comp = intent.getComponent();
            if (comp == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && intent.getSelector() != null) {
                intent = intent.getSelector();
                comp = intent.getComponent();
            }
            synchronized (mPluginPackages) {
                if (comp != null && comp.getPackageName() != null) {
                    if (visibleApps.contains(comp.getPackageName()) && mPluginPackages.get(comp.getPackageName()) != null) {
                        ServiceInfo service = getServiceInfo(comp, flags);
                        if (service != null) {
                            ResolveInfo ri = new ResolveInfo();
                            ri.serviceInfo = service;
                            result.add(ri);
                        }
                    }
                    return result;
                } else {
                    String pkgName = intent.getPackage();
                    if (pkgName != null) {
                        if (visibleApps.contains(pkgName)) {
                            DAPackageParser parser;
                            parser = mPluginPackages.get(pkgName);
                            if (parser != null) {
                                IntentResolverHelper.queryIntentServiceForPackage(mContext, parser, intent, flags, result);
                            }
                        }
                    } else {
                        Iterator<String> iter = visibleApps.iterator();
                        while (iter.hasNext()) {
                            pkgName = iter.next();
                            DAPackageParser parser = mPluginPackages.get(pkgName);
                            if (parser != null) {
                                IntentResolverHelper.queryIntentServiceForPackage(mContext, parser, intent, flags, result);
                            }
                        }
                    }
                }
            }

            Collections.sort(result, mResolvePrioritySorter);
        }
        return result;
    }

    /**
     * Same resolution rules as queryIntentActivities, applied to providers, with results stored in
     * providerInfo.
     */
    @TargetApi(19)
    public List<ResolveInfo> queryIntentProviders(Intent intent, String resolvedType, int flags, Set<String> visibleApps) {
        List<ResolveInfo> result = new ArrayList<ResolveInfo>(1);
        if (visibleApps != null && visibleApps.size() != 0) {
            ComponentName comp = intent.getComponent();
            if (comp == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && intent.getSelector() != null) {
                intent = intent.getSelector();
                comp = intent.getComponent();
            }
            synchronized (mPluginPackages) {
                if (comp != null && comp.getPackageName() != null) {
                    if (visibleApps.contains(comp.getPackageName()) && mPluginPackages.get(comp.getPackageName()) != null) {
                        ProviderInfo provider = getProviderInfo(comp, flags);
                        if (provider != null) {
                            ResolveInfo ri = new ResolveInfo();
                            ri.providerInfo = provider;
                            result.add(ri);
                        }
                    }
                    return result;
                } else {
                    String pkgName = intent.getPackage();
                    if (pkgName != null) {
                        if (visibleApps.contains(pkgName)) {
                            DAPackageParser parser;
                            parser = mPluginPackages.get(pkgName);
                            if (parser != null) {
                                IntentResolverHelper.queryIntentProviderForPackage(mContext, parser, intent, flags, result);
                            }
                        }
                    } else {
                        Iterator<String> iter = visibleApps.iterator();
                        while (iter.hasNext()) {
                            pkgName = iter.next();
                            DAPackageParser parser = mPluginPackages.get(pkgName);
                            if (parser != null) {
                                IntentResolverHelper.queryIntentProviderForPackage(mContext, parser, intent, flags, result);
                            }

                        }
                    }
                }
            }

            Collections.sort(result, mResolvePrioritySorter);
        }
        return result;
    }

    /**
     * Builds PackageInfo only for names in the visible set that are registered plugins; names with
     * no plugin are skipped.
     */
    public List<PackageInfo> getInstalledPackages(int flags, Set<String> visibleApps) {
        List<PackageInfo> results = new ArrayList<PackageInfo>();
        if (visibleApps != null && visibleApps.size() > 0) {
            synchronized (mPluginPackages) {
                for (String packageName : visibleApps) {
                    DAPackageParser parser;
                    parser = mPluginPackages.get(packageName);
                    if (parser != null) {
                        results.add(parser.generatePackageInfo(flags));
                    }
                }
            }
        }
        return results;
    }

    public List<ApplicationInfo> getInstalledApplications(int flags, Set<String> visibleApps) {
        List<ApplicationInfo> results = new ArrayList<ApplicationInfo>();
        if (visibleApps != null && visibleApps.size() > 0) {
            synchronized (mPluginPackages) {
                for (String packageName : visibleApps) {
                    DAPackageParser parser;
                    parser = mPluginPackages.get(packageName);
                    if (parser != null) {
                        results.add(parser.generateApplicationInfo(flags));
                    }
                }
            }
        }
        return results;
    }

    /**
     * Returns the first provider whose authority equals name, searching visible plugins in the
     * set's iteration order; when two plugins share an authority, which one wins depends on that
     * order.
     */
    public ProviderInfo resolveContentProvider(String name, int flags, Set<String> visibleApps) {
        ProviderInfo result = null;
        if (visibleApps != null && visibleApps.size() > 0) {
            synchronized (mPluginPackages) {
                for (String packageName : visibleApps) {
                    DAPackageParser parser;
                    parser = mPluginPackages.get(packageName);
                    if (parser != null) {
                        List<ProviderInfo> providers = parser.getProviderInfosCache();
                        for (ProviderInfo p : providers) {
                            if (TextUtils.equals(p.authority, name)) {
                                Object provider = parser.getProviderFromComponent(new ComponentName(p.packageName, p.name));
                                result = parser.generateProviderInfo(provider, flags);
                                return result;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Collects every provider of the visible plugins whose process name equals processName; a null
     * or empty processName matches all providers.
     */
    public List<ProviderInfo> queryContentProviders(String processName, int flags, Set<String> visibleApps) {
        List<ProviderInfo> results = new ArrayList<ProviderInfo>();
        if (visibleApps != null && visibleApps.size() != 0) {
            synchronized (mPluginPackages) {
                for (String packageName : visibleApps) {
                    DAPackageParser parser;
                    parser = mPluginPackages.get(packageName);
                    if (parser != null) {
                        List<ProviderInfo> providers = parser.getProviderInfosCache();
                        for (ProviderInfo p : providers) {
                            boolean match = TextUtils.isEmpty(processName) ? true : TextUtils.equals(processName, p.processName);
                            if (match) {
                                Object provider = parser.getProviderFromComponent(new ComponentName(p.packageName, p.name));
                                results.add(parser.generateProviderInfo(provider, flags));
                            }
                        }
                    }

                }
            }
        }
        return results;
    }

    public DAPackageParser getDAPackageParser(String packageName) {
        synchronized (mPluginPackages) {
            return mPluginPackages.get(packageName);
        }
    }

    public boolean isPluginPackage(String packageName) {
        synchronized (mPluginPackages) {
            return mPluginPackages.containsKey(packageName);
        }
    }

    public Set<String> getInstalledPackages() {
        synchronized (mPluginPackages) {
            return new HashSet<String>(mPluginPackages.keySet());
        }
    }

    /**
     * Searches the given packages in the collection's order and returns the first permission found
     * under that name in a plugin's cache, or null.
     */
    public PermissionInfo getPluginPermissionInfo(Collection<String> packages, String name) {
        synchronized (mPluginPackages) {
            for (String pkg : packages) {
                DAPackageParser parser = mPluginPackages.get(pkg);
                if (parser != null) {
                    PermissionInfo info = parser.getPermissionsFromCache().get(name);
                    if (info != null) {
                        return info;
                    }
                }
            }
            return null;
        }
    }

    public PermissionGroupInfo getPluginPermissionGroupInfo(Collection<String> packages, String name) {
        synchronized (mPluginPackages) {
            for (String pkg : packages) {
                DAPackageParser parser = mPluginPackages.get(pkg);
                if (parser != null) {
                    PermissionGroupInfo info = parser.getPermissionGroupsFromCache().get(name);
                    if (info != null) {
                        return info;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Gathers permissions from each listed plugin whose group equals the given group; a null group
     * matches permissions with a null group.
     */
    public List<PermissionInfo> queryPluginPermissionsByGroup(Collection<String> packages, String group) {
        List<PermissionInfo> result = new ArrayList<PermissionInfo>();
        synchronized (mPluginPackages) {
            for (String pkg : packages) {
                DAPackageParser parser = mPluginPackages.get(pkg);
                if (parser != null) {
                    Map<String, PermissionInfo> permissions = parser.getPermissionsFromCache();
                    for (PermissionInfo permissionInfo : permissions.values()) {
                        if (TextUtils.equals(permissionInfo.group, group)) {
                            result.add(permissionInfo);
                        }
                    }
                }
            }
        }
        return result;
    }

    public List<PermissionGroupInfo> getAllPluginPermissionGroups(Collection<String> packages) {
        List<PermissionGroupInfo> result = new ArrayList<PermissionGroupInfo>();
        synchronized (mPluginPackages) {
            for (String pkg : packages) {
                DAPackageParser parser = mPluginPackages.get(pkg);
                if (parser != null) {
                    Map<String, PermissionGroupInfo> permissions = parser.getPermissionGroupsFromCache();
                    result.addAll(permissions.values());
                }
            }
        }
        return result;
    }

    /**
     * A plugin is included when its permission cache holds any one of the requested names, not all
     * of them.
     */
    public List<PackageInfo> getPluginPackagesHoldingPermissions(Collection<String> packages, String[] permissions, int flags) {
        List<PackageInfo> result = new ArrayList<PackageInfo>();
        synchronized (mPluginPackages) {
            for (String pkg : packages) {
                DAPackageParser parser = mPluginPackages.get(pkg);
                if (parser != null) {
                    Map<String, PermissionInfo> permissionInfos = parser.getPermissionsFromCache();
                    boolean has = false;
                    for (String permission : permissions) {
                        if (permissionInfos.containsKey(permission)) {
                            has = true;
                            break;
                        }
                    }
                    if (has) {
                        result.add(parser.generatePackageInfo(flags));
                    }
                }
            }
        }
        return result;
    }

    /**
     * State 1 is set by compareInstallPackageVersionCode when the device copy is at least as new
     * as the plugin.
     */
    public Set<String> getNeedReInstallHostPackages() {
        Set<String> packages = new HashSet<String>();
        synchronized (mPluginPackages) {
            for (DAPackageParser parser : mPluginPackages.values()) {
                if (1 == parser.getPackageState())
                    packages.add(parser.getPackageName());
            }
        }
        return packages;
    }

    /**
     * State 2 is set by compareInstallPackageVersionCode when the plugin's versionCode is higher
     * than the device copy's.
     */
    public boolean isLockedPackage(String packageName) {
        boolean result = false;
        synchronized (mPluginPackages) {
            DAPackageParser parser = mPluginPackages.get(packageName);
            if (parser != null) {
                result = parser.getPackageState() == 2;
            }
        }
        return result;
    }

    public boolean isForbiddenPackage(String packageName) {
        String daPackageName = mContext.getPackageName();
        return packageName.equals(daPackageName);
    }

    /**
     * Resets the plugin's state to 0 once the same-named device app is gone; the plugin itself
     * stays registered.
     */
    public void onPhoneAppUninstalled(String packageName) {
        synchronized (mPluginPackages) {
            DAPackageParser parser = mPluginPackages.get(packageName);
            if (parser != null) {
                parser.updatePackageState(0);
            }
        }
    }

    /**
     * Decides between the device copy and the plugin: no plugin gives CODE_USE_HOST; no device
     * copy, a phantom package or any lookup error gives state 0 with CODE_USE_PLUGIN; a signature
     * mismatch (when requested) gives state 0 with the mismatch code; otherwise the versionCodes
     * pick state 2 or 1.
     */
    public int compareInstallPackageVersionCode(String packageName, boolean compareSignature) {
        int result;
        DAPackageParser parser;
        synchronized (mPluginPackages) {
            parser = mPluginPackages.get(packageName);
        }
        if (parser != null) {
            PackageInfo pluginPackageInfo = parser.generatePackageInfo(compareSignature ? PackageManager.GET_SIGNATURES : 0);
            // Set before the loop so the exception paths, which only reset the state, still return
            // CODE_USE_PLUGIN.
            result = CODE_USE_PLUGIN;
            do {
                try {
                    PackageInfo phonePackageInfo = mContext.getPackageManager().getPackageInfo(packageName, compareSignature ? PackageManager.GET_SIGNATURES : 0);
                    if (phonePackageInfo != null) {
                        if (isPhantomPackage(packageName)) {
                            parser.updatePackageState(0);
                            result = CODE_USE_PLUGIN;
                            break;
                        }
                        if (compareSignature && !isSignaturesEquals(pluginPackageInfo.signatures, phonePackageInfo.signatures)) {
                            result = CODE_USE_PLUGIN_SIG_NOT_EQUALS;
                            parser.updatePackageState(0);
                            break;
                        }
                        // e.g. plugin 20 against device 10 gives state 2 and CODE_USE_PLUGIN,
                        // while 10 against 10 gives state 1 and CODE_USE_HOST, because the plugin
                        // must be strictly newer.
                        if (pluginPackageInfo.versionCode > phonePackageInfo.versionCode) {
                            parser.updatePackageState(2);
                            result = CODE_USE_PLUGIN;
                        } else {
                            result = CODE_USE_HOST;
                            parser.updatePackageState(1);
                        }
                    } else {
                        parser.updatePackageState(0);
                        result = CODE_USE_PLUGIN;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    parser.updatePackageState(0);
                } catch (Throwable e) {
                    parser.updatePackageState(0);
                }
            } while (false);
        } else {
            result = CODE_USE_HOST;
        }
        return result;
    }

    // utils

    private void copyNativeLibs(String apkPath, String targetPath, String[] abis) throws Exception {
        createDir(targetPath);
        ZipFile zipFile = new ZipFile(apkPath);
        try {
            Map<String, Map<String, ZipEntry>> archLibs = new HashMap<String, Map<String, ZipEntry>>();
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory() || !entry.getName().startsWith("lib/"))
                    continue;
                String name = entry.getName();
                String[] nameArray = name.split("/");
                // Only paths with exactly three segments count, so nested entries like
                // lib/abi/sub/x.so are skipped.
                if (nameArray == null || nameArray.length != 3)
                    continue;
                Map<String, ZipEntry> archEntries = archLibs.get(nameArray[1]);
                if (archEntries == null) {
                    archEntries = new HashMap<String, ZipEntry>();
                    archLibs.put(nameArray[1], archEntries);
                }
                archEntries.put(nameArray[2], entry);

            }

            Map<String, ZipEntry> finalEntrys = new HashMap<String, ZipEntry>();
            // e.g. abis {"armeabi-v7a","armeabi"} with libfoo.so in both and libbar.so only in
            // armeabi yields libfoo.so from armeabi-v7a and libbar.so from armeabi.
            for (String abi : abis) {
                Map<String, ZipEntry> archEntries = archLibs.get(abi);
                if (archEntries != null) {
                    Set<Map.Entry<String, ZipEntry>> entrySet = archEntries.entrySet();
                    for (Map.Entry<String, ZipEntry> entry : entrySet) {
                        if (!finalEntrys.containsKey(entry.getKey())) {
                            finalEntrys.put(entry.getKey(), entry.getValue());
                        }
                    }
                }
            }
            Set<Map.Entry<String, ZipEntry>> entrySet = finalEntrys.entrySet();
            for (Map.Entry<String, ZipEntry> entry : entrySet) {
                File file = new File(targetPath, entry.getKey());
                try {
                    FileOutputStream fo = new FileOutputStream(file);
                    InputStream is = null;
                    try {
                        is = zipFile.getInputStream(entry.getValue());
                        DAPackageManager.copyStream(is, fo);
                    } finally {
                        if (is != null)
                            is.close();
                        fo.close();
                    }
                    // Files are made readable and executable by everyone but writable only by the
                    // owner.
                    file.setReadable(true, false);
                    file.setWritable(true, true);
                    file.setExecutable(true, false);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Any write failure is rethrown, so the caller aborts the install with its
                    // native-library error code.
                    throw e;
                }
            }
        } finally {
            zipFile.close();
        }
    }

    /**
     * Writes each signature to a file named by its index, the layout loadSignatures reads back;
     * createDir first empties the directory so stale signatures from an earlier save cannot
     * remain.
     */
    private boolean saveSignatures(PackageInfo packageInfo, String sigFilePath) {
        if (packageInfo == null || packageInfo.signatures == null)
            return false;
        createDir(sigFilePath);
        int index = 0;
        for (Signature sig : packageInfo.signatures) {
            File file = new File(sigFilePath, Integer.toString(index));
            try {
                LBEUtils.writeToFile(file, sig.toByteArray());
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                // Incremented in finally so the index advances with the loop, although a failed
                // write returns before the next iteration.
                index++;
            }
        }

        return true;
    }

    /**
     * Whatever already exists at path, file or directory, is removed, so the result is always a
     * fresh empty directory; a null path does nothing.
     */
    private void createDir(String path) {
        if (path == null)
            return;
        File file = new File(path);
        if (file.isFile())
            file.delete();
        else if (file.isDirectory())
            IOUtils.nativeRmDir(path);
        if (!file.exists())
            file.mkdirs();
    }

    /**
     * Compares element by element in order, so the same signatures in a different order do not
     * match; null or empty arrays and arrays of different length never match.
     */
    private boolean isSignaturesEquals(Signature[] sig1, Signature[] sig2) {
        if (sig1 == null || sig2 == null || sig1.length == 0 || sig2.length == 0 || sig1.length != sig2.length) {
            return false;
        }
        for (int i = 0; i < sig1.length; i++) {
            if (sig1[i] != null && !sig1[i].equals(sig2[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * File layout, written by savePhantomPackages: int version, int entry count, then per entry a
     * package name, an int count and that many host names; a newer version is ignored and a
     * version of 0 or less is read and then rewritten at the current version.
     */
    private void loadPhantomPackages() {
        File configPath = LocalPackageService.getConfigPath(PHANTOM_CONFIG);
        if (!configPath.exists())
            return;
        Parcel parcel = Parcel.obtain();
        try {
            FileInputStream fis = new FileInputStream(configPath);
            byte[] data = new byte[(int) configPath.length()];
            int byteRead;
            try {
                byteRead = fis.read(data);
            } finally {
                fis.close();
            }

            // The whole file must be read in one call, otherwise nothing is loaded.
            if (byteRead != data.length)
                return;

            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);
            int version = parcel.readInt();
            if (version > PHANTOM_CONFIG_VERSION) {
                return;
            }
            boolean needSave = version <= 0;
            int userPackageCount = parcel.readInt();
            for (int i = 0; i < userPackageCount; ++i) {
                String userPackageName = parcel.readString();
                int phantomPackageCount = parcel.readInt();
                Set<String> phantoms = new HashSet<String>();
                for (int j = 0; j < phantomPackageCount; ++j) {
                    phantoms.add(parcel.readString());
                }
                mPhantomPackages.put(userPackageName, phantoms);
            }
            if (needSave)
                savePhantomPackages();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Serializes the phantom map into a parcel under its lock and writes the bytes to the config
     * file outside it.
     */
    private void savePhantomPackages() {

        byte[] data;
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeInt(PHANTOM_CONFIG_VERSION);
            synchronized (mPhantomPackages) {
                parcel.writeInt(mPhantomPackages.size());
                Set<Map.Entry<String, Set<String>>> entries = mPhantomPackages.entrySet();
                for (Map.Entry<String, Set<String>> entry : entries) {
                    parcel.writeString(entry.getKey());
                    Set<String> value = entry.getValue();
                    parcel.writeInt(value.size());
                    for (String pkg : value) {
                        parcel.writeString(pkg);
                    }
                }
            }
            data = parcel.marshall();
        } finally {
            parcel.recycle();
        }
        File configPath = LocalPackageService.getConfigPath(PHANTOM_CONFIG);
        try {
            // Mode "rws" makes each write go to the storage device together with the file's
            // metadata before it returns.
            RandomAccessFile raf = new RandomAccessFile(configPath.getPath(), "rws");
            try {
                raf.write(data);
            } finally {
                raf.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the last extension of the file name with ".dex" inside optimizedDirectory:
     * "base.apk" becomes "base.dex", "classes" becomes "classes.dex", and a name already ending in
     * ".dex" is kept.
     */
    public static String optimizedPathFor(File path, File optimizedDirectory) {
        String fileName = path.getName();
        if (!fileName.endsWith(DEX_SUFFIX)) {
            int lastDot = fileName.lastIndexOf(".");
            if (lastDot < 0) {
                fileName += DEX_SUFFIX;
            } else {
                // Capacity is the kept prefix plus the four characters of ".dex".
                StringBuilder sb = new StringBuilder(lastDot + 4);
                sb.append(fileName, 0, lastDot);
                sb.append(DEX_SUFFIX);
                fileName = sb.toString();
            }
        }

        File result = new File(optimizedDirectory, fileName);
        return result.getPath();
    }

    /**
     * Saves the signatures of a device-installed package into the cache directory, where
     * installPackage and installApk pick them up when parsing; returns false if the package is
     * unknown or any write fails.
     */
    public boolean saveTemporarySignatures(String phantomPackageName) {
        boolean result = false;
        try {
            result = saveSignatures(mContext.getPackageManager().getPackageInfo(phantomPackageName, PackageManager.GET_SIGNATURES),
                    getTempSignaturePath(phantomPackageName));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same as above, but builds the signatures from raw byte arrays supplied by the caller.
     */
    public boolean saveTemporarySignatures(String phantomPackageName, byte[][] sigBytes) {
        String sigPath = getTempSignaturePath(phantomPackageName);
        PackageInfo pi = new PackageInfo();
        pi.packageName = phantomPackageName;
        pi.signatures = new Signature[sigBytes.length];
        for (int i = 0; i < sigBytes.length; ++i)
            pi.signatures[i] = new Signature(sigBytes[i]);
        return saveSignatures(pi, sigPath);
    }

    /**
     * Same as above, copying the given Signature references into a new array before saving.
     */
    public boolean saveTemporarySignatures(String phantomPackageName, Signature[] sigs) {
        String sigPath = getTempSignaturePath(phantomPackageName);
        PackageInfo pi = new PackageInfo();
        pi.packageName = phantomPackageName;
        pi.signatures = new Signature[sigs.length];
        for (int i = 0; i < sigs.length; ++i)
            pi.signatures[i] = sigs[i];
        return saveSignatures(pi, sigPath);
    }

    /**
     * Temporary signatures live in the app cache directory under a subdirectory named after the
     * package.
     */
    private String getTempSignaturePath(String packageName) {
        return new File(mContext.getCacheDir().getAbsolutePath(), packageName).getAbsolutePath();
    }

    /**
     * Deletes the deprecated library directory of every registered plugin; the names are copied
     * first so the deletions run outside the map lock.
     */
    public void removeDeprecatedPluginLibrary() {
        Set<String> packages = new HashSet<String>();
        synchronized (mPluginPackages) {
            packages.addAll(mPluginPackages.keySet());
        }
        for (String packageName : packages) {
            IOUtils.nativeRmDir(LocalPackageService.getDeprecatedPluginLibraryPath(packageName, true));
        }

    }

    /**
     * For each listed package, wipes and re-extracts its 32-bit and 64-bit native libraries from
     * publicSourceDir, marks the matching DAPackage in every user's map with customLibraries and
     * the detected bitness, then queues dex optimization: 32-bit packages on the background thread
     * and 64-bit ones through DAARM64Helper; it always returns true.
     */
    public boolean updateDexAndLibrariesIfNeeded(SparseArray<Map<String, DAPackage>> userPackagesMap,
        Map<String, ApplicationInfo> infos, Set<String> needUpdate32Or64) {
        List<String> pathList32 = new ArrayList<String>();
        Map<String, String> pathArray64 = new HashMap<String, String>();
        for (String packageName : needUpdate32Or64) {
            ApplicationInfo info = infos.get(packageName);

            String nativePath = null;
            String nativePath64 = null;
            try {
                if (Build.VERSION.SDK_INT >= 21) {
                    String libRootPath = Build.SUPPORTED_32_BIT_ABIS[0];
                    nativePath = LocalPackageService.getLibraryPathForAbi(packageName, libRootPath, true);
                } else {
                    String libRootPath = Build.CPU_ABI;
                    nativePath = LocalPackageService.getLibraryPathForAbi(packageName, libRootPath, true);
                }
                IOUtils.nativeRmDir(nativePath);
                if (Build.VERSION.SDK_INT >= 21) {
                    copyNativeLibs(info.publicSourceDir, nativePath, Build.SUPPORTED_32_BIT_ABIS);
                } else {
                    if (Build.CPU_ABI2 != null) {
                        copyNativeLibs(info.publicSourceDir, nativePath, new String[] { Build.CPU_ABI, Build.CPU_ABI2 });
                    } else {
                        copyNativeLibs(info.publicSourceDir, nativePath, new String[] { Build.CPU_ABI });
                    }

                }
                if (Build.VERSION.SDK_INT >= 21 && Build.SUPPORTED_64_BIT_ABIS != null && Build.SUPPORTED_64_BIT_ABIS.length > 0) {
                    String libRootPath = Build.SUPPORTED_64_BIT_ABIS[0];
                    nativePath64 = LocalPackageService.getLibraryPathForAbi(packageName, libRootPath, true);
                    IOUtils.nativeRmDir(nativePath64);
                    copyNativeLibs(info.publicSourceDir, nativePath64, Build.SUPPORTED_64_BIT_ABIS);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Read after extraction so the flag reflects the freshly copied directories.
            boolean is64 = isNative64Bit(info.packageName);
            for (int i = 0; i < userPackagesMap.size(); i++) {
                DAPackage pkg = userPackagesMap.valueAt(i).get(packageName);
                if (pkg != null) {
                    pkg.customLibraries = true;
                    pkg.native64Bit = is64;
                }
            }

            // With NATIVE_64BIT_SUPPORT off, every package goes through the 32-bit path regardless
            // of its libraries.
            if (!is64 || !Configuration.NATIVE_64BIT_SUPPORT) {
                pathList32.add(info.publicSourceDir);
            } else {
                pathArray64.put(info.packageName, info.publicSourceDir);
            }
        }
        // Called even with an empty list, which simply starts a thread with nothing to do.
        performOptimizeDex(pathList32.toArray(new String[0]));
        if (pathArray64.size() > 0) {
            String[] pkgs = new String[pathArray64.size()];
            String[] paths = new String[pathArray64.size()];
            int i = 0;
            // Builds two parallel arrays so that pkgs[i] is the package whose APK is paths[i].
            for (Map.Entry<String, String> entry : pathArray64.entrySet()) {
                pkgs[i] = entry.getKey();
                paths[i] = entry.getValue();
                ++i;
            }
            DAARM64Helper.optimizeDex(mContext, paths, pkgs);
        }
        return true;
    }

    /**
     * True only on Lollipop or later with 64-bit support enabled, when the package's 64-bit
     * library directory has files and its 32-bit one has none; e.g. an APK shipping libraries for
     * both ends up in both directories and counts as not 64-bit.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean isNative64Bit(String packageName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Configuration.NATIVE_64BIT_SUPPORT
            && Build.SUPPORTED_64_BIT_ABIS != null
            && Build.SUPPORTED_64_BIT_ABIS.length > 0) {
            String libraryPathForAbi32 = LocalPackageService.getLibraryPathForAbi(packageName, Build.SUPPORTED_32_BIT_ABIS[0]);
            String libraryPathForAbi64 = LocalPackageService.getLibraryPathForAbi(packageName, Build.SUPPORTED_64_BIT_ABIS[0]);
            return hasLibrary(libraryPathForAbi64) && !hasLibrary(libraryPathForAbi32);
        }
        return false;
    }

    /**
     * A library directory counts only if it exists and lists at least one entry.
     */
    private boolean hasLibrary(String libraryPathForAbi) {
        File file = new File(libraryPathForAbi);
        if (file.exists()) {
            File[] libraryFile = file.listFiles();
            return null != libraryFile && libraryFile.length != 0;
        }
        return false;
    }

}
