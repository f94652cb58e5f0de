package com.zenralix.mdremote.service;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.zenralix.doubleagent.service.DAActivityManager;
import com.zenralix.mdremote.common.DAServiceList;

public class DAServiceProvider extends ContentProvider {
  private static DAServiceProvider instance;
  private DAServiceList serviceList = null;

  public static DAServiceProvider getInstance() {
    return instance;
  }

  @Override
  public boolean onCreate() {
    instance = this;
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return null;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    if ("get_service".equals(method)) {
      return createServiceBundle();
    } else {
      return null;
    }
  }

  // The service list is built once and then handed out to every caller.
  private synchronized Bundle createServiceBundle() {
    if (serviceList == null) {
      UserGate.awaitReady();
      serviceList = new DAServiceList();
      DAActivityManager activityManager = DAActivityManager.getInstance(getContext());
      serviceList.activityManager = new ActivityManagerStub(activityManager);
      serviceList.accountManager = AccountManagerStub.getInstance(activityManager.getAccountManager());
      serviceList.badgeManager = new BadgeStub(activityManager.getDABadgeManager());
      serviceList.downloadManager = new DownloadServiceStub(activityManager.getDownLoadManager());
      serviceList.logManager = new LogServiceStub(getContext(), activityManager.getLogManager());
      serviceList.parserCacheManager = new ParserCacheStub(
          activityManager.getPackageManager().getDAPackageParserCacheManager());
      serviceList.installerObserver = new PackageInstallerServiceStub();
      serviceList.packageManager = new PackageManagerStub(activityManager.getPackageManager());
      serviceList.notificationManager = new NotificationServiceStub(activityManager.getNotificationManager());
      serviceList.otherObserverManager = new BadgeServiceStub(activityManager.getDAOtherObserverManager());
      serviceList.contentService = new ContentServiceStub(activityManager.getContentService());
      serviceList.appLaunchInfo = new AppLaunchStub(getContext());
      serviceList.themeManager = new ThemeManagerStub(activityManager.getThemeManager());
    }

    Bundle result = new Bundle();
    result.putParcelable("get_service", serviceList);
    return result;
  }
}
