package com.zenralix.doubleagent.client;

import android.os.Build;
import android.os.Process;

public class MachineUtils {
    /**
     * The ABI this process runs with: the first 64-bit ABI in a 64-bit process, else the first
     * 32-bit one ("arm64-v8a", "armeabi-v7a", "x86", "x86_64", ...).
     */
    public static String getProcessAbi() {
        String[] abis = Build.VERSION.SDK_INT >= 23 && Process.is64Bit()
                ? Build.SUPPORTED_64_BIT_ABIS : Build.SUPPORTED_32_BIT_ABIS;
        return abis.length > 0 ? abis[0] : Build.CPU_ABI;
    }

    public static boolean is64BitDevice() {
        return Build.SUPPORTED_64_BIT_ABIS.length > 0;
    }

    public static boolean isAndroid_O() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
