package com.zenralix.doubleagent.service;

import android.content.Context;
import android.text.TextUtils;

import com.zenralix.doubleagent.client.DAClient;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class DADebug {
    public static void setupDexDebug(Context context, List<DADexOverride> dexOverrides) {
        //Set Dex path
        String devDex = String.format("/sdcard/parallel/%s/base.apk", context.getPackageName());
        //Default odex path
        String devOdex = String.format("/data/data/%s/cache/%s/base.odex", DAClient.getHostedPackage(), context.getPackageName());
        File devDexFile = new File(devDex);
        File devOdexFile = new File(devOdex);
        if (devDexFile.exists()) {
            //Create odex in the host cache
            try {
                devOdexFile.getParentFile().mkdirs();
                DexFile.loadDex(devDex, devOdex, 0).close();
                if (!devOdexFile.exists()) {
                    throw new IOException("Odex File " + devOdex + " not found");
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            //Init dex override
            String baseDex = context.getApplicationInfo().publicSourceDir;
            DADexOverride debugOverride = null;
            for (int i=0; i< dexOverrides.size(); i++) {
                if (TextUtils.equals(dexOverrides.get(i).dexFile, baseDex)) {
                    debugOverride = dexOverrides.get(i);
                    break;
                }
            }
            if (debugOverride == null) {
                debugOverride = new DADexOverride(baseDex, devDex, devOdex, devOdex);
                dexOverrides.add(debugOverride);
            } else {
                debugOverride.dexOverride = devDex;
                debugOverride.odexOverride = devOdex;
            }
        } else {
            devOdexFile.delete();
        }
    }

    public static String getDebugProcessName(String processName, int index) {
        return processName + "_p" + index;
    }
}
