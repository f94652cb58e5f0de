package com.zenralix.doubleagent.service.pm;

import Reflection.android.content.pm.PackageParser;
import Reflection.android.content.pm.PackageParserTiramisu;
import Reflection.android.content.pm.pkg.FrameworkPackageUserState;
import Reflection.android.os.UserHandle;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;

/**
 * The API 33 layout: per-user state is the framework's default FrameworkPackageUserState,
 * certificates are collected by a static call, and signatures live in the package's signing
 * details. Package info matches both direct-boot aware and unaware components, as on Nougat.
 */
public class DAPackageParserTiramisu extends DAPackageParser {
	int userId;
	Object mDefaultPackageUserState;

	public DAPackageParserTiramisu(String apkPath, int flags, int parseFlags) {
		super(apkPath, flags, parseFlags);
	}

	@Override
	protected void init(int flags, int parseFlags) {
		mParser = PackageParserTiramisu.ctor.newInstance();
		mPackage = PackageParserTiramisu.parsePackage.invoke(mParser, mApkFile, parseFlags);
		mDefaultPackageUserState = FrameworkPackageUserState.DEFAULT.get();
		userId = UserHandle.getUserId.invoke(android.os.Process.myUid()).intValue();
		super.init(flags, parseFlags);
	}

	/**
	 * The certificates are always verified; the flags only meant something to the older layouts.
	 */
	@Override
	public void collectCertificates(int flags) {
		PackageParserTiramisu.collectCertificates.invoke(mPackage, false);
	}

	/**
	 * Signatures saved before the install: the scheme that made them is unknown (0).
	 */
	@Override
	public void setSignature(Signature[] sig) {
		PackageParser.Package.mSigningDetails.set(mPackage, PackageParser.SigningDetails.ctor.newInstance(sig, 0));
	}

	@Override
	protected PackageInfo generatePackageInfoInner(int flags) {
		return PackageParserTiramisu.generatePackageInfo.invoke(mPackage, hostGids, (flags & 786432) == 0 ? flags | 786432 : flags, mApkFile.lastModified(), mApkFile.lastModified(), null, mDefaultPackageUserState);
	}

	@Override
	protected ApplicationInfo generateApplicationInfoInner(int flags) {
		return PackageParserTiramisu.generateApplicationInfo.invoke(mPackage, flags, mDefaultPackageUserState);
	}

	@Override
	protected ActivityInfo generateActivityInfoInner(Object activity, int flags) {
		return PackageParserTiramisu.generateActivityInfo.invoke(activity, flags, mDefaultPackageUserState, userId);
	}

	@Override
	protected ActivityInfo generateReceiverInfoInner(Object receiver, int flags) {
		return PackageParserTiramisu.generateActivityInfo.invoke(receiver, flags, mDefaultPackageUserState, userId);
	}

	@Override
	protected ServiceInfo generateServiceInfoInner(Object service, int flags) {
		return PackageParserTiramisu.generateServiceInfo.invoke(service, flags, mDefaultPackageUserState, userId);
	}

	@Override
	protected ProviderInfo generateProviderInfoInner(Object provider, int flags) {
		return PackageParserTiramisu.generateProviderInfo.invoke(provider, flags, mDefaultPackageUserState, userId);
	}
}
