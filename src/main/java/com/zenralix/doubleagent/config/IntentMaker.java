/*
 * Wraps and unwraps the intents of a virtualized app so that its activities, services, broadcasts,
 * shortcuts and PendingIntents are routed through proxy components in the core or hosted package,
 * or in a 64-bit helper package. Each create method stores the original intent, the virtual uid
 * and related data in private extras, in the selector or in the MIME type field. The matching
 * decode method reads them back into one of the nested Decoded holders, and returns null or -1
 * when the marker data is missing. Virtual pids choose the proxy class, the provider authority and
 * the package: pids of 50 and above go to the 64-bit helper. The create and decode sides must use
 * the same keys, so renaming a key breaks intents that were built earlier and handed to the
 * system.
 */
package com.zenralix.doubleagent.config;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.zenralix.doubleagent.client.DAClient;
import com.zenralix.doubleagent.client.IDAClient;
import com.zenralix.doubleagent.client.LocalPackageService;
import com.zenralix.doubleagent.client.hook.oem.WhiteLists;
import com.zenralix.doubleagent.service.DAPackage;
import com.zenralix.doubleagent.utility.ContentProviderCompat;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings("deprecation")
public class IntentMaker {
    public final static int ERROR_EXIT = -1;
    /**
     * Sender type codes. decodePendingIntentType returns 1, 2 or 4 from a proxy's class name, and
     * createPendingIntentProxyIntent builds no proxy for 3 and returns null.
     */
    public final static int INTENT_SENDER_BROADCAST = 1;
    public final static int INTENT_SENDER_ACTIVITY = 2;
    public final static int INTENT_SENDER_ACTIVITY_RESULT = 3;
    public final static int INTENT_SENDER_SERVICE = 4;
    /*
     * extra for pending intent
     */
    public final static String EXTRA_OPT_PACKAGE = "package_name";
    public final static String EXTRA_OPT_INTENT = "intent";
    public final static String EXTRA_OPT_RECEIVER = "receiver";
    public final static String EXTRA_OPT_RESULT = "result";
    public final static String EXTRA_OPT_VUID = "vuid";
    public final static String EXTRA_INFO = "info";
    public final static String EXTRA_CONFIG = "config";
    public final static String EXTRA_ERROR_CODE = "err_code";

    /*
     * Shortcut
     *
     * Intent.hasExtra(EXTRA_PRIVATE_UID) : returns true if it is shortcut.
     * Intent.getIntExtra(EXTRA_PRIVATE_UID, -1) : the vuid created shortcut.
     * Intent.getStringExtra(EXTRA_PRIVATE_INTENT) : a flattened shortcut intent.
     */

    /*
     * Broadcast
     *
     * Intent.getIntExtra(EXTRA_PRIVATE_UID, -1) : the vuid registering broadcast.
     * Intent.getStringExtra(EXTRA_PRIVATE_PACKAGE) : the package registering broadcast.
     * Intent.getParcelableExtra(EXTRA_PRIVATE_INTENT) : the original intent.
     */

    /*
     * Pending Intent
     *
     * Intent.getSelector().getIntExtra(EXTRA_PRIVATE_UID, -1) : the vuid creating PendingIntent.
     * Intent.getSelector().getStringExtra(EXTRA_PRIVATE_PACKAGE) : the package creating PendingIntent.
     *
     * Intent.getSelector().getStringExtra(EXTRA_PRIVATE_ORIGINAL_TYPE) : the type of original intent
     * set by Intent.setType()
     *
     * Intent.getSelector().getParcelableExtra(EXTRA_PRIVATE_INTENT) : the original intent.
     *
     * Intent.getExtras() : the extras set by 3rd party app using fillIn
     *
     * Intent.putExtra(EXTRA_PRIVATE_BASE, basicExtras) : a copy of original intent extras
     */

    /*
     * Proxy Activity & Activity Result
     *
     * Intent.getParcelableExtra(EXTRA_ORIGINAL_INTENT).
     * Intent.getStringExtra(EXTRA_CALLER_PACKAGE);
     * Intent.getStringExtra(EXTRA_CALLER_ACTIVITY);
     * Intent.getIntExtra(EXTRA_VUID, 0);
     */

    /*
     * Proxy Service
     *
     * Intent.getParcelableExtra(EXTRA_ORIGINAL_INTENT).
     * Intent.getIntExtra(EXTRA_VUID, 0);
     */

    public final static String PROTECTED_ACTION_PREFIX = "_doubleagent_protected_";

    /**
     * Keys for the activity and service proxies built by createActivityProxyIntent,
     * createServiceProxyIntent and createBindServiceProxyIntent. Those proxies start as a new
     * Intent or a cloneFilter copy, and neither carries app extras, so these short names share the
     * bundle only with each other.
     */
    private final static String EXTRA_CALLER_PACKAGE = "caller_package";
    private final static String EXTRA_CALLER_ACTIVITY = "caller_activity";
    private static final String EXTRA_VUID = "vuid";
    public static final String EXTRA_VPID = "vpid";
    private static final String EXTRA_ORIGINAL_INTENT = "intent";
    private final static String EXTRA_COMPONENT_INFO = "info";
    private static final String EXTRA_AFFINITY = "affinity";
    private static final String EXTRA_TASKROOT = "task_root";
    private static final String EXTRA_CLEARTARGET = "clear_target";
    private static final String EXTRA_CALLER_TASKID = "caller_taskid";
    // let's hope the 3rd party apps will not use this prefix.
    public final static String EXPLICIT_BROADCAST_ACTION = "_doubleagent_%s_%s_";

    /**
     * The private keys all share the _doubleagent_|_ prefix because they sit in the same bundles
     * as extras the hosted app adds, such as pending-intent fill-ins.
     */
    private final static String EXTRA_PRIVATE_BASE = "_doubleagent_|_base_";
    private final static String EXTRA_PRIVATE_COMPONENT = "_doubleagent_|_component_";
    private final static String EXTRA_PRIVATE_INTENT = "_doubleagent_|_intent_"; // base
    private final static String EXTRA_PRIVATE_PACKAGE  = "_doubleagent_|_creator_"; // who created the pendingIntent
    private final static String EXTRA_PRIVATE_ORIGINAL_TYPE  = "_doubleagent_|_original_type_"; // may be null
    private final static String EXTRA_PRIVATE_TYPE  = "_doubleagent_|_type_";
    /**
     * Virtual uid of the sender. Decoders read it with a default of -1 and treat any negative
     * value as "not a proxy intent".
     */
    private final static String EXTRA_PRIVATE_UID = "_doubleagent_|_uid_";
    /**
     * EXTRA_PRIVATE_FILL_IN and EXTRA_PRIVATE_BASE hold the two extras bundles that
     * mergeExtrasForPendingIntent later folds into one.
     */
    private final static String EXTRA_PRIVATE_FILL_IN = "_doubleagent_|_fill_in_";
    private final static String EXTRA_PRIVATE_CALLER_PROCESS = "_doubleagent_|_caller_process_";
    private final static String EXTRA_PRIVATE_CALLER_ACTIVITY = "_doubleagent_|_caller_activity_";
    public final static String EXTRA_OPT_PROCESS_NAME = "process_name";
    private final static String EXTRA_PRIVATE_OPTIONS = "_doubleagent_|_options_";
    private final static String EXTRA_SHARE_FORM_INNER = "_doubleagent_|from_inner";
    /**
     * Marker that isCrashRestartActivity sets on the first check of an intent.
     */
    private final static String EXTRA_CRASH_RESTART = "crash_restart";

    /**
     * Action put on every intent built by createServiceProxyIntent.
     */
    private static final String ACTION_START_SERVICE = "start_service";

    /**
     * Command names. COMMAND_INIT is the method passed to ContentProviderCompat.call in
     * createProcess.
     */
    public final static String COMMAND_ACTIVITY = "_doubleagent_|_start_activity_";
    public static final String COMMAND_LAUNCH_ACTIVITY_FROM_HISTORY = "_doubleagent_|_launch_activity_from_history_";
    public static final String COMMAND_INIT = "_doubleagent_|_initprocess_";
    public static final String COMMAND_SERVICE = "_doubleagent_|_start_service_";

    /**
     * Result of decoding an activity or service proxy. The four-argument constructor, used for
     * services, leaves the caller, affinity and task fields null or 0, and neither constructor
     * sets type.
     */
    public static class DecodedIntent {
        public int uid;
        public Intent intent;
        public ComponentName component;
        public ComponentInfo componentInfo;
        public String callerPackage;
        public String callerActivity;
        public String affinity;
        public Intent taskRoot;
        public int clearTarget;
        public int type;
        public int callerTaskId;

        public DecodedIntent(int u, Intent i, ComponentName name, ComponentInfo in) {
            uid = u;
            intent = i;
            component = name;
            componentInfo = in;
        }

        public DecodedIntent(int u, Intent i, ComponentName name, ComponentInfo in, String pkgName, String act, String affinity,
                Intent taskRoot, int clearTarget, int callerTaskId) {
            uid = u;
            intent = i;
            component = name;
            componentInfo = in;
            callerPackage = pkgName;
            callerActivity = act;
            this.affinity = affinity;
            this.taskRoot = taskRoot;
            this.clearTarget = clearTarget;
            this.callerTaskId = callerTaskId;
        }
    }

    /**
     * Result of decodeBroadcastIntent. It fills componentName for a static (explicit) receiver and
     * packageName for a registered one, and leaves the other field null.
     */
    public static class DecodedBroadcast {

        public int uid;
        public String packageName;
        public ComponentName componentName;
        public Intent originalIntent;

        public DecodedBroadcast(int uid, String registerPackage, ComponentName componentName,
                Intent originalIntent) {
            this.uid = uid;
            this.packageName = registerPackage;
            this.componentName = componentName;
            this.originalIntent = originalIntent;
        }
    }

    /**
     * Result of decodeShortcutIntent: the uid that created the shortcut and the intent rebuilt
     * from its URI string.
     */
    public static class DecodedShortcut {

        public int uid;
        public Intent intent;

        public DecodedShortcut(int uid, Intent intent) {
            this.uid = uid;
            this.intent = intent;
        }
    }

    /**
     * Result of decodePendingIntentProxyIntent. baseIntent is the rebuilt intent, which carries
     * both extras bundles under the private fill-in and base keys.
     */
    public static class DecodedPendingIntent {

        public int uid;
        // sender
        public String creator;
        // base
        public Intent baseIntent;
        // base + fill
        public Bundle finalExtras;
        // base
        public Bundle creatExtras;
        /**
         * These three fields are filled only when decoding with unpack set and when
         * setIntentSenderCaller wrote them; otherwise they are null.
         */
        public IDAClient callerProcess;
        public IBinder callerActivity;
        public Bundle activityOptions;

        public DecodedPendingIntent(int uid, String creator, Intent baseIntent, Bundle finalExtras,
                Bundle creatExtras, IDAClient callerProcess, IBinder callerActivity, Bundle activityOptions) {
            this.uid = uid;
            this.creator = creator;
            this.baseIntent = baseIntent;
            this.finalExtras = finalExtras;
            this.creatExtras = creatExtras;
            this.callerProcess = callerProcess;
            this.callerActivity = callerActivity;
            this.activityOptions = activityOptions;
        }

        /**
         * Checks the base intent's explicit component package first, then its target package, and
         * the creator only when both are null. The first non-null value decides, so a base intent
         * aimed at an unlisted package returns false even when the creator is listed.
         */
        public boolean fromGMS() {
            if (baseIntent != null) {
                ComponentName componentName = baseIntent.getComponent();
                if (componentName != null) {
                    return WhiteLists.isGMSPackage(componentName.getPackageName());
                }

                String packageName = baseIntent.getPackage();
                if (packageName != null) {
                    return WhiteLists.isGMSPackage(packageName);
                }
            }

            if (creator != null) {
                return WhiteLists.GMS_PKG_LIST.contains(creator);
            }
            return false;
        }

        /**
         * The key is the value of Intent.EXTRA_ALARM_COUNT, which the alarm manager adds to the
         * intents it fires. The check runs on a copy of the bundle, and any exception, such as a
         * failure while unparceling, counts as false.
         */
        public boolean fromAlarm() {
            if (finalExtras != null) {
                try {
                    Bundle deepBundle = new Bundle(finalExtras);
                    return deepBundle.containsKey("android.intent.extra.ALARM_COUNT");
                } catch (Throwable e) {
                    // ignore
                }
            }
            return false;
        }
    }

    public static class DecodedRedirection {

        public int uid;
        public IDAClient callerProcess;
        public IBinder callerActivity;

        public DecodedRedirection(int uid, IDAClient callerProcess, IBinder callerActivity) {
            this.uid = uid;
            this.callerProcess = callerProcess;
            this.callerActivity = callerActivity;
        }
    }

    /**
     * Returns null when the uid extra is missing (read as -1) or when the stored string fails to
     * parse. The string is the toUri(0) form written by createShortcutProxyIntent, so parseUri
     * with flag 0 reverses it.
     */
    public static DecodedShortcut decodeShortcutIntent(Intent intent) {
        int uid = intent.getIntExtra(EXTRA_PRIVATE_UID, -1);
        DecodedShortcut decodeStruct = null;
        if (uid >= 0) {
            try {
                String encodedIntent = intent.getStringExtra(EXTRA_PRIVATE_INTENT);
                Intent originalIntent = Intent.parseUri(encodedIntent, 0);
                decodeStruct = new DecodedShortcut(uid, originalIntent);
            } catch (Exception e) {
                // ignore
                e.printStackTrace();
            }
        }
        return decodeStruct;
    }

    /**
     * cloneFilter keeps the action, data, type and categories but no extras. For an explicit
     * target, the flattened component (for example com.example/.Main) replaces the MIME type.
     * setDataAndType is used because setType alone would clear the data. The full original intent
     * travels as a URI string under EXTRA_PRIVATE_INTENT.
     */
    public static Intent createShortcutProxyIntent(int uid, Intent originalIntent) {
        Intent filterIntent = originalIntent.cloneFilter();
        if (originalIntent.getComponent() != null) {
            filterIntent.setDataAndType(filterIntent.getData(), originalIntent.getComponent().flattenToString());
        }
        filterIntent.setComponent(new ComponentName(DAClient.getHostedPackage(),
                Configuration.SHORTCUT_PROXY_CLASSNAME));
        filterIntent.putExtra(EXTRA_PRIVATE_UID, uid);
        filterIntent.putExtra(EXTRA_PRIVATE_INTENT, createIntentIfNeeded(originalIntent).toUri(0));
        return filterIntent;
    }

    /**
     * Reads all four extras inside one try block; if reading fails, the remaining values stay at
     * their defaults, and a uid of -1 returns null.
     */
    public static DecodedBroadcast decodeBroadcastIntent(Intent intent) {
        String registerPackage;
        ComponentName componentName;
        Intent originalIntent;
        int uid;

        uid = -1;
        componentName = null;
        originalIntent = null;
        registerPackage = null;

        try {
            uid = intent.getIntExtra(EXTRA_PRIVATE_UID, -1);
            componentName = intent.getParcelableExtra(EXTRA_PRIVATE_COMPONENT);
            originalIntent = intent.getParcelableExtra(EXTRA_PRIVATE_INTENT);
            registerPackage = intent.getStringExtra(EXTRA_PRIVATE_PACKAGE);
        } catch (Throwable e) {
            // ignore
            e.printStackTrace();
        }

        DecodedBroadcast decodedStruct = null;
        if (uid >= 0) {
            // Strips the protected prefix from the action of the delivered wrapper intent in
            // place; the stored original intent keeps its own action.
            restoreProtectedAction(intent);
            // A stored component marks the static-receiver path built by
            // createStaticBroadcastProxyIntent. Otherwise the intent came from
            // createRegisteredBroadcastProxyIntent, and the original is restricted to the creator
            // package.
            if (componentName != null) {
                originalIntent.setComponent(componentName);
                decodedStruct = new DecodedBroadcast(uid, null, componentName, originalIntent);
            } else {
                originalIntent.setPackage(registerPackage);
                decodedStruct = new DecodedBroadcast(uid, registerPackage, null, originalIntent);
            }
        }
        return decodedStruct;
    }

    /**
     * For explicit receiver
     *
     * @param originalIntent the target intent
     */
    public static Intent createStaticBroadcastProxyIntent(ComponentName componentName, Intent originalIntent) {
        // Uses the virtual uid of the current client process.
        return createStaticBroadcastProxyIntent(DAClient.getVUid(), componentName, originalIntent);
    }

    /**
     * Builds a new intent whose only routing data is the formatted action. The target
     * ComponentName is stored as a parcelable and a copy of the original intent is stored next to
     * it.
     */
    public static Intent createStaticBroadcastProxyIntent(int vuid, ComponentName componentName, Intent originalIntent) {
        Intent newIntent = new Intent();
        newIntent.setAction(String.format(EXPLICIT_BROADCAST_ACTION,
                componentName.getPackageName(), componentName.getClassName()));
        newIntent.putExtra(EXTRA_PRIVATE_UID, vuid);
        newIntent.putExtra(EXTRA_PRIVATE_COMPONENT, componentName);
        newIntent.putExtra(EXTRA_PRIVATE_INTENT, createIntentIfNeeded(originalIntent));

        return newIntent;
    }

    /**
     * Chooses which real package the proxy is restricted to. With no creator, pkgName stays null
     * and the package is not restricted. With no configuration for the creator, or with
     * native64Bit set, it is the hosted package; otherwise it is the core package. Broadcasts on
     * the always-on list are forced to the core package.
     */
    public static Intent createRegisteredBroadcastProxyIntent(String creator, Intent intent) {
        String pkgName = null;
        if (creator != null) {
            DAPackage config = LocalPackageService.getInstance().getPackageConfiguration(creator);
            final String hostedPkgName = DAClient.getHostedPackage();
            if (config == null || config.native64Bit) {
                pkgName = hostedPkgName;
            } else {
                pkgName = DAClient.getCorePackage();
            }
        }

        /*
         * Always-on broadcast must be dispatched by DA.
         */
        if (intent != null && WhiteLists.isAlwaysOnBroadcast(intent)) {
            pkgName = DAClient.getCorePackage();
        }

        return createRegisteredBroadcastProxyIntent(DAClient.getVUid(), creator, pkgName, intent);
    }

    /**
     * cloneFilter keeps the original action, categories and data, so receivers registered with the
     * app's filter still match. The extras travel only inside the stored copy under
     * EXTRA_PRIVATE_INTENT.
     */
    public static Intent createRegisteredBroadcastProxyIntent(int vuid, String creator, String pkgName, Intent intent) {
        Intent filterIntent = intent.cloneFilter();

        filterIntent.putExtra(EXTRA_PRIVATE_UID, vuid);
        if (creator != null) {
            filterIntent.putExtra(EXTRA_PRIVATE_PACKAGE, creator);
        }
        filterIntent.setPackage(pkgName);
        filterIntent.putExtra(EXTRA_PRIVATE_INTENT, createIntentIfNeeded(intent));

        return filterIntent;
    }

    /**
     * Sets the class loader first so that parcelables from the app's own classes can be
     * unparceled. When both bundles exist, base keys overwrite fill-in keys of the same name:
     * fill-in {a:1, b:2} and base {b:3} give {a:1, b:3}. If only one exists, it is used alone. If
     * neither exists, the intent is left as it is. Any error leaves the intent as it was at that
     * point.
     */
    public static Intent mergeExtrasForPendingIntent(Intent intent, ClassLoader classLoader) {
        intent.setExtrasClassLoader(classLoader);
        try {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                Bundle fillInBundle = bundle.getBundle(EXTRA_PRIVATE_FILL_IN);
                Bundle baseBundle = bundle.getBundle(EXTRA_PRIVATE_BASE);
                if (!(fillInBundle == null && baseBundle == null)) {
                    if (fillInBundle != null) {
                        fillInBundle.setClassLoader(classLoader);
                    }
                    if (baseBundle != null) {
                        baseBundle.setClassLoader(classLoader);
                    }
                    if (fillInBundle != null && baseBundle != null) {
                        fillInBundle.putAll(baseBundle);
                    }
                    // replaceExtras drops the wrapper keys themselves, so the app sees only the
                    // merged values.
                    intent.replaceExtras((fillInBundle != null) ? fillInBundle : baseBundle);
                }
            }
        } catch (Throwable e) {
            // ignore
            e.printStackTrace();
        }
        return intent;
    }

    /**
     * The selector is the shared intent attached by createPendingIntentProxyIntent; an intent
     * without one is not a pending-intent proxy. A result is built only when the uid, the base
     * intent and the creator are all present.
     */
    @TargetApi(15)
    public static DecodedPendingIntent decodePendingIntentProxyIntent(Intent proxyIntent, boolean unpack) {
        Intent fillIntent;
        DecodedPendingIntent decodedStruct;

        int uid;
        Intent baseIntent;
        String creator;
        String originalType;
        Bundle creatExtras;
        Bundle finalExtras;
        IDAClient callerProcess;
        IBinder callerActivity;
        Bundle activityOptions;

        decodedStruct = null;
        fillIntent = proxyIntent.getSelector();
        if (fillIntent == null) {
            return null;
        }

        callerProcess = null;
        activityOptions = null;
        callerActivity = null;
        creator = null;
        baseIntent = null;
        uid = -1;
        originalType = null;
        String type;
        try {
            uid = fillIntent.getIntExtra(EXTRA_PRIVATE_UID, -1);
            baseIntent = fillIntent.getParcelableExtra(EXTRA_PRIVATE_INTENT);
            creator = fillIntent.getStringExtra(EXTRA_PRIVATE_PACKAGE);
            originalType = fillIntent.getStringExtra(EXTRA_PRIVATE_ORIGINAL_TYPE);
            type = fillIntent.getStringExtra(EXTRA_PRIVATE_TYPE);
        } catch (Throwable e) {
            // ignore
            type = null;
            e.printStackTrace();
        }

        if (uid >= 0 && baseIntent != null && creator != null) {
            final Intent originalIntent;

            // reconstruct base intent
            originalIntent = proxyIntent.cloneFilter();
            originalIntent.setComponent(baseIntent.getComponent());
            originalIntent.setPackage(baseIntent.getPackage());
            originalIntent.setSelector(baseIntent.getSelector());
            originalIntent.setFlags(baseIntent.getFlags());
            // If the proxy type still equals the encoded resolve type, no fill-in replaced it, so
            // the base data and the original type (possibly null) are restored. If a fill-in
            // changed the type, the proxy's data and type are kept.
            if (TextUtils.equals(type, proxyIntent.getType())) {
                originalIntent.setDataAndType(baseIntent.getData(), originalType);
            }

            // >= JELLY_BEAN
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                // Clip data added at send time is used only when the base had none, and
                // FLAG_ACTIVITY_NEW_TASK is copied in that case only.
                if (baseIntent.getClipData() == null && proxyIntent.getClipData() != null) {
                    originalIntent.setClipData(proxyIntent.getClipData());
                    if ((proxyIntent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
                        originalIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                }
            }

            // The proxy was built by cloneFilter without extras, so its extras at this point come
            // from whatever was added when it was sent.
            finalExtras = proxyIntent.getExtras();
            creatExtras = baseIntent.getExtras();

            if (finalExtras != null && unpack) {
                try {
                    callerProcess = IDAClient.Stub.asInterface(Reflection.android.content.Intent.
                            getIBinderExtra.invoke(proxyIntent, EXTRA_PRIVATE_CALLER_PROCESS));
                    callerActivity = Reflection.android.content.Intent.
                            getIBinderExtra.invoke(proxyIntent, EXTRA_PRIVATE_CALLER_ACTIVITY);
                    activityOptions = proxyIntent.getBundleExtra(EXTRA_PRIVATE_OPTIONS);
                    // Both caller binders present means setIntentSenderCaller moved the sender's
                    // extras into EXTRA_PRIVATE_FILL_IN. That bundle replaces the full extras so
                    // the binder and options keys are not passed on.
                    if (callerProcess != null && callerActivity != null) { // special pendingIntent
                        finalExtras = proxyIntent.getBundleExtra(EXTRA_PRIVATE_FILL_IN);
                    }
                } catch (Throwable e) {
                    // ignore
                    e.printStackTrace();
                }
            }

            // Both bundles are stored on the rebuilt intent under the private keys so that
            // mergeExtrasForPendingIntent can combine them later with the right class loader.
            if (finalExtras != null) {
                originalIntent.putExtra(EXTRA_PRIVATE_FILL_IN, finalExtras);
            }
            if (creatExtras != null) {
                originalIntent.putExtra(EXTRA_PRIVATE_BASE, creatExtras);
            }

            decodedStruct = new DecodedPendingIntent(uid, creator, originalIntent,
                    finalExtras, creatExtras, callerProcess, callerActivity, activityOptions);
        }
        return decodedStruct;
    }

    /**
     * Reads only the creator package from the selector; returns null when there is no selector or
     * no such extra.
     */
    @TargetApi(15)
    public static String decodePendingIntentCreator(Intent intent) {
        String creator = null;
        Intent pendingIntentSelector = intent.getSelector();
        if (pendingIntentSelector != null) {
            try {
                creator = pendingIntentSelector.getStringExtra(EXTRA_PRIVATE_PACKAGE);
            } catch (Throwable e) {
                // ignore
                e.printStackTrace();
            }
        }
        return creator;
    }

    /**
     * Check from the target ComponentName
     *
     * @return -1 if not a pending intent proxy.
     */
    public static int decodePendingIntentType(Intent intent) {
        ComponentName targetComponent = intent.getComponent();
        int targetType = -1;
        if (targetComponent != null) {
            if (Configuration.PENDING_INTENT_ACTIVITY_PROXY_CLASSNAME.
                    equals(targetComponent.getClassName())) {
                targetType = INTENT_SENDER_ACTIVITY;
            } else if (Configuration.PENDING_INTENT_RECEIVER_PROXY_CLASSNAME
                    .equals(targetComponent.getClassName())) {
                targetType = INTENT_SENDER_BROADCAST;
            } else if (Configuration.PENDING_INTENT_SERVICE_PROXY_CLASSNAME
                    .equals(targetComponent.getClassName())) {
                targetType = INTENT_SENDER_SERVICE;
            }
        }
        return targetType;
    }

    /**
     * Wraps the current client process's virtual uid.
     */
    public static Intent createPendingIntentProxyIntent(int targetType, Intent originalIntent, String creator) {
        return createPendingIntentProxyIntent(DAClient.getVUid(), targetType, originalIntent, creator);
    }

    /**
     * Returns null for INTENT_SENDER_ACTIVITY_RESULT. From the original it copies the filter, the
     * source bounds, the clip data on API 16 and above, and only the four URI-grant flags.
     */
    @TargetApi(15)
    public static Intent createPendingIntentProxyIntent(int vuid, int targetType, Intent originalIntent, String creator) {
        Intent originalForCreate = null;
        if (targetType != INTENT_SENDER_ACTIVITY_RESULT) {
            originalForCreate = originalIntent.cloneFilter();
            originalForCreate.setSourceBounds(originalIntent.getSourceBounds());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                originalForCreate.setClipData(originalIntent.getClipData());
            }
            originalForCreate.addFlags(originalIntent.getFlags()
                    & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));

            String originalType = originalForCreate.getType();
            ComponentName component = originalForCreate.getComponent();

            // Builds a type from the original type, the creator and the component. For example,
            // image/png, com.example.app and com.example.app/.Share give
            // image/png:com.example.app:com.example.app/.Share; with no type and no component it
            // is just the creator. The type is part of Intent.filterEquals, so pending intents
            // from different creators or targets stay distinct after the component is replaced by
            // a shared proxy.
            String resolveType = creator;
            if (originalType != null) {
                resolveType = originalType + ":" + resolveType;
            }
            if (component != null) {
                resolveType += ":" + component.flattenToString();
            }

            originalForCreate.setDataAndType(originalForCreate.getData(), resolveType);

            if (targetType == INTENT_SENDER_ACTIVITY) {
                originalForCreate.setComponent(new ComponentName(DAClient.getCorePackage(),
                        Configuration.PENDING_INTENT_ACTIVITY_PROXY_CLASSNAME));
            } else if (targetType == INTENT_SENDER_SERVICE) {
                originalForCreate.setComponent(new ComponentName(DAClient.getCorePackage(),
                        Configuration.PENDING_INTENT_SERVICE_PROXY_CLASSNAME));
            } else {
                originalForCreate.setComponent(new ComponentName(DAClient.getCorePackage(),
                        Configuration.PENDING_INTENT_RECEIVER_PROXY_CLASSNAME));
            }

            // The shared intent keeps the full original, including its extras and package, for
            // decodePendingIntentProxyIntent to read back.
            Intent sharedIntent = new Intent();
            // store the original intent for second decoding
            sharedIntent.putExtra(EXTRA_PRIVATE_UID, vuid);
            sharedIntent.putExtra(EXTRA_PRIVATE_INTENT, originalIntent);
            sharedIntent.putExtra(EXTRA_PRIVATE_PACKAGE, creator);
            sharedIntent.putExtra(EXTRA_PRIVATE_ORIGINAL_TYPE, originalType);
            sharedIntent.putExtra(EXTRA_PRIVATE_TYPE, resolveType);

            // Intent refuses a package name once a selector is set, so the package is cleared and
            // the original package survives only inside the stored intent.
            originalForCreate.setPackage(null);
            originalForCreate.setSelector(sharedIntent);

        }
        return originalForCreate;
    }

    /**
     * Parses the target component back from the type field written by createActivityProxyIntent. A
     * missing uid is read as 0. The result is null unless the activity info, the original intent
     * and the component are all present.
     */
    public static DecodedIntent decodeActivityProxyIntent(Intent intent) {
        ComponentName component = null;
        ActivityInfo activityInfo = null;
        Intent originalIntent = null;
        DecodedIntent decodedStruct = null;
        int uid = 0;
        String callerPackage = null;
        String callerActivity = null;
        String affinity = null;
        Intent taskRoot = null;
        int clearTarget = 0;
        int callerTaskId = 0;
        String type = intent.getType();
        if (type != null) {
            component = ComponentName.unflattenFromString(type);
            activityInfo = intent.getParcelableExtra(EXTRA_COMPONENT_INFO);
            originalIntent = intent.getParcelableExtra(EXTRA_ORIGINAL_INTENT);
            callerPackage = intent.getStringExtra(EXTRA_CALLER_PACKAGE);
            callerActivity = intent.getStringExtra(EXTRA_CALLER_ACTIVITY);
            uid = intent.getIntExtra(EXTRA_VUID, 0);
            affinity = intent.getStringExtra(EXTRA_AFFINITY);
            taskRoot = intent.getParcelableExtra(EXTRA_TASKROOT);
            clearTarget = intent.getIntExtra(EXTRA_CLEARTARGET, 0);
            callerTaskId = intent.getIntExtra(EXTRA_CALLER_TASKID, 0);
            if (activityInfo != null && originalIntent != null && component != null) {
                // An implicit original gets the component resolved at creation time, so the
                // decoded intent always names its target.
                if (originalIntent.getComponent() == null) {
                    originalIntent.setComponent(component);
                }
                decodedStruct = new DecodedIntent(uid, originalIntent, component, activityInfo,
                        callerPackage, callerActivity, affinity, taskRoot, clearTarget, callerTaskId);
            }
        }
        return decodedStruct;
    }

    /**
     * Returns null when LBEUtils.isVPidAvailable rejects the pid. The proxy class is a prefix plus
     * the pid: pid 7 gives the activity prefix plus "7" in the hosted package, and appBundle
     * switches to the dialog prefix. The type holds the target component for
     * decodeActivityProxyIntent.
     */
    public static Intent createActivityProxyIntent(int vuid, int pid, Intent originalIntent,
            String callerPackage, String callerActivity, ActivityInfo activityInfo, String affinity, Intent taskRoot,
            boolean appBundle, int clearTarget, int callerTaskId) {
        Intent proxy = null;
        if (LBEUtils.isVPidAvailable(pid)) {
            String proxyClassPrefix = Configuration.ACTIVITY_PROXY_CLASSNAME_PREFIX;
            if (appBundle) {
                proxyClassPrefix = Configuration.DIALOG_PROXY_CLASSNAME_PREFIX;
            }
            String proxyClassName = proxyClassPrefix + Integer.toString(pid);
            proxy = new Intent();
            // vpids from 50 on run in the 64bit helper
            if (pid < 50) {
                proxy.setComponent(new ComponentName(DAClient.getHostedPackage(), proxyClassName));
            } else {
            	proxy.setComponent(new ComponentName(Configuration.NATIVE_64BIT_HELPER, proxyClassName));
            }

            // extra data
            ComponentName orginalComponentName = originalIntent.getComponent();
            // For an implicit original, the target comes from the resolved ActivityInfo.
            if (orginalComponentName == null) {
                orginalComponentName = new ComponentName(activityInfo.packageName, activityInfo.name);
            }
            proxy.setType(orginalComponentName.flattenToString());
            proxy.putExtra(EXTRA_ORIGINAL_INTENT, createIntentIfNeeded(originalIntent));
            proxy.putExtra(EXTRA_COMPONENT_INFO, activityInfo);
            if (callerPackage != null) {
                proxy.putExtra(EXTRA_CALLER_PACKAGE, callerPackage);
            }
            if (callerActivity != null) {
                proxy.putExtra(EXTRA_CALLER_ACTIVITY, callerActivity);
            }
            proxy.putExtra(EXTRA_VUID, vuid);
            proxy.putExtra(EXTRA_AFFINITY, affinity);
            proxy.putExtra(EXTRA_TASKROOT, taskRoot);
            proxy.putExtra(EXTRA_CLEARTARGET, clearTarget);
            proxy.putExtra(EXTRA_CALLER_TASKID, callerTaskId);
        }
        return proxy;
    }

    /**
     * Changes and returns the given intent itself; its component becomes a proxy class in the core
     * package. The Reflection putExtra calls store this client's binder and the activity token,
     * which decodeActivityRedirection and decodePendingIntentProxyIntent read back.
     */
    public static Intent createActivityRedirection(Intent originalIntent, String proxyActivityClassName, IBinder activityWrapper) {
        originalIntent.setComponent(new ComponentName(DAClient.getCorePackage(), proxyActivityClassName));
        originalIntent.putExtra(EXTRA_PRIVATE_UID, DAClient.getVUid());
        Reflection.android.content.Intent.putExtra.invoke(originalIntent, EXTRA_PRIVATE_CALLER_PROCESS,
                DAClient.getInstance().asBinder());
        Reflection.android.content.Intent.putExtra.invoke(originalIntent, EXTRA_PRIVATE_CALLER_ACTIVITY, activityWrapper);
        return originalIntent;
    }

    /**
     * The binders are read before the uid check; the result is null only when the uid extra is
     * missing.
     */
    public static DecodedRedirection decodeActivityRedirection(Intent intent) {
        int uid = intent.getIntExtra(EXTRA_PRIVATE_UID, -1);
        IDAClient callerProcess = IDAClient.Stub.asInterface(Reflection.android.content.Intent.
                getIBinderExtra.invoke(intent, EXTRA_PRIVATE_CALLER_PROCESS));
        IBinder callerActivity = Reflection.android.content.Intent.
                getIBinderExtra.invoke(intent, EXTRA_PRIVATE_CALLER_ACTIVITY);
        return uid < 0 ? null : new DecodedRedirection(uid, callerProcess, callerActivity);
    }

    /**
     * Tries the activity proxy prefix first and the dialog prefix second. For example, the
     * activity prefix plus "12" gives 12 if that pid is available.
     */
    public static int getPidFromProxyActivity(String className) {
        int pid = extractPidFromComponent(className, Configuration.ACTIVITY_PROXY_CLASSNAME_PREFIX);
        if (pid < 0) {
            pid = extractPidFromComponent(className, Configuration.DIALOG_PROXY_CLASSNAME_PREFIX);
        }
        return pid;
    }

    /**
     * Returns -1 when the prefix does not match, when the suffix is not an integer (for example
     * the prefix plus "x1"), or when LBEUtils.isVPidAvailable rejects the parsed pid.
     */
    private static int extractPidFromComponent(String className, String startFrom) {
        int pid;
        pid = -1;
        if (className.startsWith(startFrom)) {
            try {
                pid = Integer.parseInt(className.substring(startFrom.length()));
                if (!LBEUtils.isVPidAvailable(pid)) {
                    pid = -1;
                }
            } catch (Exception e) {
                // ignore
                e.printStackTrace();
            }
        }
        return pid;
    }

    /**
     * Returns null for an unavailable pid. Pid 50 gives the 64-bit prefix plus "50", and pid 49
     * gives the normal prefix plus "49".
     */
    public static String createProxyProviderAuthority(int pid) {
        String authority = null;
        if (LBEUtils.isVPidAvailable(pid)) {
            if (pid >= 50) {
                authority = Configuration.PROVIDER_PROXY_64BIT_AUTHORITY_PREFIX + Integer.toString(pid);
            } else {
                authority = Configuration.PROVIDER_PROXY_AUTHORITY_PREFIX + Integer.toString(pid);
            }
        }
        return authority;
    }

    /**
     * Service proxies have a single class-name prefix, so only one form is tried.
     */
    public static int getPidFromProxyService(String className) {
        int pid = extractPidFromComponent(className, Configuration.SERVICE_PROXY_CLASSNAME_PREFIX);
        return pid;
    }

    /**
     * Works like decodeActivityProxyIntent but without the caller and task fields. It returns null
     * when the type, the service info, the original intent or the parsed component is missing.
     */
    public static DecodedIntent decodeServiceProxyIntent(Intent intent) {
        ComponentName component = null;
        ServiceInfo serviceInfo = null;
        Intent originalIntent = null;
        DecodedIntent decodedStruct = null;
        int uid = 0;

        String type = intent.getType();
        if (type == null) {
            return null;
        }

        component = ComponentName.unflattenFromString(type);
        serviceInfo = intent.getParcelableExtra(EXTRA_COMPONENT_INFO);
        originalIntent = intent.getParcelableExtra(EXTRA_ORIGINAL_INTENT);
        uid = intent.getIntExtra(EXTRA_VUID, 0);
        if (serviceInfo != null && originalIntent != null && component != null) {
            if (originalIntent.getComponent() == null) {
                originalIntent.setComponent(component);
            }
            decodedStruct = new DecodedIntent(uid, originalIntent, component, serviceInfo);
        }
        return decodedStruct;
    }

    /**
     * Returns null for an unavailable pid. Unlike the activity proxy, pids under 50 use the core
     * package.
     */
    public static Intent createServiceProxyIntent(int vuid, int pid, Intent originalIntent, ServiceInfo serviceInfo) {
        Intent proxy = null;
        if (LBEUtils.isVPidAvailable(pid)) {
            isolatedProcess(serviceInfo);
            String proxyClassName = Configuration.SERVICE_PROXY_CLASSNAME_PREFIX + Integer.toString(pid);
            proxy = new Intent();
            proxy.setAction(ACTION_START_SERVICE);
            if (pid >= 50) {
                proxy.setComponent(new ComponentName(Configuration.NATIVE_64BIT_HELPER, proxyClassName));
            } else {
                proxy.setComponent(new ComponentName(DAClient.getCorePackage(), proxyClassName));
            }

            // extra data
            ComponentName orginalComponentName = originalIntent.getComponent();
            if (orginalComponentName == null) {
                orginalComponentName = new ComponentName(serviceInfo.packageName, serviceInfo.name);
            }
            final Intent originalClone = createIntentIfNeeded(originalIntent);
            // Carries the original bundle's mAllowFds value onto the copy's bundle, so the copy
            // keeps the same file-descriptor setting. This happens only when both Reflection
            // classes resolved and both intents have extras.
            if (Reflection.android.content.Intent.Class != null) {
                if (Reflection.android.os.Bundle.Class != null) {
                    Bundle originalExtras = Reflection.android.content.Intent.mExtras.get(originalIntent);
                    Bundle cloneExtras = Reflection.android.content.Intent.mExtras.get(originalClone);
                    if (originalExtras != null && cloneExtras != null) {
                        Reflection.android.os.Bundle.mAllowFds.set(cloneExtras,
                                Reflection.android.os.Bundle.mAllowFds.get(originalExtras));
                    }
                }
            }
            proxy.setType(orginalComponentName.flattenToString());
            proxy.putExtra(EXTRA_ORIGINAL_INTENT, originalClone);
            proxy.putExtra(EXTRA_COMPONENT_INFO, serviceInfo);
            proxy.putExtra(EXTRA_VUID, vuid);
        }
        return proxy;
    }

    /**
     * Wraps the current client process's virtual uid.
     */
    public static Intent createServiceProxyIntent(int pid, Intent originalIntent, ServiceInfo serviceInfo) {
        return createServiceProxyIntent(DAClient.getVUid(), pid, originalIntent, serviceInfo);
    }

    /**
     * Unlike the other builders, it does not check the pid and adds no extras; only the component
     * is set, in the hosted package for pids under 50.
     */
    public static Intent createPersistentProcessIntent(int pid) {
        Intent proxy = new Intent();
        String proxyClassName = Configuration.SERVICE_PROXY_CLASSNAME_PREFIX + Integer.toString(pid);
        if (pid < 50) {
            proxy.setComponent(new ComponentName(DAClient.getHostedPackage(), proxyClassName));
        } else {
        	proxy.setComponent(new ComponentName(Configuration.NATIVE_64BIT_HELPER, proxyClassName));
        }
        return proxy;
    }

    /**
     * The type of a bind proxy is "pid:serial", not a component, so the component is rebuilt from
     * the ServiceInfo. The uid defaults to 0 when missing.
     */
    public static DecodedIntent decodeBindServiceProxyIntent(Intent proxy) {
        DecodedIntent decodedStruct = null;
        ComponentName component = null;
        Intent originalIntent = proxy.getParcelableExtra(EXTRA_ORIGINAL_INTENT);
        ServiceInfo serviceInfo = proxy.getParcelableExtra(EXTRA_COMPONENT_INFO);
        int uid = proxy.getIntExtra(EXTRA_VUID, 0);
        if (originalIntent != null && serviceInfo != null) {
            component = new ComponentName(serviceInfo.packageName, serviceInfo.name);
            decodedStruct = new DecodedIntent(uid, originalIntent, component, serviceInfo);
        }
        return decodedStruct;
    }

    /**
     * Returns null for an unavailable pid. Services that declare FLAG_ISOLATED_PROCESS get the
     * isolated proxy prefix. cloneFilter keeps the original action, data and categories on the
     * proxy.
     */
    public static Intent createBindServiceProxyIntent(int vuid, int pid, Intent originalIntent,
            ServiceInfo serviceInfo) {
        Intent proxy = null;
        if (LBEUtils.isVPidAvailable(pid)) {
            String proxyClassName;
            boolean isolated = isolatedProcess(serviceInfo);
            if (isolated) {
                proxyClassName = Configuration.ISOLATED_SERVICE_PROXY_CLASSNAME_PREFIX + Integer.toString(pid);
            } else {
                proxyClassName = Configuration.SERVICE_PROXY_CLASSNAME_PREFIX + Integer.toString(pid);
            }

            proxy = originalIntent.cloneFilter();
            // vpids from 50 on run in the 64bit helper
            if (pid < 50) {
                proxy.setComponent(new ComponentName(DAClient.getCorePackage(), proxyClassName));
            } else {
                proxy.setComponent(new ComponentName(Configuration.NATIVE_64BIT_HELPER, proxyClassName));
            }

            final Intent originalClone = createIntentIfNeeded(originalIntent);
            if (Reflection.android.content.Intent.Class != null) {
                if (Reflection.android.os.Bundle.Class != null) {
                    Bundle originalExtras = Reflection.android.content.Intent.mExtras.get(originalIntent);
                    Bundle cloneExtras = Reflection.android.content.Intent.mExtras.get(originalClone);
                    if (originalExtras != null && cloneExtras != null) {
                        Reflection.android.os.Bundle.mAllowFds.set(cloneExtras,
                                Reflection.android.os.Bundle.mAllowFds.get(originalExtras));
                    }
                }
            }

            // extra data
            proxy.putExtra(EXTRA_ORIGINAL_INTENT, originalClone);
            proxy.putExtra(EXTRA_COMPONENT_INFO, serviceInfo);

            // The type is overwritten with "pid:serial": process 4321 with a serial of 7 gives
            // "4321:7". The type is part of Intent.filterEquals, which the system uses to match
            // bind requests, so each call yields a distinct intent. Locale.ENGLISH keeps the
            // digits ASCII. The original type stays in the stored copy.
            final String SERVICE_TYPE = "%d:%d";
            proxy.setType(String.format(Locale.ENGLISH, SERVICE_TYPE,
                    android.os.Process.myPid(), SERVICE_SERIAL.incrementAndGet()));

            proxy.putExtra(EXTRA_VUID, vuid);
        }

        return proxy;
    }

    /**
     * Wraps the current client process's virtual uid.
     */
    public static Intent createBindServiceProxyIntent(int pid, Intent originalIntent, ServiceInfo serviceInfo) {
        return createBindServiceProxyIntent(DAClient.getVUid(), pid, originalIntent, serviceInfo);
    }

    /**
     * Calls COMMAND_INIT on the proxy provider for the vpid, which makes the system start that
     * provider's process if it is not running. Success means a non-null Bundle came back. An
     * unavailable vpid returns false without any call.
     */
    public static boolean createProcess(Context virtualContext, int vpid) {
        Bundle result = null;
        boolean success;

        String authorityString;
        if (!LBEUtils.isVPidAvailable(vpid)) {
            success = false;
        } else {
            authorityString = (vpid >= 50 ?
                    Configuration.PROVIDER_PROXY_64BIT_AUTHORITY_PREFIX
                    : Configuration.PROVIDER_PROXY_AUTHORITY_PREFIX)
                    + Integer.toString(vpid);
            Uri uri = Uri.parse("content://" + authorityString);
            result = ContentProviderCompat.call(virtualContext, uri, COMMAND_INIT, null, null);
            success = (result != null);
        }
        return success;
    }

    /**
     * Does not check the vpid. It takes the provider's own processName, or the application's if
     * that is null. Any exception, or no matching provider, gives null.
     */
    public static String getProcessName(Context context, int vpid) {
        String processName = null;
        String proxyProviderAuthority = Configuration.PROVIDER_PROXY_AUTHORITY_PREFIX + Integer.toString(vpid);
        if (vpid >= 50) {
            proxyProviderAuthority = Configuration.PROVIDER_PROXY_64BIT_AUTHORITY_PREFIX + Integer.toString(vpid);
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            ProviderInfo providerInfo = packageManager.resolveContentProvider(proxyProviderAuthority, 0);
            if (providerInfo != null) {
                if (providerInfo.processName != null) {
                    processName = providerInfo.processName;
                } else {
                    processName = providerInfo.applicationInfo.processName;
                }
            }
        } catch (Exception e) {
            // ignore
        }
        return processName;
    }

    /**
     * True for the core package or the 64-bit helper package; null matches neither unless one of
     * those is also null.
     */
    public static boolean isHostedPackage(String packageName) {
        return TextUtils.equals(DAClient.getCorePackage(), packageName) ||
                TextUtils.equals(Configuration.NATIVE_64BIT_HELPER, packageName);
    }

    /**
     * FLAG_ISOLATED_PROCESS exists only from API 16, so earlier versions report false.
     */
    public static boolean isolatedProcess(ServiceInfo serviceInfo) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ?
                ((serviceInfo.flags & ServiceInfo.FLAG_ISOLATED_PROCESS) != 0) : false;
    }

    /**
     * Moves existing extras under EXTRA_PRIVATE_FILL_IN before the binders are added, so the
     * binders are not nested inside that bundle. decodePendingIntentProxyIntent recovers the
     * extras from there when unpacking.
     */
    public static void setIntentSenderCaller(Intent intent, IBinder activityWrapper,
            Bundle options) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            intent.replaceExtras((Bundle) null);
            intent.putExtra(EXTRA_PRIVATE_FILL_IN, extras);
        }
        if (options != null) {
            intent.putExtra(EXTRA_PRIVATE_OPTIONS, options);
        }
        // make my process and the caller activity as caller
        Reflection.android.content.Intent.putExtra.invoke(intent, EXTRA_PRIVATE_CALLER_PROCESS,
                DAClient.getInstance().asBinder());
        Reflection.android.content.Intent.putExtra.invoke(intent, EXTRA_PRIVATE_CALLER_ACTIVITY, activityWrapper);
    }

    /**
     * Builds a text such as "ContentProvider com.example/com.example.Files
     * authority=com.example.files" from the provider info.
     */
    public static String providerReason(ProviderInfo info) {
        String reason = "ContentProvider";
        reason += " " + info.packageName + "/" + info.name;
        reason += " authority=" + info.authority;
        return reason;
    }

    /**
     * Same form as providerReason, with the intent's toString instead of the authority.
     */
    public static String serviceReason(ServiceInfo info, Intent intent) {
        String reason = "Service";
        reason += " " + info.packageName + "/" + info.name;
        reason += " intent=" + intent.toString();
        return reason;
    }

    /**
     * Takes its names from the ComponentName rather than from a component info.
     */
    public static String receiverReason(ComponentName name, Intent intent) {
        String reason = "Receiver";
        reason += " " + name.getPackageName() + "/" + name.getClassName();
        reason += " intent=" + intent.toString();
        return reason;
    }

    /**
     * Same form as serviceReason, with the activity info.
     */
    public static String activityReason(ActivityInfo info, Intent intent) {
        String reason = "Activity";
        reason += " " + info.packageName + "/" + info.name;
        reason += " intent=" + intent.toString();
        return reason;
    }

    /**
     * The inverse of createProtectedAction: "_doubleagent_protected_" plus "com.example.PING"
     * becomes "com.example.PING". Null actions and actions without the prefix are left unchanged.
     */
    public static void restoreProtectedAction(Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            if (action.startsWith(PROTECTED_ACTION_PREFIX)) {
                intent.setAction(action.substring(PROTECTED_ACTION_PREFIX.length()));
            }
        }
    }

    /**
     * Does not check for an existing prefix, so wrapping twice needs two restores.
     */
    public static String createProtectedAction(String action) {
        return PROTECTED_ACTION_PREFIX + action;
    }

    /**
     * Shared across the process. It is atomic so that concurrent bind calls get distinct numbers;
     * the first call gets 1.
     */
    private static final AtomicInteger SERVICE_SERIAL = new AtomicInteger();

    /**
     * Returns a new copy made by the Intent copy constructor, so later changes to the caller's
     * intent do not reach the copy stored in a proxy.
     */
    private static Intent createIntentIfNeeded(Intent intent) {
        return new Intent(intent);
    }

    /**
     * Marks an intent with a boolean that decodeShareInnerFlag reads back, defaulting to false.
     */
    public static void createShareInnerFlag(Intent intent) {
        intent.putExtra(EXTRA_SHARE_FORM_INNER, true);
    }

    public static boolean decodeShareInnerFlag(Intent intent) {
        return intent.getBooleanExtra(EXTRA_SHARE_FORM_INNER, false);
    }

    /**
     * Tests and sets in one call: the first check on an intent returns false and marks it, and any
     * later check on the same intent returns true.
     */
    public static boolean isCrashRestartActivity(Intent intent) {
        boolean isCrashRestart = intent.getBooleanExtra(EXTRA_CRASH_RESTART, false);
        if (!isCrashRestart) {
            intent.putExtra(EXTRA_CRASH_RESTART, true);
        }
        return isCrashRestart;
    }
}
