/*
 * Holds the per-process state of a hosted app process and serves as the Binder stub that the
 * managing service calls into. A client process calls tryInitializeClient. That method asks the
 * init content provider for a DAClientConfig, then sets up local services, hooks and plugins from
 * it. Host and helper processes use initializeHost or initializeHelper instead. The single
 * instance is stored in _instance by initialize(int), and the static getters read it without a
 * null check. Binder entry points fail until mInitialized is set.
 */
package com.zenralix.doubleagent.client;

import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.zenralix.doubleagent.client.hook.HookManager;
import com.zenralix.doubleagent.client.hook.oem.BlackLists;
import com.zenralix.doubleagent.client.hook.oem.SelectorPatcherL;
import com.zenralix.doubleagent.config.Configuration;
import com.zenralix.doubleagent.service.AttributeCache;
import com.zenralix.doubleagent.service.DAClientConfig;
import com.zenralix.doubleagent.service.DAUser;
import com.zenralix.doubleagent.service.PendingResultInfo;
import com.zenralix.doubleagent.service.plugin.DAPluginClient;
import com.zenralix.doubleagent.service.plugin.PluginConfig;
import com.zenralix.doubleagent.service.plugin.ThemeConfig;
import com.zenralix.doubleagent.utility.ContentProviderCompat;

import java.lang.reflect.Constructor;
import java.util.List;

public class DAClient extends IDAClient.Stub {
    /**
     * Replaced on every call to initialize(int). Every static getter except getRelinkContext
     * dereferences it directly, so calling one earlier throws NullPointerException.
     */
    private static DAClient _instance;
    private int vuid;
    private int vpid;
    private int remoteUid;
    private String processName;
    private String hostedPackage;
    private String initPackage;
    /**
     * Read under the instance lock by isInitialized and waitInitialization. initializeHost and
     * initializeHelper set it without taking the lock.
     */
    private volatile boolean mInitialized;
    private DAUser user;
    private String corePackage;
    private ThemeConfig theme;
    private PluginConfig[] plugins;
    private ContentProviderClient mService;
    private Context mContextForRelink;
    private boolean stopping;
    private boolean gmsSupported;
    private boolean _64BitClient;
    private boolean gmsEnabled = true;

    private Object currentActivityThread;

    /**
     * A negative vpid skips capturing the ActivityThread, so getActivityThread returns null for
     * that instance.
     */
    public static DAClient initialize(int vpid) {
        _instance = new DAClient(vpid);
        if (vpid >= 0) {
            // Save current ActivityThread instance
            _instance.currentActivityThread = Reflection.android.app.ActivityThread.currentActivityThread.invoke();
        }
        return _instance;
    }

    public static DAClient getInstance() {
        return _instance;
    }

    private DAClient(int vpid) {
        // These defaults apply until initialize or initializeClient overwrites them.
        gmsSupported = true;
        _64BitClient = false;
        this.vpid = vpid;
    }

    public void initializeHost(Context context) {
        mContextForRelink = context;
        corePackage = context.getPackageName();
        // The host uses vuid -1, vpid -2 and remoteUid -1, with its own package as both process
        // name and hosted package. Because vuid is negative, initialize leaves the process name as
        // it is.
        initialize(-1, -2, -1, context.getPackageName(), context.getPackageName(), null, true);
        AttributeCache.init(context.getApplicationContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            HookManager.registerHostHooks(context);
        mInitialized = true;
    }

    public void initializeHelper(Context context) {
        corePackage = context.getPackageName();
        initialize(-1, -2, -1, context.getPackageName(), context.getPackageName(), null, true);
        mInitialized = true;
    }

    private void initializeClient(Context context, DAClientConfig config) {
        try {
            // When the config disables GMS, its services are blocklisted and the choice is
            // recorded for isGMSEnabled.
            if (!config.gmsEnabled) {
                BlackLists.blockGmsServices();
                gmsEnabled = false;
            }
            if (config.capabilities != null) {
                LocalPackageService.setCapabilities(config.capabilities);
            }
            // Any difference between the hosted and core package marks this instance as a 64-bit
            // client. Equal values, or both null, leave the flag false.
            if (!TextUtils.equals(config.hostedPackage, config.corePackage))
                _64BitClient = true;
            corePackage = config.corePackage;
            user = config.daUser;
            theme = config.theme;
            plugins = config.plugins;
            mContextForRelink = context;

            // Cached so that restartActivity, restartService and activityLaunchFromHistory can
            // call the provider directly. If it is null, they go through ContentProviderCompat
            // instead.
            mService = ContentProviderCompat.acquireContentProviderClient(context, Configuration.getInitProvider());

            initialize(config.vuid, config.vpid, config.remoteUid, config.processName, config.hostedPackage, config.initPackage, config.gmsSupported);

            LocalActivityService.initialize(context, config.daActivityManager);
            LocalDAServiceManager.getInstance().initialize(config.daServiceManager);
            LocalPackageService.initialize(config.daPackageManager);
            LocalServiceManager.initialize(context);
            LocalAccountService.initialize(config.daAccountManager);
            LocalContentService.initialize(config.daContentService);
            LocalLocationService.initialize(config.daLocationService);

            HookManager.registerHooks(context, config);

            LocalActivityService.getInstance().hookExistingContentProviders(context);

            // If the remote activity manager's Binder dies, DAMonitor ends this process.
            config.daActivityManager.asBinder().linkToDeath(new DAMonitor(), 0);

            SelectorPatcherL.register();
        } catch (Exception e) {
            // Any failure is only logged. The finally block still sets mInitialized, so a partly
            // set up process counts as initialized and accepts Binder calls.
            e.printStackTrace();
        } finally {
            mInitialized = true;
        }
        // Runs after the flag is set and outside the try. initializePlugins catches each plugin's
        // failure on its own.
        initializePlugins(context);
    }

    /**
     * Sends the vpid and this client's Binder, wrapped with the own pid in DAClientInfo, to the
     * init provider, and returns the "config" parcelable from the reply, or null when there is no
     * reply.
     */
    private DAClientConfig registerClient(Context context, int vuid, String processName, String packageName) {
        Uri uri = Uri.parse("content://" + Configuration.getInitProvider());
        Bundle arg = new Bundle();
        arg.putInt("vpid", vpid);
        // The identity values go along only when vuid is non-negative and both names are non-null.
        // Otherwise the provider gets the vpid and client info alone.
        if (vuid >= 0 && processName != null && packageName != null) {
            arg.putInt("vuid", vuid);
            arg.putString("process_name", processName);
            arg.putString("package_name", packageName);
        }
        arg.putParcelable("info", new DAClientInfo(android.os.Process.myPid(), DAClient.getInstance()));
        Bundle ret = ContentProviderCompat.call(
                context,
                uri,
                "_doubleagent_|_initprocess_",
                null,
                arg
        );
        if (ret != null) {
            // Without the app class loader, the DAClientConfig parcelable inside the reply could
            // not be unmarshalled.
            ret.setClassLoader(context.getClassLoader());
            int code = ret.getInt("err_code", 0);
            // An error code of -1 ends the process at once, so the return after it is not reached.
            if (code == -1) {
                System.exit(0);
                return null;
            }
            return ret.getParcelable("config");
        }
        return null;
    }

    /**
     * Under the lock, only the first registration that returns a config initializes the process;
     * later calls just report the flag. A null config leaves the flag false, so the next call
     * retries registration.
     */
    public boolean tryInitializeClient(Context context, int vuid, String packageName, String processName) {
        synchronized (this) {
            if (!mInitialized) {
                DAClientConfig config = registerClient(context, vuid, processName, packageName);
                if (config != null) {
                    initializeClient(context, config);
                }
            }
            return mInitialized;
        }
    }

    public boolean isInitialized() {
        synchronized (this) {
            return mInitialized;
        }
    }

    /**
     * On JB MR1 and later, with a cached provider client, the call goes through mService. Any
     * exception there, an older release, or no client falls back to ContentProviderCompat. Returns
     * the "intent" parcelable from the reply, or null.
     */
    public Intent restartActivity(Context context, int vuid, Intent intent) {
        Uri uri = Uri.parse("content://" + Configuration.getInitProvider());
        Bundle arg = new Bundle();
        arg.putInt("vuid", vuid);
        arg.putParcelable("intent", intent);
        Bundle ret;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && mService != null) {
            try {
                ret = mService.call(
                        "_doubleagent_|_start_activity_",
                        null,
                        arg
                );
            } catch (Exception e) {
                e.printStackTrace();
                ret = ContentProviderCompat.call(
                        context,
                        uri,
                        "_doubleagent_|_start_activity_",
                        null,
                        arg
                );
            }
        } else {
            ret = ContentProviderCompat.call(
                    context,
                    uri,
                    "_doubleagent_|_start_activity_",
                    null,
                    arg
            );
        }

        if (ret != null) {
            ret.setClassLoader(context.getClassLoader());
            return ret.getParcelable("intent");
        }
        return null;
    }

    /**
     * Uses the same transport choice and fallback as restartActivity; the reply is ignored.
     */
    public void restartService(Context context, int vuid, Intent intent) {
        Uri uri = Uri.parse("content://" + Configuration.getInitProvider());
        Bundle arg = new Bundle();
        arg.putInt("vuid", vuid);
        arg.putParcelable("intent", intent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && mService != null) {
            try {
                mService.call(
                        "_doubleagent_|_start_service_",
                        null,
                        arg
                );
            } catch (Exception e) {
                e.printStackTrace();
                ContentProviderCompat.call(
                        context,
                        uri,
                        "_doubleagent_|_start_service_",
                        null,
                        arg
                );
            }
        } else {
            ContentProviderCompat.call(
                    context,
                    uri,
                    "_doubleagent_|_start_service_",
                    null,
                    arg
            );
        }
    }

    /**
     * Returns false when there is no reply or the reply has no "result" key.
     */
    public boolean activityLaunchFromHistory(Context context, int vuid, String packageName, ResultReceiver receiver) {
        Uri uri = Uri.parse("content://" + Configuration.getInitProvider());
        Bundle arg = new Bundle();
        arg.putInt("vuid", vuid);
        arg.putString("package_name", packageName);
        // The receiver is attached only when non-null, so the provider sees no "receiver" key
        // otherwise.
        if (receiver != null) {
            arg.putParcelable("receiver", receiver);
        }
        Bundle ret;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && mService != null) {
            try {
                ret = mService.call(
                        "_doubleagent_|_launch_activity_from_history_",
                        null,
                        arg
                );
            } catch (Exception e) {
                e.printStackTrace();
                ret = ContentProviderCompat.call(
                        context,
                        uri,
                        "_doubleagent_|_launch_activity_from_history_",
                        null,
                        arg
                );
            }
        } else {
            ret = ContentProviderCompat.call(
                    context,
                    uri,
                    "_doubleagent_|_launch_activity_from_history_",
                    null,
                    arg
            );
        }

        return ret != null && ret.getBoolean("result", false);
    }

    /**
     * Stores the identity fields. When vuid is non-negative, it also renames the process through
     * setArgV0 and the DDM app name, so tools list it under the hosted process name.
     */
    private void initialize(int vuid, int vpid, int remoteUid, String processName, String hostedPackage, String initPackage, boolean gmsSupported) {
        this.vuid = vuid;
        this.vpid = vpid;
        this.remoteUid = remoteUid;
        this.processName = processName;
        this.hostedPackage = hostedPackage;
        this.initPackage = initPackage;
        this.gmsSupported = gmsSupported;

        String name = processName;
        // In debug builds, only the name shown to tools is decorated with the vpid; the stored
        // processName keeps its plain value.
        if (Configuration.DEBUG) {
            name = com.zenralix.doubleagent.service.DADebug.getDebugProcessName(processName, vpid);
        }
        if (this.vuid >= 0) {

            // Set process name.
            Reflection.android.os.Process.setArgV0.invoke(name);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // JB MR1 and later take an extra int argument (0 here); older releases use the
                // one-argument form.
                Reflection.android.ddm.DdmHandleAppNameJBMR1.setAppName.invoke(name, 0);
            } else {
                Reflection.android.ddm.DdmHandleAppName.setAppName.invoke(name);
            }
        }

        if (!gmsSupported) {
            BlackLists.onGmsUnsupported();
        }
    }


    /**
     * Does not block: it throws at once if initialization has not completed, and this exception is
     * what each Binder entry point raises.
     */
    private void waitInitialization() {
        synchronized (this) {
            if (!mInitialized) {
                throw new RuntimeException("DA Process not initialized!");
            }
        }
    }

    public static int getVUid() {
        return _instance.vuid;
    }

    public static int getVPid() {
        return _instance.vpid;
    }

    public static int getRemoteUid() {
        return _instance.remoteUid;
    }

    public static String getProcessName() {
        return _instance.processName;
    }

    public static String getHostedPackage() {
        return _instance.hostedPackage;
    }

    public static String getInitPackage() {
        return _instance.initPackage;
    }

    public static boolean isStopping() {
        return _instance.stopping;
    }

    public static DAUser getDAUser() {
        return _instance.user;
    }

    public static Object getActivityThread() {
        return _instance.currentActivityThread;
    }

    public static boolean isGMSSupported() {
        return _instance.gmsSupported;
    }

    public static boolean isGMSEnabled() {
        return _instance.gmsEnabled;
    }

    public static String getCorePackage() {
        return _instance.corePackage;
    }

    public static ThemeConfig getTheme() {
        return _instance.theme;
    }

    public static PluginConfig[] getPlugins() {
        return _instance.plugins;
    }

    public static boolean is64BitClient() {
        return _instance._64BitClient;
    }

    public static Context getRelinkContext() {
        return _instance == null ? null : _instance.mContextForRelink;
    }

    @Override
    public int prepareForceStop() throws RemoteException {
        waitInitialization();
        // Set before the local services are force-stopped, so isStopping reports true while they
        // shut down.
        stopping = true;
        LocalServiceManager.getInstance().forceStop();
        return 0;
    }

    @Override
    public void forceStop() throws RemoteException {
        System.exit(0);
    }

    @Override
    public boolean startActivity(IBinder token, Intent intent, Bundle options) throws RemoteException {
        waitInitialization();
        return LocalActivityService.getInstance().startActivityInCurrentProcess(token, intent, options);
    }

    @Override
    public boolean startActivities(IBinder token, Intent[] intents, Bundle options) throws RemoteException {
        waitInitialization();
        return LocalActivityService.getInstance().startActivitiesInCurrentProcess(token, intents, options);
    }

    @Override
    public void stopActivity(IBinder token) throws RemoteException {
        waitInitialization();
        LocalActivityService.getInstance().finishActivityInCurrentProcess(token);
    }

    @Override
    public void sendNewIntent(String packageName, IBinder token, Intent intent) throws RemoteException {
        waitInitialization();
        LocalActivityService.getInstance().sendNewIntentInCurrentProcess(packageName, token, intent);
    }

    @Override
    public List allRunningServices() throws RemoteException {
        waitInitialization();
        return LocalServiceManager.getInstance().getRunningServicesInCurrentProcess();
    }

    @Override
    public boolean stopService(ComponentName name, int vuid) throws RemoteException {
        waitInitialization();
        return LocalServiceManager.getInstance().stopServiceInCurrentProcess(name, vuid);
    }

    @Override
    public void sendBroadcast(ComponentName target, PendingResultInfo pendingResult, Intent intent) throws RemoteException {
        waitInitialization();
        LocalActivityService.getInstance().sendBroadcastToStaticReceiver(target, pendingResult, intent);
    }

    @Override
    public IBinder getContentProvider(ProviderInfo info) throws RemoteException {
        waitInitialization();
        return LocalActivityService.getInstance().getContentProviderInCurrentProcess(info);
    }

    @Override
    public void addServiceConnection(IDAClient c, IBinder token, ComponentName name) throws RemoteException {
        waitInitialization();
        LocalServiceManager.getInstance().addServiceConnection(name, c, token);
    }

    @Override
    public void removeServiceConnection(IDAClient c, IBinder token) throws RemoteException {
        waitInitialization();
        LocalServiceManager.getInstance().removeServiceConnection(c, token);
    }

    /**
     * Registered on the activity manager's Binder in initializeClient. When that side dies, this
     * process exits with status 0.
     */
    public static class DAMonitor implements IBinder.DeathRecipient {
        @Override
        public void binderDied() {
            System.exit(0);
        }
    }

    /**
     * Handles each plugin, then the theme, the same way. It creates a package context with code,
     * reparents that context's class loader to this context's loader, and loads the entry class.
     * It then builds the entry object, wraps it in DAPluginClient, attaches the context and root
     * path, and calls onCreate. Each entry has its own try, so one failure does not stop the rest.
     */
    private void initializePlugins(Context context) {
        PluginConfig[] configs = DAClient.getPlugins();
        if (configs != null && configs.length > 0) {
            for (PluginConfig config : configs) {
                try {
                    // Create plugin client context;
                    Context pluginContext = context.createPackageContext(config.plugin, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
                    // Set its parent class loader to the original context, so its sub dex can be retrieved.
                    Reflection.java.lang.ClassLoader.parent.set(pluginContext.getClassLoader(), context.getClassLoader());
                    // Create client entry instance
                    Class entryClass = pluginContext.getClassLoader().loadClass(config.entry);
                    // The entry class needs a no-arg constructor reachable without setAccessible.
                    // Otherwise newInstance throws, and the exception is logged and the entry
                    // skipped.
                    Constructor ctor = entryClass.getDeclaredConstructor();
                    DAPluginClient pluginClient = new DAPluginClient(ctor.newInstance());
                    // Attach context
                    pluginClient.attachContext(pluginContext, LocalPackageService.getDAPluginRootPath(false, config.plugin));
                    // Call on create so it can initialize;
                    pluginClient.onCreate(config.plugin);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // The theme uses its clientEntry class and theme package in place of a plugin's entry and
        // package.
        ThemeConfig themeConfig = DAClient.getTheme();
        if (themeConfig != null) {
            try {
                // Create plugin client context;
                Context pluginContext = context.createPackageContext(themeConfig.theme, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
                // Set its parent class loader to the original context, so its sub dex can be retrieved.
                Reflection.java.lang.ClassLoader.parent.set(pluginContext.getClassLoader(), context.getClassLoader());
                // Create client entry instance
                Class entryClass = pluginContext.getClassLoader().loadClass(themeConfig.clientEntry);
                Constructor ctor = entryClass.getDeclaredConstructor();
                DAPluginClient pluginClient = new DAPluginClient(ctor.newInstance());
                // Attach context
                pluginClient.attachContext(pluginContext, LocalPackageService.getDAPluginRootPath(false, themeConfig.theme));
                // Call on create so it can initialize;
                pluginClient.onCreate(themeConfig.theme);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setHttpProxy(String host, String port, String exclusionList, Uri pacFileUri) {
        try {
            // The variant depends on the SDK level. Up to JB MR2, it passes three arguments.
            // KitKat adds an empty fourth string. Later releases pass the PAC file URI instead.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                Reflection.android.net.ProxyJB.setHttpProxySystemProperty.invoke(host, port, exclusionList);
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                Reflection.android.net.ProxyKK.setHttpProxySystemProperty.invoke(host, port, exclusionList, "");
            } else {
                Reflection.android.net.ProxyLP.setHttpProxySystemProperty.invoke(host, port, exclusionList, pacFileUri);
            }
        } catch (Exception e) {
            // Setting the proxy is best effort; failures are ignored.
        }
    }
}
