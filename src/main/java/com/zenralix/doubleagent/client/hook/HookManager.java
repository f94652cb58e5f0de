/*
 * Installs reflection-based interception of the process's Android system services and content
 * providers. For most services it finds the service binder or the interface a manager already
 * holds, wraps it in a java.lang.reflect.Proxy driven by a per-service hook object, and hands the
 * proxy back to that hook. It then stores the hook's binder in ServiceManager's cache and writes
 * the proxy into the manager's static or instance field, so later calls go through the hook.
 * Content providers are hooked on demand instead: fetchers are registered by authority, each
 * claims a slot in a shared cache array, and registerHooks allocates that array only at its very
 * end, so provider lookups must come after it. The host process only swaps the activity manager
 * through registerHostHooks, while registerAppOpsHook can rewire app-ops from a supplied binder.
 */
package com.zenralix.doubleagent.client.hook;

import Reflection.android.accounts.IAccountManager;
import Reflection.android.app.ActivityManagerNative;
import Reflection.android.app.ActivityManagerNativeOreo;
import Reflection.android.app.ActivityManagerOreo;
import Reflection.android.app.ActivityThread;
import Reflection.android.app.ApplicationPackageManager;
import Reflection.android.app.ContextImpl;
import Reflection.android.app.IActivityManager;
import Reflection.android.app.IAlarmManager;
import Reflection.android.app.INotificationManager;
import Reflection.android.app.ISearchManager;
import Reflection.android.app.JobSchedulerImpl;
import Reflection.android.app.NotificationManager;
import Reflection.android.app.admin.IDevicePolicyManager;
import Reflection.android.app.backup.IBackupManager;
import Reflection.android.app.job.IJobScheduler;
import Reflection.android.app.usage.IStorageStatsManager;
import Reflection.android.appwidget.AppWidgetHost;
import Reflection.android.appwidget.AppWidgetManagerLollipop;
import Reflection.android.bluetooth.IBluetooth;
import Reflection.android.bluetooth.IBluetoothManager;
import Reflection.android.content.ClipboardManagerOreo;
import Reflection.android.content.ContentProviderNative;
import Reflection.android.content.ContentResolver;
import Reflection.android.content.IClipboard;
import Reflection.android.content.IContentProvider;
import Reflection.android.content.IContentService;
import Reflection.android.content.IRestrictionsManager;
import Reflection.android.content.pm.IPackageManager;
import Reflection.android.content.pm.IShortcutService;
import Reflection.android.hardware.display.DisplayManagerGlobal;
import Reflection.android.hardware.display.IDisplayManager;
import Reflection.android.hardware.location.IContextHubService;
import Reflection.android.location.ILocationManager;
import Reflection.android.media.AudioManager;
import Reflection.android.media.IAudioService;
import Reflection.android.media.IMediaRouterService;
import Reflection.android.media.MediaRouter;
import Reflection.android.media.session.ISessionManager;
import Reflection.android.net.IConnectivityManager;
import Reflection.android.net.wifi.IWifiManager;
import Reflection.android.os.IPowerManager;
import Reflection.android.os.IUserManager;
import Reflection.android.os.IVibratorService;
import Reflection.android.os.ServiceManager;
import Reflection.android.os.storage.IMountService;
import Reflection.android.os.storage.IStorageManager;
import Reflection.android.service.persistentdata.IPersistentDataBlockService;
import Reflection.android.util.Singleton;
import Reflection.android.view.Display;
import Reflection.android.view.IGraphicsStats;
import Reflection.android.view.IWindowManager;
import Reflection.android.view.WindowManagerGlobal;
import Reflection.android.view.autofill.IAutoFillManager;
import Reflection.android.widget.Toast;
import Reflection.com.android.internal.app.IAppOpsService;
import Reflection.com.android.internal.appwidget.IAppWidgetService;
import Reflection.com.android.internal.os.IDropBoxManagerService;
import Reflection.com.android.internal.policy.PhoneWindow;
import Reflection.com.android.internal.telephony.IMms;
import Reflection.com.android.internal.telephony.IPhoneSubInfo;
import Reflection.com.android.internal.telephony.ISms;
import Reflection.com.android.internal.telephony.ITelephony;
import Reflection.com.android.internal.telephony.ITelephonyRegistry;
import Reflection.com.android.internal.telephony.PhoneConstantsMtk;
import Reflection.com.android.internal.view.IInputMethodManager;

import android.accounts.AccountManager;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.RestrictionsManager;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.DropBoxManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.PowerManager;
import android.os.UserManager;
import android.view.inputmethod.InputMethodManager;

import com.zenralix.doubleagent.client.DAClient;
import com.zenralix.doubleagent.client.LocalDAServiceManager;
import com.zenralix.doubleagent.client.MachineUtils;
import com.zenralix.doubleagent.client.badger.LauncherProviderBadger;
import com.zenralix.doubleagent.service.DAClientConfig;
import android.support.v4.util.SimpleArrayMap;

import java.lang.reflect.Proxy;

public class HookManager {
    /**
     * Maps an authority to its fetcher and is read by getExternalContentProviderHook. Registering
     * the same authority again replaces the earlier fetcher in the map, but the slot that fetcher
     * already claimed in the cache array stays allocated.
     */
    public static final SimpleArrayMap<String, CacheProviderHookFetcher> PROVIDER_HOOK_MAPS = new SimpleArrayMap<>();
    /**
     * Holds one slot for every CacheProviderHookFetcher ever constructed, indexed by its
     * mCacheIndex. It stays null until registerHooks allocates it after all provider fetchers
     * exist, and getProviderHook locks on it.
     */
    public static IInterface[] PROVIDER_HOOK_CACHE;
    /**
     * Counts the fetchers built so far and is bumped in the fetcher constructor. With the seven
     * fetchers registerHooks creates (one for downloads, four for badges, one for settings and one
     * for media), it reaches 7 and the cache gets 7 slots. A second registerHooks call keeps
     * counting, giving indices 7 to 13 and a 14-slot array.
     */
    private static  int PROVIDER_HOOK_CACHE_SIZE = 0;
    /**
     * This volatile counter is incremented right after the new cache array is assigned, so its
     * write follows that assignment in program order.
     */
    private volatile static int refreshNonVolatile = 1;
    /**
     * Keeps the last binder passed to registerAppOpsHooksByBinder, whether or not the rewiring
     * that follows succeeds.
     */
    private static IBinder appOpsReference = null;

    /**
     * Builds the per-service hook for registerCommonProxy from the raw service binder. Every
     * implementation in this class turns the binder into the service interface with the matching
     * Stub.asInterface and wraps that interface in its hook class.
     */
    static interface CreateHookCallback {
        BinderHook createHook(Context context, IBinder binder);
    }

    /**
     * Host-side setup replaces only the activity manager, and it uses IHostActivityManagerHook
     * rather than the client hook that registerHooks installs.
     */
    public static void registerHostHooks(Context context) {
        registerHostActivityManagerHook(context);
    }

    /**
     * Client-side entry point that installs every service hook and then registers the provider
     * fetchers. Order matters: the fetchers must all be constructed before the cache array is
     * sized from their count, and version checks gate the recovery, context hub and shortcut
     * hooks.
     */
    public static void registerHooks(Context context, DAClientConfig conf) {
        // ContextImpl.getImpl is asked for the underlying implementation context. When it yields
        // null the passed context is used as is, so every hook below receives the base context
        // whenever one can be found.
        Context app = (Context) ContextImpl.getImpl.invoke(context);
        if (app != null) {
            context = app;
        }
        // MessengerHook is initialised before any service is wrapped.
        MessengerHook.init();
        registerPackageManagerHook(context);
        registerAudioServiceHook(context);
        registerDisplayManagerHook(context);
        registerClipboardHook(context);
        registerGraphicsStatsHook(context);
        registerIMMHook(context);
        registerMediaRouterHook(context);
        registerStorageStatsManagerHook(context);
        registerMountServiceHook(context);
        registerSessionManagerHook(context);
        registerWifiManagerHook(context);
        registerWifiScannerHook(context);
        registerWindowManagerHook(context);
        registerAppOpsHookByInterface(context);
        registerLocationManagerHook(context);
        registerJobSchedulerHook(context);
        registerAppWidgetHook(context);
        registerITelephonyHook(context);
        registerTelePhonyRegistry(context);
        registerISmsHook(context);
        registerAccountManagerHook(context);
        registerContentServiceHook(context);
        registerUserManagerHook(context);
        registeRestrictionsHook(context);
        registerVibratorHook(context);
        registerBluetoothHook(context);
        registerIDropBoxManagerHook(context);
        registerIPersistentDataBlockServiceHook(context);
        registerBackupManagerHook(context);
        registerPowerManagerHook(context);
        registerAlarmManagerHook(context);
        registerSearchManagerHook(context);
        registerConnectivityManagerHook(context);
        registerDevicePolicyManagerHook(context);
        // The recovery hook is tried here only on O and later, although registerRecoverySystemHook
        // itself accepts N and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerRecoverySystemHook(context);
        }
        registerAutoFillManagerHook(context);
        // The client activity manager hook wraps whatever ActivityManagerNative.getDefault or its
        // Oreo counterpart returns at this point, and then takes over the singleton and the cache
        // entry.
        registerActivityManagerHook(context);
        registerNotificationManagerHook(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            registerContextHubManager(context);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            registerShortcutManager(context);
        }
        // Provider fetchers are only registered from here on. Each anonymous fetcher's constructor
        // takes the next cache index, which is why all of them are created before the array below
        // is allocated.
        registerDownloadManagerProviderHook(context);
        registerBadgeProviderHook(context);
        registerSettingsProviderHook(context);
        registerMediaProviderHook(context);

        // Sized from the running count, so every fetcher constructed so far has a slot. Entries
        // start null and are filled on first use by getProviderHook.
        PROVIDER_HOOK_CACHE = new IInterface[PROVIDER_HOOK_CACHE_SIZE];
        refreshNonVolatile++;
    }

    /**
     * Rewires the system app-ops binder, found through ServiceManager.checkService, so that it
     * carries the mObject and mOrgue values of the given binder; both binders are accessed as
     * BinderProxy fields by reflection. It returns false without writing anything when the service
     * is missing or either field of the given binder is null.
     */
    private static boolean registerAppOpsHooksByBinder(IBinder binder) {
        appOpsReference = binder;
        boolean success = false;
        IBinder service = (IBinder) ServiceManager.checkService.invoke(Context.APP_OPS_SERVICE);
        if (service == null) {
            return success;
        }
        // Both values are read before anything is written, so a null in either one leaves the
        // service binder unchanged.
        Object stub = Reflection.android.os.BinderProxy.mObject.get(binder);
        Object server = Reflection.android.os.BinderProxy.mOrgue.get(binder);
        if (stub == null || server == null) {
            return success;
        }
        Reflection.android.os.BinderProxy.mObject.set(service, stub);
        Reflection.android.os.BinderProxy.mOrgue.set(service, server);
        success = true;
        return success;
    }

    public static void registerAppOpsHook(Context context, IBinder binder) {
       // Falls back to the interface proxy when no binder is supplied or copying its fields fails,
       // but only on SDK 18 and up. Below that, an absent or failed binder path leaves app-ops
       // untouched.
       if (!(binder != null && registerAppOpsHooksByBinder(binder)) && Build.VERSION.SDK_INT >= 18) {
            // Uses the same base-context unwrapping as registerHooks, so the app-ops hook receives
            // the implementation context when one is available.
            Context app = (Context) ContextImpl.getImpl.invoke(context);
            if (app != null) {
                context = app;
            }
            registerAppOpsHookByInterface(context);
        }
    }

    /**
     * Registers the fetcher for the downloads authority. The hook is built from the context passed
     * to getProviderHook at lookup time.
     */
    private static void registerDownloadManagerProviderHook(final Context context) {
        HookManager.registerProviderHook("downloads", new CacheProviderHookFetcher() {
            @Override
            public IInterface createProviderHook(Context context, IInterface base) {
                // On a 64-bit client the provider is first swapped for the binder that the local
                // download manager wraps around it. If that call returns null or throws, the
                // original base is kept and still gets hooked.
                if (DAClient.is64BitClient()) {
                    try {
                        IBinder contentProvider = LocalDAServiceManager.getInstance().getDownloadManager().getWrappedProvider(base.asBinder());
                        if (contentProvider != null) {
                            // The wrapped binder is turned back into an IContentProvider
                            // interface, so the hook and proxy below receive the same kind of
                            // object as in the unwrapped case.
                            base = (IInterface) ContentProviderNative.asInterface.invoke(contentProvider);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                IDownloadProviderHook hook = new IDownloadProviderHook(context, base);
                // The proxy lists both IContentProvider and IInterface and is defined in the class
                // loader of the base provider's class.
                IInterface iface = (IInterface) Proxy.newProxyInstance(
                        base.getClass().getClassLoader(),
                        new Class[]{IContentProvider.Class, IInterface.class},
                        hook);
                // The hook receives its proxy only after the proxy is created, because the proxy
                // needs the hook as its handler first. Every hook in this class uses the same
                // two-step pairing.
                hook.attachProxyInterface(iface);
                return iface;
            }
        });

    }

    /**
     * Registers one fetcher per launcher badge authority, and each one pairs IBadgerProviderHook
     * with a different LauncherProviderBadger strategy. These proxies implement only
     * IContentProvider.
     */
    private static void registerBadgeProviderHook(Context context) {
        registerProviderHook("com.teslacoilsw.notifier", new CacheProviderHookFetcher() {
            @Override
            public IInterface createProviderHook(final Context context, IInterface base) {
                IBadgerProviderHook hook = new IBadgerProviderHook(context, base, new LauncherProviderBadger.NovaHomeBadger());
                IInterface iface = (IInterface) Proxy.newProxyInstance(
                        base.getClass().getClassLoader(),
                        new Class[]{IContentProvider.Class},
                        hook);
                hook.attachProxyInterface(iface);
                return iface;
            }
        });
        registerProviderHook("com.sec.badge", new CacheProviderHookFetcher() {
            @Override
            public IInterface createProviderHook(final Context context, IInterface base) {
                IBadgerProviderHook hook = new IBadgerProviderHook(context, base, new LauncherProviderBadger.SamsungHomeBadger());
                IInterface iface = (IInterface) Proxy.newProxyInstance(
                        base.getClass().getClassLoader(),
                        new Class[]{IContentProvider.Class},
                        hook);
                hook.attachProxyInterface(iface);
                return iface;
            }
        });
        // This loops over a one-element array, so exactly one more fetcher is created here. Adding
        // an authority to the array gives it its own fetcher and cache slot with the same badger.
        for (String authority : new String[]{
                "com.huawei.android.launcher.settings",
        }) {
            registerProviderHook(authority, new CacheProviderHookFetcher() {
                @Override
                public IInterface createProviderHook(final Context context, IInterface base) {
                    IBadgerProviderHook hook = new IBadgerProviderHook(context, base, new LauncherProviderBadger.HuaweiHomeBadger());
                    IInterface iface = (IInterface) Proxy.newProxyInstance(
                            base.getClass().getClassLoader(),
                            new Class[]{IContentProvider.Class},
                            hook);
                    hook.attachProxyInterface(iface);
                    return iface;
                }
            });
        }
        registerProviderHook("com.android.dlauncher.badge", new CacheProviderHookFetcher() {
            @Override
            public IInterface createProviderHook(final Context context, IInterface base) {
                IBadgerProviderHook hook = new IBadgerProviderHook(context, base, new LauncherProviderBadger.ProtrulyHomeBadger());
                IInterface iface = (IInterface) Proxy.newProxyInstance(
                        base.getClass().getClassLoader(),
                        new Class[]{IContentProvider.Class},
                        hook);
                hook.attachProxyInterface(iface);
                return iface;
            }
        });
    }

    /**
     * The settings authority gets an ISettingsProviderHook. Its cache slot holds the proxy until
     * the underlying provider object changes.
     */
    private static void registerSettingsProviderHook(final Context context) {
        HookManager.registerProviderHook("settings", new CacheProviderHookFetcher() {
            @Override
            public IInterface createProviderHook(Context context, IInterface base) {
                ISettingsProviderHook hook = new ISettingsProviderHook(context, base);
                IInterface iface = (IInterface) Proxy.newProxyInstance(
                        base.getClass().getClassLoader(),
                        new Class[]{IContentProvider.Class},
                        hook);
                hook.attachProxyInterface(iface);
                return iface;
            }
        });
    }

    /**
     * Uses the same pattern for the media authority, with IMediaProviderHook.
     */
    private static void registerMediaProviderHook(final Context context) {
        HookManager.registerProviderHook("media", new CacheProviderHookFetcher() {
            @Override
            public IInterface createProviderHook(Context context, IInterface base) {
                IMediaProviderHook hook = new IMediaProviderHook(context, base);
                IInterface iface = (IInterface) Proxy.newProxyInstance(
                        base.getClass().getClassLoader(),
                        new Class[] { IContentProvider.Class,},
                        hook);
                hook.attachProxyInterface(iface);
                return iface;
            }
        });
    }

    /**
     * Only stores the fetcher. Its cache slot was already claimed by the fetcher's constructor
     * before this call.
     */
    private static void registerProviderHook(String authority, CacheProviderHookFetcher providerFetch) {
        PROVIDER_HOOK_MAPS.put(authority, providerFetch);
    }

    /**
     * Returns a hook for an external provider. A registered authority goes through its fetcher and
     * may get a cached proxy back, while a null or unregistered authority always gets a new
     * IExternalContentProviderHook proxy.
     */
    public static IInterface getExternalContentProviderHook(Context context, String authority, IInterface provider) {
        if (authority != null) {
            CacheProviderHookFetcher fetcher = PROVIDER_HOOK_MAPS.get(authority);
            if (fetcher != null) {
                // Served from the fetcher's cache slot. A different provider object from the
                // previous call makes the fetcher build a new hook.
                return fetcher.getProviderHook(context, provider);
            }
        }
        // Nothing is cached on this path, so each call allocates a new hook and a new proxy.
        IExternalContentProviderHook hook = new IExternalContentProviderHook(context, provider);
        IInterface iface = (IInterface) Proxy.newProxyInstance(
                provider.getClass().getClassLoader(),
                new Class[]{IContentProvider.Class, IInterface.class},
                hook);
        hook.attachProxyInterface(iface);
        return iface;
    }

    /**
     * Always builds a new IInternalContentProviderHook and passes the authority to the hook
     * itself. PROVIDER_HOOK_MAPS is not consulted and nothing is cached.
     */
    public static IInterface getInternalContentProviderHook(Context context, String authority, IInterface provider) {
        IInternalContentProviderHook hook = new IInternalContentProviderHook(context, provider, authority);
        IInterface iface = (IInterface) Proxy.newProxyInstance(
                provider.getClass().getClassLoader(),
                new Class[]{IContentProvider.Class, IInterface.class},
                hook);
        hook.attachProxyInterface(iface);
        return iface;
    }

    /**
     * Installs the location proxy in two places: ServiceManager's cache through
     * registerCommonProxy, and the mService field of this context's LocationManager.
     */
    public static void registerLocationManagerHook(final Context context) {
        IInterface mService = registerCommonProxy(context,
                Context.LOCATION_SERVICE,
                ILocationManager.Class,
                new CreateHookCallback() {
                    @Override
                    public BinderHook createHook(Context context, IBinder binder) {
                        IInterface base = ILocationManager.Stub.asInterface.invoke(binder);
                        return new ILocationManagerHook(context, base);
                    }
                });
        // The manager instance is fetched after the proxy exists, so its field can be pointed at
        // the proxy rather than at the original interface.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Reflection.android.location.LocationManager.mService.set(locationManager, mService);
    }

    /**
     * Wraps the current activity manager interface in IHostActivityManagerHook and swaps it in
     * wherever this platform version keeps it. It does nothing when getDefault returns null.
     */
    private static void registerHostActivityManagerHook(Context context) {
        // MachineUtils.isAndroid_O picks the Oreo accessor; otherwise
        // ActivityManagerNative.getDefault is used.
        IInterface object = MachineUtils.isAndroid_O() ? ActivityManagerNativeOreo.getDefault.invoke() : ActivityManagerNative.getDefault.invoke();
        if (object != null) {
            IHostActivityManagerHook hook = new IHostActivityManagerHook(context, object);
            IInterface iface = (IInterface) Proxy.newProxyInstance(
                    object.getClass().getClassLoader(),
                    new Class[]{IActivityManager.Class},
                    hook);
            hook.attachProxyInterface(iface);
            // Covers three storage layouts. On O the proxy goes into the
            // IActivityManagerSingleton's instance, from SDK 14 into the gDefault Singleton's
            // instance, and below that gDefault holds the interface itself and is overwritten
            // directly.
            if (MachineUtils.isAndroid_O()) {
                Object amOreo = ActivityManagerOreo.IActivityManagerSingleton.get();
                Singleton.mInstance.set(amOreo, iface);
            } else if (Build.VERSION.SDK_INT >= 14) {
                Object am = ActivityManagerNative.gDefault.get();
                Singleton.mInstance.set(am, iface);
            } else {
                ActivityManagerNative.gDefault.set(iface);
            }
            // Also caches the hook's binder under the activity service name, so a ServiceManager
            // lookup by that name finds the hook rather than the original binder.
            ServiceManager.sCache.get().put(Context.ACTIVITY_SERVICE, hook.getIBinder());

        }
    }

    /**
     * Installs the client activity manager with the same steps as the host version but with
     * IActivityManagerHook. Whichever of the two runs last owns the singleton and the cache entry.
     */
    private static void registerActivityManagerHook(Context context) {
        IInterface object = MachineUtils.isAndroid_O() ? ActivityManagerNativeOreo.getDefault.invoke() : ActivityManagerNative.getDefault.invoke();
        if (object != null) {
            IActivityManagerHook hook = new IActivityManagerHook(context, object);
            IInterface iface = (IInterface) Proxy.newProxyInstance(
                    object.getClass().getClassLoader(),
                    new Class[]{IActivityManager.Class},
                    hook);
            hook.attachProxyInterface(iface);
            if (MachineUtils.isAndroid_O()) {
                Object amOreo = ActivityManagerOreo.IActivityManagerSingleton.get();
                Singleton.mInstance.set(amOreo, iface);
            } else if (Build.VERSION.SDK_INT >= 14) {
                Object am = ActivityManagerNative.gDefault.get();
                Singleton.mInstance.set(am, iface);
            } else {
                ActivityManagerNative.gDefault.set(iface);
            }
            ServiceManager.sCache.get().put(Context.ACTIVITY_SERVICE, hook.getIBinder());
        }
    }

    /**
     * Returns the installed audio proxy, or null when AudioManager's static service is still
     * unset. registerHooks ignores the result.
     */
    private static IInterface registerAudioServiceHook(Context context) {
        // Both calls are made for their side effects: requesting the system service and calling
        // AudioManager.getService so that the static sService field read next is populated.
        context.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.getService.invoke();
        IInterface audioService = AudioManager.sService.get();
        IInterface audioProxy = null;
        if (audioService != null) {
            IAudioServiceHook hook = new IAudioServiceHook(context, audioService);
            IInterface iface = (IInterface) Proxy.newProxyInstance(
                    audioService.getClass().getClassLoader(),
                    new Class[]{IAudioService.Class},
                    hook);
            hook.attachProxyInterface(iface);
            ServiceManager.sCache.get().put(Context.AUDIO_SERVICE, hook.getIBinder());
            // The proxy replaces the static sService, so any AudioManager code that reads that
            // field afterwards goes through the hook.
            AudioManager.sService.set(iface);
            audioProxy = iface;
        }
        return audioProxy;
    }

    /**
     * Wraps the clipboard service, then installs it in the manager instance on O and later or in
     * the static field otherwise.
     */
    private static void registerClipboardHook(final Context context) {
        ClipboardManager mClipboardManager = null;
        try {
             // Obtaining the manager may throw. Off the main thread, the whole registration is
             // then re-posted to the main looper and this call returns at once, so the hook is
             // installed later and asynchronously.
             mClipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        } catch (Throwable t) {
            // On the main thread a failure is not retried, and registration continues with a null
            // manager.
            if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                // Try again on the main thread
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        registerClipboardHook(context);
                    }
                });
                return;
            }
        }
        IInterface service = null;
        // On O the service is read from the manager's instance field first. If that reflection
        // throws, the static getService and sService path used before O is tried instead.
        if (MachineUtils.isAndroid_O()) {
            try {
                service = ClipboardManagerOreo.mService.get(mClipboardManager);
            } catch (Exception e) {
                Reflection.android.content.ClipboardManager.getService.invoke();
                service = Reflection.android.content.ClipboardManager.sService.get();
            }
        } else {
            Reflection.android.content.ClipboardManager.getService.invoke();
            service = Reflection.android.content.ClipboardManager.sService.get();
        }
        if (service != null) {
            IClipboardHook hook = new IClipboardHook(context, service);
            IInterface iface = (IInterface) Proxy.newProxyInstance(
                    service.getClass().getClassLoader(),
                    new Class[]{IClipboard.Class},
                    hook);
            hook.attachProxyInterface(iface);
            ServiceManager.sCache.get().put(Context.CLIPBOARD_SERVICE, hook.getIBinder());
            // On O the instance field is preferred, and a successful set returns early. If setting
            // it throws, the static sService is set as on older versions.
            if (MachineUtils.isAndroid_O()) {
                try {
                    ClipboardManagerOreo.mService.set(mClipboardManager, iface);
                    return;
                } catch (Exception e) {

                }
            }
            Reflection.android.content.ClipboardManager.sService.set(iface);
        }
    }

    /**
     * Sets up a generic proxy for the graphicsstats service; no other code here refers to its
     * result.
     */
    private static void registerGraphicsStatsHook(Context context) {
        registerCommonProxy(context, "graphicsstats", IGraphicsStats.Class, new CreateHookCallback() {
            @Override
            public BinderHook createHook(Context context, IBinder binder) {
                IInterface base = IGraphicsStats.Stub.asInterface.invoke(binder);
                return new IGraphicsStatsHook(context, base);
            }
        });
    }

    /**
     * Takes the interface from this context's InputMethodManager instance rather than from
     * ServiceManager, and writes the proxy back into the same field.
     */
    private static void registerIMMHook(Context context) {
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        IInterface service = Reflection.android.view.inputmethod.InputMethodManager.mService.get(inputManager);
        if (service != null) {
            IInputMethodManagerHook hook = new IInputMethodManagerHook(context, service);
            IInterface iface = (IInterface) Proxy.newProxyInstance(
                    service.getClass().getClassLoader(),
                    new Class[]{IInputMethodManager.Class},
                    hook);
            hook.attachProxyInterface(iface);
            ServiceManager.sCache.get().put(Context.INPUT_METHOD_SERVICE, hook.getIBinder());
            Reflection.android.view.inputmethod.InputMethodManager.mService.set(inputManager, iface);
        }
    }

    /**
     * The media router service is replaced only on SDK 21 and up. Between 16 and 20 the method
     * stops after reading sStatic, and below 16 it does nothing.
     */
    private static void registerMediaRouterHook(Context context) {
        if (Build.VERSION.SDK_INT >= 16) {
            // The system service request comes before sStatic is read, and that read yields null
            // on an unset static state, which skips the hook.
            context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
            Object media = MediaRouter.sStatic.get();
            if (media != null) {
                if (Build.VERSION.SDK_INT > 20) {
                    // Reads the Lollipop-layout service field of the static router state and
                    // rewrites the same field with the proxy.
                    IInterface mediaRoutService = MediaRouter.StaticLollipop.mMediaRouterService.get(media);
                    if (mediaRoutService != null) {
                        IMediaRouterServiceHook hook = new IMediaRouterServiceHook(context, mediaRoutService);
                        IInterface iface = (IInterface) Proxy.newProxyInstance(
                                mediaRoutService.getClass().getClassLoader(),
                                new Class[]{IMediaRouterService.Class},
                                hook);
                        hook.attachProxyInterface(iface);
                        ServiceManager.sCache.get().put(Context.MEDIA_ROUTER_SERVICE, hook.getIBinder());
                        MediaRouter.StaticLollipop.mMediaRouterService.set(media, iface);
                    }
                }
            }

        }
    }

    /**
     * Installs the storage stats hook only on O and later, through the generic path.
     */
    private static void registerStorageStatsManagerHook(Context context) {
        if (MachineUtils.isAndroid_O()) {
            registerCommonProxy(context, Context.STORAGE_STATS_SERVICE, IStorageStatsManager.Class, new CreateHookCallback() {
                @Override
                public BinderHook createHook(Context context, IBinder binder) {
                    IInterface base = IStorageStatsManager.Stub.asInterface.invoke(binder);
                    return new IStorageStatsManagerHook(context, base);
                }
            });
        }
    }

    /**
     * Both branches use the mount name and IMountServiceHook. Only the proxied interface changes:
     * IStorageManager on O and later, IMountService before.
     */
    private static void registerMountServiceHook(Context context) {
        if (MachineUtils.isAndroid_O()) {
            registerCommonProxy(context, "mount", IStorageManager.Class, new CreateHookCallback() {
                @Override
                public BinderHook createHook(Context context, IBinder binder) {
                    IInterface base = IStorageManager.Stub.asInterface.invoke(binder);
                    return new IMountServiceHook(context, base);
                }
            });
        } else {
            registerCommonProxy(context, "mount", IMountService.Class, new CreateHookCallback() {
                @Override
                public BinderHook createHook(Context context, IBinder binder) {
                    IInterface base = IMountService.Stub.asInterface.invoke(binder);
                    return new IMountServiceHook(context, base);
                }
            });
        }
    }

    /**
     * Wraps the static notification service and writes the proxy into
     * NotificationManager.sService.
     */
    private static void registerNotificationManagerHook(Context context) {
        IInterface iService = (IInterface) NotificationManager.getService.invoke();
        if (iService != null) {
            INotificationManagerHook hook = new INotificationManagerHook(context, iService);
            IInterface iface = (IInterface) Proxy.newProxyInstance(
                    iService.getClass().getClassLoader(),
                    new Class[]{INotificationManager.Class},
                    hook);
            hook.attachProxyInterface(iface);
            ServiceManager.sCache.get().put(Context.NOTIFICATION_SERVICE, hook.getIBinder());
            NotificationManager.sService.set(iface);
            // Before Lollipop, Toast keeps its own static copy of the notification service, and
            // that copy is replaced as well.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Toast.sService.set(iface);
            }
        }
    }

    /**
     * Hooks the package manager in two places: this context's ApplicationPackageManager.mPM and
     * the static ActivityThread.sPackageManager. Both hold the same proxy afterwards.
     */
    private static void registerPackageManagerHook(Context context) {
        PackageManager pm = context.getPackageManager();
        IInterface pmi = (IInterface) ApplicationPackageManager.mPM.get(pm);

        if (pmi != null) {
            IPackageManagerHook hook = new IPackageManagerHook(context, pmi);
            IInterface iface = (IInterface) Proxy.newProxyInstance(
                    pmi.getClass().getClassLoader(),
                    new Class[]{IPackageManager.Class},
                    hook);
            ApplicationPackageManager.mPM.set(pm, iface);
            ActivityThread.sPackageManager.set(iface);
            hook.attachProxyInterface(iface);
            // The cache key is the literal package service name.
            ServiceManager.sCache.get().put("package", hook.getIBinder());
        }
    }

    private static void registerSessionManagerHook(Context context) {
        registerCommonProxy(context, "media_session", ISessionManager.Class, new CreateHookCallback() {
            @Override
            public BinderHook createHook(Context context, IBinder binder) {
                IInterface base = ISessionManager.Stub.asInterface.invoke(binder);
                return new ISessionManagerHook(context, base);
            }
        });
    }

    /**
     * The Wi-Fi service goes through the generic path, with no manager field rewritten.
     */
    private static void registerWifiManagerHook(Context context) {
        registerCommonProxy(context, "wifi", IWifiManager.Class, new CreateHookCallback() {
            @Override
            public BinderHook createHook(Context context, IBinder binder) {
                IInterface base = IWifiManager.Stub.asInterface.invoke(binder);
                return new IWifiManagerHook(context, base);
            }
        });
    }

    /**
     * On SDK 17 and up the hook proxies IBluetoothManager, and on older versions IBluetooth. Both
     * use IIBluetoothHook.SERVICE_NAME and IIBluetoothHook.
     */
    private static void registerBluetoothHook(Context context) {
        if (Build.VERSION.SDK_INT >= 17) {
            registerCommonProxy(context, IIBluetoothHook.SERVICE_NAME, IBluetoothManager.Class, new CreateHookCallback() {
                @Override
                public BinderHook createHook(Context context, IBinder binder) {
                    IInterface base = IBluetoothManager.Stub.asInterface.invoke(binder);
                    return new IIBluetoothHook(context, base);
                }
            });
        } else {
            registerCommonProxy(context, IIBluetoothHook.SERVICE_NAME, IBluetooth.Class, new CreateHookCallback() {
                @Override
                public BinderHook createHook(Context context, IBinder binder) {
                    IInterface base = IBluetooth.Stub.asInterface.invoke(binder);
                    return new IIBluetoothHook(context, base);
                }
            });
        }
    }

    private static void registerIDropBoxManagerHook(Context context) {
        // Everything runs in one try block that swallows any Throwable. A failed manager lookup, a
        // null mService or a reflection error therefore leaves the drop box service unhooked
        // without any report.
        try {
            DropBoxManager dropBoxManager = (DropBoxManager) context.getSystemService(Context.DROPBOX_SERVICE);
            IInterface iService = Reflection.android.os.DropBoxManager.mService
                            .get(dropBoxManager);
            IDropBoxManagerHook hook = new IDropBoxManagerHook(context, iService);
            IInterface iface = (IInterface) Proxy.newProxyInstance(
                    iService
                            .getClass().getClassLoader(),
                    new Class[]{
                            IDropBoxManagerService.Class
                    },
                    hook);
            hook.attachProxyInterface(iface);
            ServiceManager.sCache.get().put(Context.DROPBOX_SERVICE, hook.getIBinder());
            // The manager field is written last in the block, so an earlier failure leaves it
            // holding the original interface.
            Reflection.android.os.DropBoxManager.mService.set(dropBoxManager,
                    iface);
        } catch (Throwable t) {

        }
    }

    /**
     * Installs the persistent data block hook only from SDK 21.
     */
    private static void registerIPersistentDataBlockServiceHook(Context context) {
        if (Build.VERSION.SDK_INT >= 21) {
            registerCommonProxy(context, "persistent_data_block", IPersistentDataBlockService.Class, new CreateHookCallback() {
                @Override
                public BinderHook createHook(Context context, IBinder binder) {
                    IInterface base = IPersistentDataBlockService.Stub.asInterface.invoke(binder);
                    return new IPersistentDataBlockServiceHook(context, base);
                }
            });
        }
    }

    private static void registerBackupManagerHook(Context context) {
        registerCommonProxy(context, "backup", IBackupManager.Class, new CreateHookCallback() {
            @Override
            public BinderHook createHook(Context context, IBinder binder) {
                IInterface base = IBackupManager.Stub.asInterface.invoke(binder);
                return new IBackupManagerHook(context, base);
            }
        });
    }

    /**
     * Unlike the location and account hooks, this rewrites the PowerManager field only when a
     * proxy was actually created.
     */
    private static void registerPowerManagerHook(Context context) {
        IInterface mService = registerCommonProxy(context,
                Context.POWER_SERVICE,
                IPowerManager.Class,
                new CreateHookCallback() {
                    @Override
                    public BinderHook createHook(Context context, IBinder binder) {
                        IInterface base = IPowerManager.Stub.asInterface.invoke(binder);
                        return new IPowerManagerHook(context, base);
                    }
                });
        if (mService != null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            Reflection.android.os.PowerManager.mService.set(pm, mService);
        }
    }

    /**
     * Proxies the alarm manager from SDK 19 up, without rewriting any manager field.
     */
    private static void registerAlarmManagerHook(Context context) {
        if (Build.VERSION.SDK_INT >= 19) {
            registerCommonProxy(context, Context.ALARM_SERVICE, IAlarmManager.Class, new CreateHookCallback() {
                @Override
                public BinderHook createHook(Context context, IBinder binder) {
                    IInterface base = IAlarmManager.Stub.asInterface.invoke(binder);
                    return new IAlarmManagerHook(context, base);
                }
            });
        }
    }

    /**
     * Installs the connectivity service through the generic path.
     */
    private static void registerConnectivityManagerHook(Context context) {
        registerCommonProxy(context, Context.CONNECTIVITY_SERVICE, IConnectivityManager.Class, new CreateHookCallback() {
            @Override
            public BinderHook createHook(Context context, IBinder binder) {
                IInterface base = IConnectivityManager.Stub.asInterface.invoke(binder);
                return new IConnectivityManagerHook(context, base);
            }
        });
    }

    /**
     * Installs the search service through the generic path.
     */
    private static void registerSearchManagerHook(Context context) {
        registerCommonProxy(context, Context.SEARCH_SERVICE, ISearchManager.Class, new CreateHookCallback() {
            @Override
            public BinderHook createHook(Context context, IBinder binder) {
                IInterface base = ISearchManager.Stub.asInterface.invoke(binder);
                return new ISearchManagerHook(context, base);
            }
        });
    }

    /**
     * From SDK 21, proxies the job scheduler and points JobSchedulerImpl.mBinder at the proxy.
     */
    private static void registerJobSchedulerHook(Context context) {
        if (Build.VERSION.SDK_INT >= 21) {
            IInterface mService = registerCommonProxy(context,
                    Context.JOB_SCHEDULER_SERVICE,
                    IJobScheduler.Class,
                    new CreateHookCallback() {
                        @Override
                        public BinderHook createHook(Context context, IBinder binder) {
                            IInterface base = IJobScheduler.Stub.asInterface.invoke(binder);
                            return new IJobSchedulerHook(context, base);
                        }
                    });
            if (mService != null) {
                JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                // The check compares by reference, and the field is written only when it holds a
                // different object than this proxy.
                if ((IInterface) JobSchedulerImpl.mBinder.get(jobScheduler) != mService) {
                    JobSchedulerImpl.mBinder.set(jobScheduler, mService);
                }
            }
        }
    }

    /**
     * The app widget proxy always goes into AppWidgetHost's static field when it exists. It also
     * goes into the AppWidgetManager instance from SDK 21, or into that class's static field
     * before.
     */
    private static void registerAppWidgetHook(Context context) {
        IInterface service = registerCommonProxy(context,
                Context.APPWIDGET_SERVICE,
                IAppWidgetService.Class,
                new CreateHookCallback() {
                    @Override
                    public BinderHook createHook(Context context, IBinder binder) {
                        IInterface base = IAppWidgetService.Stub.asInterface.invoke(binder);
                        return new IAppWidgetServiceHook(context, base);
                    }
                });
        if (service != null) {
            AppWidgetHost.sService.set(service);
            if (Build.VERSION.SDK_INT >= 21) {
                AppWidgetManager appManager = (AppWidgetManager) context.getSystemService(Context.APPWIDGET_SERVICE);
                AppWidgetManagerLollipop.mService.set(appManager, service);
            } else {
                Reflection.android.appwidget.AppWidgetManager.sService.set(service);
            }
        }
    }

    /**
     * Hooks the phone and iphonesubinfo services independently, so either one can be absent
     * without affecting the other.
     */
    private static void registerITelephonyHook(Context context) {
        registerCommonProxy(context, "phone", ITelephony.Class, new CreateHookCallback() {
            @Override
            public BinderHook createHook(Context context, IBinder binder) {
                IInterface base = ITelephony.Stub.asInterface.invoke(binder);
                return new ITelephonyHook(context, base);
            }
        });
        registerCommonProxy(context, "iphonesubinfo", IPhoneSubInfo.Class, new CreateHookCallback() {
            @Override
            public BinderHook createHook(Context context, IBinder binder) {
                IInterface base = IPhoneSubInfo.Stub.asInterface.invoke(binder);
                return new IPhoneSubInfoHook(context, base);
            }
        });
    }

    /**
     * Hooks the primary SMS service, then any additional SIM slots, then the imms service from
     * Lollipop on.
     */
    private static void registerISmsHook(Context context) {
        registerCommonProxy(context, "isms", ISms.Class, new CreateHookCallback() {
            @Override
            public BinderHook createHook(Context context, IBinder binder) {
                IInterface base = ISms.Stub.asInterface.invoke(binder);
                return new ISMSHook(context, base);
            }
        });
        registerOemISMSHook(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            registerCommonProxy(context, "imms", IMms.Class, new CreateHookCallback() {
                @Override
                public BinderHook createHook(Context context, IBinder binder) {
                    IInterface base = IMms.Stub.asInterface.invoke(binder);
                    return new IMMSHook(context, base);
                }
            });
        }
    }

    /**
     * Registers ISMSHook for additional SMS service names when PhoneConstantsMtk resolves to a
     * class and reports more than one SIM.
     */
    private static void registerOemISMSHook(final Context context) {
        Class<?> cls = PhoneConstantsMtk.Class;
        if (cls != null) {
            int numPhones = PhoneConstantsMtk.GEMINI_SIM_NUM.get();
            if (numPhones > 1) {
                // Slot 1 is already covered by isms, so the names start at isms2. With
                // GEMINI_SIM_NUM equal to 3, the loop registers isms2 and isms3.
                for (int i = 1; i < numPhones; i++) {
                    registerCommonProxy(context, "isms" + (i + 1), ISms.Class, new CreateHookCallback() {
                        @Override
                        public BinderHook createHook(Context context, IBinder binder) {
                            IInterface base = ISms.Stub.asInterface.invoke(binder);
                            return new ISMSHook(context, base);
                        }
                    });
                }
            }
        }
    }

    /**
     * Writes the account manager proxy into this context's AccountManager instance after the
     * generic registration.
     */
    private static void registerAccountManagerHook(Context context) {
        IInterface mService = registerCommonProxy(context,
                Context.ACCOUNT_SERVICE,
                IAccountManager.Class,
                new CreateHookCallback() {
                    @Override
                    public BinderHook createHook(Context context, IBinder binder) {
                        IInterface base = IAccountManager.Stub.asInterface.invoke(binder);
                        return new IAccountManagerHook(context, base);
                    }
                });
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        Reflection.android.accounts.AccountManager.mService.set(accountManager, mService);
    }

    /**
     * From SDK 17, proxies the user manager and writes the result into this context's UserManager.
     */
    private static void registerUserManagerHook(Context context) {
        if (Build.VERSION.SDK_INT >= 17) {
            IInterface mService = registerCommonProxy(context,
                    Context.USER_SERVICE,
                    IUserManager.Class,
                    new CreateHookCallback() {
                        @Override
                            public BinderHook createHook(Context context, IBinder binder) {
                            IInterface base = IUserManager.Stub.asInterface.invoke(binder);
                            return new IUserManagerHook(context, base);
                        }
                    });
            UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
            Reflection.android.os.UserManager.mService.set(userManager, mService);
        }
    }

    /**
     * From SDK 21, proxies the restrictions service and writes the result into this context's
     * RestrictionsManager.
     */
    private static void registeRestrictionsHook(Context context) {
        if (Build.VERSION.SDK_INT >= 21) {
            IInterface mService = registerCommonProxy(context,
                    Context.RESTRICTIONS_SERVICE,
                    IRestrictionsManager.Class,
                    new CreateHookCallback() {
                        @Override
                        public BinderHook createHook(Context context, IBinder binder) {
                            IInterface base = IRestrictionsManager.Stub.asInterface.invoke(binder);
                            return new IRestrictionsManagerHook(context, base);
                        }
                    });

            RestrictionsManager restrictionsManager = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
            Reflection.android.content.RestrictionsManager.mService.set(restrictionsManager, mService);
        }
    }

    /**
     * Installs the vibrator hook only from SDK 18, with no manager field rewritten.
     */
    private static void registerVibratorHook(Context context) {
        if (Build.VERSION.SDK_INT >= 18) {
            registerCommonProxy(context,
                    Context.VIBRATOR_SERVICE,
                    IVibratorService.Class,
                    new CreateHookCallback() {
                        @Override
                        public BinderHook createHook(Context context, IBinder binder) {
                            IInterface base = IVibratorService.Stub.asInterface.invoke(binder);
                            return new IVibratorHook(context, base);
                        }
                    });
        }
    }

    /**
     * Looks up the window service binder directly, wraps its interface, and installs the proxy in
     * the cache and in the static holders: WindowManagerGlobal from SDK 17 or Display before, plus
     * PhoneWindow's WindowManagerHolder.
     */
    private static void registerWindowManagerHook(Context context) {
        IBinder windowServiceBinder = (IBinder) ServiceManager.checkService.invoke(Context.WINDOW_SERVICE);
        IInterface windowService = (IInterface) IWindowManager.Stub.asInterface.invoke(windowServiceBinder);
        // A null interface, as produced from a missing binder, skips the whole hook.
        if (windowService != null) {
            IWindowManagerHook hook = new IWindowManagerHook(context, windowService);
            IInterface iface = (IInterface) Proxy.newProxyInstance(
                    windowService.getClass().getClassLoader(),
                    new Class[]{IWindowManager.Class},
                    hook);
            hook.attachProxyInterface(iface);
            ServiceManager.sCache.get().put(Context.WINDOW_SERVICE, hook.getIBinder());
            if (Build.VERSION.SDK_INT >= 17) {
                WindowManagerGlobal.sWindowManagerService.set(iface);
            } else {
                Display.sWindowManager.set(iface);
            }
            // PhoneWindow's holder is updated on every version, in addition to the
            // version-specific global.
            PhoneWindow.WindowManagerHolder.sWindowManager.set(iface);
        }
    }

    /**
     * From SDK 19, wraps the mDm interface of the DisplayManagerGlobal singleton and writes the
     * proxy back into the same singleton.
     */
    private static void registerDisplayManagerHook(Context context) {
        if (Build.VERSION.SDK_INT >= 19) {
            Object displayManager = DisplayManagerGlobal.getInstance.invoke();
            IInterface mDm = (IInterface) DisplayManagerGlobal.mDm.get(displayManager);
            IDisplayManagerHook hook = new IDisplayManagerHook(context, mDm);
            IInterface iface = (IInterface) Proxy.newProxyInstance(
                    mDm.getClass().getClassLoader(),
                    new Class[]{IDisplayManager.Class},
                    hook);
            hook.attachProxyInterface(iface);
            ServiceManager.sCache.get().put(Context.DISPLAY_SERVICE, hook.getIBinder());
            DisplayManagerGlobal.mDm.set(displayManager, iface);
        }
    }

    /**
     * Installs app-ops through the generic path from SDK 18 and also writes the AppOpsManager
     * instance's mService. registerAppOpsHook uses this method as its fallback.
     */
    private static void registerAppOpsHookByInterface(Context context) {
        if (Build.VERSION.SDK_INT >= 18) {
            IInterface mService = registerCommonProxy(context,
                    Context.APP_OPS_SERVICE,
                    IAppOpsService.Class,
                    new CreateHookCallback() {
                        @Override
                        public BinderHook createHook(Context context, IBinder binder) {
                            IInterface base = IAppOpsService.Stub.asInterface.invoke(binder);
                            return new IAppOpsHook(context, base);
                        }
                    });
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Reflection.android.app.AppOpsManager.mService.set(appOpsManager, mService);
        }
    }

    /**
     * From N, when no wifiscanner binder is registered, puts an IWifiScannerHook into the cache
     * under that name so that lookups find a binder. An existing service is left alone.
     */
    private static void registerWifiScannerHook(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if ((IBinder) ServiceManager.checkService.invoke("wifiscanner") == null) {
                IWifiScannerHook hook = new IWifiScannerHook();
                ServiceManager.sCache.get().put("wifiscanner", hook);
            }
        }
    }

    /**
     * Writes the content service proxy into ContentResolver's static sContentService.
     */
    private static void registerContentServiceHook(Context context) {
        IInterface mService = registerCommonProxy(context,
                "content",
                IContentService.Class,
                new CreateHookCallback() {
                    @Override
                    public BinderHook createHook(Context context, IBinder binder) {
                        IInterface base = IContentService.Stub.asInterface.invoke(binder);
                        return new IContentServiceHook(context, base);
                    }
                });
        ContentResolver.sContentService.set(mService);
    }

    /**
     * Shared installation path. It resolves the named service, lets the callback build a hook,
     * wraps the hook in a proxy of hookClass using the binder's class loader, caches the hook's
     * binder under the same name and returns the proxy. It returns null and installs nothing when
     * the service is unregistered or its binder is already an instance of this package's
     * BinderProxy class.
     */
    public static IInterface registerCommonProxy(Context context, String service_name, Class<?> hookClass, CreateHookCallback callback) {
        IInterface iface = null;
        IBinder remote = (IBinder) ServiceManager.checkService.invoke(service_name);
        // The unqualified BinderProxy here is this package's class, not
        // Reflection.android.os.BinderProxy.
        if (!(remote == null || remote instanceof BinderProxy)) {
            BinderHook hook = callback.createHook(context, remote);
            iface = (IInterface) Proxy.newProxyInstance(
                    remote.getClass().getClassLoader(),
                    new Class[]{hookClass},
                    hook);
            hook.attachProxyInterface(iface);
            // Caching under service_name makes later ServiceManager lookups for that name return
            // the hook's binder.
            ServiceManager.sCache.get().put(service_name, hook.getIBinder());
        }
        return iface;
    }

    /**
     * Proxies the device policy service and writes the result into this context's
     * DevicePolicyManager.
     */
    private static void registerDevicePolicyManagerHook(Context context) {
        final IInterface mService = registerCommonProxy(context,
                Context.DEVICE_POLICY_SERVICE,
                IDevicePolicyManager.Class,
                new CreateHookCallback() {
                    @Override
                    public BinderHook createHook(Context context, IBinder binder) {
                        IInterface base = IDevicePolicyManager.Stub.asInterface.invoke(binder);
                        return new IDevicePolicyManagerHook(context, base);
                    }
                });
        DevicePolicyManager policyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        Reflection.android.app.admin.DevicePolicyManager.mService.set(policyManager, mService);
    }

    /**
     * The service name depends on the version: contexthub on O and later, contexthub_service
     * before. registerHooks calls this only from N.
     */
    private static void registerContextHubManager(Context context) {
            registerCommonProxy(context, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? "contexthub" : "contexthub_service", IContextHubService.Class, new CreateHookCallback() {
                @Override
                public BinderHook createHook(Context context, IBinder binder) {
                    IInterface base = IContextHubService.Stub.asInterface.invoke(binder);
                    return new IContextHubManagerHook(context, base);
                }
            });
    }

    private static void registerShortcutManager(Context context) {
        // Repeats the version check in registerHooks, so a direct call on an older version does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            registerCommonProxy(context, Context.SHORTCUT_SERVICE, IShortcutService.Class, new CreateHookCallback() {
                @Override
                public BinderHook createHook(Context context, IBinder binder) {
                    IInterface base = IShortcutService.Stub.asInterface.invoke(binder);
                    return new IShortcutManagerHook(context, base);
                }
            });
        }
    }

    /**
     * Installs the telephony registry hook through the generic path.
     */
    private static void registerTelePhonyRegistry(Context context) {
        registerCommonProxy(context, "telephony.registry", ITelephonyRegistry.Class, new CreateHookCallback() {
            @Override
            public BinderHook createHook(Context context, IBinder binder) {
                IInterface base = ITelephonyRegistry.Stub.asInterface.invoke(binder);
                return new ITelephonyRegistryHook(context, base);
            }
        });
    }

    /**
     * From N, when no recovery binder is registered, caches an IRecoverySystemHook under the
     * recovery name. registerHooks calls this only on O and later.
     */
    private static void registerRecoverySystemHook(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if ((IBinder) ServiceManager.checkService.invoke("recovery") == null) {
                IRecoverySystemHook hook = new IRecoverySystemHook();
                ServiceManager.sCache.get().put("recovery", hook);
            }
        }
    }

    /**
     * Installs the autofill hook only on O and later.
     */
    private static void registerAutoFillManagerHook(Context context) {
        if (MachineUtils.isAndroid_O()) {
            registerCommonProxy(context, "autofill", IAutoFillManager.Class, new CreateHookCallback() {
                @Override
                public BinderHook createHook(Context context, IBinder binder) {
                    IInterface base = IAutoFillManager.Stub.asInterface.invoke(binder);
                    return new IAutoFillManagerHook(context, base);
                }
            });
        }
    }


    /**
     * Builds one provider proxy per fetcher on first use and caches it. Subclasses supply
     * createProviderHook, and getProviderHook decides when to call it.
     */
    static abstract class CacheProviderHookFetcher {
        /**
         * Slot in PROVIDER_HOOK_CACHE, claimed at construction and fixed for the fetcher's
         * lifetime.
         */
        private final int mCacheIndex;
        /**
         * The base provider the cached proxy was built for, compared by reference to detect a
         * changed provider.
         */
        private IInterface mProvider;

        public CacheProviderHookFetcher() {
            // Post-increment: the first fetcher gets 0, and afterwards the counter equals the
            // number of fetchers, which is the array size registerHooks allocates.
            this.mCacheIndex = PROVIDER_HOOK_CACHE_SIZE++;
        }

        /**
         * Returns the cached proxy when it was built for the same base object; otherwise builds a
         * new one and stores it. For example, calls with provider A, A, then B build twice, and
         * the second call returns the first proxy. The lock is the shared array, so all fetchers
         * serialise on it, and it must be allocated first because synchronizing on null throws
         * NullPointerException.
         */
        public final IInterface getProviderHook(Context context, IInterface base) {
            IInterface providerHook;
            synchronized(PROVIDER_HOOK_CACHE) {
                providerHook = PROVIDER_HOOK_CACHE[mCacheIndex];
                // mProvider is updated inside the lock together with the slot, so the comparison
                // and the rebuild happen as one step across threads.
                if (providerHook == null || base != mProvider) {
                    mProvider = base;
                    providerHook = createProviderHook(context, mProvider);
                    PROVIDER_HOOK_CACHE[mCacheIndex] = providerHook;
                }
            }
            return providerHook;
        }

        /**
         * Called only from getProviderHook while the cache lock is held, with the base provider to
         * wrap.
         */
        public abstract IInterface createProviderHook(Context context, IInterface iInterface);
    }
}
