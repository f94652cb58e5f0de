/*
 * Resolves an account service's XML meta-data by hand: the resource id stored under the given key
 * in the service's meta-data bundle is opened from the owning application's resources.
 */
package com.zenralix.doubleagent.service.account;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

public class IAccountParserPlugin implements IAccountParser {
    @Override
    public XmlResourceParser loadXmlMetaData(Context context, ServiceInfo serviceInfo, String name) throws PackageManager.NameNotFoundException {
        // A missing bundle, or a key that is absent or maps to 0 (getInt's default), returns null
        // instead of opening a resource.
        if (serviceInfo.metaData != null) {
            int resId = serviceInfo.metaData.getInt(name);
            if (resId != 0) {
                Resources resources = getResourcesForApplication(context, serviceInfo.applicationInfo);
                return resources.getXml(resId);
            }
        }
        return null;
    }

    @Override
    public Resources getResourcesForApplication(Context context, ApplicationInfo applicationInfo) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getResourcesForApplication(applicationInfo);
    }
}
