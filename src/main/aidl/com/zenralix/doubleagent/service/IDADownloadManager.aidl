package com.zenralix.doubleagent.service;

import android.content.ComponentName;
import android.content.Intent;
import com.zenralix.doubleagent.service.DADownloadRequest;

interface IDADownloadManager {
    Intent interceptDownloadComplete(int vuid, in Intent oIntent, in ComponentName callerComponentName);
    int getDownloadConfig(int vuid, int clientVersion, out List<DADownloadRequest> requests);
    void enqueue(int vuid, in DADownloadRequest downloadRequest);
    void onMobileAppDownloadAutoCancel(String pkg);
    IBinder getWrappedProvider(IBinder provider);
}
