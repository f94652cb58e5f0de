/*
 * Exposes DAPackageParserCacheManager over the IParserCache binder interface, passing each parse
 * request to the manager given at construction and returning its ParserObject.
 */
package com.zenralix.mdremote.service;

import android.content.pm.ApplicationInfo;

import com.zenralix.doubleagent.service.parser.DAPackageParserCacheManager;
import com.zenralix.mdremote.common.ParserObject;
import com.zenralix.mdremote.common.IParserCache;

final class ParserCacheStub extends IParserCache.Stub {

	@Override
	public ParserObject parsePackageInfo(String packageName, ApplicationInfo applicationInfo, int flags, int userId) {
		return parserCacheManager.parsePackageInfo(packageName, applicationInfo, flags, flags);
	}

	/**
	 * Assigned only by the package-private constructor.
	 */
	private DAPackageParserCacheManager parserCacheManager;

	ParserCacheStub(DAPackageParserCacheManager parserCacheManager) {
		this.parserCacheManager = parserCacheManager;
	}


}
