/*
 * Supplies the account parser's two lookups straight from the package manager: XML meta-data comes
 * from the service info's own loadXmlMetaData, and resources come from getResourcesForApplication.
 */
package com.zenralix.doubleagent.service.account;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

public class IAccountParserHost implements IAccountParser {
    @Override
    public XmlResourceParser loadXmlMetaData(Context context, ServiceInfo serviceInfo, String name) {
        return serviceInfo.loadXmlMetaData(context.getPackageManager(), name);
    }

    @Override
    public Resources getResourcesForApplication(Context context, ApplicationInfo applicationInfo) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getResourcesForApplication(applicationInfo);
    }
}
