package com.zenralix.doubleagent.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.util.SparseArray;

import com.zenralix.doubleagent.client.LocalPackageService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class DABadgeManager implements DAPackageObserver {

	private static final String BADGE_CONFIG = "badgemanager_user.ini";
	private DAActivityManager mDaActivityManager;
	//当前用户的角标
	private Map<String, Integer> mPackageBadgeCount;
	//分用户存储角标
	private SparseArray<Map<String,Integer>> mUserPackageBadgeCount;

	private static String[] mQQlauncherPackageName;
	private PackageManager mPm;

	public DABadgeManager(DAActivityManager daActivityManager) {
		mDaActivityManager = daActivityManager;
		mPackageBadgeCount = new HashMap<String, Integer>();
		mUserPackageBadgeCount = new SparseArray<Map<String, Integer>>();
		mQQlauncherPackageName=new String []{"com.tencent.qlauncher.lite","com.tencent.qlauncher","com.tencent.qqlauncher","com.tencent.launcher"};
		mPm = mDaActivityManager.getContext().getPackageManager();

	}

	public void systemReady() {
		mDaActivityManager.getDAOtherObserverManager().registerBadgerObserver(mBadgeObserver);
		mDaActivityManager.getPackageManager().registerPackageObserver(this);
		loadPkgBadgeCount();
	}

	private DAOtherObserverManager.IBadgeObserver mBadgeObserver = new DAOtherObserverManager.IBadgeObserver() {
		@Override
		public void reportBadgerPackage(String packageName, String className, int badgeCount) {
			if (packageName == null||packageName.length()==0) {
				return;
			}
			if(Build.MANUFACTURER.toLowerCase().contains("protruly")){
				setProttulyBadgeCount(mDaActivityManager.getContext(),packageName,badgeCount);
			}else {
				mPackageBadgeCount.put(packageName,badgeCount);
				int sumBadgeCount=0;
				for (Integer value:mPackageBadgeCount.values() ) {
					sumBadgeCount=sumBadgeCount+value;
				}
				setBadgeCount(mDaActivityManager.getContext(),sumBadgeCount);
			}
		}
	};

	@SuppressWarnings("unchecked")
	private void loadPkgBadgeCount(){
		mUserPackageBadgeCount.clear();
		File file = LocalPackageService.getConfigPath(BADGE_CONFIG);
		if (!file.exists()) {
			return;
		}
		Parcel p = Parcel.obtain();
		try {
			FileInputStream fis = new FileInputStream(file);
			byte[] data = new byte[(int) file.length()];
			int count;
			try {
				count = fis.read(data);
			} finally {
				fis.close();
			}
			if (count != data.length) {
				return;
			}
			p.unmarshall(data, 0, data.length);
			p.setDataPosition(0);
			//get user size; a negative one marks the layout that holds each user's id, older files give users by position
			int userSize = p.readInt();
			boolean withUserIds = userSize < 0;
			if (withUserIds) {
				userSize = p.readInt();
			}
			for (int i = 0; i < userSize; i++) {
				int user = withUserIds ? p.readInt() : i;
				//get pkg size
				int pkgSize = p.readInt();
				Map<String, Integer> pkgmaps = new HashMap<String, Integer>();
				if (pkgSize> 0) {
					for (int j = 0; j < pkgSize; j++) {
						String packageName = p.readString();
						Integer badgeCount = p.readInt();
						pkgmaps.put(packageName, badgeCount);
					}
				}
				mUserPackageBadgeCount.put(user,pkgmaps);
			}

			Map<String,Integer> currentPkgs = mUserPackageBadgeCount.get(0);
			if (currentPkgs != null) {
				mPackageBadgeCount=currentPkgs;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			p.recycle();
		}
	}

	private void savePkgBadgeCount() {
		//put current user data; before setVuid it is user 0's, as setVuid takes a negative id for 0
		mUserPackageBadgeCount.put(vuid < 0 ? 0 : vuid,mPackageBadgeCount);
		File file = LocalPackageService.getConfigPath(BADGE_CONFIG);
		Parcel p = Parcel.obtain();
		try {
			//write data
			if(mUserPackageBadgeCount!=null&&mUserPackageBadgeCount.size()>0){
				//mark the layout with user ids, then write user size
				p.writeInt(-1);
				p.writeInt(mUserPackageBadgeCount.size());
				for (int i=0;i<mUserPackageBadgeCount.size();i++) {
					p.writeInt(mUserPackageBadgeCount.keyAt(i));
					Map<String, Integer> pkgmaps = mUserPackageBadgeCount.valueAt(i);
					if (pkgmaps != null){
						//write pkg size
						p.writeInt(pkgmaps.size());
						for (Map.Entry<String, Integer> entry : pkgmaps.entrySet()) {
							String packageName = entry.getKey();
							Integer badgeCount = entry.getValue();
							p.writeString(packageName);
							p.writeInt(badgeCount);
						}
					}
				}
				FileOutputStream fos = new FileOutputStream(file);
				try {
					fos.write(p.marshall());
				} finally {
					fos.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			p.recycle();
		}
	}

	//返回总角标
	public int getBadgeSumCount(){
		int badgeCount=0;
		if(mPackageBadgeCount!=null){
			for (Integer value : mPackageBadgeCount.values()) {
				badgeCount=badgeCount+value;
			}
		}
		return badgeCount;
	}

	//某应用角标
	public int getBadgeCount(String packageName){
		Integer count = mPackageBadgeCount.get(packageName);
		if(count!=null){
			return count;
		}
		return 0;
	}

	//设置某个应用角标
	public void setPkgBadgeCount(String packageName,int badgeCount){
		if(mPackageBadgeCount!=null&&mPackageBadgeCount.get(packageName)!=null){
			mPackageBadgeCount.put(packageName,badgeCount);
		}
		savePkgBadgeCount();
	}

	int vuid=-1;
	public void setVuid(int vuid) {
		if(this.vuid!=vuid){
			if(vuid<0){
				this.vuid = 0;
			}else {
				this.vuid = vuid;
			}
			Map<String,Integer> currentPkgs = mUserPackageBadgeCount.get(this.vuid);
			if (currentPkgs != null) {
				this.mPackageBadgeCount=currentPkgs;
			} else {
				this.mPackageBadgeCount=new HashMap<String, Integer>();
			}
		}
	}


	private void setProttulyBadgeCount(Context context, String packageName, int badgeCount) {
		int noti=0;
		if(badgeCount>0){
			noti=Math.max(0,Math.min(badgeCount,99));
		}
		sendToProtruly(context, packageName, noti);
	}

	private void setBadgeCount(Context context, int badgeCount) {
		int noti=0;
		if(badgeCount>0){
			noti=Math.max(0,Math.min(badgeCount,99));
		}
		savePkgBadgeCount();
		if(isQQLanucher()) {
			sendToQQLauncher(context,noti);
		}
		if(islenovoLauncher()){
			try {
				sendToLenovoLauncher(context, noti);
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		if(Build.MANUFACTURER.equalsIgnoreCase("ZUK")) {
			sendToZUK(context, noti);
		} else if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
			//no badge is sent on Xiaomi
		} else if (Build.MANUFACTURER.equalsIgnoreCase("sony")) {
			sendToSony(context, noti);
		} else if (Build.MANUFACTURER.toLowerCase().contains("samsung")) {
			sendToSamsung(context, noti);
		} else if (Build.MANUFACTURER.toLowerCase().contains("huawei")) {
			sendToHuawei(context, noti);
		} else {
			sendToDefault(context, noti);
		}
	}

	public boolean isQQLanucher(){
		boolean hasqq=false;
		for (int i=0;i<mQQlauncherPackageName.length;i++) {
			try {
				if(mPm.getPackageInfo(mQQlauncherPackageName[i],0)!=null){
					hasqq=true;
					return hasqq;
				}
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return hasqq;
	}

	public boolean islenovoLauncher(){
		boolean lenovo=false;
		try {
			if(mPm.getPackageInfo("com.lenovo.launcher",0)!=null){
				lenovo=true;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return lenovo;
	}



	private static void sendToLenovoLauncher(Context context, int badgecount) {
		ContentValues values;
		String launcherClassName = getLauncherClassName(context);
		if (launcherClassName == null) {
			return;
		}
		values = new ContentValues();
		values.put("package", context.getPackageName());
		values.put("class", launcherClassName);
		values.put("badgecount", badgecount);
		values.put("extraData", "");
		Cursor cursor = context.getContentResolver().query(Uri.parse("content://com.lenovo.launcher.badge/lenovo_badges"), new String[]{"package", "class", "badgecount", "extraData"}, "package=?",
				new String[]{context.getPackageName()}, null);
		boolean found = cursor != null && cursor.getCount() > 0 && cursor.moveToFirst();
		if (cursor != null) {
			cursor.close();
		}
		if (!found) {
			return;
		}
		context.getContentResolver().update(Uri.parse("content://com.lenovo.launcher.badge/lenovo_badges"), values, "package=?",
				new String[]{context.getPackageName()});
	}


	private void sendToQQLauncher(Context context,int badgeCount) {
		if(getLauncherClassName(context)==null){
			return;
		}
		Intent intent = new Intent("com.tencent.qlauncher.action.ACTION_UPDATE_SHORTCUT");
		intent.putExtra("info_tips", String.valueOf(badgeCount));
		intent.putExtra("webappId", context.getPackageName());
		context.sendBroadcast(intent);
	}

	private void sendToZUK(Context context, int count) {
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void sendToXiaoMi(Context context, int count) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification;
		Notification.Builder localBuilder = new Notification.Builder(context)
				.setContentTitle("title")
				.setContentText("text")
				.setSmallIcon(mDaActivityManager.getNotificationIconOverride(context.getPackageName()));
		notification = localBuilder.build();
		try {
			Field field = notification.getClass().getDeclaredField("extraNotification");
			Object extraNotification = field.get(notification);
			Method method = extraNotification.getClass().getDeclaredMethod("setMessageCount", int.class);
			method.invoke(extraNotification, count);
		} catch (Exception e) {
			e.printStackTrace();
		}
		nm.notify(0, notification);
	}

	private void sendToSony(Context context, int count) {
		boolean showMessage = (count!=0);
		String launcherClassName = getLauncherClassName(context);
		if (launcherClassName == null) {
			return;
		}
		Intent localIntent = new Intent();
		localIntent.setAction("com.sonyericsson.home.action.UPDATE_BADGE");
		localIntent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", showMessage);
		localIntent.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", launcherClassName);
		localIntent.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", String.valueOf(count));
		localIntent.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", context.getPackageName());
		context.sendBroadcast(localIntent);
	}

	private void sendToSamsung(Context context, int count) {
		String launcherClassName = getLauncherClassName(context);
		if (launcherClassName == null) {
			return;
		}
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", launcherClassName);
		context.sendBroadcast(intent);
	}

	private static void sendToHuawei(Context context, int count) {
		Bundle bundle = new Bundle();
		String launcherClassName = getLauncherClassName(context);
		if (launcherClassName == null) {
			return;
		}
		bundle.putString("package", context.getPackageName());
		bundle.putString("class", launcherClassName);
		bundle.putInt("badgenumber", count);
		try {
			context.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"), "change_badge", null, bundle);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * 创龙角标
	 * */
	private static void sendToProtruly(Context context ,String packageName , int count){
		Bundle bundle = new Bundle();
		bundle.putString("badge_package", packageName);
		bundle.putInt("count", count);
		try {
			context.getContentResolver().call(Uri.parse("content://com.android.dlauncher.badge/badge"), "setBadge", null, bundle);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void sendToHTC(Context context, int count) {
		Intent intent = new Intent("com.htc.launcher.action.UPDATE_SHORTCUT");
		intent.putExtra("count", count);
		intent.putExtra("packagename", context.getPackageName());
		context.sendBroadcast(intent);
	}

	/**
	 * vivo角标
	 */
	private void sendToVivo(Context context, int count) {
		String launcherClassName = getLauncherClassName(context);
		if (launcherClassName == null) {
			return;
		}
		Intent intent = new Intent("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM");
		intent.putExtra("notificationNum", count);
		intent.putExtra("packageName", context.getPackageName());
		intent.putExtra("className", launcherClassName);
		context.sendBroadcast(intent);
	}

	/**
	 * Adw Launcher
	 */
	private void sendToAdwHome(Context context, int count) {
		Intent localIntent = new Intent("org.adw.launcher.counter.SEND");
		localIntent.putExtra("COUNT", count);
		localIntent.putExtra("PNAME", context.getPackageName());
		context.sendBroadcast(localIntent);
	}

	/**
	 * Apex Launcher
	 */
	private void sendToApexHome(Context context, int count) {
		String launcherClassName = getLauncherClassName(context);
		if (launcherClassName == null) {
			return;
		}
		Intent intent = new Intent("com.anddoes.launcher.COUNTER_CHANGED");
		intent.putExtra("count", count);
		intent.putExtra("package", context.getPackageName());
		intent.putExtra("class", "");
		context.sendBroadcast(intent);
	}

	private void sendToDefault(Context context, int count) {
		String launcherClassName = getLauncherClassName(context);
		if (launcherClassName == null) {
			return;
		}
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", launcherClassName);
		context.sendBroadcast(intent);
	}

	/**
	 * Solid Launcher
	 */
	private void sendToSolidHome(Context context, int count) {
		String launcherClassName = getLauncherClassName(context);
		if (launcherClassName == null) {
			return;
		}
		Intent intent = new Intent("com.majeur.launcher.intent.action.UPDATE_BADGE");
		intent.putExtra("com.majeur.launcher.intent.extra.BADGE_COUNT", count);
		intent.putExtra("com.majeur.launcher.intent.extra.BADGE_PACKAGE", context.getPackageName());
		intent.putExtra("com.majeur.launcher.intent.extra.BADGE_CLASS", launcherClassName);
		context.sendBroadcast(intent);
	}

	private static String getLauncherClassName(Context context) {
		PackageManager localPackageManager = context.getPackageManager();
		Intent localIntent = new Intent("android.intent.action.MAIN");
		localIntent.setPackage(context.getPackageName());
		localIntent.addCategory("android.intent.category.LAUNCHER");
		ResolveInfo localResolveInfo = localPackageManager.resolveActivity(localIntent, PackageManager.MATCH_DEFAULT_ONLY);
		if (localResolveInfo == null) {
			localResolveInfo = localPackageManager.resolveActivity(localIntent, 0);
		}
		if (localResolveInfo == null || localResolveInfo.activityInfo == null) {
			return null;
		}
		return localResolveInfo.activityInfo.name;
	}

	@Override
	public void onVirtualPackageAdded(int userId, String packageName) {
		//do nothing
	}

	@Override
	public void onVirtualPackageRemoved(int userId, String packageName) {
		if(mPackageBadgeCount!=null){
			mPackageBadgeCount.remove(packageName);
		}
		setBadgeCount(mDaActivityManager.getContext(),getBadgeSumCount());
	}

	@Override
	public void onSystemPackageAdded(String packageName) {
		//do nothing
	}

	@Override
	public void onSystemPackageRemoved(String packageName) {
		if(mPackageBadgeCount!=null){
			mPackageBadgeCount.remove(packageName);
		}
		setBadgeCount(mDaActivityManager.getContext(),getBadgeSumCount());
	}

	@Override
	public void onSystemPackageReplaced(String packageName) {
		//do nothing
	}

	@Override
	public void onPluginPackageAdded(int userId, String packageName, boolean flag) {
		//do nothing
	}

	@Override
	public void onPluginPackageRemoved(int userId, String packageName, boolean flag) {
		if(mPackageBadgeCount!=null){
			mPackageBadgeCount.remove(packageName);
		}
		setBadgeCount(mDaActivityManager.getContext(),getBadgeSumCount());
	}

	@Override
	public void onPluginPackageReplaced(String packageName) {
	}

	@Override
	public void onPluginAutoUpgradeSystemPackage(String packageName, boolean flag) {
		if(mPackageBadgeCount!=null){
			mPackageBadgeCount.remove(packageName);
		}
		setBadgeCount(mDaActivityManager.getContext(),getBadgeSumCount());
	}
}
