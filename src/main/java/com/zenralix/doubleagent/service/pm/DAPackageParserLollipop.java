/*
 * Parses one APK with the reflected Lollipop PackageParser and converts it into public info
 * objects. Unlike the older variants, the parser is built with no arguments, and parsePackage
 * takes only the file and the parse flags. Before calling the base init, init also creates one
 * default PackageUserState and the current user id. Every generator reuses that state, and the
 * component generators also pass userId.
 */
package com.zenralix.doubleagent.service.pm;

import Reflection.android.content.pm.PackageParserLollipop;
import Reflection.android.content.pm.PackageUserState;
import Reflection.android.os.UserHandle;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;

public class DAPackageParserLollipop extends DAPackageParser {
	int userId;
	Object mDefaultPackageUserState;

	public DAPackageParserLollipop(String apkPath, int flags, int parseFlags) {
		super(apkPath, flags, parseFlags);
	}


	@Override
	protected void init(int flags, int parseFlags) {
		// No path or DisplayMetrics is passed here; the file alone reaches parsePackage.
		mParser = PackageParserLollipop.ctor.newInstance();
		mPackage = PackageParserLollipop.parsePackage.invoke(mParser, mApkFile, parseFlags);
		mDefaultPackageUserState = PackageUserState.ctor.newInstance();
		// The process uid is reduced to its user id; for example, 1010123 becomes 10.
		userId = UserHandle.getUserId.invoke(android.os.Process.myUid()).intValue();
		super.init(flags, parseFlags);
	}

	@Override
	public void collectCertificates(int flags) {
		PackageParserLollipop.collectCertificates.invoke(mParser, mPackage, flags);
	}

	@Override
	protected PackageInfo generatePackageInfoInner(int flags) {
		// The last-modified time fills both timestamps, and the null argument comes before the
		// shared user state.
		return PackageParserLollipop.generatePackageInfo.invoke(mPackage, hostGids, flags, mApkFile.lastModified(), mApkFile.lastModified(), null, mDefaultPackageUserState);
	}

	@Override
	protected ApplicationInfo generateApplicationInfoInner(int flags) {
		return PackageParserLollipop.generateApplicationInfo.invoke(mPackage, flags, mDefaultPackageUserState);

	}

	@Override
	protected ActivityInfo generateActivityInfoInner(Object activity, int flags) {
		return PackageParserLollipop.generateActivityInfo.invoke(activity, flags, mDefaultPackageUserState, userId);
	}

	@Override
	protected ActivityInfo generateReceiverInfoInner(Object receiver, int flags) {
		// Receivers use generateActivityInfo because the platform represents a receiver as
		// ActivityInfo.
		return PackageParserLollipop.generateActivityInfo.invoke(receiver, flags, mDefaultPackageUserState, userId);
	}

	@Override
	protected ServiceInfo generateServiceInfoInner(Object service, int flags) {
		return PackageParserLollipop.generateServiceInfo.invoke(service, flags, mDefaultPackageUserState, userId);
	}

	@Override
	protected ProviderInfo generateProviderInfoInner(Object provider, int flags) {
		return PackageParserLollipop.generateProviderInfo.invoke(provider, flags, mDefaultPackageUserState, userId);
	}
}
