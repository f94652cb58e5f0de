package com.zenralix.parallel.service.localproxy;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * What the proxy screen asks of LocalProxyService, which runs in the same process.
 */
public interface ProxyServiceBinder extends IInterface {
    /**
     * Serves 127.0.0.1:3420 (where the engine points the clones' HTTP proxy), relaying through the
     * given upstream proxy.
     */
    void startProxy(String host, int port, String password);

    void stopProxy();

    boolean isRunning();

    abstract class ProxyServiceStub extends Binder implements ProxyServiceBinder {
        static final String DESCRIPTOR = "com.zenralix.parallel.service.localproxy.ProxyServiceBinder";

        protected ProxyServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ProxyServiceBinder asInterface(IBinder binder) {
            return binder == null ? null : (ProxyServiceBinder) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
