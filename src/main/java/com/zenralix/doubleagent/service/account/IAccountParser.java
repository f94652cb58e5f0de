/*
 * Declares the two lookups needed to read an account authenticator's data: getting an
 * application's Resources, and opening a service's named XML meta-data, both of which may throw
 * NameNotFoundException.
 */
package com.zenralix.doubleagent.service.account;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

/**
 * <p>
 * Description: 账户解析器
 */

public interface IAccountParser {
    Resources getResourcesForApplication(Context context, ApplicationInfo info) throws PackageManager.NameNotFoundException;

    /**
     * 加载账户XML数据
     */
    XmlResourceParser loadXmlMetaData(Context context, ServiceInfo si, String name) throws PackageManager.NameNotFoundException;
}
