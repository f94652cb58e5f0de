package com.zenralix.doubleagent.client;

import Reflection.android.app.ActivityManagerNative;
import Reflection.android.app.ActivityManagerNativeOreo;
import Reflection.android.app.ActivityThread;
import Reflection.android.app.ActivityThreadN;
import Reflection.android.app.ActivityThreadNMR1;
import Reflection.android.app.ContentProviderHolderOreo;
import Reflection.android.app.ContextImpl;
import Reflection.android.app.ContextImplDirsKitkat;
import Reflection.android.app.ContextImplICS;
import Reflection.android.app.ContextImplKitkat;
import Reflection.android.app.ContextImplNougat;
import Reflection.android.app.IActivityManager;
import Reflection.android.app.IActivityManagerICS;
import Reflection.android.app.IActivityManagerL;
import Reflection.android.app.IActivityManagerNougat;
import Reflection.android.app.LoadedApk;
import Reflection.android.app.LoadedApkICS;
import Reflection.android.app.LoadedApkKitkat;
import Reflection.android.content.ContentProviderNative;
import Reflection.android.content.ContentResolverJBMR2;
import Reflection.android.content.res.CompatibilityInfo;
import Reflection.android.os.MessageL;
import Reflection.android.provider.Settings;
import Reflection.android.renderscript.RenderScript;
import Reflection.android.renderscript.RenderScriptCacheDir;
import Reflection.android.view.CompatibilityInfoHolder;
import Reflection.android.view.DisplayAdjustments;
import Reflection.android.view.HardwareRenderer;
import Reflection.android.view.ThreadedRenderer;
import Reflection.com.android.internal.R_DA;
import Reflection.com.android.internal.content.ReferrerIntent;
import Reflection.dalvik.system.VMRuntime;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.DownloadManager;
import android.app.IServiceConnection;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.WallpaperManager;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PersistableBundle;
import android.os.Process;
import android.os.RemoteException;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.zenralix.doubleagent.client.hook.HookManager;
import com.zenralix.doubleagent.client.hook.oem.BlackLists;
import com.zenralix.doubleagent.client.hook.oem.WhiteLists;
import com.zenralix.doubleagent.config.Configuration;
import com.zenralix.doubleagent.config.IntentMaker;
import com.zenralix.doubleagent.service.DANotificationRecord;
import com.zenralix.doubleagent.service.DAPackage;
import com.zenralix.doubleagent.service.IDAActivityManager;
import com.zenralix.doubleagent.service.PendingIntentData;
import com.zenralix.doubleagent.service.PendingResultInfo;
import com.zenralix.doubleagent.service.task.DATaskStack;
import com.zenralix.doubleagent.utility.ContentProviderCompat;
import android.support.v4.util.ArrayMap;

import java.io.File;
import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

public class LocalActivityService {

	private static final String[] BASIC_DATA_PATHS = new String[] { "cache", "databases", "files", "shared_prefs" };

	private static final String[] EXTERNAL_DATA_PATHS = new String[] { "cache", "files" };

	private static final int DONT_FINISH_TASK_WITH_ACTIVITY = 0;
	private static LocalActivityService _instance = null;
	private static Handler _handler = null;
	private static boolean _uncaughtException = false;

	private IDAActivityManager mDAActivityManager;
	private Object mActivityThread;
	private Context mHostContext;
	private Map<String, Application> mPluginApplication;
	private Map<IInterface, RegisteredReceiver> mRegisteredReceivers;
	private Object mLock;
	private ActivityManager mAM;
	private boolean mAppBound;
	private Handler mUIHandler;
	private InstrumentationDelegate mInstrumentation;
	private Map<IBinder, BroadcastReceiver.PendingResult> mPendingBroadcasts;
	private Map<IBinder, ActivityRecord> mActivities;
	private boolean mAcitivityLaunched;
	private Map<String, ViewTreeObserver.OnGlobalLayoutListener> mOnGlobalLayoutListenerMap;
	private InstrumentationDelegate.ActivityCallback mActivityCallback = new InstrumentationDelegate.ActivityCallback() {
		boolean inExperiment = false;

		@Override
		public Activity OnNewActivity(String className, Intent intent) {
			return null;
		}

		private void handleExperimentLaunch(final Activity activity) {
			Intent intent = activity.getIntent();
			if (null == intent) {
				return;
			}
			inExperiment = intent.getBooleanExtra("experimentLaunch", false);
			if (!inExperiment) {
				return;
			}
			try {
				Handler uiHandler = new Handler(Looper.getMainLooper());
				Random rand = new Random(System.currentTimeMillis());
				final BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						try {
							if (inExperiment) {
								activity.moveTaskToBack(true);
								inExperiment = false;
								activity.unregisterReceiver(this);
							}
						} catch (Exception ignore) {
						}
					}
				};
				activity.registerReceiver(screenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
				uiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						screenOnReceiver.onReceive(activity, new Intent());
					}
				}, 5000 + rand.nextInt(5000));
			} catch (Exception e) {
				e.printStackTrace();
				activity.finish();
			}
		}

		@Override
		public void OnActivityCreate(Activity activity, Bundle savedInstanceState) {
			Context baseContext = activity.getBaseContext();
			Context appContext = (Context) ContextImpl.getImpl.invoke(baseContext);
			updateContextPackageName(appContext, activity.getPackageName());
			ActivityInfo info = (ActivityInfo) Reflection.android.app.Activity.mActivityInfo.get(activity);
			String activityClassName = activity.getClass().getName();
			if ("com.phantom.PhantomActivity".equals(activityClassName)) {
				ComponentName cmp = activity.getIntent().getComponent();
				if (null != cmp) {
					Reflection.android.content.ComponentName.mClass.set(cmp, info.name);
				}
			}
			// 托管Activity设置上插件Activity的主题
			if (null != info && 0 != info.theme) {
				activity.setTheme(info.theme);
			}

			final TypedArray a = activity.obtainStyledAttributes(R_DA.styleable.Window.get());
			if (a != null) {
				if (a.getBoolean(R_DA.styleable.Window_windowShowWallpaper.get(), false)) {
					activity.getWindow().setBackgroundDrawable(WallpaperManager.getInstance(activity).getDrawable());
				}
				a.recycle();
			}
			if (!mAcitivityLaunched) {
				mAcitivityLaunched = true;
				reportFirstActivity(activity.getComponentName());
			}
			IBinder activityToken = (IBinder) Reflection.android.app.Activity.mToken.get(activity);
			ActivityRecord record = mActivities.get(activityToken);
			if (null != record) {
				record.setAttachInfo(activity, info);
				record.createTime = System.currentTimeMillis();
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Intent ownerIntent = activity.getIntent();
				ApplicationInfo applicationInfo = appContext.getApplicationInfo();
				if (null != ownerIntent && activity.isTaskRoot()) {
					BitmapDrawable icon = (BitmapDrawable) applicationInfo.loadIcon(activity.getPackageManager());
					Bitmap hIcon = icon.getBitmap();
					activity.setTaskDescription(new ActivityManager.TaskDescription(null, hIcon));
				}
			}

		}

		@Override
		public void OnActivityDestroy(Activity activity) {
			IBinder activityToken = (IBinder) Reflection.android.app.Activity.mToken.get(activity);
			if (null != activityToken) {
				ActivityRecord record = mActivities.get(activityToken);
				if (null != record) {
					if (record.isRelaunched) {
						record.isRelaunched = false;
					} else {
						mActivities.remove(activityToken);
						reportActivityDestroy(activityToken);
					}
				}
			}
		}

		@Override
		public void OnActivityResume(Activity activity) {
			IBinder activityToken = (IBinder) Reflection.android.app.Activity.mToken.get(activity);
			ActivityRecord record = mActivities.get(activityToken);
			if (null != record) {

				record.addResumeCount();
			}
			reportActivityResume(activity.getComponentName());
		}

		@Override
		public void OnActivityPause(Activity activity) {
			reportActivityPause(activity.getComponentName());
		}

		@Override
		public void OnActivityNewIntent(Activity activity, Intent intent) {

		}

		@Override
		public void OnApplicationCreate(Application application) {
		}

		@Override
		public void OnActivityAfterCreate(Activity activity, Bundle savedInstanceState) {

		}

		@Override
		public void OnActivityAfterDestroy(Activity activity) {

		}

		@Override
		public void OnActivityAfterResume(Activity activity) {
			if (getSystemMode() == 1) {
				activity.moveTaskToBack(true);
			}
			IBinder activityToken = (IBinder) Reflection.android.app.Activity.mToken.get(activity);
			ActivityRecord record = mActivities.get(activityToken);
			int resumeCount = 0;
			if (null != record) {
				resumeCount = record.resumeCount;
			}
			reportActivityAfterResume(activity.getComponentName(), activity.getWindow().getAttributes().flags, resumeCount);
		}

		@Override
		public void OnActivityAfterPause(Activity activity) {

		}

		@Override
		public void OnActivityAfterStart(Activity activity) {

		}

		@Override
		public void OnActivityAfterStop(Activity activity) {

		}

		@Override
		public void OnActivityAfterNewIntent(Activity activity, Intent intent) {

		}

		@Override
		public void OnApplicationAfterCreate(Application application) {

		}
	};

	public static void initialize(Context context, IDAActivityManager taskService) {

		if (_instance == null) {
			setVMExitHook();
			IOUtils.startNativeCrashHandler();
			Object activityThread = DAClient.getActivityThread();
			if (activityThread == null) {
				activityThread = ActivityThread.currentActivityThread.invoke();
			}
			hookInstrumentation(activityThread);
			_instance = new LocalActivityService(context, taskService, activityThread);
			_instance.setUncaughtHandler();
			_handler = (Handler) ActivityThread.getHandler.invoke(activityThread);
			Object appBindData = ActivityThread.mBoundApplication.get(activityThread);
			ActivityThread.AppBindData.processName.set(appBindData, DAClient.getProcessName());
		}
	}

	private static void hookInstrumentation(Object activityThread) {
		Instrumentation instrumentation = (Instrumentation) ActivityThread.mInstrumentation.get(activityThread);
		if (InstrumentationDelegate.getInstance() == null || instrumentation != InstrumentationDelegate.getInstance()) {
			InstrumentationDelegate.buildInstrumentation(instrumentation);
			ActivityThread.mInstrumentation.set(activityThread, InstrumentationDelegate.getInstance());
		}
	}

	public static LocalActivityService getInstance() {

		return _instance;
	}

	public static Handler getUIHandler() {

		return _handler;
	}

	public long laseActivityStartTime = 0L;

	public void reportAppSystemExit(int vuid, int vpid, String initPackage) {

		try {
			mDAActivityManager.reportAppSystemExit(vuid, vpid, initPackage);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void registerApplicationCallback(InstrumentationDelegate.ActivityCallback callback) {

		mInstrumentation.addActivityCallback(callback);
	}

	public void unregisterApplicationCallback(InstrumentationDelegate.ActivityCallback callback) {

		mInstrumentation.removeActivityCallback(callback);
	}

	private String generateListenerMapKey(Activity activity) {
		return (activity.getClass().getName() + String.valueOf(activity.hashCode()));
	}

	public static void fillViewRect(View view, Rect rect) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		rect.set(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
	}

	private LocalActivityService(Context appContext, IDAActivityManager remoteObj, Object activityThreadObj) {

		mDAActivityManager = remoteObj;
		mLock = new Object();
		mHostContext = appContext;
		mAM = (ActivityManager) mHostContext.getSystemService(Context.ACTIVITY_SERVICE);
		mPluginApplication = new HashMap<String, Application>();
		mCompatibilityInfo = new HashMap<String, Parcelable>();
		mRegisteredReceivers = new HashMap<IInterface, RegisteredReceiver>();
		mActivityThread = activityThreadObj;
		mInstrumentation = InstrumentationDelegate.getInstance();
		mUIHandler = new Handler(Looper.getMainLooper());
		mAppBound = false;
		mPendingBroadcasts = new HashMap<IBinder, BroadcastReceiver.PendingResult>();
		mActivities = new HashMap<IBinder, ActivityRecord>();
		mAcitivityLaunched = false;
		mOnGlobalLayoutListenerMap = new ArrayMap<>();
		mInstrumentation.addActivityCallback(mActivityCallback);
		setActivityThreadHandlerCallback();
	}

	public Context getHostContext() {

		return mHostContext;
	}

	@SuppressWarnings("unchecked")
	public Application makeApplication(String pkgName) {

		return getApplication(pkgName, null);
	}

	public Application makeServiceApplication(ServiceInfo serviceInfo, String pkgName) {

		Application application = getApplication(pkgName, null);
		if (null != application && null != serviceInfo) {
			@SuppressWarnings("unchecked")
			Parcelable compatibilityInfo = mCompatibilityInfo.get(pkgName);
			if (null != compatibilityInfo) {
				Object loadedApk = ActivityThread.getPackageInfoNoCheck.invoke(mActivityThread,
						serviceInfo.applicationInfo, compatibilityInfo);
				if (null != loadedApk) {
					Application serviceApplication = (Application) LoadedApk.makeApplication.invoke(loadedApk, false, null);
					if (null != serviceApplication) {
						return serviceApplication;
					}
				}
			}
		}
		return application;
	}

	public boolean registerReceiver(IInterface receiver, IntentFilter filter) {

		boolean ret = false;
		synchronized (mLock) {
			if (!mRegisteredReceivers.containsKey(receiver)) {
				List<Object> loadedApkList = new ArrayList<Object>();
				for (WeakReference reference : ActivityThread.mPackages.get(mActivityThread).values()) {
					Object loadedApk = reference.get();
					if (null != loadedApk) {
						loadedApkList.add(loadedApk);
					}
				}
				for (Object loadedApk : loadedApkList) {
					Map receiverMap = (Map) LoadedApk.mReceivers.get(loadedApk);
					synchronized (receiverMap) {
						Set<Map.Entry<Context, Map>> entries = receiverMap.entrySet();
						for (Map.Entry<Context, Map> entry : entries) {
							Context context = (Context) entry.getKey();
							Map wrappers = (Map) entry.getValue();
							Set<Map.Entry<BroadcastReceiver, Object>> wrapperEntries = wrappers.entrySet();
							for (Map.Entry<BroadcastReceiver, Object> wrapperEntry : wrapperEntries) {
								BroadcastReceiver br = (BroadcastReceiver) wrapperEntry.getKey();
								Object rd = wrapperEntry.getValue();
								IInterface iReceiver = (IInterface) LoadedApk.ReceiverDispatcher.getIIntentReceiver
										.invoke(rd);
								if (receiver == iReceiver) {
									if (br.getClass().getClassLoader() != ClassLoader.getSystemClassLoader()) {

										RegisteredReceiver regiseteredReceiver = new RegisteredReceiver(context, br);
										LoadedApk.ReceiverDispatcher.mReceiver.set(rd, regiseteredReceiver);
										mRegisteredReceivers.put(receiver, regiseteredReceiver);
										registerBroadcastReceiver(receiver.asBinder(), filter);
										ret = true;
									}
									return ret;
								}
							}
						}
					}

				}
			} else {
				registerBroadcastReceiver(receiver.asBinder(), filter);
				ret = true;
			}
		}
		return ret;
	}

	public void unregisterReceiver(IInterface iReceiver) {

		synchronized (mLock) {
			mRegisteredReceivers.remove(iReceiver);
		}
		unregisterBroadcastReceiver(iReceiver.asBinder());
	}

	public IInterface getContentProvider(ProviderInfo providerInfo) {

		IInterface contentProvider = null;
		try {
			IBinder nativeProvider = mDAActivityManager.getContentProvider(DAClient.getVUid(), providerInfo);
			if (nativeProvider != null && Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				nativeProvider = new BinderRefProxy(nativeProvider);
			}
			contentProvider = (IInterface) ContentProviderNative.asInterface.invoke(nativeProvider);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return contentProvider;
	}

	public List<ActivityManager.RunningTaskInfo> getRunningTasks(int maxNum) {

		List<ActivityManager.RunningTaskInfo> taskInfos;
		try {
			taskInfos = mDAActivityManager.getRunningTasks(DAClient.getVUid(), maxNum).getList();
		} catch (RemoteException e) {
			e.printStackTrace();
			taskInfos = new ArrayList<ActivityManager.RunningTaskInfo>();
		}
		return taskInfos;
	}

	public List<ActivityManager.RecentTaskInfo> getRecentTasks(int maxNum, int flags) {

		List<ActivityManager.RecentTaskInfo> recentTaskInfos;
		try {
			recentTaskInfos = mDAActivityManager.getRecentTasks(DAClient.getVUid(), maxNum, flags).getList();
		} catch (RemoteException e) {
			e.printStackTrace();
			recentTaskInfos = new ArrayList<ActivityManager.RecentTaskInfo>();
		}
		return recentTaskInfos;
	}

	public Notification modifyNotificationForOreo(String pkg, Notification notification) {
		Notification modifiedNotification = null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				modifiedNotification = mDAActivityManager.modifyNotification(pkg, notification);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return modifiedNotification;
	}

	public DANotificationRecord getNotification(String packageName, int id, String tag, Notification notification,
												ComponentName onwerActivity, IBinder owner) {
		DANotificationRecord notificationRecord = null;
		try {
			notificationRecord = mDAActivityManager.getNotification(DAClient.getVUid(), packageName, id, tag, notification,
					onwerActivity, owner);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return notificationRecord;
	}

	public DANotificationRecord cancelNotification(String packageName, int id, String tag) {
		DANotificationRecord notificationRecord = null;
		try {
			notificationRecord = mDAActivityManager.clearNotification(DAClient.getVUid(), packageName, id, tag);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return notificationRecord;
	}

	public DANotificationRecord getRealNotificationInfo(int id, String packageName, String key) {
		DANotificationRecord notificationRecord = null;
		try {
			notificationRecord = mDAActivityManager.getRealNotificationInfo(id, packageName, key);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return notificationRecord;
	}

	public void clearNotifications(String packageName) {
		try {
			mDAActivityManager.clearNotifications(DAClient.getVUid(), packageName);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void notifyServiceStopForeground(ComponentName componentName, boolean removeNotification) {
		try {
			mDAActivityManager.notifyServiceStopForeground(DAClient.getVUid(), componentName, removeNotification);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public boolean stopService(String packageName, ComponentName eComponent, int eFlags) {
		boolean result = false;
		try {
			result = mDAActivityManager.stopService(DAClient.getVUid(), packageName, eComponent, eFlags);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return result;
	}

	public List<ActivityManager.RunningServiceInfo> getRunningServices(int maxNum) {

		List<ActivityManager.RunningServiceInfo> runningServices;
		try {
			runningServices = mDAActivityManager.getRunningServices(DAClient.getVUid(), maxNum).getList();
		} catch (RemoteException e) {
			e.printStackTrace();
			runningServices = null;
		}
		if (runningServices == null) {
			runningServices = new ArrayList<ActivityManager.RunningServiceInfo>();
		}
		for (ActivityManager.RunningServiceInfo serviceInfo : runningServices) {
			if (serviceInfo.uid == Process.myUid() &&
					!LocalPackageService.getCapabilities().hasSameUid(serviceInfo.service.getPackageName())) {
				serviceInfo.uid = 90000;
			}
		}
		return runningServices;
	}

	public List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesss() {

		List<ActivityManager.RunningAppProcessInfo> runningServices;
		try {
			runningServices = mDAActivityManager.getRunningAppProcesss(DAClient.getVUid()).getList();
		} catch (RemoteException e) {
			e.printStackTrace();
			runningServices = null;
		}
		if (runningServices == null) {
			runningServices = new ArrayList<ActivityManager.RunningAppProcessInfo>();
		}
		for (ActivityManager.RunningAppProcessInfo processInfo : runningServices) {
			if (processInfo.uid == Process.myUid() &&
					!LocalPackageService.getCapabilities().hasSameUid(processInfo.pkgList)) {
				processInfo.uid = 90000;
			}
		}
		return runningServices;
	}

	public int getActivityThemeId(int pid, IBinder binder, int defaultThemeResource, boolean themeEmptyEnd) {
		int resId = -1;
		try {
			resId = mDAActivityManager.getActivityThemeId(pid, binder, defaultThemeResource, themeEmptyEnd);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return resId;
	}

	public int getProcessVPid(String processName, String pluginPackageName, boolean isolated, String activityClassName) {
		int vpid = -1;
		try {
			if ((vpid = mDAActivityManager.getProcessVPid(DAClient.getVUid(), processName, pluginPackageName, isolated,
					activityClassName)) == -4) {
				DAClient.getInstance().prepareForceStop();
				DAClient.getInstance().forceStop();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			vpid = -1;
		}
		return vpid;
	}

	public void registerBroadcastReceiver(IBinder iReceiver, IntentFilter filter) {

		try {
			mDAActivityManager.registerBroadcastReceiver(DAClient.getVUid(), DAClient.getInstance(), iReceiver, filter);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void unregisterBroadcastReceiver(IBinder iReceiver) {

		try {
			mDAActivityManager.unregisterBroadcastReceiver(DAClient.getVUid(), DAClient.getInstance(), iReceiver);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public boolean canReceiveBroadcast(Intent intent) {

		boolean receive = false;
		try {
			receive = mDAActivityManager.canReceiveBroadcast(DAClient.getVUid(), intent);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return receive;
	}

	public void finishBroadcast(PendingResultInfo info) {

		try {
			mDAActivityManager.finishBroadcast(DAClient.getVUid(), DAClient.getInstance(), info);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void broadcastToSystem(Intent intent, String defPermission, boolean systemRequired, boolean isOrdered) {
		try {
			mDAActivityManager.broadcastToSystem(intent, defPermission, systemRequired, isOrdered);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public int scheduleJob(JobInfo job) {
		int jobId = job.getId();
		String packageName = job.getService().getPackageName();
		String className = job.getService().getClassName();

		PersistableBundle extras = job.getExtras();
		try {
			jobId = mDAActivityManager.scheduleJob(DAClient.getVUid(), packageName, job.getId(), className, extras);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return jobId;
	}

	public int cancelJob(int jobId) {
		Application app = ActivityThread.mInitialApplication.get(mActivityThread);
		int result = jobId;
		if (app != null) {
			try {
				result = mDAActivityManager.cancelJob(DAClient.getVUid(), app.getPackageName(), jobId);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public void cancelJobs() {
		Application app = ActivityThread.mInitialApplication.get(mActivityThread);
		if (app != null) {
			try {
				mDAActivityManager.cancelJobs(DAClient.getVUid(), app.getPackageName());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public List<JobInfo> getAllPendingJobs() {
		Application app = ActivityThread.mInitialApplication.get(mActivityThread);
		if (app != null) {
			try {
				return mDAActivityManager.getAllPendingJobs(DAClient.getVUid(), app.getPackageName());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return new ArrayList<>();
	}

	public JobInfo getPendingJob(int jobId) {
		Application app = ActivityThread.mInitialApplication.get(mActivityThread);
		if (app != null) {
			try {
				return mDAActivityManager.getPendingJob(DAClient.getVUid(), app.getPackageName(), jobId);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public void addServiceConnection(IServiceConnection connection, int flags, ComponentName componentName) {
		try {
			mDAActivityManager.addServiceConnection(DAClient.getVUid(), DAClient.getInstance(),
					connection.asBinder(),
					flags, componentName);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void removeServiceConnection(IServiceConnection connection) {
		try {
			mDAActivityManager.removeServiceConnection(DAClient.getVUid(), DAClient.getInstance(),
					connection.asBinder());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void reportFirstActivity(ComponentName componentName) {
		try {
			mDAActivityManager.reportFirstActivity(DAClient.getVUid(), DAClient.getVPid(), componentName.getPackageName(),
					componentName.getClassName());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void reportAppCrash(String packageName, String description, int event) {
		try {
			mDAActivityManager.reportAppCrash(DAClient.getVUid(), packageName, description, event);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void setLaseActivityStartTime() {
		laseActivityStartTime = System.currentTimeMillis();
	}

	public Intent startActivity(IBinder iCaller, Intent intent, ActivityInfo info, Bundle options, int userId) {

		Intent result = null;
		try {
			result = mDAActivityManager.startActivity(DAClient.getVUid(), DAClient.getInstance(), iCaller, intent, info, options,
					userId);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return result;
	}

	public Intent[] startActivities(IBinder iCaller, Intent[] intents, ActivityInfo[] infos, Bundle options) {

		Intent[] result = null;
		try {
			result = mDAActivityManager.startActivities(DAClient.getVUid(), DAClient.getInstance(), iCaller, intents, infos,
					options);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return result;
	}

	public void reportActivityCreate(IBinder activityToken, ComponentName cmp, int flags, int launchMode,
			String affinityInfo, String affinityIntent, int taskId, Intent intent, int callerTaskId, int resultTo,
			int resultTaskId) {
		try {
			mDAActivityManager.onActivityCreate(DAClient.getVUid(), DAClient.getInstance(), activityToken, cmp, flags, launchMode,
					affinityInfo, affinityIntent, taskId, intent, callerTaskId, resultTo, resultTaskId);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		try {
			mDAActivityManager.onFirstActivityCreate(taskId);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void reportActivityResume(ComponentName cmp) {
		try {
			mDAActivityManager.onActivityResume(DAClient.getVUid(), DAClient.getInstance(), cmp);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void reportActivityAfterResume(ComponentName cmp, int windowFlags, int resumeCount) {
		try {
			if (Configuration.MANAGE_ALL_UI_CALLBACK) {
				mDAActivityManager.onActivityAfterResume(DAClient.getVUid(), DAClient.getInstance(), cmp, windowFlags,
						resumeCount);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void reportActivityPause(ComponentName cmp) {
		try {
			mDAActivityManager.onActivityPause(DAClient.getVUid(), DAClient.getInstance(), cmp);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void reportActivityDestroy(IBinder activityToken) {
		try {
			mDAActivityManager.onActivityDestroy(activityToken);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void reportActivityMaybeExit(IBinder activityToken, boolean isMove) {
		try {
			ActivityRecord record = mActivities.get(activityToken);
			if (null != record) {
				Activity activity = record.activity;
				if (null != activity) {
					if (Reflection.android.app.Activity.mResumed.get(activity) && record.createTime != 0
							&& Math.abs(System.currentTimeMillis() - record.createTime) >= 500
							&& Math.abs(System.currentTimeMillis() - laseActivityStartTime) >= 500) {

						if (mDAActivityManager.isActivityInTaskExit(DAClient.getVUid(), activityToken, getTaskId(activityToken),
								isMove)) {
							final TypedArray a = activity.getWindow().getWindowStyle();
							if (a != null) {
								boolean translucentStatus = a.getBoolean(R_DA.styleable.Window_windowIsFloating.get(),
										false)
										|| a.getBoolean(R_DA.styleable.Window_windowIsTranslucent.get(), false)
										|| a.getBoolean(R_DA.styleable.Window_windowShowWallpaper.get(), false);
								boolean fullScreen = a.getBoolean(R_DA.styleable.Window_windowFullscreen.get(), false)
										|| (null != activity.getWindow().getAttributes()
												&& 0 != (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN));
								boolean noFinish = null != activity.getComponentName() && TextUtils.equals(
										activity.getComponentName().getClassName(), "com.facebook.katana.activity.FbMainTabFinisherActivity");
								if (noFinish || !translucentStatus || fullScreen) {
									mDAActivityManager.onLastActivityFinish(activityToken, activity.getPackageName());
								}
							}
						}
					}
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void reportActivityFinish(IBinder activityToken) {
		try {
			mDAActivityManager.onActivityFinish(activityToken);
			reportActivityMaybeExit(activityToken, false);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void reportActivityWindowBounds(ComponentName component, Rect rect) {
		try {
			mDAActivityManager.reportActivityWindowBounds(component, rect);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public int checkPermission(String permission, int pid, int uid) {

		int pm = 0;
		try {
			pm = mDAActivityManager.checkPermission(DAClient.getVUid(), permission, pid, uid);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return pm;
	}

	public void setPendingIntentCache(IBinder intent, String cmp, int type) {

		try {
			mDAActivityManager.setPendingIntentCache(intent, cmp, type);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public String getPendingIntentCreator(IBinder intent) {

		String result = null;
		try {
			result = mDAActivityManager.getPendingIntentCreator(intent);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return result;
	}

	public String getPendingIntentCreator(IntentSender intent) {
		String result = null;
		IBinder intentBinder = PendingIntentData.convert(intent);
		if (null != intentBinder) {
			result = getPendingIntentCreator(intentBinder);
		}
		return result;
	}

	public String getPendingIntentCreator(PendingIntent intent) {
		String result = null;
		IBinder intentBinder = PendingIntentData.convert(intent);
		if (null != intentBinder) {
			result = getPendingIntentCreator(intentBinder);
		}
		return result;
	}

	public int getPendingIntentType(IBinder intent) {

		int result = -1;
		try {
			result = mDAActivityManager.getPendingIntentType(intent);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return result;
	}

	public int getPendingIntentType(IntentSender intent) {

		int result = -1;
		IBinder intentBinder = PendingIntentData.convert(intent);
		if (null != intentBinder) {
			result = getPendingIntentType(intentBinder);
		}
		return result;
	}

	public int getPendingIntentType(PendingIntent intent) {

		int result = -1;
		IBinder intentBinder = PendingIntentData.convert(intent);
		if (null != intentBinder) {
			result = getPendingIntentType(intentBinder);
		}
		return result;
	}

	public void clearPendingIntentCache(IBinder binder) {

		try {
			mDAActivityManager.clearPendingIntentCache(binder);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void notifyDownloadStarted(long downloadid, String mimetype, String fileName) {

		try {
			mDAActivityManager.notifyDownloadStarted(DAClient.getVUid(), downloadid, mimetype, fileName);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void notifyDownloadRemoved(long... downloadIds) {

		try {
			mDAActivityManager.notifyDownloadRemoved(downloadIds);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void startHiddenForegroundService(int notificationId) {

		try {
			mDAActivityManager.startHiddenForegroundService(notificationId);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public PendingIntent getHiddenForegroundServiceIntent(int notificationId) {

		PendingIntent result = null;
		try {
			result = mDAActivityManager.getHiddenForegroundServiceIntent(notificationId);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return result;
	}

	public PendingIntent createNotificationProxyIntent(String tag, int id, String packageName, String title,
			int notificationId, PendingIntent origin) {
		PendingIntent pendingIntent = null;
		try {
			pendingIntent = mDAActivityManager.createNotificationProxyIntent(DAClient.getVUid(), tag, id, packageName,
					title, notificationId, origin);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return pendingIntent;
	}

	public void startPhantomPackage(int vuid, String packageName) {
		try {
			mDAActivityManager.startPhantomPackage(DAClient.getVUid(), packageName);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void stopPhantomPackage(String packageName) {
		try {
			mDAActivityManager.stopPhantomPackage(DAClient.getVUid(), packageName);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private Application getApplication(String pkgName, ConditionVariable cv) {

		Application application;
		DAPackage dapkg;
		synchronized (mPluginApplication) {
			application = mPluginApplication.get(pkgName);
			if (null != application) {
				return application;
			}
			// 重定向dex
			List<com.zenralix.doubleagent.service.DADexOverride> dexOverrides = LocalPackageService.getInstance().getDexOverrides(pkgName);
			IOUtils.startDexOverride(dexOverrides);
			// Context Init
			Context appContext = getPluginContextImplLocked(pkgName);
			if (appContext == null) {
				return null;
			}
			dapkg = LocalPackageService.getInstance().getPackageConfiguration(pkgName);
			updateMessageCheckRecycleState(appContext.getApplicationInfo());
			// LoadedApk Init
			Object loadedApkObj = ContextImpl.mPackageInfo.get(appContext);
			if (loadedApkObj == null) {
				return null;
			}
			if ("com.phantom".equals(pkgName)) {
				LoadedApk.mClassLoader.set(loadedApkObj, mHostContext.getClassLoader());
			}
			// Application Init
			ApplicationInfo appInfo = LoadedApk.mApplicationInfo.get(loadedApkObj);
			LocalPackageService.fixApplicationInfo(DAClient.getVUid(), appInfo, dapkg);
			String appClassName = appInfo.className;
			if (dapkg.phantom) {
				appInfo.className = "com.phantom.PhantomApplication";
			}
			setTargetSdkVersion(appInfo.targetSdkVersion);
			// Init data Directory；
			String dataPath = LocalPackageService.getRootDataPath(DAClient.getVUid(), pkgName);
			String externalPath = LocalPackageService.getExternalStorageRootDataAppPath(DAClient.getVUid(), pkgName);
			new File(dataPath).mkdirs();
			new File(externalPath).mkdirs();
			for (String dir : BASIC_DATA_PATHS) {
				new File(dataPath, dir).mkdirs();
			}
			for (String dir : EXTERNAL_DATA_PATHS) {
				new File(externalPath, dir).mkdirs();
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				String dataDePath = LocalPackageService.getPackageDePath(DAClient.getVUid(), pkgName);
				new File(dataDePath).mkdirs();
			}
			if (!mAppBound) {
				Object bindAppData = ActivityThread.mBoundApplication.get(mActivityThread);
				ActivityThread.AppBindData.appInfo.set(bindAppData, appContext.getApplicationInfo());
				ActivityThread.AppBindData.info.set(bindAppData, loadedApkObj);
				int uid = DAClient.getRemoteUid();
				try {
					Method getUidMethod = Binder.class.getDeclaredMethod("getCallingUid");
					if (LocalPackageService.getCapabilities().forgeUid()) {
						IOUtils.startForgeUid(uid, getUidMethod);
					} else if (uid > 0) {
						IOUtils.startNormalizeUid(uid, getUidMethod);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					Method sendSignalMethod = Process.class.getDeclaredMethod("sendSignal", int.class, int.class);
					int mod = sendSignalMethod.getModifiers();
					if ((mod & Modifier.NATIVE) != 0) {
						IOUtils.nativeProcessMethods(false);
					} else {
						sendSignalMethod = Process.class.getDeclaredMethod("sendSignalNative", int.class, int.class);
						mod = sendSignalMethod.getModifiers();
						if ((mod & Modifier.NATIVE) != 0) {
							IOUtils.nativeProcessMethods(true);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (!"com.phantom".equals(dapkg.packageName)) {
					IOUtils.initIORedirection(appContext, (dapkg == null ? false : dapkg.customLibraries),
							(dapkg == null ? false : dapkg.isPlugin));
				}

				File codeCacheDir;
				if (Build.VERSION.SDK_INT >= 23) {
					codeCacheDir = appContext.getCodeCacheDir();
				} else {
					codeCacheDir = appContext.getCacheDir();
				}

				if (null != appContext.getCacheDir()) {
					System.setProperty("java.io.tmpdir", appContext.getCacheDir().getAbsolutePath());
				}
				if (Build.VERSION.SDK_INT <= 23) {
					HardwareRenderer.setupDiskCache.invoke(codeCacheDir);
				} else {
					ThreadedRenderer.setupDiskCache.invoke(codeCacheDir);
				}
				if (Build.VERSION.SDK_INT >= 23) {
					RenderScriptCacheDir.setupDiskCache.invoke(codeCacheDir);
				} else if (Build.VERSION.SDK_INT >= 16) {
					RenderScript.setupDiskCache.invoke(codeCacheDir);
				}
			}

			File externalFilesPath = new File(LocalPackageService.getExternalStorageRootDataAppPath(DAClient.getVUid(), pkgName),
					"files");
			File externalCachePath = new File(LocalPackageService.getExternalStorageRootDataAppPath(DAClient.getVUid(), pkgName),
					"cache");
			synchronized (ContextImpl.mSync != null ? ContextImpl.mSync.get(appContext) : appContext) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					if (ContextImplDirsKitkat.Class != null) {
						ContextImplDirsKitkat.mExternalFilesDirs.set(appContext, new File[] { externalFilesPath });
						ContextImplDirsKitkat.mExternalCacheDirs.set(appContext, new File[] { externalCachePath });
					}
				} else {
					ContextImplICS.mExternalFilesDir.set(appContext, externalFilesPath);
					ContextImplICS.mExternalCacheDir.set(appContext, externalCachePath);
				}
			}

			if (appInfo.targetSdkVersion <= 9) {
				permitNetwork();
			}
			@SuppressWarnings("unchecked")
			Parcelable compatibilityInfo = mCompatibilityInfo.get(pkgName);
			if (null == compatibilityInfo) {
				int screenLayout = mHostContext.getResources().getConfiguration().screenLayout;
				int smallestScreenWidth = mHostContext.getResources().getConfiguration().smallestScreenWidthDp;
				compatibilityInfo = (Parcelable) CompatibilityInfo.ctor.newInstance(
						appInfo, screenLayout, smallestScreenWidth, false);
				mCompatibilityInfo.put(pkgName, compatibilityInfo);
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
					Object displayAdjustmentsObject = ContextImplKitkat.mDisplayAdjustments.get(appContext);
					DisplayAdjustments.setCompatibilityInfo.invoke(displayAdjustmentsObject, compatibilityInfo);
				}
				Object displayAdjustmentsObject = LoadedApkKitkat.mDisplayAdjustments.get(loadedApkObj);
				DisplayAdjustments.setCompatibilityInfo.invoke(displayAdjustmentsObject, compatibilityInfo);
			} else {
				Object mCompatibilityInfoObj = LoadedApkICS.mCompatibilityInfo.get(loadedApkObj);
				CompatibilityInfoHolder.set.invoke(mCompatibilityInfoObj, compatibilityInfo);
			}
			if (!mAppBound && WhiteLists.isAppNeedNullApp(pkgName)) {
				ActivityThread.mInitialApplication.set(mActivityThread, null);
			}
			application = (Application) LoadedApk.makeApplication.invoke(loadedApkObj, false, null);
			if (dapkg.phantom) {
				appInfo.className = appClassName;
			}
			if (application == null) {
				return null;
			}
			if (!mAppBound) {
				mAppBound = true;
				ActivityThread.mInitialApplication.set(mActivityThread, application);
			}
			mPluginApplication.put(pkgName, application);

			updateContextPackageName(application.getBaseContext(), pkgName);
		}

		List<ProviderInfo> providers = null;
		try {
			PackageManager pm = application.getPackageManager();
			String processName = DAClient.getProcessName();
			providers = pm.queryContentProviders(processName, application.getApplicationInfo().uid,
					PackageManager.GET_SHARED_LIBRARY_FILES | PackageManager.GET_URI_PERMISSION_PATTERNS);
		} catch (Throwable e) {
			e.printStackTrace();

		}
		if (providers != null) {
			for (ProviderInfo pi : providers) {
				if (TextUtils.equals(pkgName, pi.packageName) || LocalPackageService.getInstance().hasSameShareUid(pkgName, pi.packageName)) {
					if (dapkg.phantom) {
						try {
							application.getClassLoader().loadClass(pi.name);
						} catch (ClassNotFoundException e1) {

							continue;
						}
					}

					ActivityThread.invokeInstallProvider(mActivityThread, application, pi);
				}
			}
		}
		if (cv != null) {
			cv.open();
		}
		mInstrumentation.callApplicationOnCreate(application);
		setActivityThreadHandlerCallback();
		hookInstrumentation(mActivityThread);
		String controllerPackage = DAClient.getHostedPackage();
		if (HIPSLoader.isHipsController(controllerPackage) && !dapkg.phantom) {
			HIPSLoader.loadHips(controllerPackage);
		}
		return application;
	}

	private ActivityThreadCallback mActivityThreadCallback = new ActivityThreadCallback();

	public boolean setActivityThreadHandlerCallback() {
		Handler mH = (Handler) ActivityThread.mH.get(mActivityThread);
		Handler.Callback callback = (Handler.Callback) Reflection.android.os.Handler.mCallback.get(mH);
		boolean change = false;
		if (callback != mActivityThreadCallback) {
			mActivityThreadCallback.setDelegateCallback(callback);
			Reflection.android.os.Handler.mCallback.set(mH, mActivityThreadCallback);
			return true;
		}
		return change;
	}

	private Context getPluginContextImplLocked(String pkgName) {
		Context appContext = null;
		try {
			appContext = (Context) mHostContext.getApplicationContext().createPackageContext(pkgName,
					Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return appContext;
	}

	public Intent filterBroadcastIntents(String pkgName, Intent intent) {

		IntentMaker.DecodedBroadcast data = IntentMaker.decodeBroadcastIntent(intent);
		if (data != null) {
			if (data.uid != DAClient.getVUid()) {
				return null;
			}
			if (data.packageName != null && !data.packageName.equals(pkgName)) {
				return null;
			}
			return (Intent) data.originalIntent;
		}
		return intent;
	}

	public boolean shouldFilterIntents(IntentFilter... filters) {

		return false;
	}

	public void sendNewIntentInCurrentProcess(String sourcePackage, IBinder token, Intent newIntent) {
		Intent intent = newIntent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			intent = (Intent) ReferrerIntent.ctor.newInstance(newIntent, sourcePackage);
		}
		getUIHandler().post(new SendNewIntents(token, intent, mActivityThread));
	}

	public void sendActivityResult(IBinder token, String who, int requestCode, int resultCode, Intent data) {

		ActivityRecord record = getActivityRecord(token);
		if (record != null && record.activity != null) {
			ActivityThread.sendActivityResult.invoke(mActivityThread, token, who, requestCode, resultCode, data);
		}
	}

	public boolean startActivityInCurrentProcess(IBinder token, Intent intent, Bundle option) {

		boolean result = false;
		ActivityRecord record = getActivityRecord(token);
		if (record != null) {
			Activity activity = record.activity;
			try {
				if (activity != null) {
					intent.setExtrasClassLoader(record.activity.getClassLoader());
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						record.activity.startActivity(intent, option);
					} else {
						record.activity.startActivity(intent);
					}
					result = true;
				}
			} catch (Exception e) {
			}
		}
		return result;
	}

	public boolean startActivitiesInCurrentProcess(IBinder token, Intent[] intents, Bundle option) {

		boolean result = false;
		ActivityRecord record = getActivityRecord(token);
		if (record != null) {
			Activity activity = record.activity;
			try {
				if (activity != null) {
					for (int i = 0; i < intents.length; i++) {
						intents[i].setExtrasClassLoader(record.activity.getClassLoader());
					}
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						record.activity.startActivities(intents, option);
					} else {
						record.activity.startActivities(intents);
					}
					result = true;
				}
			} catch (Exception e) {
			}
		}
		return result;
	}

	public void finishActivityInCurrentProcess(IBinder token) {

		getUIHandler().post(new FinishActivity(token));
	}

	public Service createService(ServiceInfo serviceInfo, ComponentName cmp, IBinder nativeServiceObj) {

		Service service = null;
		Application application = makeServiceApplication(serviceInfo, cmp.getPackageName());
		if (null == application) {
			return null;
		}

		try {
			try {
				ClassLoader loader = application.getClassLoader() != null ? application.getClassLoader()
						: application.getClass().getClassLoader();
				service = (Service) loader.loadClass(cmp.getClassName()).newInstance();
			} catch (ClassNotFoundException e) {
				DAPackage pkg = LocalPackageService.getInstance().getPackageConfiguration(application.getPackageName());
				if (pkg != null && pkg.phantom) {
					service = PhantomReplacements.createPhantomService();
				} else {
					throw e;
				}
			}
			if (nativeServiceObj instanceof LocalServiceManager.ServiceRecord) {
				LocalServiceManager.ServiceRecord serviceRecord = (LocalServiceManager.ServiceRecord) nativeServiceObj;
				if (serviceRecord != null) {
					serviceRecord.setService(service);
				}
			}

			Context context = mHostContext.createPackageContext(cmp.getPackageName(),
					Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
			Context serviceContext = (Context) ContextImpl.getImpl.invoke(context);
			updateContextPackageName(serviceContext, cmp.getPackageName());
			ContextImpl.setOuterContext.invoke(serviceContext, service);
			if (MachineUtils.isAndroid_O()) {
				Reflection.android.app.Service.attach.invoke(service, serviceContext, mActivityThread, cmp.getClassName(),
						nativeServiceObj, application, ActivityManagerNativeOreo.getDefault.invoke());
			} else {
				Reflection.android.app.Service.attach.invoke(service, serviceContext, mActivityThread, cmp.getClassName(),
						nativeServiceObj, application, ActivityManagerNative.getDefault.invoke());
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		service.onCreate();

		return service;
	}

	public ActivityRecord getActivityRecord(IBinder token) {

		synchronized (mActivities) {
			return mActivities.get(token);
		}
	}

	@SuppressWarnings("deprecation")
	private void finishActivityICS(IBinder token, ActivityRecord record) {

		Activity mainActivity = record.activity;
		Activity parent = null;

		while (true) {
			parent = (Activity) Reflection.android.app.Activity.mParent.get(mainActivity);
			if (parent != null) {
				mainActivity = parent;
			} else {
				break;
			}
		}
		if (mainActivity != null && !Reflection.android.app.Activity.mFinished.get(mainActivity)) {

			int resultCode;
			Intent resultData;
			synchronized (mainActivity) {
				resultCode = Reflection.android.app.Activity.mResultCode.get(mainActivity);
				resultData = (Intent) Reflection.android.app.Activity.mResultData.get(mainActivity);
			}
			IActivityManagerICS.finishActivity.invoke(ActivityManagerNative.getDefault.invoke(), token, resultCode,
					resultData);
			Reflection.android.app.Activity.mFinished.set(mainActivity, true);
		}
	}

	@SuppressWarnings("deprecation")
	private void finishActivityL(IBinder token, ActivityRecord record) {

		Activity mainActivity = record.activity;
		Activity parent = null;
		while (true) {
			parent = (Activity) Reflection.android.app.Activity.mParent.get(mainActivity);
			if (parent != null) {
				mainActivity = parent;
			} else {
				break;
			}
		}
		if (mainActivity != null && !Reflection.android.app.Activity.mFinished.get(mainActivity)) {

			int resultCode;
			Intent resultData;
			synchronized (mainActivity) {
				resultCode = Reflection.android.app.Activity.mResultCode.get(mainActivity);
				resultData = (Intent) Reflection.android.app.Activity.mResultData.get(mainActivity);
			}
			IActivityManagerL.finishActivity.invoke(ActivityManagerNative.getDefault.invoke(), token, resultCode, resultData,
					false);
			Reflection.android.app.Activity.mFinished.set(mainActivity, true);
		}
	}

	@SuppressWarnings("deprecation")
	private void finishActivityNougat(IBinder token, ActivityRecord record) {

		Activity mainActivity = record.activity;
		Activity parent = null;
		while (true) {
			parent = Reflection.android.app.Activity.mParent.get(mainActivity);
			if (parent != null) {
				mainActivity = parent;
			} else {
				break;
			}
		}
		if (mainActivity != null && !Reflection.android.app.Activity.mFinished.get(mainActivity)) {

			int resultCode;
			Intent resultData;
			synchronized (mainActivity) {
				resultCode = Reflection.android.app.Activity.mResultCode.get(mainActivity);
				resultData = (Intent) Reflection.android.app.Activity.mResultData.get(mainActivity);
			}
			if (MachineUtils.isAndroid_O()) {
				IActivityManagerNougat.finishActivity.invoke(ActivityManagerNativeOreo.getDefault.invoke(), token,
						resultCode, resultData, DONT_FINISH_TASK_WITH_ACTIVITY);
			} else {
				IActivityManagerNougat.finishActivity.invoke(ActivityManagerNative.getDefault.invoke(), token, resultCode,
						resultData, DONT_FINISH_TASK_WITH_ACTIVITY);
			}
			Reflection.android.app.Activity.mFinished.set(mainActivity, true);
		}
	}

	private static final int LAUNCH_ACTIVITY = ActivityThread.H.LAUNCH_ACTIVITY != null ? ActivityThread.H.LAUNCH_ACTIVITY.get() : -1;

	private static final int RELAUNCH_ACTIVITY = ActivityThread.H.RELAUNCH_ACTIVITY.get();

	private final static Pattern PATTERN_SEMICOLON = Pattern.compile(";");

	private boolean onLaunchActivity(Message msg) {

		Object obj = msg.obj;
		Intent target = (Intent) ActivityThread.ActivityClientRecord.intent.get(obj);
		if (target == null) {
			return false;
		}
		IntentMaker.DecodedIntent launchData = IntentMaker.decodeActivityProxyIntent(target);
		if (null == launchData) {
			return false;
		}
		if (!TextUtils.equals(launchData.componentInfo.processName, DAClient.getProcessName())
				|| launchData.uid != DAClient.getVUid()) {
			return false;
		}
		ActivityInfo originalActivityInfo = (ActivityInfo) launchData.componentInfo;
		IBinder token = (IBinder) ActivityThread.ActivityClientRecord.token.get(obj);
		if (token != null) {
			synchronized (mActivities) {
				if (!mActivities.containsKey(token)) {
					ActivityRecord record = new ActivityRecord(launchData.callerPackage, launchData.callerActivity);
					mActivities.put(token, record);
					reportActivityCreate(token, new ComponentName(originalActivityInfo.packageName, originalActivityInfo.name),
							originalActivityInfo.flags, originalActivityInfo.launchMode,
							DATaskStack.getActivityAffinity(originalActivityInfo), launchData.affinity, getTaskId(token),
							launchData.taskRoot, launchData.clearTarget, originalActivityInfo.getThemeResource(),
							launchData.callerTaskId);
				}
			}
		}
		Application pluginApp;
		synchronized (mPluginApplication) {
			pluginApp = mPluginApplication.get(originalActivityInfo.packageName);
			if (pluginApp == null) {
				ActivityThread.mH.get(mActivityThread).sendMessageAtFrontOfQueue(Message.obtain(msg));
				makeApplication(originalActivityInfo.packageName);
				return true;
			}
		}
		ClassLoader classLoader;
		if (pluginApp.getClassLoader() != null) {
			classLoader = pluginApp.getClassLoader();
		} else {
			classLoader = pluginApp.getClass().getClassLoader();
		}
		try {
			if (originalActivityInfo.targetActivity != null) {
				classLoader.loadClass(originalActivityInfo.targetActivity);
			} else {
				classLoader.loadClass(originalActivityInfo.name);
			}
		} catch (ClassNotFoundException e) {
			DAPackage packageInfo = LocalPackageService.getInstance().getPackageConfiguration(originalActivityInfo.packageName);
			if (packageInfo != null && packageInfo.phantom) {
				launchData.intent.setComponent(new ComponentName(originalActivityInfo.packageName, "com.phantom.PhantomActivity"));
				if (originalActivityInfo.targetActivity != null) {
					originalActivityInfo.name = originalActivityInfo.targetActivity;
					originalActivityInfo.targetActivity = null;
				}
			}
		}

		ActivityThread.ActivityClientRecord.intent.set(obj,
				IntentMaker.mergeExtrasForPendingIntent(launchData.intent, classLoader));
		ActivityThread.ActivityClientRecord.activityInfo.set(obj, originalActivityInfo);
		int orientation = ((ActivityInfo) launchData.componentInfo).screenOrientation;
		if (orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
			if (ActivityThread.ActivityClientRecord.token.get(obj) != null) {
				if (MachineUtils.isAndroid_O()) {
					IActivityManager.setRequestedOrientation.invoke(ActivityManagerNativeOreo.getDefault.invoke(),
							token, orientation);
				} else {
					IActivityManager.setRequestedOrientation.invoke(ActivityManagerNative.getDefault.invoke(),
							token, orientation);
				}
			}
		}
		return false;
	}

	private int getTaskId(IBinder token) {

		Object am = null;
		if (MachineUtils.isAndroid_O()) {
			am = ActivityManagerNativeOreo.getDefault.invoke();
		} else {
			am = ActivityManagerNative.getDefault.invoke();
		}
		return (Integer) IActivityManager.getTaskForActivity.invoke(am, token, false);
	}

	public void sendBroadcastToStaticReceiver(final ComponentName cmp, final PendingResultInfo info, final Intent intent) {

		mUIHandler.post(new Runnable() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {

				Application application = makeApplication(cmp.getPackageName());
				if (null == application) {
					return;
				}
				Context context = (Context) ContextImpl.getReceiverRestrictedContext.invoke(application.getBaseContext());
				BroadcastReceiver.PendingResult result = info.getPendingResult();
				try {
					ClassLoader classLoader;
					if (application.getClassLoader() != null) {
						classLoader = application.getClassLoader();
					} else {
						classLoader = application.getClass().getClassLoader();
					}
					Intent fixedIntent = IntentMaker.mergeExtrasForPendingIntent(intent, classLoader);
					fixedIntent.setExtrasClassLoader(classLoader);
					BroadcastReceiver receiver;
					try {
						receiver = (BroadcastReceiver) classLoader.loadClass(cmp.getClassName()).newInstance();
					} catch (ClassNotFoundException e) {
						DAPackage packageInfo = LocalPackageService.getInstance()
								.getPackageConfiguration(application.getPackageName());
						if (packageInfo != null && packageInfo.phantom) {
							receiver = PhantomReplacements.createPhantomReceiver();
						} else {
							throw e;
						}
					}
					Reflection.android.content.BroadcastReceiver.setPendingResult.invoke(receiver, result);
					synchronized (mPendingBroadcasts) {
						mPendingBroadcasts.put(info.mToken, result);
					}
					receiver.onReceive(context, fixedIntent);

					BroadcastReceiver.PendingResult brResult = (BroadcastReceiver.PendingResult) Reflection.android.content.BroadcastReceiver
							.getPendingResult.invoke(receiver);
					if (brResult != null) {
						synchronized (mPendingBroadcasts) {
							mPendingBroadcasts.remove(info.mToken);
						}
						finishBroadcast(new PendingResultInfo(brResult));
					}
				} catch (Throwable e) {
					e.printStackTrace();
					finishBroadcast(info);
				}
			}
		});

	}

	public Intent fixShortcutIntent(Intent baseIntent) {

		if (!"android.intent.action.CREATE_SHORTCUT".equals(baseIntent.getAction())
				&& !"com.android.launcher.action.INSTALL_SHORTCUT".equals(baseIntent.getAction())
				&& !"com.android.launcher.action.UNINSTALL_SHORTCUT".equals(baseIntent.getAction())) {
			return null;
		}
		Bitmap bitmap = (Bitmap) baseIntent.getParcelableExtra("android.intent.extra.shortcut.ICON");
		Intent.ShortcutIconResource shortcutIconResource = (Intent.ShortcutIconResource) baseIntent
				.getParcelableExtra("android.intent.extra.shortcut.ICON_RESOURCE");
		if (bitmap == null && shortcutIconResource == null) {
			return null;
		}
		if (baseIntent.getStringExtra("android.intent.extra.shortcut.NAME") == null) {
			return null;
		}
		Intent realIntent = (Intent) baseIntent.getParcelableExtra("android.intent.extra.shortcut.INTENT");
		if (realIntent == null) {
			return null;
		}
		if (Build.MANUFACTURER.toLowerCase().contains("protruly") && TextUtils.equals(realIntent.getAction(), Intent.ACTION_MAIN)
				&& realIntent.getCategories().contains(Intent.CATEGORY_LAUNCHER)) {
			return null;
		}
		if (shortcutIconResource != null && bitmap == null) {
			try {
				Resources resources = mHostContext.getPackageManager()
						.getResourcesForApplication(shortcutIconResource.packageName);
				int resourceId = resources.getIdentifier(shortcutIconResource.resourceName, null, null);
				Drawable d = resources.getDrawable(resourceId);
				baseIntent.putExtra("android.intent.extra.shortcut.ICON", createShortCutIconBitmap(d, mHostContext));
				baseIntent.removeExtra("android.intent.extra.shortcut.ICON_RESOURCE");
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			baseIntent.removeExtra("android.intent.extra.shortcut.ICON_RESOURCE");
		}

		Intent proxyIntent = IntentMaker.createShortcutProxyIntent(DAClient.getVUid(), realIntent);
		baseIntent.putExtra("android.intent.extra.shortcut.INTENT", proxyIntent);
		return baseIntent;
	}

	public boolean onFinishBroadcast(IBinder token) {

		BroadcastReceiver.PendingResult result;
		synchronized (mPendingBroadcasts) {
			result = mPendingBroadcasts.remove(token);
		}
		if (result != null) {
			finishBroadcast(new PendingResultInfo(result));
			return true;
		}
		return false;
	}

	// Draws the icon inside an optional border, 70dp square with a 5dp inset when a border is used
	private Bitmap createShortCutIconBitmap(Drawable drawable, Context context) {

		int borderId = getShortCutBorderId();
		float density = context.getResources().getDisplayMetrics().density;
		int padding = (int) (5.0F * density + 0.5F);
		int size = (int) (density * 70.0F + 0.5F);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		if (borderId != 0) {
			Bitmap border = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), borderId),
					size, size, false);
			canvas.drawBitmap(border, new Rect(0, 0, size, size), new Rect(0, 0, size, size), null);
		} else {
			padding = 0;
		}
		drawable.setBounds(padding, padding, size - padding, size - padding);
		drawable.draw(canvas);
		return bitmap;
	}

	public static Bitmap createIconBitmap(Drawable icon, Context context) {

		int iconSize = (int) context.getResources().getDimension(android.R.dimen.app_icon_size);
		if (icon instanceof PaintDrawable) {
			PaintDrawable painter = (PaintDrawable) icon;
			painter.setIntrinsicWidth(iconSize);
			painter.setIntrinsicHeight(iconSize);
		} else if (icon instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) icon;
			if (bitmapDrawable.getBitmap().getDensity() == 0) {
				bitmapDrawable.setTargetDensity(context.getResources().getDisplayMetrics());
			}
		}
		int width = icon.getIntrinsicWidth();
		int height = icon.getIntrinsicHeight();
		if (width > 0 && height > 0) {
			// Scale down keeping the aspect ratio when the icon is larger than the target size
			if (iconSize < width || iconSize < height) {
				float ratio = (float) width / height;
				if (width > height) {
					height = (int) (iconSize / ratio);
					width = iconSize;
				} else {
					width = height > width ? (int) (iconSize * ratio) : iconSize;
					height = iconSize;
				}
			} else if (width >= iconSize || height >= iconSize) {
				height = iconSize;
				width = iconSize;
			}
		} else {
			height = iconSize;
			width = iconSize;
		}
		Bitmap bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas();
		canvas.setBitmap(bitmap);
		int left = (iconSize - width) / 2;
		int top = (iconSize - height) / 2;
		Rect oldBounds = new Rect();
		oldBounds.set(icon.getBounds());
		icon.setBounds(left, top, width + left, height + top);
		icon.draw(canvas);
		icon.setBounds(oldBounds);
		canvas.setBitmap(null);
		return bitmap;
	}

	class RegisteredReceiver extends BroadcastReceiverDelegate {

		private WeakReference<Context> mCallerContext;
		private WeakReference<BroadcastReceiver> mDelegate;

		public RegisteredReceiver(Context context, BroadcastReceiver br) {

			mCallerContext = new WeakReference<Context>(context);
			mDelegate = new WeakReference<BroadcastReceiver>(br);
		}

		@Override
		protected Intent beforeReceive(Intent intent) {

			Context context = mCallerContext.get();
			BroadcastReceiver br = mDelegate.get();
			if (context == null || br == null) {
				return intent;
			}
			Intent filterResult = filterBroadcastIntents(context.getPackageName(), intent);
			if (filterResult == null) {
				return null;
			}
			intent = IntentMaker.mergeExtrasForPendingIntent(filterResult, br.getClass().getClassLoader());

			if (null != intent.getAction() && (BlackLists.shouldBlockBroadcastAction(intent.getAction()))) {
				return null;
			}
			if (filterBroadcast(intent, context.getPackageName())) {
				return null;
			}
			if (TextUtils.equals(intent.getAction(), DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				try {
					intent = LocalDAServiceManager.getInstance().getDownloadManager().interceptDownloadComplete(DAClient.getVUid(), intent,
							new ComponentName(context.getPackageName(), br.getClass().getName()));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			return intent;
		}

		public boolean filterBroadcast(Intent intent, String pluginPackageName) {

			String action = intent.getAction();
			if (!TextUtils.isEmpty(action)) {
				if (TextUtils.equals(Intent.ACTION_PACKAGE_FULLY_REMOVED, action) || TextUtils.equals(Intent.ACTION_PACKAGE_REMOVED, action)
						|| TextUtils.equals(Intent.ACTION_PACKAGE_ADDED, action)
						|| TextUtils.equals(Intent.ACTION_PACKAGE_REPLACED, action)
						|| TextUtils.equals(Intent.ACTION_PACKAGE_RESTARTED, action)) {
					if (intent.getData() == null) {
						return false;
					}

					String packageName = intent.getData().getSchemeSpecificPart();
					if (TextUtils.equals(packageName, pluginPackageName)) {
						return true;
					}
					if (LocalPackageService.getInstance().isPluginPackage(packageName) && intent.getExtras().containsKey(Intent.EXTRA_UID)) {
						if (LocalPackageService.getCapabilities().hasSameUid(packageName)) {
							intent.putExtra(Intent.EXTRA_UID, Process.myUid());
						} else {
							intent.putExtra(Intent.EXTRA_UID, 90000);
						}
					}
					return false;
				} else if (TextUtils.equals(Intent.ACTION_PACKAGE_CHANGED, action)
						|| TextUtils.equals(Intent.ACTION_PACKAGE_DATA_CLEARED, action)) {
					if (intent.getData() == null) {
						return false;
					}

					String packageName = intent.getData().getSchemeSpecificPart();
					if (packageName != null && LocalPackageService.getInstance().isPluginPackage(packageName)) {
						return true;
					}
					return false;
				} else {
					return false;
				}
			}
			return false;
		}

		@Override
		protected BroadcastReceiver getDelegate(Context pluginContext) {
			return mDelegate.get();
		}

		@Override
		protected Context getPluginContext() {
			return mCallerContext.get();
		}
	}

	static class BinderRefProxy implements IBinder {
		@Override
		public String getInterfaceDescriptor() throws RemoteException {
			return delegate.getInterfaceDescriptor();
		}

		@Override
		public boolean pingBinder() {
			return delegate.pingBinder();
		}

		@Override
		public boolean isBinderAlive() {
			return delegate.isBinderAlive();
		}

		@Override
		public IInterface queryLocalInterface(String descriptor) {
			return delegate.queryLocalInterface(descriptor);
		}

		@Override
		public void dump(FileDescriptor fd, String[] args) throws RemoteException {
			delegate.dump(fd, args);
		}

		@Override
		public void dumpAsync(FileDescriptor fd, String[] args) throws RemoteException {
			delegate.dumpAsync(fd, args);
		}

		@Override
		public void shellCommand(FileDescriptor in, FileDescriptor out, FileDescriptor err, String[] args,
				android.os.ShellCallback callback, android.os.ResultReceiver resultReceiver) throws RemoteException {
			delegate.shellCommand(in, out, err, args, callback, resultReceiver);
		}

		@Override
		public boolean transact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			return delegate.transact(code, data, reply, flags);
		}

		@Override
		public void linkToDeath(DeathRecipient recipient, int flags) throws RemoteException {
			this.recipient = recipient;
			delegate.linkToDeath(recipient, flags);

		}

		@Override
		public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
			if (this.recipient == recipient) {
				this.recipient = null;
				return delegate.unlinkToDeath(recipient, flags);
			}
			return false;
		}

		public BinderRefProxy(IBinder binder) {
			delegate = binder;
		}

		private DeathRecipient recipient;
		private IBinder delegate;
	}

	class MakeApplication implements Runnable {

		private String packageName;
		private ConditionVariable cv;

		public MakeApplication(String pkgName) {
			packageName = pkgName;
			cv = new ConditionVariable(false);
		}

		@Override
		public void run() {

			getApplication(packageName, cv);
			cv.open();
		}

		public void waitFor() {

			cv.block();
		}
	}

	class ActivityThreadCallback implements Handler.Callback {

		private Handler.Callback delegateCallback;
		private boolean traverse = false;

		public void setDelegateCallback(Handler.Callback callback) {

			delegateCallback = callback;
		}

		@Override
		public boolean handleMessage(Message msg) {

			if (!traverse) {
				traverse = true;
				try {
					if (msg.what == LAUNCH_ACTIVITY) {
						if (msg.obj != null) {
							if (true == onLaunchActivity(msg)) {
								return true;
							}
						}
					} else if (msg.what == RELAUNCH_ACTIVITY && msg.obj != null) {
						onRelaunchActivity(msg);
					}
					if (delegateCallback != null) {
						return delegateCallback.handleMessage(msg);
					}
					return false;
				} finally {
					traverse = false;
				}
			}
			return false;
		}
	}

	static class SendNewIntents implements Runnable {
		@Override
		public void run() {

			@SuppressWarnings("unchecked")
			Map<IBinder, ActivityRecord> activities = LocalActivityService.getInstance().mActivities;
			ActivityRecord record = activities.get(token);
			IntentMaker.mergeExtrasForPendingIntent(intent, record.activity.getClassLoader());
			List<Intent> intents = new ArrayList<Intent>();
			intents.add(intent);
			try {
				ActivityThreadN.performNewIntents.invoke(activityThread, token, intents);
			} catch (Exception e) {
				ActivityThreadNMR1.performNewIntents.invoke(activityThread, token, intents, true);
			}

		}

		public SendNewIntents(IBinder token, Intent intent, Object activityThread) {

			this.token = token;
			this.intent = intent;
			this.activityThread = activityThread;
		}

		private IBinder token;
		private Intent intent;
		private Object activityThread;
	}

	class FinishActivity implements Runnable {

		@Override
		public void run() {

			ActivityRecord record = getActivityRecord(token);
			if (record != null && record.activity != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					finishActivityNougat(token, record);
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					finishActivityL(token, record);
				} else {
					finishActivityICS(token, record);
				}
			}
		}

		public FinishActivity(IBinder token) {

			this.token = token;
		}

		private IBinder token;
	}

	public static class ActivityRecord {

		public Activity activity;
		public ActivityInfo activityInfo;
		public String callerPackage;
		public String callerActivity;
		public int resumeCount = 0;
		public long createTime = 0L;
		boolean isRelaunched = false;

		ActivityRecord(String callerPackage, String callerActivity) {

			this.callerPackage = callerPackage;
			this.callerActivity = callerActivity;
		}

		void setAttachInfo(Activity activity, ActivityInfo activityInfo) {

			this.activity = activity;
			this.activityInfo = activityInfo;
		}

		void addResumeCount() {
			resumeCount++;
		}
	}

	public String[] getPidPackages(int pid) {

		String[] resultPackages = null;
		try {
			resultPackages = mDAActivityManager.getPidPackages(pid);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return resultPackages;
	}

	public int getNotificationIconOverride(String pkg) {

		int resId = 0;
		try {
			resId = mDAActivityManager.getNotificationIconOverride(pkg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return resId;
	}

	public int getShortCutBorderId() {

		int resId = 0;
		try {
			resId = mDAActivityManager.getShortCutBorderId();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return resId;
	}

	public String getSettingsProviderValue(int type, String key) {

		String value = null;
		try {
			if (!TextUtils.isEmpty(key)) {
				value = mDAActivityManager.getSettingsProviderValue(DAClient.getVUid(), type, key);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return value;
	}

	public void putSettingsProviderValue(int type, String name, String value) {

		try {
			if (!TextUtils.isEmpty(name)) {
				mDAActivityManager.putSettingsProviderValue(DAClient.getVUid(), type, name, value);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void deleteSettingsProviderValue(int type, String value) {

		try {
			if (!TextUtils.isEmpty(value)) {
				mDAActivityManager.deleteSettingsProviderValue(DAClient.getVUid(), type, value);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public IBinder getContentProviderInCurrentProcess(ProviderInfo providerInfo) {

		boolean loaded;
		synchronized (mPluginApplication) {
			loaded = mPluginApplication.containsKey(providerInfo.packageName);
		}
		if (!loaded) {
			if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
				makeApplication(providerInfo.packageName);
			} else {
				MakeApplication task = new MakeApplication(providerInfo.packageName);
				mUIHandler.post(task);
				task.waitFor();
			}
		}
		IBinder contentProviderBinder = null;
		String authority = providerInfo.authority;
		String authorities[] = PATTERN_SEMICOLON.split(authority);
		if (authorities != null && authorities.length != 0)
			authority = authorities[0];

		ContentProviderClient provider = ContentProviderCompat.acquireContentProviderClient(mHostContext, authority);
		if (provider != null) {
			IInterface localContentProvider = (IInterface) Reflection.android.content.ContentProviderClient.mContentProvider
					.get(provider);
			provider.release();
			if (localContentProvider != null) {
				contentProviderBinder = localContentProvider.asBinder();
			}
		}
		return contentProviderBinder;
	}

	public Application getInitialApplication() {

		return (Application) ActivityThread.mInitialApplication.get(mActivityThread);
	}

	private Map<String, Parcelable> mCompatibilityInfo;

	private String mShareUid;

	public String getShareUid() {

		if (mShareUid == null) {
			String initPackage = DAClient.getInitPackage();
			String shareUid;
			try {
				PackageInfo info = mHostContext.getPackageManager().getPackageInfo(initPackage, 0);
				shareUid = info.sharedUserId;
				if (TextUtils.isEmpty(shareUid)) {
					shareUid = initPackage;
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				shareUid = initPackage;
			}
			mShareUid = shareUid;
		}
		return mShareUid;
	}

	@SuppressWarnings("unchecked")
	public void hookExistingContentProviders(Context context) {

		Object activityThread = mActivityThread;
		Map map = (Map) ActivityThread.mProviderMap.get(activityThread);
		if (map != null) {
			synchronized (map) {
				if (MachineUtils.isAndroid_O()) {
					HookExistingContentProviderOreoLocked(context, map);
				} else {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						hookExistingContentProvidersICSLocked(context, map);
					} else {
						HookExistingContentProviderJBLocked(context, map);
					}
				}
			}
		}
	}

	private void hookExistingContentProvidersICSLocked(Context context, Map map) {

		Set<IInterface> conHooked = new HashSet<IInterface>();
		Collection entries = map.values();
		for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
			Object object = iterator.next();
			String name = ActivityThread.ProviderClientRecord.mName.get(object);
			IInterface iInterface = ActivityThread.ProviderClientRecord.mProvider.get(object);
			if (name.startsWith(Configuration.PROVIDER_PROXY_AUTHORITY_PREFIX)) {
				continue;
			}
			if (iInterface == null || conHooked.contains(iInterface)) {
				continue;
			}
			if (name.startsWith(Configuration.PROVIDER_PROXY_64BIT_AUTHORITY_PREFIX)) {
				continue;
			}

			iInterface = HookManager.getExternalContentProviderHook(context, name, iInterface);

			ActivityThread.ProviderClientRecord.mProvider.set(object, iInterface);
			conHooked.add(iInterface);
			if ("settings".equals(name)) {
				clearSettingProviderCache();
			}
		}

	}

	private void HookExistingContentProviderJBLocked(Context context, Map map) {

		Set<IInterface> providerHooked = new HashSet<IInterface>();
		IInterface provider = null;
		Object hoder = null;

		ProviderInfo pi = null;
		Collection entries = map.values();
		for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
			Object object = iterator.next();
			provider = ActivityThread.ProviderClientRecordJB.mProvider.get(object);
			hoder = ActivityThread.ProviderClientRecordJB.mHolder.get(object);
			pi = (ProviderInfo) IActivityManager.ContentProviderHolder.info.get(hoder);
			if (provider == null || pi == null) {
				continue;
			}
			if (pi.packageName.equals(DAClient.getHostedPackage()) || providerHooked.contains(provider)) {
				continue;
			}
			if (LocalPackageService.getInstance().isPluginPackage(pi.packageName)) {
				continue;
			}

			provider = HookManager.getExternalContentProviderHook(context, pi.authority, provider);
			ActivityThread.ProviderClientRecordJB.mProvider.set(object, provider);
			IActivityManager.ContentProviderHolder.provider.set(hoder, provider);
			providerHooked.add(provider);
			if ("settings".equals(pi.authority)) {
				clearSettingProviderCache();
			}
		}

	}

	private void HookExistingContentProviderOreoLocked(Context context, Map map) {
		Set<IInterface> providerHooked = new HashSet<IInterface>();
		IInterface provider = null;
		Object hoder = null;
		ProviderInfo pi = null;
		Collection entries = map.values();
		for (Iterator iterator = entries.iterator(); iterator.hasNext(); ) {
			Object object = iterator.next();
			provider = ActivityThread.ProviderClientRecordOreo.mProvider.get(object);
			hoder = ActivityThread.ProviderClientRecordOreo.mHolder.get(object);
			pi = ContentProviderHolderOreo.info.get(hoder);
			if (provider == null || pi == null) {
				continue;
			}
			if (pi.packageName.equals(DAClient.getHostedPackage()) || providerHooked.contains(provider)) {
				continue;
			}
			if (LocalPackageService.getInstance().isPluginPackage(pi.packageName)) {
				continue;
			}
			provider = HookManager.getExternalContentProviderHook(context, pi.authority, provider);
			ActivityThread.ProviderClientRecordOreo.mProvider.set(object, provider);
			ContentProviderHolderOreo.provider.set(hoder, provider);
			providerHooked.add(provider);
			if ("settings".equals(pi.authority)) {
				clearSettingProviderCache();
			}
		}

	}

	private void clearSettingProviderCache() {

		Object cacheMap;
		if (Settings.System.Class != null) {
			cacheMap = Settings.System.sNameValueCache.get();
			if (cacheMap != null) {
				Settings.setNameValueCacheContentProvider(cacheMap, null);
			}
		}
		if (Settings.Secure.Class != null) {
			cacheMap = Settings.Secure.sNameValueCache.get();
			if (cacheMap != null) {
				Settings.setNameValueCacheContentProvider(cacheMap, null);
			}
		}
		if (Settings.Global.Class != null) {
			cacheMap = Settings.Global.sNameValueCache.get();
			if (cacheMap != null) {
				Settings.setNameValueCacheContentProvider(cacheMap, null);
			}
		}
	}

	private void permitNetwork() {

		StrictMode.setThreadPolicy(
				new StrictMode.ThreadPolicy.Builder(StrictMode.getThreadPolicy()).permitNetwork().build());
	}

	private void setTargetSdkVersion(int versionCode) {

		Object runtime = VMRuntime.getRuntime.invoke();
		VMRuntime.setTargetSdkVersion.invoke(runtime, versionCode);
	}

	private void updateMessageCheckRecycleState(ApplicationInfo info) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && info != null) {
			if (info.targetSdkVersion < 21) {
				MessageL.updateCheckRecycle.invoke(info.targetSdkVersion);
			}
		}
	}

	private void setUncaughtHandler() {

		ThreadGroup originGroup = Thread.currentThread().getThreadGroup();
		while (originGroup.getParent() != null) {
			originGroup = originGroup.getParent();
		}
		VirtualThreadGroup group = new VirtualThreadGroup(originGroup);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
			ThreadGroup[] groups = (ThreadGroup[]) Reflection.java.lang.ThreadGroupN.groups.get(originGroup);
			int count = (Integer) Reflection.java.lang.ThreadGroupN.ngroups.get(originGroup);
			synchronized (groups) {
				if (groups != null && groups.length > 0) {

					removeAndSetThreadGroup(groups, group, count);
					ThreadGroup[] newGroups = new ThreadGroup[4];
					newGroups[0] = group;
					Reflection.java.lang.ThreadGroupN.groups.set(originGroup, newGroups);
					Reflection.java.lang.ThreadGroupN.ngroups.set(originGroup, 1);
				}
			}
		} else {
			@SuppressWarnings("unchecked")
			List<ThreadGroup> groups = (List<ThreadGroup>) Reflection.java.lang.ThreadGroup.groups.get(originGroup);
			synchronized (groups) {
				@SuppressWarnings("unchecked")
				List<ThreadGroup> newGroups = new ArrayList<ThreadGroup>(groups);
				newGroups.remove(group);
				Reflection.java.lang.ThreadGroup.groups.set(group, newGroups);
				groups.clear();
				groups.add(group);
				Reflection.java.lang.ThreadGroup.groups.set(originGroup, groups);
				for (ThreadGroup tg : newGroups) {
					Reflection.java.lang.ThreadGroup.parent.set(tg, group);
				}
			}
		}
	}

	private void removeAndSetThreadGroup(ThreadGroup[] groups, ThreadGroup group, int count) {

		ThreadGroup[] newGroups = new ThreadGroup[groups.length];
		int removeLength = 0;
		int length = 0;
		for (ThreadGroup g : groups) {
			if (g != group) {
				newGroups[length++] = g;
			} else {
				removeLength++;
			}
		}
		if (removeLength <= count) {
			count -= removeLength;
		}
		Reflection.java.lang.ThreadGroupN.groups.set(group, newGroups);
		Reflection.java.lang.ThreadGroupN.ngroups.set(group, count);
		for (int i = 0; i < count; i++) {
			if (newGroups[i] != null) {
				Reflection.java.lang.ThreadGroupN.parent.set(newGroups[i], group);
			}
		}
	}

	/**
	 * 这里的作用就是欺骗被调用方，让被调用方认为当前的调用应用是托管应用
	 */
	private void updateContextPackageName(Context target, String pluginPackageName) {

		ContextImpl.mBasePackageName.set(target, DAClient.getHostedPackage());
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
			ContextImplNougat.mOpPackageName.set(target, DAClient.getHostedPackage());
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ContextImplKitkat.mOpPackageName.set(target, DAClient.getHostedPackage());
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			ContentResolver contentResolver = target.getContentResolver();
			if (TextUtils.equals("com.google.android.gsf", target.getPackageName()) && Build.VERSION.SDK_INT != 23) {
				ContentResolverJBMR2.mPackageName.set(contentResolver, DAClient.getHostedPackage());
			} else {
				ContentResolverJBMR2.mPackageName.set(contentResolver, pluginPackageName);
			}
		}
	}

	private static void setVMExitHook() {

		Runtime.getRuntime().addShutdownHook(new VirtualShutdownHook());
	}

	class VirtualThreadGroup extends ThreadGroup {

		public VirtualThreadGroup(ThreadGroup parent) {

			super(parent, "VirtualGuard");
		}

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {

			Object[] debugData = new Object[] { thread.getId(), Process.myTid(), thread.getName() };
			ex.printStackTrace();
			if (!WhiteLists.isAppCrashNotExit(DAClient.getInitPackage()) || Process.myTid() == Process.myPid()) {
				String crashDescription = getCrashDescription(ex);
				reportAppCrash(DAClient.getInitPackage(), crashDescription, 0);
				finishAndRemoveTask(DAClient.getInitPackage());
				_uncaughtException = true;
				System.exit(0);
			}
		}

		public void finishAndRemoveTask(String initPackage) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				List<ActivityManager.AppTask> appTasks = mAM.getAppTasks();
				for (ActivityManager.AppTask appTask : appTasks) {
					ActivityManager.RecentTaskInfo info = appTask.getTaskInfo();
					if (info != null && info.baseIntent != null) {
						IntentMaker.DecodedIntent di = IntentMaker.decodeActivityProxyIntent(info.baseIntent);
						if (di == null || di.component == null)
							continue;
						if (!TextUtils.equals(di.component.getPackageName(), initPackage))
							continue;
						appTask.finishAndRemoveTask();
						break;
					}
				}
			}
		}

		private String getCrashDescription(Throwable ex) {

			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			return sw.toString();
		}
	}

	static class VirtualShutdownHook extends Thread {

		@Override
		public synchronized void start() {

			if (!DAClient.isStopping() && !_uncaughtException) {
				String processName = DAClient.getInstance() != null ? DAClient.getProcessName() : "daclient empty";
				getInstance().reportAppSystemExit(DAClient.getVUid(), DAClient.getVPid(), DAClient.getInitPackage());
				new Exception().printStackTrace();
			}
			super.start();
		}

	}

	public void reportBadgerPackage(int vuid, String packageName, String activityName, int badger) {

		try {
			mDAActivityManager.reportBadgerPackage(vuid, packageName, activityName, badger);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public ResolveInfo getPsBrowserActivityInfo(int vuid) {

		ResolveInfo psBrowser = null;
		try {
			psBrowser = mDAActivityManager.getPsBrowserActivityInfo(vuid);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return psBrowser;
	}

	public boolean getBillingStatus() {

		boolean status = false;
		try {
			status = mDAActivityManager.getBillingStatus();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return status;
	}

	public void startHiddenForegroundServiceForNMR1(ComponentName componentName, int notificationId) {

		try {
			mDAActivityManager.startHiddenForegroundServiceForNMR1(componentName, notificationId);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void stopHiddenForegroundServiceForNMR1(int notificationId) {

		try {
			mDAActivityManager.stopHiddenForegroundServiceForNMR1(notificationId);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public int getSystemMode() {
		try {
			if (Configuration.MANAGE_ALL_UI_CALLBACK) {
				return mDAActivityManager.getSystemMode(DAClient.getVUid());
			} else {
				return 0;
			}
		} catch (RemoteException e) {
			return 0;
		}
	}

	public void proxyJobSchedule(JobInfo job) {
		try {
			mDAActivityManager.proxyJobSchedule(job);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public int proxyEnqueue(JobInfo job, JobWorkItem work) {
		int ret;
		try {
			ret = mDAActivityManager.proxyEnqueue(job, work);
		} catch (RemoteException e) {
			e.printStackTrace();
			ret = 0;
		}
		return ret;
	}

	public void proxyCancelJob(int jobId) {
		try {
			mDAActivityManager.proxyCancelJob(jobId);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void proxyCancelJobs() {
		try {
			mDAActivityManager.proxyCancelJobs();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private boolean onRelaunchActivity(Message msg) {

		Object obj = msg.obj;
		IBinder token = (IBinder) ActivityThread.ActivityClientRecord.token.get(obj);
		if (token != null) {
			synchronized (mActivities) {
				ActivityRecord record = mActivities.get(token);
				if (null != record) {
					record.isRelaunched = true;
				}
			}
		}
		return false;
	}
}
