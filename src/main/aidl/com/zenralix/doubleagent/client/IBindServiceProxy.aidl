package com.zenralix.doubleagent.client;

import android.content.ComponentName;

interface IBindServiceProxy {
    ComponentName getServiceComponent();
    IBinder getServiceInterface();
}
