package com.zenralix.mdremote.common;

import android.content.ComponentName;
import android.content.Intent;
import com.zenralix.mdremote.common.ProcessInitializer;

interface IDownloadManager {
    Intent interceptDownloadComplete(int id, in Intent intent, in ComponentName componentName);
    void unregisterObserver(ProcessInitializer client);
    IBinder getWrappedProvider(IBinder provider);
    void registerObserver(ProcessInitializer client);
}
