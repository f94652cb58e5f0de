/*
 * Keeps three string sets in ConfigPreferences: "installed_not_open_app", "offer_apps", and
 * "offer_app_des_list", whose entries are a package name with its description appended. Every
 * method reads a set, changes it and writes it back with putStringSet2. The singleton holds no
 * state of its own, and all the logic is in static methods.
 */
package com.zenralix.parallel.utility;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public final class OfferAppsStore
{
    private static OfferAppsStore instance;
    
    static
    {
        OfferAppsStore.instance = new OfferAppsStore();
    }
    
    private OfferAppsStore()
    {
    }
    
    public synchronized static OfferAppsStore getInstance()
    {
        return instance;
    }
    
    /**
     * Returns true when no set is stored or pkg is absent from it, and false only when pkg is
     * listed.
     */
    public static boolean isInstalledNotOpened(String pkg)
    {
        Set<String> installedNotOpenedSet = ConfigPreferences.getInstance().getStringSetWithDefault("installed_not_open_app");
        return installedNotOpenedSet == null || !installedNotOpenedSet.contains(pkg);
    }
    
    /**
     * False for a null or empty pkg or when no set is stored.
     */
    public static boolean isOfferApp(String pkg)
    {
        Set<String> offerAppsSet = ConfigPreferences.getInstance().getStringSetWithDefault("offer_apps");
        return offerAppsSet != null && !TextUtils.isEmpty(pkg) && offerAppsSet.contains(pkg);
    }
    
    /**
     * Writes back only when pkg was actually removed.
     */
    public static void removeInstalledNotOpened(String pkg)
    {
        Set<String> installedNotOpenedSet = ConfigPreferences.getInstance().getStringSetWithDefault("installed_not_open_app");
        if(installedNotOpenedSet != null && installedNotOpenedSet.contains(pkg))
        {
            installedNotOpenedSet.remove(pkg);
            ConfigPreferences.getInstance().putStringSet2("installed_not_open_app", installedNotOpenedSet);
        }
    }
    
    public static void removeOfferApp(String pkg)
    {
        Set<String> offerAppsSet = ConfigPreferences.getInstance().getStringSetWithDefault("offer_apps");
        if(offerAppsSet != null && offerAppsSet.contains(pkg))
        {
            offerAppsSet.remove(pkg);
            ConfigPreferences.getInstance().putStringSet2("offer_apps", offerAppsSet);
        }
    }
    
    /**
     * Starts a new TreeSet when none is stored, and writes only when pkg is new.
     */
    public static void addInstalledNotOpened(String pkg)
    {
        Set<String> installedNotOpenedSet = ConfigPreferences.getInstance().getStringSetWithDefault("installed_not_open_app");
        if(installedNotOpenedSet == null)
        {
            installedNotOpenedSet = new TreeSet<>();
        }
        if(!installedNotOpenedSet.contains(pkg))
        {
            installedNotOpenedSet.add(pkg);
            ConfigPreferences.getInstance().putStringSet2("installed_not_open_app", installedNotOpenedSet);
        }
    }
    
    /**
     * Always writes the set back, even when pkgSet adds nothing new; pkgSet must not be null.
     */
    public static void addAllInstalledNotOpened(Set<String> pkgSet)
    {
        Set<String> installedNotOpenedSet = ConfigPreferences.getInstance().getStringSetWithDefault("installed_not_open_app");
        if(installedNotOpenedSet == null)
        {
            installedNotOpenedSet = new TreeSet<>();
        }
        installedNotOpenedSet.addAll(pkgSet);
        ConfigPreferences.getInstance().putStringSet2("installed_not_open_app", installedNotOpenedSet);
    }
    
    /**
     * Adds pkg to "offer_apps" when it is new. If packAndDes is non-empty, it also stores the two
     * strings joined, so "com.a" with "|Great app" is saved as "com.a|Great app".
     */
    public static void addOfferApp(String pkg,String packAndDes)
    {
        Set<String> offerAppsSet = ConfigPreferences.getInstance().getStringSetWithDefault("offer_apps");
        if(offerAppsSet == null)
        {
            offerAppsSet = new HashSet<>();
        }
        if(!offerAppsSet.contains(pkg))
        {
            offerAppsSet.add(pkg);
            ConfigPreferences.getInstance().putStringSet2("offer_apps", offerAppsSet);
        }
        if(!TextUtils.isEmpty(packAndDes))
        {
            Set<String> offerAppDesList = ConfigPreferences.getInstance().getStringSetWithDefault("offer_app_des_list");
            if(offerAppDesList == null)
            {
                offerAppDesList = new TreeSet<>();
            }
            // Earlier entries for the same pkg are kept, so one package can end up with several
            // descriptions.
            offerAppDesList.add(pkg + packAndDes);
            ConfigPreferences.getInstance().putStringSet2("offer_app_des_list", offerAppDesList);
        }
    }
    
    /**
     * Takes the first entry, in set order, that contains pkg anywhere, and removes every
     * occurrence of pkg from it; "com.a|Great app" gives "|Great app". Because the match uses
     * contains, "com.a" also matches an entry starting with "com.ab". Returns "" when nothing
     * matches.
     */
    public static String getOfferAppDescription(String pkg)
    {
        Set<String> offerAppDesList = ConfigPreferences.getInstance().getStringSetWithDefault("offer_app_des_list");
        if(offerAppDesList != null)
        {
            for(String item : offerAppDesList)
            {
                if(item.contains(pkg))
                {
                    return item.replace(pkg, "");
                }
            }
        }
        return "";
    }
    
    /**
     * Removes at most one entry containing pkg. The break right after the removal ends the
     * iteration before it can continue over the changed set. The set is written back even when
     * nothing matched.
     */
    public static void removeOfferAppDescription(String pkg)
    {
        Set<String> offerAppDesList = ConfigPreferences.getInstance().getStringSetWithDefault("offer_app_des_list");
        if(offerAppDesList != null)
        {
            for(String item : offerAppDesList)
            {
                if(item.contains(pkg))
                {
                    offerAppDesList.remove(item);
                    break;
                }
            }
            ConfigPreferences.getInstance().putStringSet2("offer_app_des_list", offerAppDesList);
        }
    }
}
