package com.zenralix.parallel.utility;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.WebSettings;

import com.zenralix.parallel.AccountHelper;
import com.zenralix.parallel.AdvertisingIdService2;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * What the app reports about the device and about itself to its servers. A value that can't be
 * read is null (or false).
 */
public final class DeviceUtils
{
    private static final Uri FACEBOOK_ATTRIBUTION_URI = Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");

    /**
     * The Google advertising id, asked of Google Play services' identifier service; null on the
     * main thread, where the wait is not allowed, and when the service is missing or slow.
     */
    public static String getAdvertisingId(Context context)
    {
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            return null;
        }
        final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<>(1);
        ServiceConnection connection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                binders.offer(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
            }
        };
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
        try
        {
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
            {
                return null;
            }
            IBinder binder = binders.poll(5, TimeUnit.SECONDS);
            return binder == null ? null : AdvertisingIdService2.Stub.asInterface(binder).getAdvertisingId();
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            try
            {
                context.unbindService(connection);
            }
            catch (Exception ignored)
            {
            }
        }
    }

    public static String getAndroidId(Context context)
    {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getBluetoothMac(Context context)
    {
        return Settings.Secure.getString(context.getContentResolver(), "bluetooth_address");
    }

    /**
     * The first IPv4 address of an interface that is up and not the loopback.
     */
    public static String getClientIp()
    {
        try
        {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                if (!networkInterface.isUp() || networkInterface.isLoopback())
                {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses()))
                {
                    if (address.getAddress().length == 4)
                    {
                        return address.getHostAddress();
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The locale of the app's configuration, e.g. "en_US".
     */
    public static String getConfigLanguage(Context context)
    {
        return context.getResources().getConfiguration().locale.toString();
    }

    /**
     * The SIM's country in upper case, else the default locale's.
     */
    public static String getDeviceCountry(Context context)
    {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = telephonyManager == null ? null : telephonyManager.getSimCountryIso();
        if (TextUtils.isEmpty(country))
        {
            country = Locale.getDefault().getCountry();
        }
        return country == null ? null : country.toUpperCase(Locale.US);
    }

    /**
     * The attribution id the Facebook app gives other apps; null without the Facebook app.
     */
    public static String getFacebookAttributionId(Context context)
    {
        try (Cursor cursor = context.getContentResolver().query(FACEBOOK_ATTRIBUTION_URI, new String[]{"aid"}, null, null, null))
        {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * MD5 of the package's apk file.
     */
    public static String getFileMd5(PackageInfo packageInfo)
    {
        return Md5Utils.md5File(new File(packageInfo.applicationInfo.sourceDir));
    }

    /**
     * The last known position (latitude, longitude) of any location provider; null when none is
     * known or the app may not read it.
     */
    public static ValuePair<Double, Double> getLocation(Context context)
    {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null)
        {
            return null;
        }
        try
        {
            for (String provider : locationManager.getProviders(true))
            {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null)
                {
                    return new ValuePair<>(location.getLatitude(), location.getLongitude());
                }
            }
        }
        catch (SecurityException e)
        {
            return null;
        }
        return null;
    }

    /**
     * For each account type, whether the device has an account of it.
     */
    public static boolean[] getLoginStates(Context context, String[] accountTypes)
    {
        boolean[] states = new boolean[accountTypes.length];
        AccountManager accountManager = AccountManager.get(context);
        for (int i = 0; i < accountTypes.length; i++)
        {
            try
            {
                states[i] = accountManager.getAccountsByType(accountTypes[i]).length > 0;
            }
            catch (SecurityException e)
            {
                states[i] = false;
            }
        }
        return states;
    }

    /**
     * For each account type, whether the space's user has an account of it.
     */
    public static boolean[] getLoginStatesInSpace(Context context, int user, String[] accountTypes)
    {
        boolean[] states = new boolean[accountTypes.length];
        AccountHelper accountHelper = AccountHelper.getInstance(context);
        for (int i = 0; i < accountTypes.length; i++)
        {
            Account[] accounts = accountHelper.getAccounts(user, accountTypes[i]);
            states[i] = accounts.length > 0;
        }
        return states;
    }

    /**
     * The hardware address of the named interface as "aa:bb:cc:dd:ee:ff".
     */
    public static String getMacAddress(String interfaceName)
    {
        try
        {
            NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
            byte[] address = networkInterface == null ? null : networkInterface.getHardwareAddress();
            if (address == null)
            {
                return null;
            }
            StringBuilder builder = new StringBuilder();
            for (byte b : address)
            {
                builder.append(builder.length() == 0 ? "" : ":").append(String.format("%02x", b));
            }
            return builder.toString();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * MD5 of the app's first signing certificate.
     */
    @SuppressWarnings("deprecation")
    public static String getSignatureMd5(Context context)
    {
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return packageInfo.signatures == null || packageInfo.signatures.length == 0 ? null : Md5Utils.md5Hex(packageInfo.signatures[0].toByteArray());
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return null;
        }
    }

    public static String getUserAgent(Context context)
    {
        try
        {
            return WebSettings.getDefaultUserAgent(context);
        }
        catch (Exception e)
        {
            return System.getProperty("http.agent");
        }
    }

    /**
     * True when a tunnel interface (tun or ppp) is up.
     */
    public static boolean isVpnConnected()
    {
        try
        {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                String name = networkInterface.getName();
                if (networkInterface.isUp() && (name.startsWith("tun") || name.startsWith("ppp")))
                {
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }
}
