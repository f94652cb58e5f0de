package com.zenralix.doubleagent.client.proxy;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;

import com.zenralix.doubleagent.client.DAClient;
import com.zenralix.doubleagent.client.IBindServiceProxy;
import com.zenralix.doubleagent.client.LocalActivityService;
import com.zenralix.doubleagent.client.LocalPackageService;
import com.zenralix.doubleagent.client.LocalServiceManager;
import com.zenralix.doubleagent.config.IntentMaker;
import com.zenralix.doubleagent.service.proxy.ServiceNotificationRemover;

import java.util.HashMap;
import java.util.Map;

public class ServiceProxyImpl extends Service {
    private DAClient client;
    private LocalServiceManager serviceManager;
    private LocalActivityService activityService;

    @Override
    public IBinder onBind(Intent intent) {
        if(intent == null) return null;

        IntentMaker.DecodedIntent decoded = IntentMaker.decodeBindServiceProxyIntent(intent);
        if(decoded == null) return null;

        if(!client.tryInitializeClient(this, decoded.uid, decoded.componentInfo.packageName, decoded.componentInfo.processName)) {
            stopSelf();
            return null;
        }

        createServiceProxyWhenReady();
        if(!TextUtils.equals(decoded.componentInfo.processName, DAClient.getProcessName()) || decoded.uid != DAClient.getVUid()) {
            return null;
        }
        LocalServiceManager.ServiceRecord serviceRecord = serviceManager.getServiceRecord(decoded.component, true);
        if(serviceManager.getBindServiceFlags(decoded.component) == 0 && !serviceRecord.serviceCreated()) {
            return null;
        }
        if(!serviceRecord.serviceCreated()) {
            serviceRecord.setService(activityService.createService((ServiceInfo) decoded.componentInfo, decoded.component, serviceRecord));
        }
        if(serviceRecord.serviceCreated())
        {
            decoded.intent.setExtrasClassLoader(serviceRecord.getService().getClassLoader());
            IBinder binder = serviceRecord.onBind(intent.getType(), decoded.intent);
            serviceRecord.increaseBoundCount();
            return new BindServiceProxy(decoded.component, binder).asBinder();
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        client = DAClient.getInstance();

        synchronized (client) {
            createServiceProxyWhenReady();
        }

        if(LocalPackageService.getCapabilities().persistentProcess()) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                LocalActivityService.getInstance().startHiddenForegroundServiceForNMR1(new ComponentName(this.getPackageName(), this.getClass().getName()), DAClient.getVUid());
            else
                ServiceNotificationRemover.startHiddenForegroundService(this, DAClient.getVPid());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent == null)
            return START_NOT_STICKY;

        IntentMaker.DecodedIntent decoded = IntentMaker.decodeServiceProxyIntent(intent);
        if(decoded == null) return START_NOT_STICKY;

        if(!client.tryInitializeClient(this, decoded.uid, decoded.componentInfo.packageName, decoded.componentInfo.processName)) {
            client.restartService(this, decoded.uid, decoded.intent);
            stopSelf();
            return START_NOT_STICKY;
        }

        final String action = decoded.intent != null ? decoded.intent.getAction() : null;
        if (null != action && action.startsWith("com.google.android.chimera")) {
            return START_NOT_STICKY;
        }

        createServiceProxyWhenReady();
        if(!TextUtils.equals(decoded.componentInfo.processName, DAClient.getProcessName()) || decoded.uid != DAClient.getVUid()) {
            client.restartService(this, decoded.uid, decoded.intent);
            return START_NOT_STICKY;
        }
        LocalServiceManager.ServiceRecord serviceRecord = serviceManager.getServiceRecord(decoded.component, true);
        if(!serviceRecord.serviceCreated()) {
            serviceRecord.setService(activityService.createService((ServiceInfo) decoded.componentInfo, decoded.component, serviceRecord));
        }
        if(serviceRecord.serviceCreated()) {
            serviceRecord.setStarted(true);
            serviceRecord.increaseStartId();
            int ret = serviceRecord.getService().onStartCommand(IntentMaker.mergeExtrasForPendingIntent(decoded.intent, serviceRecord.getService().getClassLoader()), flags, serviceRecord.getStartId());
            if(ret == START_STICKY) return START_REDELIVER_INTENT;      //sticky restarts are turned into redelivery
            else return ret;
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(null != serviceManager) serviceManager.setServiceProxy(null);

        if(DAClient.isStopping())
            System.exit(0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if(serviceManager != null)
            serviceManager.updateConfiguration(newConfig);
    }

    @Override
    public void onLowMemory() {
        if(serviceManager != null)
            serviceManager.updateLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        if(serviceManager != null)
            serviceManager.updateTrimMemory(level);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if(client.isInitialized()) {

            if (intent == null) return false;

            IntentMaker.DecodedIntent decoded = IntentMaker.decodeBindServiceProxyIntent(intent);
            if(decoded == null) return false;
            LocalServiceManager.getInstance().doUnbindService(intent.getType(),decoded.component,decoded.intent);
        }
        return false;
    }

    private void createServiceProxyWhenReady()
    {
        if(client.isInitialized() && serviceManager == null) {
            serviceManager = LocalServiceManager.getInstance();
            activityService = LocalActivityService.getInstance();
            serviceManager.setServiceProxy(this);
        }
    }

    static class BindServiceProxy extends IBindServiceProxy.Stub {
        private static Map<String, LocalServiceFetcher> sLocalServiceFetchers
                    = new HashMap<String, LocalServiceFetcher>();

        private IBinder service;
        private ComponentName componentName;

        static {
            registerLocalServiceFetchers();
        }
        public BindServiceProxy(ComponentName componentName, IBinder service) {
            this.componentName = componentName;
            if(service instanceof Binder) {
                Binder binder = (Binder) service;
                LocalServiceFetcher localServiceFetcher = sLocalServiceFetchers.get(binder.getInterfaceDescriptor());
                if(localServiceFetcher != null) {
                    this.service = localServiceFetcher.getLocalServiceProxy(binder);
                } else {
                    this.service = service;
                }
            } else {
                this.service = service;
            }
        }

        @Override
        public ComponentName getServiceComponent() {
            return componentName;
        }

        @Override
        public IBinder getServiceInterface() {
            return service;
        }

        private static void registerLocalServiceFetchers() {
            sLocalServiceFetchers.put("android.accounts.IAccountAuthenticator", new LocalServiceFetcher() {
                @Override
                public final Binder getLocalServiceProxy(Binder service) {
                    return new FakeCallingIdentityProxy(Process.SYSTEM_UID, service);
                }
            });
        }
    }

    interface LocalServiceFetcher {
        public abstract Binder getLocalServiceProxy(Binder service);

    }

    static class FakeCallingIdentityProxy extends Binder {
        private long fakeIdentity;
        private Binder service;

        public FakeCallingIdentityProxy(int fakeUid, Binder service) {
            this.fakeIdentity = ((long)fakeUid << 32) | Process.myPid();
            this.service = service;
        }

        @Override
        public void attachInterface(IInterface plus, String descriptor) {
            service.attachInterface(plus, descriptor);
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            return service.queryLocalInterface(descriptor);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            final long origId = Binder.clearCallingIdentity();
            try {
                Binder.restoreCallingIdentity(fakeIdentity);
                return service.transact(code, data, reply, flags);
            } finally {
                Binder.restoreCallingIdentity(origId);
            }
        }

        @Override
        public String getInterfaceDescriptor() {
            return service.getInterfaceDescriptor();
        }
    }

    public static class P0 extends ServiceProxyImpl {
    }

    public static class P1 extends ServiceProxyImpl {
    }

    public static class P2 extends ServiceProxyImpl {
    }

    public static class P3 extends ServiceProxyImpl {
    }

    public static class P4 extends ServiceProxyImpl {
    }

    public static class P5 extends ServiceProxyImpl {
    }

    public static class P6 extends ServiceProxyImpl {
    }

    public static class P7 extends ServiceProxyImpl {
    }

    public static class P8 extends ServiceProxyImpl {
    }

    public static class P9 extends ServiceProxyImpl {
    }

    public static class P10 extends ServiceProxyImpl {
    }

    public static class P11 extends ServiceProxyImpl {
    }

    public static class P12 extends ServiceProxyImpl {
    }

    public static class P13 extends ServiceProxyImpl {
    }

    public static class P14 extends ServiceProxyImpl {
    }

    public static class P15 extends ServiceProxyImpl {
    }

    public static class P16 extends ServiceProxyImpl {
    }

    public static class P17 extends ServiceProxyImpl {
    }

    public static class P18 extends ServiceProxyImpl {
    }

    public static class P19 extends ServiceProxyImpl {
    }

    public static class P20 extends ServiceProxyImpl {
    }

    public static class P21 extends ServiceProxyImpl {
    }

    public static class P22 extends ServiceProxyImpl {
    }

    public static class P23 extends ServiceProxyImpl {
    }

    public static class P24 extends ServiceProxyImpl {
    }

    public static class P25 extends ServiceProxyImpl {
    }

    public static class P26 extends ServiceProxyImpl {
    }

    public static class P27 extends ServiceProxyImpl {
    }

    public static class P28 extends ServiceProxyImpl {
    }

    public static class P29 extends ServiceProxyImpl {
    }

    public static class P30 extends ServiceProxyImpl {
    }

    public static class P31 extends ServiceProxyImpl {
    }

    public static class P32 extends ServiceProxyImpl {
    }

    public static class P33 extends ServiceProxyImpl {
    }

    public static class P34 extends ServiceProxyImpl {
    }

    public static class P35 extends ServiceProxyImpl {
    }

    public static class P36 extends ServiceProxyImpl {
    }

    public static class P37 extends ServiceProxyImpl {
    }

    public static class P38 extends ServiceProxyImpl {
    }

    public static class P39 extends ServiceProxyImpl {
    }

    public static class P40 extends ServiceProxyImpl {
    }

    public static class P41 extends ServiceProxyImpl {
    }

    public static class P42 extends ServiceProxyImpl {
    }

    public static class P43 extends ServiceProxyImpl {
    }

    public static class P44 extends ServiceProxyImpl {
    }

    public static class P45 extends ServiceProxyImpl {
    }

    public static class P46 extends ServiceProxyImpl {
    }

    public static class P47 extends ServiceProxyImpl {
    }

    public static class P48 extends ServiceProxyImpl {
    }

    public static class P49 extends ServiceProxyImpl {
    }
}
