package com.zenralix.doubleagent.client;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import com.zenralix.doubleagent.client.IDAClient;
import com.zenralix.doubleagent.service.PendingResultInfo;

interface IDAClient {
    int prepareForceStop();
    void forceStop();
    boolean startActivity(IBinder token, in Intent intent, in Bundle options);
    boolean startActivities(IBinder token, in Intent[] intents, in Bundle options);
    void stopActivity(IBinder token);
    void sendNewIntent(String packageName, IBinder token, in Intent intent);
    List allRunningServices();
    boolean stopService(in ComponentName name, int vuid);
    void sendBroadcast(in ComponentName target, in PendingResultInfo pendingResult, in Intent intent);
    IBinder getContentProvider(in ProviderInfo info);
    void addServiceConnection(IDAClient c, IBinder token, in ComponentName name);
    void removeServiceConnection(IDAClient c, IBinder token);
    void setHttpProxy(String host, String port, String exclusionList, in Uri pacFileUri);
}
