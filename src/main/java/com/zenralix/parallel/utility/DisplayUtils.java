package com.zenralix.parallel.utility;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import com.zenralix.parallel.model.AppInstallInfo;
import com.zenralix.parallel.model.UpdateInfo;

import java.util.Locale;

/**
 * Screen units and sizes, network state, packages on the device and facts about this build. The
 * methods without a Context use the application's.
 */
public final class DisplayUtils
{
    private static Context appContext;

    public static void init(Context context)
    {
        appContext = context.getApplicationContext();
    }

    private static Context appContext()
    {
        return appContext != null ? appContext : ActivityThread.currentApplication();
    }

    public static int dpToPx(Context context, float dp)
    {
        return Math.round(dpToPxFloat(context, dp));
    }

    public static float dpToPxFloat(Context context, float dp)
    {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static float pxToSp(Context context, float px)
    {
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }

    public static int getDimensionPixelSize(Context context, int dimenRes)
    {
        return context.getResources().getDimensionPixelSize(dimenRes);
    }

    public static int getScreenHeight()
    {
        return appContext().getResources().getDisplayMetrics().heightPixels;
    }

    public static boolean isRtl()
    {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * The count of selected apps is added to the button label only in left-to-right layouts.
     */
    public static boolean useLocalizedCountFormat()
    {
        return !isRtl();
    }

    public static String getAdvertisingId(Context context)
    {
        return DeviceUtils.getAdvertisingId(context);
    }

    public static String getAndroidId(Context context)
    {
        return DeviceUtils.getAndroidId(context);
    }

    public static String getSignatureMd5(Context context)
    {
        return DeviceUtils.getSignatureMd5(context);
    }

    /**
     * The phone's device id; null when the app may not read it.
     */
    @SuppressWarnings("deprecation")
    public static String getDeviceId(Context context)
    {
        try
        {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager == null ? null : telephonyManager.getDeviceId();
        }
        catch (SecurityException e)
        {
            return null;
        }
    }

    public static Pair2<Double, Double> getLastLocation(Context context)
    {
        ValuePair<Double, Double> location = DeviceUtils.getLocation(context);
        return location == null ? null : new Pair2<>(location.first, location.second);
    }

    /**
     * Whether the attribution SDK may collect the device's ids: only before Android 10, which
     * keeps them from apps.
     */
    public static boolean getTrackingOption(Context context)
    {
        return Build.VERSION.SDK_INT < 29;
    }

    public static boolean[] checkAccountTypes(Context context, String[] accountTypes)
    {
        return DeviceUtils.getLoginStates(context, accountTypes);
    }

    public static boolean[] hasAccounts(Context context, String[] accountTypes)
    {
        return DeviceUtils.getLoginStates(context, accountTypes);
    }

    public static boolean[] hasCloneAccounts(Context context, int user, String[] accountTypes)
    {
        return DeviceUtils.getLoginStatesInSpace(context, user, accountTypes);
    }

    /**
     * Whether the 64-bit companion package, which runs the apps this one can't, is installed.
     */
    public static boolean hasAlternate(Context context)
    {
        return isPackageInstalled(context, context.getPackageName() + ".arm64");
    }

    /**
     * True unless a newer version of this app than the installed one is known (from the last
     * upgrade check, key "self_update_info").
     */
    public static boolean isUpdate()
    {
        UpdateInfo updateInfo = UpdateInfo.parseJsonString(ConfigPreferences.getInstance().getString("self_update_info"));
        if (updateInfo == null || updateInfo.getServerInfo() == null)
        {
            return true;
        }
        Context context = appContext();
        try
        {
            int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            return updateInfo.getServerInfo().getVersionCode() <= installed;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return true;
        }
    }

    public static boolean hasPackage(String packageName)
    {
        return isPackageInstalled(appContext(), packageName);
    }

    public static boolean isPackageInstalled(Context context, String packageName)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(packageName, 0) != null;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    public static boolean isPackageInstalled(Context context, AppInstallInfo installInfo)
    {
        return isPackageInstalled(context, installInfo.getPackageName());
    }

    public static boolean isPokemonMenuEnabled()
    {
        return hasPackage("com.nianticlabs.pokemongo");
    }

    /**
     * Starts the device's own copy of the package.
     */
    public static void launchApp(Context context, String packageName)
    {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null)
        {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public static boolean is64BitDevice()
    {
        return Build.SUPPORTED_64_BIT_ABIS.length > 0;
    }

    public static boolean isDebugBuild()
    {
        return (appContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * The browser process keeps its settings in FeatureFlags; the others in ConfigPreferences.
     */
    public static boolean useFeatureFlagsStore()
    {
        String processName = ActivityThread.currentProcessName();
        return processName != null && processName.endsWith(":browser");
    }

    /**
     * The build number of a version name, its last dot-separated part: "3.1.7070" gives 7070.
     */
    public static int parseVersionCode(String versionName)
    {
        return Integer.parseInt(versionName.substring(versionName.lastIndexOf('.') + 1));
    }

    private static NetworkInfo activeNetwork(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context)
    {
        NetworkInfo networkInfo = activeNetwork(context);
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isWifiConnected(Context context)
    {
        NetworkInfo networkInfo = activeNetwork(context);
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileConnected(Context context)
    {
        NetworkInfo networkInfo = activeNetwork(context);
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * A mobile connection through a WAP access point (its name holds "wap"), which needs the
     * operator's proxy.
     */
    public static boolean isWapNetwork(Context context)
    {
        NetworkInfo networkInfo = activeNetwork(context);
        String extra = networkInfo == null ? null : networkInfo.getExtraInfo();
        return isMobileConnected(context) && extra != null && extra.toLowerCase(Locale.US).contains("wap");
    }
}
