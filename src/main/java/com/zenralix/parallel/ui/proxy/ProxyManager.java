package com.zenralix.parallel.ui.proxy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.ProcessClient;
import com.zenralix.parallel.service.localproxy.ProxyServiceBinder;

/**
 * Connects the clones to the proxy: asks the server for an upstream proxy (ProxyServerLoader),
 * starts the local relay on it and points the clones' processes at the relay. Reports
 * GET_PROXY_SERVER_OK, _FAILED or _EXPIRED (status 2: the plan has run out) to its listener and,
 * with _DISABLE on stop, to the "proxy_link_brocast_action" broadcast.
 */
public final class ProxyManager implements LoaderManager.LoaderCallbacks<Object> {
    public interface ProxyListener {
        void onProxyStatus(String status);
    }

    private static final int LOADER_ID = 7;
    private final Context context;
    private final LoaderManager loaderManager;
    private final ProxyServiceBinder proxyService;
    private ProxyListener listener;

    public ProxyManager(Context context, LoaderManager loaderManager, ProxyServiceBinder proxyService) {
        this.context = context.getApplicationContext();
        this.loaderManager = loaderManager;
        this.proxyService = proxyService;
    }

    public void setListener(ProxyListener listener) {
        this.listener = listener;
    }

    public void start() {
        loaderManager.restartLoader(LOADER_ID, null, this);
    }

    public void stop() {
        loaderManager.destroyLoader(LOADER_ID);
        if (proxyService != null) {
            proxyService.stopProxy();
        }
        ProcessClient.getInstance(context).killProcess(DAApp.getInstance().getMdServerFlag());
        report("GET_PROXY_SERVER_DISABLE");
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        return new ProxyServerLoader(context);
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        ProxyServerLoader.ProxyResult result = (ProxyServerLoader.ProxyResult) data;
        String status;
        if (result != null && result.status == 1 && result.server != null && proxyService != null) {
            proxyService.startProxy(result.server, result.port, result.password);
            ProcessClient.getInstance(context).startProcess(DAApp.getInstance().getMdServerFlag());
            status = "GET_PROXY_SERVER_OK";
        } else if (result != null && result.status == 2) {
            status = "GET_PROXY_SERVER_EXPIRED";
        } else {
            status = "GET_PROXY_SERVER_FAILED";
        }
        report(status);
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }

    private void report(String status) {
        context.sendBroadcast(new Intent("proxy_link_brocast_action").putExtra("result", status).setPackage(context.getPackageName()));
        if (listener != null) {
            listener.onProxyStatus(status);
        }
    }
}
