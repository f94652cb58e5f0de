package com.zenralix.mdremote.common;

import android.content.pm.ApplicationInfo;
import com.zenralix.mdremote.common.ParserObject;

interface IParserCache {
    ParserObject parsePackageInfo(String packageName, in ApplicationInfo applicationInfo, int flags, int userId);
}
