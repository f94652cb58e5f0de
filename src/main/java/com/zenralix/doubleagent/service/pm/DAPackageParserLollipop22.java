/*
 * Parses one APK with the reflected PackageParser for API 22 and produces public package and
 * component info from it. init builds an argument-less parser and parses the file with only the
 * parse flags. It then creates a default PackageUserState and the current user id before the base
 * init runs. Both values are fixed for the instance and passed to every generator, so all results
 * describe one user.
 */
package com.zenralix.doubleagent.service.pm;

import Reflection.android.content.pm.PackageParserLollipop22;
import Reflection.android.content.pm.PackageUserState;
import Reflection.android.os.UserHandle;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;

public class DAPackageParserLollipop22 extends DAPackageParser {
	/**
	 * Set once in init from the process uid; every component generator passes it through.
	 */
	int userId;
	/**
	 * One default user-state object, reused by every generator call rather than created per call.
	 */
	Object mDefaultPackageUserState;

	public DAPackageParserLollipop22(String apkPath, int flags, int parseFlags) {
		super(apkPath, flags, parseFlags);
	}

	@Override
	protected void init(int flags, int parseFlags) {
		mParser = PackageParserLollipop22.ctor.newInstance();
		mPackage = PackageParserLollipop22.parsePackage.invoke(mParser, mApkFile, parseFlags);
		mDefaultPackageUserState = PackageUserState.ctor.newInstance();
		userId = UserHandle.getUserId.invoke(android.os.Process.myUid()).intValue();
		super.init(flags, parseFlags);
	}


	@Override
	public void collectCertificates(int flags) {
		PackageParserLollipop22.collectCertificates.invoke(mParser, mPackage, flags);
	}

	@Override
	protected PackageInfo generatePackageInfoInner(int flags) {
		// Both timestamps use the file's last-modified time, and null comes before the shared user
		// state.
		return PackageParserLollipop22.generatePackageInfo.invoke(mPackage, hostGids, flags, mApkFile.lastModified(), mApkFile.lastModified(), null, mDefaultPackageUserState);
	}

	@Override
	protected ApplicationInfo generateApplicationInfoInner(int flags) {
		return PackageParserLollipop22.generateApplicationInfo.invoke(mPackage, flags, mDefaultPackageUserState);

	}

	@Override
	protected ActivityInfo generateActivityInfoInner(Object activity, int flags) {
		return PackageParserLollipop22.generateActivityInfo.invoke(activity, flags, mDefaultPackageUserState, userId);
	}

	@Override
	protected ActivityInfo generateReceiverInfoInner(Object receiver, int flags) {
		// Receivers go through generateActivityInfo, since a receiver is described by
		// ActivityInfo.
		return PackageParserLollipop22.generateActivityInfo.invoke(receiver, flags, mDefaultPackageUserState, userId);
	}

	@Override
	protected ServiceInfo generateServiceInfoInner(Object service, int flags) {
		return PackageParserLollipop22.generateServiceInfo.invoke(service, flags, mDefaultPackageUserState, userId);
	}

	@Override
	protected ProviderInfo generateProviderInfoInner(Object provider, int flags) {
		return PackageParserLollipop22.generateProviderInfo.invoke(provider, flags, mDefaultPackageUserState, userId);
	}
}
