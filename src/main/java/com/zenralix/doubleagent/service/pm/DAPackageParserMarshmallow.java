/*
 * Parses one APK with the reflected Marshmallow PackageParser and turns it into public package and
 * component info. init builds an argument-less parser and parses the file with only the parse
 * flags. It then creates one default PackageUserState and the current user id, and calls the base
 * init last. Every generator shares that state, and the component generators also pass userId.
 */
package com.zenralix.doubleagent.service.pm;

import Reflection.android.content.pm.PackageParserMarshmallow;
import Reflection.android.content.pm.PackageUserState;
import Reflection.android.os.UserHandle;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;

public class DAPackageParserMarshmallow extends DAPackageParser {
	/**
	 * Set once in init. The Nougat subclass also reads it when it adjusts flags.
	 */
	int userId;
	Object mDefaultPackageUserState;

	public DAPackageParserMarshmallow(String apkPath, int flags, int parseFlags) {
		super(apkPath, flags, parseFlags);
	}

	@Override
	protected void init(int flags, int parseFlags) {
		mParser = PackageParserMarshmallow.ctor.newInstance();
		mPackage = PackageParserMarshmallow.parsePackage.invoke(mParser, mApkFile, parseFlags);
		mDefaultPackageUserState = PackageUserState.ctor.newInstance();
		// UserHandle.getUserId keeps the user part of the process uid; for example, 1010123 gives
		// 10.
		userId = UserHandle.getUserId.invoke(android.os.Process.myUid()).intValue();
		super.init(flags, parseFlags);
	}


	@Override
	public void collectCertificates(int flags) {
		PackageParserMarshmallow.collectCertificates.invoke(mParser, mPackage, flags);
	}

	@Override
	protected PackageInfo generatePackageInfoInner(int flags) {
		// Both timestamps take the file's last-modified time, and null comes before the shared
		// user state.
		return PackageParserMarshmallow.generatePackageInfo.invoke(mPackage, hostGids, flags, mApkFile.lastModified(), mApkFile.lastModified(), null, mDefaultPackageUserState);
	}

	@Override
	protected ApplicationInfo generateApplicationInfoInner(int flags) {
		return PackageParserMarshmallow.generateApplicationInfo.invoke(mPackage, flags, mDefaultPackageUserState);

	}

	@Override
	protected ActivityInfo generateActivityInfoInner(Object activity, int flags) {
		return PackageParserMarshmallow.generateActivityInfo.invoke(activity, flags, mDefaultPackageUserState, userId);
	}

	@Override
	protected ActivityInfo generateReceiverInfoInner(Object receiver, int flags) {
		// Receivers reuse generateActivityInfo because the platform represents them as
		// ActivityInfo.
		return PackageParserMarshmallow.generateActivityInfo.invoke(receiver, flags, mDefaultPackageUserState, userId);
	}

	@Override
	protected ServiceInfo generateServiceInfoInner(Object service, int flags) {
		return PackageParserMarshmallow.generateServiceInfo.invoke(service, flags, mDefaultPackageUserState, userId);
	}

	@Override
	protected ProviderInfo generateProviderInfoInner(Object provider, int flags) {
		return PackageParserMarshmallow.generateProviderInfo.invoke(provider, flags, mDefaultPackageUserState, userId);
	}
}
