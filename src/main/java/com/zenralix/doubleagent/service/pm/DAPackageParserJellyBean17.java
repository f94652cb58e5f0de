/*
 * Parses an APK through the reflected PackageParser signatures for this platform level and
 * converts the result into public info objects. Before the base init runs, init creates the parser
 * from the APK path, parses the file with a fresh DisplayMetrics, builds one default
 * PackageUserState and derives the user id. The same user-state object goes to every generator,
 * and the component generators also take userId, so every result reflects one default per-user
 * state.
 */
package com.zenralix.doubleagent.service.pm;

import Reflection.android.content.pm.PackageParserJellyBean17;
import Reflection.android.content.pm.PackageUserState;
import Reflection.android.os.UserHandle;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.util.DisplayMetrics;

public class DAPackageParserJellyBean17 extends DAPackageParser {
	int userId;
	/**
	 * Created once in init and shared by all generator calls, rather than built anew for each
	 * call.
	 */
	Object mDefaultPackageUserState;

	protected DAPackageParserJellyBean17(String apkPath, int flags, int parseFlags) {
		super(apkPath, flags, parseFlags);
	}

	@Override
	protected void init(int flags, int parseFlags) {
		mParser = PackageParserJellyBean17.ctor.newInstance(mApkFile.getAbsolutePath());
		mPackage = PackageParserJellyBean17.parsePackage.invoke(mParser, mApkFile, null, new DisplayMetrics(), parseFlags);
		mDefaultPackageUserState = PackageUserState.ctor.newInstance();
		// UserHandle.getUserId maps the process uid to its user id. For example, a uid of 1010123
		// gives user 10, because each user owns a block of 100000 uids.
		userId = UserHandle.getUserId.invoke(android.os.Process.myUid()).intValue();
		super.init(flags, parseFlags);
	}


	@Override
	public void collectCertificates(int flags) {
		PackageParserJellyBean17.collectCertificates.invoke(mParser, mPackage, flags);
	}

	@Override
	protected PackageInfo generatePackageInfoInner(int flags) {
		// Both timestamp arguments take the file's last-modified time, and null sits before the
		// shared user state.
		return PackageParserJellyBean17.generatePackageInfo.invoke(mPackage, hostGids, flags, mApkFile.lastModified(), mApkFile.lastModified(), null, mDefaultPackageUserState);
	}

	@Override
	protected ApplicationInfo generateApplicationInfoInner(int flags) {
		return PackageParserJellyBean17.generateApplicationInfo.invoke(mPackage, flags, mDefaultPackageUserState);

	}

	@Override
	protected ActivityInfo generateActivityInfoInner(Object activity, int flags) {
		return PackageParserJellyBean17.generateActivityInfo.invoke(activity, flags, mDefaultPackageUserState, userId);
	}

	@Override
	protected ActivityInfo generateReceiverInfoInner(Object receiver, int flags) {
		// Receivers use generateActivityInfo because the platform stores them as ActivityInfo.
		return PackageParserJellyBean17.generateActivityInfo.invoke(receiver, flags, mDefaultPackageUserState, userId);
	}

	@Override
	protected ServiceInfo generateServiceInfoInner(Object service, int flags) {
		return PackageParserJellyBean17.generateServiceInfo.invoke(service, flags, mDefaultPackageUserState, userId);
	}

	@Override
	protected ProviderInfo generateProviderInfoInner(Object provider, int flags) {
		return PackageParserJellyBean17.generateProviderInfo.invoke(provider, flags, mDefaultPackageUserState, userId);
	}
}
