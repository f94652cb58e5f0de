/*
 * Reuses the Marshmallow parsing path and only widens the flags before a PackageInfo is built.
 */
package com.zenralix.doubleagent.service.pm;

import android.annotation.TargetApi;
import android.content.pm.PackageInfo;
import android.os.Build;

public class DAPackageParserNougat extends DAPackageParserMarshmallow {

	public DAPackageParserNougat(String apkPath, int flags, int parseFlags) {
		super(apkPath, flags, parseFlags);
	}

	@Override
	protected PackageInfo generatePackageInfoInner(int flags) {
		return super.generatePackageInfoInner(updateFlags(flags, userId));
	}

    @TargetApi(Build.VERSION_CODES.N)
	private int updateFlags(int flags, int userId) {
		// Without any direct-boot match flag, match both direct-boot aware and unaware components
		if ((flags & 786432) == 0) {
			// For example, flags of 0 become 786432, while flags that already hold any bit of
			// 786432 pass through unchanged.
			flags |= 786432;
		}
		return flags;
	}
}
