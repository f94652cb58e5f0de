/*
 * Rewrites notifications posted by apps running inside the client before they are handed to the
 * system. fixNotification runs doFixNotification on a notification and its publicVersion. That
 * method swaps in an override small icon and routes the sound URI through a content provider
 * proxy. It replaces the content, delete and per-view click PendingIntents with proxy intents from
 * LocalActivityService, and reports and clears the badge message count. For plugin packages it
 * also calls fixPluginNotification, which renders each custom RemoteViews into a bitmap inside a
 * host-package layout, with proxy image views that carry the original click intents.
 * buildContentViews does that rendering on the main looper, blocking the calling thread until the
 * result is ready.
 */
package com.zenralix.doubleagent.client;

import Reflection.android.app.NotificationL;
import Reflection.android.app.NotificationM;
import Reflection.android.app.NotificationN;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RemoteViews;

import com.zenralix.doubleagent.R;
import com.zenralix.doubleagent.client.hook.oem.AppIntentAdapater;
import com.zenralix.doubleagent.client.hook.oem.WhiteLists;
import com.zenralix.doubleagent.config.LBEUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Static-only helper; its one piece of shared state is PROXY_VIEW_MODEL, filled on first use by
 * initProxyIds.
 */
public class LocalNotificationService {
    /**
     * Boolean extras read by fixPluginNotification: when one is true, the matching view is kept as
     * is instead of being re-rendered into a bitmap.
     */
    public static final String EXTRA_REBUILD_HEADS_UP_CONTENT_VIEW = "android.rebuild.hudView";
    public static final String EXTRA_REBUILD_BIG_CONTENT_VIEW = "android.rebuild.bigView";
    public static final String EXTRA_REBUILD_CONTENT_VIEW = "android.rebuild.contentView";
    private static final String EXTRA_REBUILD_CONTEXT_APPLICATION_INFO = "android.rebuild.applicationInfo";
    public static final String EXTRA_NEEDS_REBUILD = "android.rebuild";

    /**
     * Extras key for the small icon: an int resource id before M, an Icon parcelable from M on.
     */
    public static final String EXTRA_SMALL_ICON = "android.icon";

    /**
     * Compared with the hidden Icon getType result in the fix*Icon methods; only these two kinds
     * are reloaded, and any other icon type passes through unchanged.
     */
    public static final int TYPE_URI = 4;
    public static final int TYPE_RESOURCE = 2;

    /**
     * Strips sound, vibration, LED and default flags so the notification posts silently; it
     * mutates and returns the same instance. An audioStreamType of -1 equals
     * Notification.STREAM_DEFAULT.
     */
    public static Notification noDistrubNotification(Notification notication) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notication.audioAttributes = Notification.AUDIO_ATTRIBUTES_DEFAULT;
        }
        notication.audioStreamType = -1;
        notication.ledARGB = 0;
        notication.ledOffMS = 0;
        notication.ledOnMS = 0;
        notication.flags &= ~Notification.DEFAULT_SOUND;

        notication.sound = null;

        notication.vibrate = null;

        notication.defaults = 0;
        return notication;
    }

    /**
     * Rebuilds the notification through the platform builder: on N and later via a recovered
     * Builder, on L to M via the hidden rebuild call, and on older releases not at all. A null
     * from either path keeps the original object. The sound proxy and badge steps then run exactly
     * as in doFixNotification.
     */
    public static Notification rebuildNotification(Context context, String pkgName, Notification notification, boolean hasBadge) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Notification.Builder builder = NotificationN.Builder.recoverBuilder.invoke(context, notification);
            if (builder != null) {
                notification = builder.build();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Notification notifSub = NotificationL.Builder.rebuild.invoke(context, notification);
            if (notifSub != null) {
                notification = notifSub;
            }
        }

        if (null != notification.sound) {
            notification.sound = AppIntentAdapater.createContentProviderProxy(
                    DAClient.getVUid(), context, notification.sound);
        }
        // When hasBadge is false, the message count is read from a reflective extraNotification
        // object and reported under the virtual uid, then set to 0. Any exception, for example on
        // builds whose Notification has no such field, ends this step silently; if it comes after
        // reporting, the count is left unchanged.
        if (!hasBadge) {
            try {
                Field mExtraNotificationField = notification.getClass().getDeclaredField("extraNotification");
                Object extraNotification = mExtraNotificationField.get(notification);
                Method method = extraNotification.getClass().getDeclaredMethod("getMessageCount");
                int messageCount = (int) method.invoke(extraNotification);
                LocalActivityService.getInstance().reportBadgerPackage(DAClient.getVUid(), pkgName, null, messageCount);
                method = extraNotification.getClass().getDeclaredMethod("setMessageCount", int.class);
                method.invoke(extraNotification, 0);
            } catch (Exception e) {
            }
        }

        return notification;
    }

    /**
     * replace icons
     */
    public static Notification fixNotification(Context context, String pkgName, int userHandle, String tag, Notification notification, boolean hasBadge) {
        // doFixNotification may return a different instance than the one passed in, so its result
        // replaces the argument. The lock-screen publicVersion, when present on L and later, gets
        // the same treatment with the same tag and hasBadge.
        Notification notificationSub = doFixNotification(context, pkgName, userHandle, tag, notification, hasBadge);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                (notificationSub.publicVersion != null)) {
            notificationSub.publicVersion = doFixNotification(context, pkgName, userHandle, tag,
                    notificationSub.publicVersion, hasBadge);
        }
        return notificationSub;
    }

    /**
     * Applies every per-notification fix in a fixed order: icon override, optional rebuild and
     * view rendering, badge, sound proxy, intent proxies, then extras. Proxying comes after
     * rebuilding, so the rebuilt object's intents and views are the ones wrapped.
     */
    private static Notification doFixNotification(Context context, String pkgName, int userHandle, String tag, Notification notification, boolean hasBadge) {
        // The override icon replaces whatever icon the app set, for every package.
        int icon = LocalActivityService.getInstance().getNotificationIconOverride(pkgName);
        notification.icon = icon;
        // Up to M the icon is cleared in two cases. On KitKat and below, it is cleared when there
        // is no contentView. On L to M, it is cleared when the hidden isValid reports false. A
        // reflection failure is printed and keeps the icon.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                if (notification.icon != 0 && notification.contentView == null) {
                    notification.icon = 0;
                }
            } else {
                try {
                    Method method = notification.getClass().getDeclaredMethod("isValid");
                    boolean isValid = (boolean) method.invoke(notification);
                    if (notification.icon != 0 && !isValid) {
                        notification.icon = 0;
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }
        }
        // Plugin packages are rebuilt and have their custom views rendered to bitmaps, with the
        // override id as the fallback icon. Other packages keep their views and only get icon
        // swaps and, for old target SDKs, background wrapping.
        if (LocalPackageService.getInstance().isCustomInstallPluginPackage(pkgName)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Notification.Builder builder = NotificationN.Builder.recoverBuilder.invoke(context, notification);
                if (builder != null) {
                    notification = builder.build();
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Notification notifSub = NotificationL.Builder.rebuild.invoke(context, notification);
                if (notifSub != null) {
                    notification = notifSub;
                }
            }
            notification = fixPluginNotification(context, pkgName, notification, icon);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On M and later the small icon becomes a resource Icon from the core package with
                // the override id. It is written to both the hidden mSmallIcon field and the
                // extras, so both places agree.
                Icon smallIcon = Icon.createWithResource(DAClient.getCorePackage(), icon);
                NotificationM.mSmallIcon.set(notification, smallIcon);
                notification.extras.putParcelable(EXTRA_SMALL_ICON, smallIcon);

                Icon largeIcon = notification.getLargeIcon();
                if (largeIcon != null) {
                    largeIcon = fixDualAppIcon(context, pkgName, largeIcon, icon);
                    NotificationM.mLargeIcon.set(notification, largeIcon);
                }
            }
            // Wrapping applies only when the app's initial Application targets an SDK below L and
            // the device runs L or later. If no Application exists yet, wrapping is skipped.
            Application application = LocalActivityService.getInstance().getInitialApplication();
            if (application != null && application.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.LOLLIPOP) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (notification.contentView != null)
                        notification.contentView = fixRemoteViews(notification.contentView, pkgName);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && notification.bigContentView != null)
                        notification.bigContentView = fixRemoteViews(notification.bigContentView, pkgName);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && notification.headsUpContentView != null)
                        notification.headsUpContentView = fixRemoteViews(notification.headsUpContentView, pkgName);
                }
            }
        }
        if (!hasBadge) {
            try {
                Field mExtraNotificationField = notification.getClass().getDeclaredField("extraNotification");
                Object extraNotification = mExtraNotificationField.get(notification);
                Method method = extraNotification.getClass().getDeclaredMethod("getMessageCount");
                int messageCount = (int) method.invoke(extraNotification);
                LocalActivityService.getInstance().reportBadgerPackage(DAClient.getVUid(), pkgName, null, messageCount);
                method = extraNotification.getClass().getDeclaredMethod("setMessageCount", int.class);
                method.invoke(extraNotification, 0);
            } catch (Exception e) {
            }
        }

        if (null != notification.sound) {
            notification.sound = AppIntentAdapater.createContentProviderProxy(
                    DAClient.getVUid(), context, notification.sound);
        }

        // "_all" marks the tap intent. It is only replaced when present, so a notification without
        // one stays untappable.
        if (notification.contentIntent != null)
            notification.contentIntent = proxyPendingIntent(pkgName, userHandle, tag, "_all", notification.contentIntent);

        // Called even when deleteIntent is null: proxyPendingIntent then passes type 1 and may get
        // a proxy back, otherwise the null stays.
        notification.deleteIntent = proxyPendingIntent(pkgName, userHandle, tag, "_delete", notification.deleteIntent);

        // Each custom view gets its own prefix, and traverseOnClickPendingIntents appends the
        // action index. For example, the click action at index 3 of the big view becomes
        // "_bigcontent_3".
        if (notification.contentView != null)
            traverseOnClickPendingIntents(pkgName, userHandle, tag, "_content_", notification.contentView);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && notification.bigContentView != null)
            traverseOnClickPendingIntents(pkgName, userHandle, tag, "_bigcontent_", notification.bigContentView);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && notification.headsUpContentView != null)
            traverseOnClickPendingIntents(pkgName, userHandle, tag, "_headsup_", notification.headsUpContentView);

        // On N and later, info text is copied into sub text only when sub text is unset; an
        // existing sub text is never overwritten.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (null != notification.extras && null != notification.extras.getString(Notification.EXTRA_INFO_TEXT)
                    && null == notification.extras.getString(Notification.EXTRA_SUB_TEXT)) {
                notification.extras.putString(Notification.EXTRA_SUB_TEXT, notification.extras.getString(Notification.EXTRA_INFO_TEXT));
            }
        }

        return notification;
    }

    /**
     * Walks the hidden mActions list of the RemoteViews and swaps the PendingIntent of every click
     * action for a proxy. The index i counts all actions, not just click actions, so prefixes can
     * skip numbers. The action class differs before and after JELLY_BEAN_MR1, hence the two
     * branches. The field is written back only when the proxy is a different object.
     */
    private static void traverseOnClickPendingIntents(String pkgName, int userHandle, String tag, String prefix, RemoteViews remoteViews) {
        List actions = Reflection.android.widget.RemoteViews.mActions.get(remoteViews);
        if (actions != null) {
            for (int i = 0; i < actions.size(); i++) {
                Object action = actions.get(i);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (Reflection.android.widget.RemoteViews.SetOnClickPendingIntentJellyBean17.Class.isInstance(action)) {
                        PendingIntent pendingIntent = Reflection.android.widget.RemoteViews.SetOnClickPendingIntentJellyBean17.pendingIntent.get(action);
                        pendingIntent = proxyPendingIntent(pkgName, userHandle, tag, prefix + i, pendingIntent);
                        if (pendingIntent != Reflection.android.widget.RemoteViews.SetOnClickPendingIntentJellyBean17.pendingIntent.get(action)) {
                            Reflection.android.widget.RemoteViews.SetOnClickPendingIntentJellyBean17.pendingIntent.set(action, pendingIntent);
                        }
                    }
                } else {
                    if (Reflection.android.widget.RemoteViews.SetOnClickPendingIntent.Class.isInstance(action)) {
                        PendingIntent pendingIntent = Reflection.android.widget.RemoteViews.SetOnClickPendingIntent.pendingIntent.get(action);
                        pendingIntent = proxyPendingIntent(pkgName, userHandle, tag, prefix + i, pendingIntent);
                        if (pendingIntent != Reflection.android.widget.RemoteViews.SetOnClickPendingIntent.pendingIntent.get(action)) {
                            Reflection.android.widget.RemoteViews.SetOnClickPendingIntent.pendingIntent.set(action, pendingIntent);
                        }
                    }
                }
            }
        }
    }

    private static PendingIntent proxyPendingIntent(String pkgName, int userHandle, String tag, String prefix, PendingIntent pendingIntent) {
        // A null intent is given type 1; otherwise LocalActivityService classifies the intent.
        // When no proxy can be created, the original, possibly null, intent is returned.
        int targetType = (pendingIntent != null) ? LocalActivityService.getInstance().getPendingIntentType(pendingIntent) : 1;
        PendingIntent proxyPendingIntent = LocalActivityService.getInstance().createNotificationProxyIntent(pkgName, userHandle, tag, prefix, targetType, pendingIntent);
        if (proxyPendingIntent != null) {
            return proxyPendingIntent;
        }
        return pendingIntent;
    }

    private static RemoteViews fixRemoteViews(RemoteViews remoteViews, String pkgName) {
        // The top byte of a resource id is its package id, and values above 1 exclude framework
        // layouts. For example, 0x7f030012 >> 24 = 0x7f qualifies, while 0x01090000 >> 24 = 1 does
        // not. Views already owned by the hosted package, or already using the wrapper layout, are
        // not wrapped again, so repeated calls do not nest containers.
        if (remoteViews.getLayoutId() >> 24 > 1) {
            if (shouldWrapperRemoteViews(pkgName)
                    && !DAClient.getHostedPackage().equals(remoteViews.getPackage())) {
                if (remoteViews.getLayoutId() != R.layout.da_prelp_notif_bg) {
                    RemoteViews contentViews = new RemoteViews(DAClient.getHostedPackage(), R.layout.da_prelp_notif_bg);
                    contentViews.addView(R.id.da_prelp_notif_bg, remoteViews);
                    remoteViews = contentViews;
                }
            }
        }
        return remoteViews;
    }

    /**
     * Wrapping is disabled on Flyme and for packages on the background-fix whitelist.
     */
    private static boolean shouldWrapperRemoteViews(String pluginPkgName) {
        return !isFlymeOS() && !WhiteLists.NOTIFICATION_FIXBG_WHITE_LIST.contains(pluginPkgName);
    }

    private static boolean isFlymeOS() {
        // The check is a case-insensitive search for "flyme os" in Build.DISPLAY; a null display
        // counts as not Flyme.
        if (Build.DISPLAY == null || (!Build.DISPLAY.toLowerCase().contains("flyme os"))) {
            return false;
        }
        return true;
    }

    /**
     * Before M, an int small icon in extras that points at app resources is replaced by
     * notification.icon, which by then holds the override. From M on, the small and large Icons
     * are re-rendered by fixPluginIcon, with smallIcon as the fallback id. Each custom view whose
     * rebuild extra is not true is then rendered: the content view at a fixed 64dp height, the big
     * and heads-up views with the taller variable path. Below KitKat, or without extras, every
     * flag is false, so every present view is rendered.
     */
    public static Notification fixPluginNotification(Context context, String pkgName, Notification notification, int smallIcon) {
        boolean needsFix, needsBigContentFix, needsHeadsUpFix;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && notification.extras != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                int icon = notification.extras.getInt(EXTRA_SMALL_ICON, 0);
                if (isAppResources(icon)) {
                    notification.extras.putInt(EXTRA_SMALL_ICON, notification.icon);
                }
            } else {
                Icon icon = notification.getSmallIcon();
                if (null != icon) {
                    icon = fixPluginIcon(context, pkgName, icon, smallIcon);
                    NotificationM.mSmallIcon.set(notification, icon);
                    notification.extras.putParcelable(EXTRA_SMALL_ICON, icon);
                }
                icon = notification.getLargeIcon();
                if (null != icon) {
                    icon = fixPluginIcon(context, pkgName, icon, smallIcon);
                    NotificationM.mLargeIcon.set(notification, icon);
                }
            }
            needsFix = notification.extras.getBoolean(EXTRA_REBUILD_CONTENT_VIEW, false);
            needsBigContentFix = notification.extras.getBoolean(EXTRA_REBUILD_BIG_CONTENT_VIEW, false);
            needsHeadsUpFix = notification.extras.getBoolean(EXTRA_REBUILD_HEADS_UP_CONTENT_VIEW, false);
        } else {
            needsHeadsUpFix = needsBigContentFix = needsFix = false;
        }
        if (!needsFix && notification.contentView != null) {
            notification.contentView = buildContentViews(context, notification.contentView, true, pkgName);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !needsBigContentFix && notification.bigContentView != null) {
            notification.bigContentView = buildContentViews(context, notification.bigContentView, false, pkgName);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !needsHeadsUpFix && notification.headsUpContentView != null) {
            notification.headsUpContentView = buildContentViews(context, notification.headsUpContentView, false, pkgName);
        }
        return notification;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static Icon fixPluginIcon(Context context, String pkgName, Icon icon, int smallIcon) {
        // For URI and resource icons, a package name equal to the hosted package is rewritten to
        // pkgName so loadDrawable resolves against the plugin. The loaded drawable is then
        // snapshotted into an ARGB_8888 bitmap, reusing an existing BitmapDrawable bitmap. If
        // nothing loads, the result is a hosted-package resource Icon with id smallIcon.
        int type = Reflection.android.graphics.drawable.Icon.getType.invoke(icon);
        switch (type) {
            case TYPE_URI:
            case TYPE_RESOURCE:
                String stringObj1 = Reflection.android.graphics.drawable.Icon.mString1.get(icon);
                if (TextUtils.equals(DAClient.getHostedPackage(), stringObj1)) {
                    Reflection.android.graphics.drawable.Icon.mString1.set(icon, pkgName);
                }
                Bitmap bitmap = drawableToBitmap(icon.loadDrawable(context), Bitmap.Config.ARGB_8888, false);
                if (null != bitmap) {
                    icon = Icon.createWithBitmap(bitmap);
                } else {
                    icon = Icon.createWithResource(DAClient.getHostedPackage(), smallIcon);
                }
                break;
        }
        return icon;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static Icon fixDualAppIcon(Context context, String pkgName, Icon icon, int smallIcon) {
        // Same as fixPluginIcon except that recreate is true, so a fresh bitmap is always drawn
        // even from a BitmapDrawable. RGB_565 stores no alpha channel, so transparent pixels are
        // not preserved.
        int type = Reflection.android.graphics.drawable.Icon.getType.invoke(icon);
        switch (type) {
            case TYPE_URI:
            case TYPE_RESOURCE:
                String stringObj1 = Reflection.android.graphics.drawable.Icon.mString1.get(icon);
                if (TextUtils.equals(DAClient.getHostedPackage(), stringObj1)) {
                    Reflection.android.graphics.drawable.Icon.mString1.set(icon, pkgName);
                }
                Bitmap bitmap = drawableToBitmap(icon.loadDrawable(context), Bitmap.Config.RGB_565, true);
                if (null != bitmap) {
                    icon = Icon.createWithBitmap(bitmap);
                } else {
                    icon = Icon.createWithResource(DAClient.getHostedPackage(), smallIcon);
                }
                break;
        }
        return icon;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static Icon fixIconForSamsungMNC(Context context, String pkgName, Icon icon, int smallIcon) {
        // Performs the same package rewrite but keeps the original Icon object. It substitutes the
        // hosted-package resource only when the drawable fails to load.
        int type = Reflection.android.graphics.drawable.Icon.getType.invoke(icon);
        switch (type) {
            case TYPE_URI:
            case TYPE_RESOURCE:
                String stringObj1 = Reflection.android.graphics.drawable.Icon.mString1.get(icon);
                if (TextUtils.equals(DAClient.getHostedPackage(), stringObj1)) {
                    Reflection.android.graphics.drawable.Icon.mString1.set(icon, pkgName);
                }
                Drawable drawable = icon.loadDrawable(context);
                if (null == drawable) {
                    icon = Icon.createWithResource(DAClient.getHostedPackage(), smallIcon);
                }
                break;
        }
        return icon;
    }


    /**
     * A null drawable yields null. A BitmapDrawable with a bitmap and recreate false returns that
     * same bitmap rather than a copy. Otherwise the drawable is drawn into a new bitmap of its
     * intrinsic size, or 1x1 when either dimension is 0 or less; a ColorDrawable, which reports
     * -1, gets a 1x1 bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable, Bitmap.Config config, boolean recreate) {
        Bitmap bitmap = null;

        if (drawable == null) {
            return null;
        }

        if (drawable instanceof BitmapDrawable && !recreate) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, config);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(), config);
        }

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    private static RemoteViews buildContentViews(final Context context, final RemoteViews remoteViews, final boolean isContentView, final String pkg) {
        // View inflation and drawing run on the main looper. Off that thread, the work is posted
        // there and the caller blocks on the ConditionVariable until the Runnable stores the
        // result and opens it. On the main thread, the same work runs directly.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            final RemoteViewWrapper remoteViewWrapper = new RemoteViewWrapper();
            final ConditionVariable conditionVariable = new ConditionVariable();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (isContentView) {
                        remoteViewWrapper.remoteViews = buildContentViewsInUi(context, remoteViews, pkg);
                    } else {
                        remoteViewWrapper.remoteViews = buildBigRemoteViewsInUi(context, remoteViews, pkg);
                    }
                    conditionVariable.open();
                }
            });
            conditionVariable.block();
            return remoteViewWrapper.remoteViews;
        } else {
            return (isContentView) ?
                    buildContentViewsInUi(context, remoteViews, pkg) :
                    buildBigRemoteViewsInUi(context, remoteViews, pkg);
        }
    }

    /**
     * Ids of the click proxy views in the hosted package, looked up by name:
     * {@code content<i>}, {@code item_top<i>}, {@code item_left<i>} and {@code item_content<i>}
     * for each of the {@code MAX_PROXY_VIEW} proxies.
     */
    private static final int MAX_PROXY_VIEW = 10;
    /**
     * Filled once by initProxyIds and never reset, so the resources seen on the first call decide
     * the ids for every later call.
     */
    static ProxyViewIdModel[] PROXY_VIEW_MODEL = null;

    /**
     * Ids are resolved against the hosted package: the context's own resources if it is that
     * package, otherwise a package context for it, falling back to the given context's resources
     * if the package is not found. getIdentifier returns 0 for missing names. Because of the
     * constructor's argument order, content<i> lands in rootId and item_content<i> in contentId.
     */
    private static void initProxyIds(Context context) {
        if (PROXY_VIEW_MODEL == null) {
            PROXY_VIEW_MODEL = new ProxyViewIdModel[MAX_PROXY_VIEW];
            Resources resources = null;
            if (DAClient.getHostedPackage().equals(context.getPackageName())) {
                resources = context.getResources();
            } else {
                try {
                    Context pluginCtx = context.createPackageContext(DAClient.getHostedPackage(), 0);

                    resources = pluginCtx.getResources();
                } catch (PackageManager.NameNotFoundException e) {
                    resources = context.getResources();
                }
            }
            for (int i = 0; i < PROXY_VIEW_MODEL.length; i++) {
                int contentId = resources.getIdentifier("content" + i,
                        "id", DAClient.getHostedPackage());
                int itemTopId = resources.getIdentifier("item_top" + i,
                        "id", DAClient.getHostedPackage());
                int itemLeftId = resources.getIdentifier("item_left" + i,
                        "id", DAClient.getHostedPackage());
                int itemContentId = resources.getIdentifier("item_content" + i,
                        "id", DAClient.getHostedPackage());
                PROXY_VIEW_MODEL[i] = new ProxyViewIdModel(contentId, itemTopId, itemLeftId, itemContentId);
            }
        }
    }

    /**
     * Maps each click action's view id to its PendingIntent. A later action for the same view id
     * overwrites the earlier one. SparseArray keeps keys sorted, so callers iterate in view-id
     * order, not action order.
     */
    private static SparseArray<PendingIntent> getClickPendingIntent(RemoteViews remoteViews) {
        List actions = Reflection.android.widget.RemoteViews.mActions.get(remoteViews);
        SparseArray<PendingIntent> onClickEvent = new SparseArray<>();
        if (actions != null && actions.size() > 0) {
            for (Object item : actions) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (Reflection.android.widget.RemoteViews.SetOnClickPendingIntentJellyBean17.Class.isInstance(item)) {
                        int viewId = Reflection.android.widget.RemoteViews.ActionJellyBean17.viewId.get(item);
                        PendingIntent pendingIntent = Reflection.android.widget.RemoteViews.SetOnClickPendingIntentJellyBean17.pendingIntent.get(item);
                        onClickEvent.put(viewId, pendingIntent);
                    }
                } else {
                    if (Reflection.android.widget.RemoteViews.SetOnClickPendingIntent.Class.isInstance(item)) {
                        int viewId = Reflection.android.widget.RemoteViews.SetOnClickPendingIntent.viewId.get(item);
                        PendingIntent pendingIntent = Reflection.android.widget.RemoteViews.SetOnClickPendingIntent.pendingIntent.get(item);
                        onClickEvent.put(viewId, pendingIntent);
                    }
                }
            }
        }
        return onClickEvent;
    }

    /**
     * Writes the offset of {@code view} relative to {@code parent} into {@code reuse} ([0] = left, [1] = top).
     */
    private static void getCoordinateInParent(View parent, View view, int[] reuse) {
        // Offsets are summed up the parent chain until parent is reached; if it never is, the sum
        // runs to the root. For example, a view at (4, 10) inside a child at (20, 30) of parent
        // gives (24, 40).
        reuse[0] = view.getLeft();
        reuse[1] = view.getTop();

        ViewParent viewParent = view.getParent();

        while (viewParent instanceof View) {
            if (viewParent == parent) return;

            View v = (View) viewParent;
            reuse[0] += v.getLeft();
            reuse[1] += v.getTop();

            viewParent = v.getParent();
        }
    }

    /**
     * fix notification content view to multiple view.
     */
    private static void fixClickableRemoteView(Context context,
                                               RemoteViews remoteViews,
                                               SparseArray<PendingIntent> pendingIntents,
                                               View dstView) {
        // Each clickable view found in the rendered tree takes the next proxy slot. Its x and y
        // offsets become the width and height of the slot's left and top spacers, its
        // drawing-cache snapshot becomes the slot's image, and its original intent becomes the
        // slot's click. Ids not found in the tree are skipped without using a slot. For example,
        // three found views fill slots 0 to 2, and slots 3 to 9 are set GONE.
        int len = pendingIntents.size();
        if (len > 0) {
            initProxyIds(context);
            int[] viewsLocation = new int[2];
            int clickIndex = 0;
            for (int i = 0; i < len; i++) {
                int viewId = pendingIntents.keyAt(i);
                View targetView = dstView.findViewById(viewId);
                if (targetView != null) {
                    // At most MAX_PROXY_VIEW clicks are kept; further clickable views lose their
                    // intents, and no slot is left to hide.
                    if (clickIndex >= PROXY_VIEW_MODEL.length) {
                        break;
                    }
                    targetView.buildDrawingCache();
                    getCoordinateInParent(dstView, targetView, viewsLocation);
                    remoteViews.setInt(PROXY_VIEW_MODEL[clickIndex].lefId, "setWidth", viewsLocation[0]);
                    remoteViews.setInt(PROXY_VIEW_MODEL[clickIndex].topId, "setHeight", viewsLocation[1]);
                    remoteViews.setImageViewBitmap(PROXY_VIEW_MODEL[clickIndex].contentId, targetView.getDrawingCache());
                    remoteViews.setOnClickPendingIntent(PROXY_VIEW_MODEL[clickIndex].contentId, pendingIntents.valueAt(i));
                    clickIndex++;
                }
            }
            for (int i = clickIndex; i < PROXY_VIEW_MODEL.length; i++) {
                remoteViews.setViewVisibility(PROXY_VIEW_MODEL[i].rootId, View.GONE);
            }
        }
    }

    private static void fixPluginRemoteViewBackgroud(RemoteViews remoteViews, String pkgName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Skipped where wrapping is disabled or when the layout id fails isAppResources.
            if (!shouldWrapperRemoteViews(pkgName)) {
                return;
            }
            if (!isAppResources(remoteViews.getLayoutId())) {
                return;
            }
            // Reads the initial Application's target SDK to pick the fl_root background colour:
            // dark below L, white otherwise.
            if (LocalActivityService.getInstance().getInitialApplication().getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.LOLLIPOP) {
                remoteViews.setInt(R.id.fl_root, "setBackgroundColor", Color.parseColor("#1a1a1a"));
            } else {
                remoteViews.setInt(R.id.fl_root, "setBackgroundColor", Color.parseColor("#ffffff"));
            }

        }
    }

    /**
     * Inflates the original views against the application context and measures them at
     * notification width by exactly 64dp. After layout, the drawing cache becomes the iv_content
     * image of a host-package layout. The multiple-click layout is chosen whenever any click
     * action exists, and fixClickableRemoteView then fills its proxy slots from the same rendered
     * tree.
     */
    private static RemoteViews buildContentViewsInUi(Context context, RemoteViews remoteViews, String pkg) {

        SparseArray<PendingIntent> clickEvent = getClickPendingIntent(remoteViews);
        boolean isMulti = clickEvent.size() > 0;

        View source = remoteViews.apply(context.getApplicationContext(), null);
        source.setDrawingCacheEnabled(true);
        source.measure(View.MeasureSpec.makeMeasureSpec(getNotifacationWidth(context),

                View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(LBEUtils.dip2pxInt(context, 64),
                        View.MeasureSpec.EXACTLY));
        source.layout(0, 0, source.getMeasuredWidth(), source.getMeasuredHeight());
        source.buildDrawingCache();
        Bitmap bitmap = source.getDrawingCache();

        RemoteViews contentViews = new RemoteViews(DAClient.getHostedPackage(), isMulti ?
                R.layout.da_notification_contentview_multiple :
                R.layout.da_notification_contentview);
        contentViews.setImageViewBitmap(R.id.iv_content, bitmap);

        // fix notification content view to multiple view.
        fixClickableRemoteView(context, contentViews, clickEvent, source);

        fixPluginRemoteViewBackgroud(contentViews, pkg);

        return contentViews;
    }

    /**
     * Measures with unconstrained height first and enforces a 65dp minimum. For example, if
     * defaultHeight is 130 px and the content measures 100 px, it is re-measured at exactly 130
     * px, while a 200 px layout keeps 200 px.
     */
    private static RemoteViews buildBigRemoteViewsInUi(Context context, RemoteViews remoteViews, String pkg) {
        SparseArray<PendingIntent> clickEvent = getClickPendingIntent(remoteViews);
        boolean isMulti = clickEvent.size() > 0;
        int defaultHeight = LBEUtils.dip2pxInt(context, 65);

        View source = remoteViews.apply(context.getApplicationContext(), null);
        source.setDrawingCacheEnabled(true);
        source.measure(View.MeasureSpec.makeMeasureSpec(getNotifacationWidth(context),
                View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT,
                        View.MeasureSpec.UNSPECIFIED));
        if (source.getMeasuredHeight() < defaultHeight) {
            source.measure(View.MeasureSpec.makeMeasureSpec(getNotifacationWidth(context),
                    View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(defaultHeight,
                            View.MeasureSpec.EXACTLY));
        }

        source.layout(0, 0, source.getMeasuredWidth(), source.getMeasuredHeight());
        source.buildDrawingCache();
        Bitmap bitmap = source.getDrawingCache();

        RemoteViews contentViews = new RemoteViews(DAClient.getHostedPackage(), isMulti ?
                R.layout.da_notification_bigcontentview_multiple :
                R.layout.da_notification_bigcontentview);
        contentViews.setImageViewBitmap(R.id.iv_content, bitmap);
        fixClickableRemoteView(context, contentViews, clickEvent, source);
        fixPluginRemoteViewBackgroud(contentViews, pkg);
        return contentViews;
    }

    /**
     * True for a nonzero id whose package byte exceeds 1. For example, 0x7f020001 is true, while
     * 0x01080000 and 0 are false.
     */
    private static boolean isAppResources(int layoutId) {
        if (layoutId != 0 && layoutId >> 24 > 1) {
            return true;
        }
        return false;
    }

    /**
     * On L and later the width is the screen width minus an 8dp margin on each side; before L it
     * is the full screen width.
     */
    private static int getNotifacationWidth(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return LBEUtils.getScreenWith(ctx) - LBEUtils.dip2pxInt(ctx, 8) * 2;
        } else {
            return LBEUtils.getScreenWith(ctx);
        }
    }

    /**
     * Ids of one proxy slot: rootId hides the slot, topId and lefId are spacers whose sizes
     * position it, and contentId shows the snapshot and receives the click.
     */
    static class ProxyViewIdModel {
        int rootId;
        int topId;
        int lefId;
        int contentId;

        public ProxyViewIdModel(int rootId, int topId, int lefId, int contentId) {
            this.rootId = rootId;
            this.topId = topId;
            this.lefId = lefId;
            this.contentId = contentId;
        }
    }

    /**
     * Mutable holder through which the main-thread Runnable hands its RemoteViews back to the
     * thread blocked in buildContentViews.
     */
    static class RemoteViewWrapper {
        RemoteViews remoteViews;
    }
}
