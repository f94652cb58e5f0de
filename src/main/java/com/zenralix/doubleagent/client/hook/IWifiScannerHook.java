package com.zenralix.doubleagent.client.hook;

import android.net.wifi.IScanDataListener;
import android.net.wifi.IWifiScanner;
import android.net.wifi.IWifiScannerListener;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiScanner;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.WorkSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for a "wifiscanner" service the device doesn't have (HookManager), so a clone's
 * WifiScanner finds one: it scans nothing and finds nothing.
 */
public class IWifiScannerHook extends IWifiScanner.Stub {
    public static final String SERVICE_NAME = "wifiscanner";

    @Override
    public Bundle getAvailableChannels(int band, String packageName, String featureId, Bundle extras) throws RemoteException {
        return new Bundle();
    }

    @Override
    public boolean isScanning() throws RemoteException {
        return false;
    }

    @Override
    public boolean setScanningEnabled(boolean enable, int tid, String packageName) throws RemoteException {
        return false;
    }

    @Override
    public void registerScanListener(IWifiScannerListener listener, String packageName, String featureId) throws RemoteException {
    }

    @Override
    public void unregisterScanListener(IWifiScannerListener listener, String packageName, String featureId) throws RemoteException {
    }

    @Override
    public void startBackgroundScan(IWifiScannerListener listener, WifiScanner.ScanSettings settings, WorkSource workSource,
                                    String packageName, String featureId) throws RemoteException {
    }

    @Override
    public void stopBackgroundScan(IWifiScannerListener listener, String packageName, String featureId) throws RemoteException {
    }

    @Override
    public boolean getScanResults(String packageName, String featureId) throws RemoteException {
        return false;
    }

    @Override
    public void startScan(IWifiScannerListener listener, WifiScanner.ScanSettings settings, WorkSource workSource,
                          String packageName, String featureId) throws RemoteException {
    }

    @Override
    public void stopScan(IWifiScannerListener listener, String packageName, String featureId) throws RemoteException {
    }

    @Override
    public List<ScanResult> getSingleScanResults(String packageName, String featureId) throws RemoteException {
        return new ArrayList<>();
    }

    @Override
    public void getCachedScanData(String packageName, String featureId, IScanDataListener listener) throws RemoteException {
    }

    @Override
    public void startPnoScan(IWifiScannerListener listener, WifiScanner.ScanSettings settings, WifiScanner.PnoSettings pnoSettings,
                             String packageName, String featureId) throws RemoteException {
    }

    @Override
    public void stopPnoScan(IWifiScannerListener listener, String packageName, String featureId) throws RemoteException {
    }

    @Override
    public void enableVerboseLogging(boolean enabled) throws RemoteException {
    }
}
