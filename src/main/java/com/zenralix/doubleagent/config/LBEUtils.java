package com.zenralix.doubleagent.config;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Static helpers of the engine: process names, vpid range, file copies, screen metrics and the
 * device's own identifiers (each null when the platform refuses it).
 */
public class LBEUtils {
    private static final String GMS_PACKAGE = "com.google.android.gms";

    private static Boolean sGmsSupported;

    /**
     * As the framework builds it: no process name means the package's, and ":name" is private to
     * the package.
     */
    public static String getProcessName(String processName, String packageName) {
        if (processName == null) {
            return packageName;
        }
        if (processName.startsWith(":")) {
            return packageName + processName;
        }
        return processName;
    }

    public static boolean isVPidAvailable(int vpid) {
        return vpid >= 0 && vpid < Configuration.MAX_PROCESS_COUNT;
    }

    /**
     * Whether Google Play services is installed on the device. The answer is kept; refresh asks
     * again. Without a context the kept answer is given (true before any was asked).
     */
    public static boolean isGmsSupported(Context context, boolean refresh) {
        if (context != null && (refresh || sGmsSupported == null)) {
            try {
                context.getPackageManager().getApplicationInfo(GMS_PACKAGE, 0);
                sGmsSupported = true;
            } catch (PackageManager.NameNotFoundException e) {
                sGmsSupported = false;
            }
        }
        return sGmsSupported == null || sGmsSupported;
    }

    public static boolean isGmsSupported(Context context) {
        return isGmsSupported(context, false);
    }

    public static boolean isX86Abi() {
        String abi = Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;
        return abi != null && abi.startsWith("x86");
    }

    public static String createAdId() {
        return UUID.randomUUID().toString();
    }

    public static int dip2pxInt(Context context, int dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWith(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    @SuppressWarnings({"deprecation", "MissingPermission", "HardwareIds"})
    public static String getIMEI(Context context) {
        try {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressWarnings({"MissingPermission", "HardwareIds"})
    public static String getSimSerialNumber(Context context) {
        try {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressWarnings("HardwareIds")
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @SuppressWarnings({"MissingPermission", "HardwareIds"})
    public static String getWIFIAddress(Context context) {
        try {
            return ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressWarnings({"MissingPermission", "HardwareIds"})
    public static String getBTAddress() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter == null ? null : adapter.getAddress();
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] readFromFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return data;
        } finally {
            in.close();
        }
    }

    public static void writeToFile(File file, byte[] data) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    public static void copyFile(String from, String to) throws IOException {
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * A rename where it can be done, else a copy and a delete.
     */
    public static void moveFile(String from, String to) throws IOException {
        File source = new File(from);
        if (!source.renameTo(new File(to))) {
            copyFile(from, to);
            source.delete();
        }
    }
}
