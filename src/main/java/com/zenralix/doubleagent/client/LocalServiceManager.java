package com.zenralix.doubleagent.client;

import android.app.ActivityManager;
import android.app.IServiceConnection;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;

import com.zenralix.doubleagent.client.proxy.ServiceProxyImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The services a clone runs in this stub process, hosted by the process's ServiceProxyImpl: one
 * record per component, the clients bound to it, its bind flags and its foreground state.
 */
public class LocalServiceManager {
    private static LocalServiceManager sInstance;

    private final Context mContext;
    private final Map<ComponentName, ServiceRecord> mRecords = new HashMap<>();
    private final Map<ComponentName, Integer> mBindFlags = new HashMap<>();
    /** Connection token of a client in another process → the service it is bound to. */
    private final Map<IBinder, ComponentName> mConnections = new HashMap<>();
    /** The app's connection → the proxy that the system holds for it. */
    private final Map<IBinder, ProxyServiceConnection> mProxyConnections = new HashMap<>();
    private ServiceProxyImpl mServiceProxy;

    private LocalServiceManager(Context context) {
        mContext = context;
    }

    public static synchronized void initialize(Context context) {
        if (sInstance == null) {
            sInstance = new LocalServiceManager(context);
        }
    }

    public static LocalServiceManager getInstance() {
        return sInstance;
    }

    public synchronized void setServiceProxy(ServiceProxyImpl serviceProxy) {
        mServiceProxy = serviceProxy;
    }

    public synchronized ServiceRecord getServiceRecord(ComponentName name, boolean create) {
        ServiceRecord record = mRecords.get(name);
        if (record == null && create) {
            record = new ServiceRecord(name);
            mRecords.put(name, record);
        }
        return record;
    }

    public synchronized int getBindServiceFlags(ComponentName name) {
        Integer flags = mBindFlags.get(name);
        return flags == null ? 0 : flags;
    }

    public synchronized void SetBindServiceFlags(ComponentName name, Integer flags) {
        mBindFlags.put(name, flags);
    }

    public synchronized void addServiceConnection(ComponentName name, IDAClient client, IBinder token) {
        mConnections.put(token, name);
    }

    public synchronized void removeServiceConnection(IDAClient client, IBinder token) {
        mConnections.remove(token);
    }

    /**
     * The connection the system gets instead of the app's: it hands the app the clone's service
     * and binder that the stub's BindServiceProxy carries, not the stub's own.
     */
    public synchronized IServiceConnection getProxyServiceConnection(IServiceConnection connection) {
        ProxyServiceConnection proxy = mProxyConnections.get(connection.asBinder());
        if (proxy == null) {
            proxy = new ProxyServiceConnection(connection);
            mProxyConnections.put(connection.asBinder(), proxy);
        }
        return proxy;
    }

    /**
     * Forgets the proxy of the app's connection and returns it, or the connection itself when it
     * has none.
     */
    public synchronized IServiceConnection releaseServiceConnection(IServiceConnection connection) {
        ProxyServiceConnection proxy = mProxyConnections.remove(connection.asBinder());
        return proxy != null ? proxy : connection;
    }

    /**
     * The last unbind of a service that was not started destroys it.
     */
    public void doUnbindService(String type, ComponentName name, Intent intent) {
        ServiceRecord record = getServiceRecord(name, false);
        if (record != null && record.serviceCreated()) {
            record.getService().onUnbind(intent);
            synchronized (this) {
                record.boundCount = Math.max(0, record.boundCount - 1);
                if (record.boundCount > 0 || record.started) {
                    return;
                }
            }
            destroy(record);
        }
    }

    public boolean stopServiceInCurrentProcess(ComponentName name, int vuid) {
        ServiceRecord record = getServiceRecord(name, false);
        if (record == null || vuid != DAClient.getVUid()) {
            return false;
        }
        synchronized (this) {
            record.started = false;
            if (record.boundCount > 0) {
                return true;
            }
        }
        destroy(record);
        return true;
    }

    public void forceStop() {
        List<ServiceRecord> records;
        synchronized (this) {
            records = new ArrayList<>(mRecords.values());
        }
        for (ServiceRecord record : records) {
            destroy(record);
        }
    }

    private void destroy(ServiceRecord record) {
        synchronized (this) {
            mRecords.remove(record.name);
            mBindFlags.remove(record.name);
        }
        if (record.serviceCreated()) {
            record.getService().onDestroy();
        }
    }

    public synchronized List<ActivityManager.RunningServiceInfo> getRunningServicesInCurrentProcess() {
        List<ActivityManager.RunningServiceInfo> result = new ArrayList<>();
        for (ServiceRecord record : mRecords.values()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = record.name;
            info.pid = Process.myPid();
            info.uid = DAClient.getVUid();
            info.process = DAClient.getProcessName();
            info.started = record.started;
            info.clientCount = record.boundCount;
            info.foreground = record.foreground;
            result.add(info);
        }
        return result;
    }

    /**
     * The stub service carries the clone service's foreground state and notification; removeOrKeep
     * is the platform's flag for stopping (true: the notification goes too).
     */
    public void updateServiceNotification(ComponentName name, boolean showNotification, int id,
                                          Notification notification, boolean removeOrKeep) {
        ServiceRecord record = getServiceRecord(name, false);
        ServiceProxyImpl proxy;
        synchronized (this) {
            proxy = mServiceProxy;
            if (record != null) {
                record.foreground = showNotification;
            }
        }
        if (proxy != null) {
            if (showNotification) {
                proxy.startForeground(id, notification);
            } else {
                proxy.stopForeground(removeOrKeep);
            }
        }
    }

    public void updateConfiguration(Configuration newConfig) {
        for (Service service : createdServices()) {
            service.onConfigurationChanged(newConfig);
        }
    }

    public void updateLowMemory() {
        for (Service service : createdServices()) {
            service.onLowMemory();
        }
    }

    public void updateTrimMemory(int level) {
        for (Service service : createdServices()) {
            service.onTrimMemory(level);
        }
    }

    private synchronized List<Service> createdServices() {
        List<Service> services = new ArrayList<>();
        for (ServiceRecord record : mRecords.values()) {
            if (record.serviceCreated()) {
                services.add(record.getService());
            }
        }
        return services;
    }

    /**
     * Also the token the clone's Service is attached with, so the activity manager hook knows its
     * calls (setServiceForeground, stopServiceToken) by it.
     */
    public static class ServiceRecord extends Binder {
        final ComponentName name;
        private Service service;
        private boolean started;
        private int startId;
        private int boundCount;
        private boolean foreground;

        ServiceRecord(ComponentName name) {
            this.name = name;
        }

        public Service getService() {
            return service;
        }

        public void setService(Service service) {
            this.service = service;
        }

        public boolean serviceCreated() {
            return service != null;
        }

        public void setStarted(boolean started) {
            this.started = started;
        }

        public synchronized void increaseStartId() {
            startId++;
        }

        public synchronized int getStartId() {
            return startId;
        }

        public void increaseBoundCount() {
            synchronized (LocalServiceManager.getInstance()) {
                boundCount++;
            }
        }

        public IBinder onBind(String type, Intent intent) {
            return service.onBind(intent);
        }
    }

    static class ProxyServiceConnection extends IServiceConnection.Stub {
        private static final String BIND_SERVICE_PROXY = "com.zenralix.doubleagent.client.IBindServiceProxy";
        private final IServiceConnection mConnection;

        ProxyServiceConnection(IServiceConnection connection) {
            mConnection = connection;
        }

        @Override
        public void connected(ComponentName name, IBinder service, boolean dead) throws RemoteException {
            if (service != null && BIND_SERVICE_PROXY.equals(service.getInterfaceDescriptor())) {
                IBindServiceProxy proxy = IBindServiceProxy.Stub.asInterface(service);
                name = proxy.getServiceComponent();
                service = proxy.getServiceInterface();
            }
            mConnection.connected(name, service, dead);
        }
    }
}
