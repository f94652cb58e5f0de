package com.zenralix.doubleagent.client;

import android.content.Context;
import android.os.Environment;
import android.system.Os;

import com.zenralix.doubleagent.service.DADexOverride;
import com.zenralix.doubleagent.utility.IScanObserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * File and process helpers of the engine. The calls that patch the runtime itself (dex override,
 * uid forging, native library, theme and crash hooks, debugger) belong to the engine's native
 * library, which is not part of this source: here they do nothing.
 */
public class IOUtils {
    /** Scan result type: the scan is complete and the value is the total size in bytes. */
    public static final int SCAN_RESULT_SIZE = 1;

    /** Path prefix of the real app → the clone's own prefix, filled by initIORedirection. */
    private static final Map<String, String> sRedirects = new LinkedHashMap<>();

    /**
     * Maps the paths the cloned app knows as its own (its data directory under /data/data and
     * /data/user/0, and its external Android/data directory) to the clone's directories.
     */
    public static void initIORedirection(Context context, boolean customLibraries, boolean isPlugin) {
        String pkg = context.getPackageName();
        String dataDir = context.getApplicationInfo().dataDir;
        int vuid = DAClient.getVUid();
        synchronized (sRedirects) {
            if (dataDir != null) {
                String target = dataDir.endsWith("/") ? dataDir : dataDir + "/";
                sRedirects.put("/data/data/" + pkg + "/", target);
                sRedirects.put("/data/user/0/" + pkg + "/", target);
            }
            sRedirects.put(Environment.getExternalStorageDirectory() + "/Android/data/" + pkg + "/",
                    LocalPackageService.getExternalStorageRootDataAppPath(vuid, pkg));
        }
    }

    /**
     * The path the clone's file really lives at; a path outside every redirected directory is
     * returned as given.
     */
    public static String resolvePath(String path) {
        synchronized (sRedirects) {
            for (Map.Entry<String, String> e : sRedirects.entrySet()) {
                String from = e.getKey();
                if (path.startsWith(from) || (path + "/").equals(from)) {
                    return e.getValue() + path.substring(Math.min(path.length(), from.length()));
                }
            }
        }
        return path;
    }

    /**
     * The redirected path of a media file, or null when the path is not redirected.
     */
    public static String nativeRedirectMediaPath(String path, boolean toReal) {
        String resolved = resolvePath(path);
        return resolved.equals(path) ? null : resolved;
    }

    public static void nativeChmod(String path, int mode) {
        try {
            Os.chmod(path, mode);
        } catch (Exception e) {
            // a missing file or a filesystem without modes keeps its mode
        }
    }

    /**
     * Removes the file or the whole directory tree; a symbolic link is removed, not followed.
     */
    public static void nativeRmDir(String path) {
        rm(new File(path));
    }

    private static void rm(File file) {
        File[] children = isLink(file) ? null : file.listFiles();
        if (children != null) {
            for (File child : children) {
                rm(child);
            }
        }
        file.delete();
    }

    private static boolean isLink(File file) {
        try {
            // Only the last path element decides: a linked parent does not make its entries links.
            File parent = file.getAbsoluteFile().getParentFile();
            File f = parent == null ? file : new File(parent.getCanonicalFile(), file.getName());
            return !f.getCanonicalFile().equals(f.getAbsoluteFile());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Makes target a symbolic link to source, replacing whatever was at target.
     */
    public static void nativeSymbolicLink(String source, String target) {
        try {
            new File(target).delete();
            Os.symlink(source, target);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds up the sizes of the files under path, asking the observer whether to stop every
     * checkFrequency entries; a cancelled scan reports nothing.
     */
    public static void scanDir(IScanObserver observer, String path) {
        long size = 0;
        int count = 0;
        int frequency = Math.max(1, observer.checkFrequency());
        List<File> pending = new ArrayList<>();
        pending.add(new File(path));
        while (!pending.isEmpty()) {
            File file = pending.remove(pending.size() - 1);
            if (++count % frequency == 0 && observer.isCancled()) {
                return;
            }
            File[] children = isLink(file) ? null : file.listFiles();
            if (children != null) {
                for (File child : children) {
                    pending.add(child);
                }
            } else if (file.isFile()) {
                size += file.length();
            }
        }
        observer.onResult(SCAN_RESULT_SIZE, size);
    }

    /**
     * The distinct real uids of the processes this one can see in /proc.
     */
    public static int[] getRunningUids() {
        List<Integer> uids = new ArrayList<>();
        File[] procs = new File("/proc").listFiles();
        for (File proc : procs == null ? new File[0] : procs) {
            if (!proc.getName().matches("\\d+")) {
                continue;
            }
            try (BufferedReader reader = new BufferedReader(new FileReader(new File(proc, "status")))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    if (line.startsWith("Uid:")) {
                        Integer uid = Integer.valueOf(line.substring(4).trim().split("\\s+")[0]);
                        if (!uids.contains(uid)) {
                            uids.add(uid);
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                // the process ended while being read
            }
        }
        int[] result = new int[uids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = uids.get(i);
        }
        return result;
    }

    // The runtime hooks of the native library (see the class comment).

    public static void killOrphans(boolean killAll) {
    }

    public static void startDexOverride(List<DADexOverride> dexOverrides) {
    }

    public static void startForgeUid(int uid, Method getCallingUid) {
    }

    public static void startNormalizeUid(int uid, Method getCallingUid) {
    }

    public static void nativeProcessMethods(boolean sendSignalNative) {
    }

    public static void nativeHookOpenNativeLibrary(int sdk, String helperPath) {
    }

    public static void startNativeCrashHandler() {
    }

    public static void startThemeManager(Method open, Method open2, Method xml, Method xml2, Method loadResourceValue,
                                         Method loadResourceBagValue, Method applyStyle, Method retrieveAttributes,
                                         Method retrieveArray, Method resolveAttrs, Method loadThemeAttributeValue) {
    }

    /**
     * Returns the request id of the debugger started; negative = none started.
     */
    public static int invokeDebugger(String[] args) {
        return -1;
    }

    public static void waitForDebugger(int requestId) {
    }
}
