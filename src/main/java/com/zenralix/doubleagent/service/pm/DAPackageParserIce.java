/*
 * Parses one APK through the reflected PackageParser for this platform level and turns the parsed
 * package into public PackageInfo, ApplicationInfo, ActivityInfo, ServiceInfo and ProviderInfo
 * objects. init builds the parser from the APK path, parses the file, then hands off to the base
 * init. Every other method reuses the mParser and mPackage that init stored.
 */
package com.zenralix.doubleagent.service.pm;

import Reflection.android.content.pm.PackageParser;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.util.DisplayMetrics;

public class DAPackageParserIce extends DAPackageParser {

	protected DAPackageParserIce(String apkPath, int flags, int parseFlags) {
		super(apkPath, flags, parseFlags);
	}

	@Override
	protected void init(int flags, int parseFlags) {
		// The parser is built from the absolute path, and parsePackage gets a fresh
		// DisplayMetrics; super.init runs only after both fields are assigned.
		mParser = PackageParser.ctor.newInstance(mApkFile.getAbsolutePath());
		mPackage = PackageParser.parsePackage.invoke(mParser, mApkFile, null, new DisplayMetrics(), parseFlags);
		super.init(flags, parseFlags);
	}

	@Override
	public void collectCertificates(int flags) {
		PackageParser.collectCertificates.invoke(mParser, mPackage, flags);
	}

	@Override
	protected PackageInfo generatePackageInfoInner(int flags) {
		// The file's last-modified time fills both timestamp arguments.
		return PackageParser.generatePackageInfo.invoke(mPackage, hostGids, flags, mApkFile.lastModified(), mApkFile.lastModified());
	}

	@Override
	protected ApplicationInfo generateApplicationInfoInner(int flags) {
		return PackageParser.generateApplicationInfo.invoke(mPackage, flags);

	}

	@Override
	protected ActivityInfo generateActivityInfoInner(Object activity, int flags) {
		return PackageParser.generateActivityInfo.invoke(activity, flags);
	}

	@Override
	protected ActivityInfo generateReceiverInfoInner(Object receiver, int flags) {
		// Receivers go through generateActivityInfo because the platform describes a receiver with
		// ActivityInfo.
		return PackageParser.generateActivityInfo.invoke(receiver, flags);
	}

	@Override
	protected ServiceInfo generateServiceInfoInner(Object service, int flags) {
		return PackageParser.generateServiceInfo.invoke(service, flags);
	}

	@Override
	protected ProviderInfo generateProviderInfoInner(Object provider, int flags) {
		return PackageParser.generateProviderInfo.invoke(provider, flags);
	}

}
