/*
 * Parses one APK with the reflected JellyBean PackageParser signatures and converts the result
 * into public info objects. init parses the APK, stores the current user id in uid, then calls the
 * base init last, so uid is set before anything that follows. Each component generator passes uid
 * as its last argument, after the fixed false and 1 arguments shown.
 */
package com.zenralix.doubleagent.service.pm;

import Reflection.android.content.pm.PackageParserJellyBean;
import Reflection.android.os.UserId;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.util.DisplayMetrics;

public class DAPackageParserJellyBean extends DAPackageParser {
	/**
	 * Holds the value returned by UserId.myUserId, not a process uid. It is set once in init.
	 */
	int uid;
	protected DAPackageParserJellyBean(String apkPath, int flags, int parseFlags) {
		super(apkPath, flags, parseFlags);
	}

	@Override
	protected void init(int flags, int parseFlags) {
		mParser = PackageParserJellyBean.ctor.newInstance(mApkFile.getAbsolutePath());
		mPackage = PackageParserJellyBean.parsePackage.invoke(mParser, mApkFile,null,new DisplayMetrics(),parseFlags);
		// Read before super.init, which is the last step of init.
		uid = UserId.myUserId.invoke().intValue();
		super.init(flags, parseFlags);
	}

	@Override
	public void collectCertificates(int flags) {
		PackageParserJellyBean.collectCertificates.invoke(mParser, mPackage, flags);
	}

	@Override
	protected PackageInfo generatePackageInfoInner(int flags) {
		// Both timestamps take the file's last-modified time, and the trailing argument is null.
		return PackageParserJellyBean.generatePackageInfo.invoke(mPackage, hostGids, flags, mApkFile.lastModified(), mApkFile.lastModified(), null);
	}

	@Override
	protected ApplicationInfo generateApplicationInfoInner(int flags) {
		return PackageParserJellyBean.generateApplicationInfo.invoke(mPackage, flags,false,1);

	}

	@Override
	protected ActivityInfo generateActivityInfoInner(Object activity,int flags) {
		return PackageParserJellyBean.generateActivityInfo.invoke(activity, flags,false,1,uid);
	}
	
	@Override
	protected ActivityInfo generateReceiverInfoInner(Object receiver,int flags) {
		// Receivers reuse generateActivityInfo, since a receiver is described by ActivityInfo.
		return PackageParserJellyBean.generateActivityInfo.invoke(receiver, flags,false,1,uid);
	}

	@Override
	protected ServiceInfo generateServiceInfoInner(Object service,int flags) {
		return PackageParserJellyBean.generateServiceInfo.invoke(service, flags,false,1,uid);
	}

	@Override
	protected ProviderInfo generateProviderInfoInner(Object provider,int flags) {
		return PackageParserJellyBean.generateProviderInfo.invoke(provider, flags,false,1,uid);
	}
	
}
