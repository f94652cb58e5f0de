package com.zenralix.parallel.utility;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * The runtime permissions the app asks for before it runs clones, since a clone can only use what
 * the app holds. They come in groups; each group is shown by its first permission (the one the
 * permission screens have a title and icon for).
 */
public final class PermissionUtils
{
    private static final String[][] GROUPS = {
            {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
            {Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE},
            {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
            {Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS},
            {Manifest.permission.CAMERA},
            {Manifest.permission.RECORD_AUDIO},
            {Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS},
            {Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR},
            {Manifest.permission.BODY_SENSORS},
    };

    public static final String[] allPermissions = flatten();

    private static String[] flatten()
    {
        List<String> all = new ArrayList<>();
        for (String[] group : GROUPS)
        {
            for (String permission : group)
            {
                all.add(permission);
            }
        }
        return all.toArray(new String[0]);
    }

    public static boolean hasPermissions(Context context, String[] permissions)
    {
        if (Build.VERSION.SDK_INT < 23)
        {
            return true;
        }
        for (String permission : permissions)
        {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }
        return true;
    }

    public static boolean hasAllPermissions(Context context, String[] permissions)
    {
        return hasPermissions(context, permissions);
    }

    /**
     * The permissions of allPermissions not granted; null when all are (or before Android 6).
     */
    public static ArrayList<String> getDeniedPermissions(Context context)
    {
        if (Build.VERSION.SDK_INT < 23)
        {
            return null;
        }
        ArrayList<String> denied = new ArrayList<>();
        for (String permission : allPermissions)
        {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
            {
                denied.add(permission);
            }
        }
        return denied.isEmpty() ? null : denied;
    }

    /**
     * Each permission replaced by the first of its group, each group once, in the order met;
     * permissions of no group are dropped.
     */
    public static List<String> filterOnePerGroup(List<String> permissions)
    {
        List<String> result = new ArrayList<>();
        for (String permission : permissions)
        {
            for (String[] group : GROUPS)
            {
                for (String member : group)
                {
                    if (member.equals(permission) && !result.contains(group[0]))
                    {
                        result.add(group[0]);
                    }
                }
            }
        }
        return result;
    }
}
