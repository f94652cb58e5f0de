package com.zenralix.parallel.utility;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IInterface;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.zenralix.parallel.AppConfigLoader;
import com.zenralix.parallel.FeatureFlags;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The app's view, image, package and screen helpers. Package lookups are on the device (not in
 * the space); images come through AppConfigLoader's image loader.
 */
public final class ViewUtils
{
    private static final int PROXY_NOTIFICATION_ID = 0x7072;
    private static volatile String topActivityName;
    private static BitmapStore bitmapStore;

    private static Context appContext()
    {
        return ActivityThread.currentApplication();
    }

    // ---------------------------------------------------------------- the app and its activities

    /**
     * Keeps the name of the activity on top of this process, for getTopActivityName.
     */
    public static void setup(Application application)
    {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
        {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState)
            {
            }

            @Override
            public void onActivityStarted(Activity activity)
            {
            }

            @Override
            public void onActivityResumed(Activity activity)
            {
                topActivityName = activity.getClass().getName();
            }

            @Override
            public void onActivityPaused(Activity activity)
            {
            }

            @Override
            public void onActivityStopped(Activity activity)
            {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState)
            {
            }

            @Override
            public void onActivityDestroyed(Activity activity)
            {
                ViewUtils.onActivityDestroyed(activity);
            }
        });
    }

    public static String getTopActivityName()
    {
        return topActivityName;
    }

    /**
     * An activity going away is no longer the top one.
     */
    public static void onActivityDestroyed(Activity activity)
    {
        if (TextUtils.equals(topActivityName, activity.getClass().getName()) && !activity.isChangingConfigurations())
        {
            topActivityName = null;
        }
    }

    public static void releaseActivity(Activity activity)
    {
        onActivityDestroyed(activity);
    }

    /**
     * Drops the drawables of the activity's views, so their bitmaps can go with the activity.
     */
    public static void unbindDrawables(Activity activity)
    {
        unbindDrawables(activity.getWindow().getDecorView());
    }

    private static void unbindDrawables(View view)
    {
        if (view.getBackground() != null)
        {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ImageView)
        {
            ((ImageView) view).setImageDrawable(null);
        }
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                unbindDrawables(group.getChildAt(i));
            }
        }
    }

    /**
     * Sends the error report the last crash saved (key "last_error_report") and clears it.
     */
    public static void prepareErrorReport(Context context)
    {
        final String report;
        if (DisplayUtils.useFeatureFlagsStore())
        {
            report = FeatureFlags.getInstance().getString("last_error_report");
            FeatureFlags.getInstance().putString("last_error_report", null);
        }
        else
        {
            report = ConfigPreferences.getInstance().getString("last_error_report");
            ConfigPreferences.getInstance().putString2("last_error_report", null);
        }
        if (TextUtils.isEmpty(report))
        {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("report", report);
        params.put("packageName", context.getPackageName());
        params.put("model", Build.MODEL);
        params.put("sdkInt", String.valueOf(Build.VERSION.SDK_INT));
        new Thread(new ErrorReportUploader(context.getApplicationContext(), params)).start();
    }

    /**
     * True when the app still lacks runtime permissions, so the permission guide has to come
     * first.
     */
    public static boolean needsGuideRedirect(Context context)
    {
        return PermissionUtils.getDeniedPermissions(context) != null;
    }

    /**
     * True when the activity was started from the launcher.
     */
    public static boolean shouldReverseTabs(Activity activity)
    {
        Intent intent = activity.getIntent();
        return intent != null && Intent.ACTION_MAIN.equals(intent.getAction()) && intent.hasCategory(Intent.CATEGORY_LAUNCHER);
    }

    // ---------------------------------------------------------------- notifications

    public static void showProxyIndicator(Context context)
    {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "proxy")
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setOngoing(true);
        if (launch != null)
        {
            builder.setContentIntent(android.app.PendingIntent.getActivity(context, 0, launch, android.app.PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(PROXY_NOTIFICATION_ID, builder.build());
    }

    public static void hideProxyIndicator(Context context)
    {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(PROXY_NOTIFICATION_ID);
    }

    public static void clearProxyIndicator(Context context)
    {
        hideProxyIndicator(context);
    }

    /**
     * Tells the user that the app is ready in the space; tapping opens this app.
     */
    public static void showNotification(Context context, String packageName, int id)
    {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        CharSequence label = getAppLabel(packageName);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "install")
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(label != null ? label : packageName)
                .setAutoCancel(true);
        if (launch != null)
        {
            builder.setContentIntent(android.app.PendingIntent.getActivity(context, id, launch, android.app.PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(id, builder.build());
    }

    // ---------------------------------------------------------------- packages on the device

    public static PackageInfo getPackageInfo(Context context, String packageName)
    {
        try
        {
            return packageName == null ? null : context.getPackageManager().getPackageInfo(packageName, 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return null;
        }
    }

    /**
     * Whether this app may put windows above other apps (TYPE_SYSTEM_ALERT); granted by the
     * user since Android 6.
     */
    public static boolean canShowOverlay(Context context)
    {
        return Build.VERSION.SDK_INT < 23 || android.provider.Settings.canDrawOverlays(context);
    }

    public static boolean isPackageInstalled(Context context, String packageName)
    {
        return getPackageInfo(context, packageName) != null;
    }

    /**
     * An app of the space that is not on the device (installed into the space only).
     */
    public static boolean isPluginPackage(String packageName)
    {
        return !isPackageInstalled(appContext(), packageName);
    }

    /**
     * Whether the app has been launched in the space (AppUsageTracker has it).
     */
    public static boolean isAppLaunched(Context context, String packageName)
    {
        return AppUsageTracker.getInstance().findApp(packageName) != null;
    }

    /**
     * The apps the user installed on the device (no system apps).
     */
    public static List<String> getOsPackages(Context context)
    {
        List<String> names = new ArrayList<>();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0))
        {
            if (info.applicationInfo != null && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
            {
                names.add(info.packageName);
            }
        }
        return names;
    }

    public static CharSequence getAppLabel(PackageInfo packageInfo)
    {
        return packageInfo == null || packageInfo.applicationInfo == null ? null : packageInfo.applicationInfo.loadLabel(appContext().getPackageManager());
    }

    public static CharSequence getAppLabel(String packageName)
    {
        return getAppLabel(getPackageInfo(appContext(), packageName));
    }

    /**
     * The label of an apk file that is not installed.
     */
    public static CharSequence getApkLabel(String apkPath)
    {
        PackageManager packageManager = appContext().getPackageManager();
        PackageInfo info = packageManager.getPackageArchiveInfo(apkPath, 0);
        if (info == null || info.applicationInfo == null)
        {
            return null;
        }
        info.applicationInfo.sourceDir = apkPath;
        info.applicationInfo.publicSourceDir = apkPath;
        return info.applicationInfo.loadLabel(packageManager);
    }

    public static Drawable getAppIcon(PackageInfo packageInfo)
    {
        return packageInfo == null || packageInfo.applicationInfo == null ? null : packageInfo.applicationInfo.loadIcon(appContext().getPackageManager());
    }

    public static Drawable loadIcon(PackageInfo packageInfo)
    {
        return getAppIcon(packageInfo);
    }

    public static Drawable loadIconDrawable(String packageName)
    {
        return getAppIcon(getPackageInfo(appContext(), packageName));
    }

    public static Bitmap loadAppIcon(String packageName)
    {
        Drawable icon = loadIconDrawable(packageName);
        if (icon == null)
        {
            return null;
        }
        if (icon instanceof BitmapDrawable)
        {
            return ((BitmapDrawable) icon).getBitmap();
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, icon.getIntrinsicWidth()), Math.max(1, icon.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        icon.draw(canvas);
        return bitmap;
    }

    /**
     * Installs an apk on the device through the package manager, telling observer the result;
     * where that way is closed, the system installer is opened instead.
     */
    public static void installPackage(Context context, Uri apkUri, IInterface observer, String installerPackageName)
    {
        try
        {
            PackageManager.class.getMethod("installPackage", Uri.class, Class.forName("android.content.pm.IPackageInstallObserver"), int.class, String.class)
                    .invoke(context.getPackageManager(), apkUri, observer, 2, installerPackageName);
        }
        catch (Exception e)
        {
            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(apkUri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * A launcher shortcut that starts the app in the space.
     */
    public static void addPackageShortcut(Context context, PackageInfo packageInfo)
    {
        Intent launch = new Intent("com.zenralix.parallel.ACTION_LAUNCH_PACKAGE");
        launch.setClassName(context, "com.zenralix.parallel.ui.LaunchDelegateActivity");
        launch.putExtra("EXTRA_LAUNCH_PACKAGE", packageInfo.packageName);
        ShortcutHelper.addShortcut(context, loadAppIcon(packageInfo.packageName), ShortcutHelper.getShortcutLabel(packageInfo), launch);
    }

    /**
     * Asks ShortcutReceiver for the launcher shortcut that launches the package's clone in the
     * space of user uid.
     */
    public static void createShortcut(Context context, String packageName, int uid)
    {
        Intent create = new Intent("com.zenralix.parallel.ACTION_CREATE_APP_SHORTCUT").setPackage(context.getPackageName());
        create.putExtra("EXTRA_SINGLE_PACKAGE_NAME", packageName);
        create.putExtra("EXTRA_LAUNCH_UID", uid);
        context.sendBroadcast(create);
    }

    // ---------------------------------------------------------------- links

    public static void openUrl(Context context, String url)
    {
        try
        {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        catch (ActivityNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    public static void openWebsite(Context context)
    {
        openUrl(context, "https://community.example/");
    }

    public static void openFacebookPage(Context context)
    {
        openUrl(context, "https://social.example/page/");
    }

    /**
     * The app's page in the Play Store app, else on the web.
     */
    public static void rateApp(Context context)
    {
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try
        {
            context.startActivity(market);
        }
        catch (ActivityNotFoundException e)
        {
            openUrl(context, "https://play.google.com/store/apps/details?id=" + context.getPackageName());
        }
    }

    public static void sendEmail(Context context, String address, String subject)
    {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address)).putExtra(Intent.EXTRA_SUBJECT, subject);
        try
        {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        catch (ActivityNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    // ---------------------------------------------------------------- arrays and text

    public static boolean contains(String[] array, String value)
    {
        return indexOf(array, value) >= 0;
    }

    /**
     * The first index of value in array; -1 when it is not there or array is null.
     */
    public static int indexOf(String[] array, String value)
    {
        if (array != null)
        {
            for (int i = 0; i < array.length; i++)
            {
                if (TextUtils.equals(array[i], value))
                {
                    return i;
                }
            }
        }
        return -1;
    }

    public static boolean containsPackage(List<PackageInfo> packages, String packageName)
    {
        if (packages != null)
        {
            for (PackageInfo info : packages)
            {
                if (info != null && TextUtils.equals(info.packageName, packageName))
                {
                    return true;
                }
            }
        }
        return false;
    }

    public static String join(Collection<?> values)
    {
        return values == null ? "" : TextUtils.join(",", values);
    }

    public static String joinArray(String[] values)
    {
        return values == null ? "" : TextUtils.join(",", values);
    }

    public static String joinNames(List<PackageInfo> packages)
    {
        List<String> names = new ArrayList<>();
        for (PackageInfo info : packages)
        {
            names.add(info.packageName);
        }
        return join(names);
    }

    public static String joinLabels(List<PackageInfo> packages)
    {
        List<CharSequence> labels = new ArrayList<>();
        for (PackageInfo info : packages)
        {
            labels.add(getAppLabel(info));
        }
        return join(labels);
    }

    /**
     * Rounds to one decimal: 1.53 gives 1.5.
     */
    public static float round(float value)
    {
        return Math.round(value * 10f) / 10f;
    }

    public static float convertSeconds(long seconds)
    {
        return round(seconds);
    }

    // ---------------------------------------------------------------- screen and views

    public static boolean isRtl(Context context)
    {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static int getStatusBarHeight(Context context)
    {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static int getToolbarHeight(Context context)
    {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)
                ? TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics()) : 0;
    }

    /**
     * How far down the screen the activity's window content starts (below the status bar).
     */
    public static int getWindowOffsetY(Activity activity)
    {
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        return frame.top;
    }

    public static int getAvailableWidth(Context context)
    {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The height of a home grid cell: square cells, four to a row.
     */
    public static int getDefaultGridHeight(Activity activity)
    {
        return getAvailableWidth(activity) / 4;
    }

    public static Drawable getDivider(Context context)
    {
        TypedArray array = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        Drawable divider = array.getDrawable(0);
        array.recycle();
        return divider;
    }

    /**
     * The view's place on the screen.
     */
    public static void getViewRect(View view, Rect rect)
    {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        rect.set(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    public static void getViewBounds(View view, Rect rect)
    {
        getViewRect(view, rect);
    }

    private static boolean isLaidOut(View view)
    {
        return view.isLaidOut() && view.getWidth() > 0 && view.getHeight() > 0;
    }

    /**
     * Runs action once the view has been laid out: at once when it already is (and runNow is
     * true), else after its next layout.
     */
    public static void runAfterLayout(final View view, boolean runNow, final Runnable action)
    {
        if (runNow && isLaidOut(view))
        {
            action.run();
            return;
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                action.run();
            }
        });
    }

    public static void runAfterLayout(View view, Runnable action)
    {
        runAfterLayout(view, true, action);
    }

    public static void runOnLayout(View view, Runnable action)
    {
        runAfterLayout(view, true, action);
    }

    public static void doOnLayout(View view, Runnable action)
    {
        runAfterLayout(view, true, action);
    }

    public static void runWhenLaidOut(View view, Runnable action)
    {
        runAfterLayout(view, true, action);
    }

    /**
     * Runs action just before the view is next drawn.
     */
    public static void runOnPreDraw(final View view, final Runnable action)
    {
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {
            @Override
            public boolean onPreDraw()
            {
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                action.run();
                return true;
            }
        });
    }

    /**
     * Runs action just before each draw of the view.
     */
    public static void doOnPreDraw(View view, final Runnable action)
    {
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {
            @Override
            public boolean onPreDraw()
            {
                action.run();
                return true;
            }
        });
    }

    /**
     * Asks filter after each layout of the view until it accepts the view.
     */
    public static void runWhen(final View view, final ViewFilter filter)
    {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                if (filter.accept(view))
                {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    /**
     * Shows the view growing as a circle from its centre, then runs action.
     */
    public static void revealView(final View view, final Runnable action)
    {
        runAfterLayout(view, true, new Runnable()
        {
            @Override
            public void run()
            {
                android.animation.Animator animator = ViewAnimationUtils.createCircularReveal(view, view.getWidth() / 2, view.getHeight() / 2, 0,
                        (float) Math.hypot(view.getWidth(), view.getHeight()) / 2);
                animator.addListener(new android.animation.AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(android.animation.Animator animation)
                    {
                        action.run();
                    }
                });
                view.setVisibility(View.VISIBLE);
                animator.start();
            }
        });
    }

    // ---------------------------------------------------------------- bitmaps

    /**
     * The view drawn into a bitmap, with alpha when withAlpha; null when the view has no size.
     */
    public static Bitmap captureView(View view, boolean withAlpha)
    {
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0)
        {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), withAlpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static Bitmap copyBitmap(Bitmap bitmap)
    {
        return bitmap == null ? null : bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, false);
    }

    /**
     * A soft copy of the bitmap: shrunk to an eighth and scaled back up with filtering.
     */
    public static Bitmap blur(Bitmap bitmap)
    {
        if (bitmap == null || bitmap.getWidth() < 8 || bitmap.getHeight() < 8)
        {
            return null;
        }
        Bitmap small = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 8, bitmap.getHeight() / 8, true);
        return Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), true);
    }

    public static Bitmap decodeBitmap(Resources resources, int drawableRes)
    {
        return BitmapFactory.decodeResource(resources, drawableRes);
    }

    /**
     * Decoded at the smallest power-of-two reduction that still covers width by height.
     */
    public static Bitmap decodeBitmap(Resources resources, int drawableRes, int width, int height)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, drawableRes, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height)
        {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeResource(resources, drawableRes, options);
    }

    // ---------------------------------------------------------------- images from the network

    public static ImageLoader.ImageContainer loadImage(String url, ImageLoader.ImageListener listener)
    {
        return AppConfigLoader.getImageLoader().get(url, listener);
    }

    public static ImageLoader.ImageContainer loadImage(ImageView view, String url, int placeholderRes, int maxWidth, int maxHeight)
    {
        if (TextUtils.isEmpty(url))
        {
            view.setImageResource(placeholderRes);
            return null;
        }
        return AppConfigLoader.getImageLoader().get(url, ImageLoader.getImageListener(view, placeholderRes, placeholderRes), maxWidth, maxHeight);
    }

    public static ImageLoader.ImageContainer loadImage(ImageView view, String url, int placeholderRes, int size)
    {
        return loadImage(view, url, placeholderRes, size, size);
    }

    public static ImageLoader.ImageContainer loadIcon(ImageView view, String url, int placeholderRes, int size)
    {
        return loadImage(view, url, placeholderRes, size, size);
    }

    /**
     * Loads url for the callback, which hears when the load starts and when it ends.
     */
    public static ImageLoader.ImageContainer buildImageRequest(String url, final ImageLoadCallback callback, int size)
    {
        callback.onStart();
        return AppConfigLoader.getImageLoader().get(url, new ImageLoader.ImageListener()
        {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate)
            {
                if (response.getBitmap() != null || !isImmediate)
                {
                    callback.onFinish();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error)
            {
                callback.onFinish();
            }
        }, size, size);
    }

    /**
     * Keeps a request in the list, so it can be cancelled with the screen.
     */
    public static void trackImageRequest(List<ImageLoader.ImageContainer> requests, ImageLoader.ImageContainer request)
    {
        if (request != null)
        {
            requests.add(request);
        }
    }

    public static void addContainer(List<ImageLoader.ImageContainer> requests, ImageLoader.ImageContainer request)
    {
        trackImageRequest(requests, request);
    }

    public static void addRequest(List<ImageLoader.ImageContainer> requests, ImageLoader.ImageContainer request)
    {
        trackImageRequest(requests, request);
    }

    public static void loadImage(List<ImageLoader.ImageContainer> requests, ImageLoader.ImageContainer request)
    {
        trackImageRequest(requests, request);
    }

    public static void cancelImageRequests(List<ImageLoader.ImageContainer> requests)
    {
        if (requests == null)
        {
            return;
        }
        for (ImageLoader.ImageContainer request : requests)
        {
            request.cancelRequest();
        }
        requests.clear();
    }

    public static void cancelAll(List<ImageLoader.ImageContainer> requests)
    {
        cancelImageRequests(requests);
    }

    public static void cancelRequests(List<ImageLoader.ImageContainer> requests)
    {
        cancelImageRequests(requests);
    }

    public static synchronized BitmapStore getInstance()
    {
        if (bitmapStore == null)
        {
            bitmapStore = new BitmapStore(appContext());
        }
        return bitmapStore;
    }

    /**
     * Downloaded pictures kept for a while (splash and interstitial images): in files/bitmaps,
     * each with the time it expires.
     */
    public static final class BitmapStore
    {
        private final File dir;
        private final SharedPreferences expiries;
        private final LruCache<String, Bitmap> memory = new LruCache<>(4);

        BitmapStore(Context context)
        {
            this.dir = new File(context.getFilesDir(), "bitmaps");
            this.expiries = context.getSharedPreferences("bitmap_store", Context.MODE_PRIVATE);
        }

        private File file(String url)
        {
            return new File(this.dir, AppConfigLoader.hashKey(url));
        }

        /**
         * The picture kept for url; null when there is none or it has expired.
         */
        public synchronized Bitmap getBitmap(String url)
        {
            if (this.expiries.getLong(url, 0) < System.currentTimeMillis())
            {
                removeBitmap(url);
                return null;
            }
            Bitmap bitmap = this.memory.get(url);
            if (bitmap == null)
            {
                bitmap = BitmapFactory.decodeFile(file(url).getPath());
                if (bitmap != null)
                {
                    this.memory.put(url, bitmap);
                }
            }
            return bitmap;
        }

        public synchronized void putBitmap(String url, Bitmap bitmap, long keepMillis)
        {
            if (bitmap == null)
            {
                return;
            }
            this.dir.mkdirs();
            try (OutputStream out = new FileOutputStream(file(url)))
            {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                this.memory.put(url, bitmap);
                this.expiries.edit().putLong(url, System.currentTimeMillis() + keepMillis).apply();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Deletes the pictures whose time has passed.
         */
        public synchronized void trim()
        {
            for (Map.Entry<String, ?> entry : this.expiries.getAll().entrySet())
            {
                if (entry.getValue() instanceof Long && (Long) entry.getValue() < System.currentTimeMillis())
                {
                    removeBitmap(entry.getKey());
                }
            }
        }

        /**
         * Drops the copies kept in memory; the files stay.
         */
        public synchronized void clear()
        {
            this.memory.evictAll();
        }

        public synchronized void removeBitmap(String url)
        {
            if (url == null)
            {
                return;
            }
            this.memory.remove(url);
            file(url).delete();
            this.expiries.edit().remove(url).apply();
        }
    }
}
