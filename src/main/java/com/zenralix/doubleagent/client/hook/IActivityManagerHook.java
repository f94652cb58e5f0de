package com.zenralix.doubleagent.client.hook;

import Reflection.android.app.ContentProviderHolderOreo;
import Reflection.android.app.IActivityManager;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IServiceConnection;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;

import com.zenralix.doubleagent.DAApplication;
import com.zenralix.doubleagent.client.DAClient;
import com.zenralix.doubleagent.client.IOUtils;
import com.zenralix.doubleagent.client.LocalActivityService;
import com.zenralix.doubleagent.client.LocalNotificationService;
import com.zenralix.doubleagent.client.LocalPackageService;
import com.zenralix.doubleagent.client.LocalServiceManager;
import com.zenralix.doubleagent.client.MachineUtils;
import com.zenralix.doubleagent.client.badger.LauncherBroadcastBadger;
import com.zenralix.doubleagent.client.hook.oem.AppIntentAdapater;
import com.zenralix.doubleagent.client.hook.oem.BlackLists;
import com.zenralix.doubleagent.client.hook.oem.WhiteLists;
import com.zenralix.doubleagent.config.Configuration;
import com.zenralix.doubleagent.config.IntentMaker;
import com.zenralix.doubleagent.service.account.AddAccountSettings;
import com.zenralix.doubleagent.service.account.ChooseTypeAndAccountActivity;
import com.zenralix.doubleagent.service.proxy.AdvertisingIdService;
import com.zenralix.doubleagent.service.proxy.ChooserActivity;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Binder hook for the "activity" service; the handler table built in registerMethodHooks decides
 * which calls are rewritten, faked or passed through unchanged.
 */
public class IActivityManagerHook extends BinderHook {
	private static final String TAG = "LBE-Sec";
	/**
	 * Suffix that setTaskDescription appends to task labels; a label already ending with it is
	 * left alone, which keeps repeated calls from stacking the suffix.
	 */
	public static final String TAIL = Configuration.TASK_DESCRIPTION_END_LABEL;

	/**
	 * The service name "activity" passed here is the binder name BinderHook works with; context
	 * and base go straight to the superclass.
	 */
	protected IActivityManagerHook(Context context, IInterface base) {
		super(context, base, "activity");
	}

	/**
	 * Returning true unconditionally means the handler table below is always installed for this
	 * hook.
	 */
	@Override
	protected boolean shouldRegisterHooks() {
		return true;
	}

	private static String redirectFileUri(Uri uri) {
		if (uri != null && "file".equals(uri.getScheme())) {
			String path = uri.getPath();
			if (path != null) {
				return IOUtils.resolvePath(path);
			}
		}
		return null;
	}

	/**
	 * Rewrites the EXTRA_STREAM of an ACTION_SEND intent when its MIME type, lowercased, starts
	 * with one of the prefixes in Configuration.SHARE_MULTI_MEDIA_TYPES; intents with no type or
	 * another action are left untouched.
	 */
	private static void redirectActionSend(Intent intent) {
		if (intent != null &&
				TextUtils.equals(intent.getAction(), Intent.ACTION_SEND) &&
				intent.getType() != null) {
			// The prefix loop stops at the first match, so the order of the configured prefixes
			// does not change the outcome.
			boolean shouldRedirectImage = false;
			for (String type : Configuration.SHARE_MULTI_MEDIA_TYPES)
				if (intent.getType().toLowerCase().startsWith(type)) {
					shouldRedirectImage = true;
					break;
				}
			if (shouldRedirectImage) {
				Parcelable stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
				// Only a single Uri stream is handled; any other extra type is left as sent.
				if (stream instanceof Uri) {
					String newPath = redirectFileUri((Uri) stream);
					if (newPath != null) {
						intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(newPath)));
						// The share flag is set only after a path was actually redirected, so
						// intents whose stream needed no change stay unmarked.
						IntentMaker.createShareInnerFlag(intent);
					}
				}
			}
		}
	}

	/**
	 * Redirects the intent's data URI through redirectFileUri and writes it back with
	 * setDataAndType, because setting the data alone on an Intent clears its MIME type. Callers
	 * apply any resolvedType before this call, so the type kept here is the final one.
	 */
	private static void redirectUriIfNeeded(Intent intent) {
		Uri uri = intent.getData();
		String path = redirectFileUri(uri);
		// The comparison skips the rewrite when the resolved path is the same as the original, so
		// unchanged intents keep their exact Uri object.
		if (path != null && !TextUtils.equals(path, uri.getPath())) {
			Uri newUri = Uri.fromFile(new File(path));
			intent.setDataAndType(newUri, intent.getType());
		}
	}

	/**
	 * From Android M, an overlay-permission settings intent gets its data replaced with a package:
	 * URI naming the hosted package, so the settings screen opens for the package the system
	 * actually knows; the existing type is carried over.
	 */
	private static void redirectUriPackageIfNeeded(Intent intent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && TextUtils.equals(intent.getAction(), Settings.ACTION_MANAGE_OVERLAY_PERMISSION)) {
			Uri newUri = Uri.parse("package:" + DAClient.getHostedPackage());
			intent.setDataAndType(newUri, intent.getType());
		}
	}

	/**
	 * For image-capture intents, redirects the EXTRA_OUTPUT file URI, and on Jelly Bean and later
	 * also rebuilds the ClipData, whose URI list mirrors the output location.
	 */
	private static void redirectImageCaptrueIfNeeded(Intent intent) {
		if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
			Uri uri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			String path = redirectFileUri(uri);
			if (path != null) {
				Uri newUri = Uri.fromFile(new File(path));
				intent.putExtra(MediaStore.EXTRA_OUTPUT, newUri);
			}
		  // The ClipData pass runs even when EXTRA_OUTPUT was missing or not a file URI; it
		  // depends only on the clip holding a URI-list description with at least one item.
		  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			ClipData clip = intent.getClipData();
			 if (clip != null && clip.getItemCount() > 0
						&& clip.getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_URILIST)) {
					// ClipData items cannot be edited, so a parallel array is filled: an item with
					// a redirectable file URI becomes a new Item keeping its text, HTML text and
					// intent, and any other item is reused as it is.
					ClipData.Item[] items = new ClipData.Item[clip.getItemCount()];
					for(int i = 0; i < clip.getItemCount(); ++i) {
						ClipData.Item item = clip.getItemAt(i);
						String itemPath = redirectFileUri(item.getUri());
						if (itemPath != null) {
							items[i] = new ClipData.Item(item.getText(), item.getHtmlText(), item.getIntent(), Uri.fromFile(new File(itemPath)));
						} else {
							items[i] = item;
						}
					}
					// The ClipData constructor takes the first item and the rest are appended in
					// order. For example, with three items where only item 1 had a file URI, the
					// new clip is [item0, rebuilt item1, item2].
					ClipData newClip = new ClipData(clip.getDescription(), items[0]);
					for (int i = 1; i < clip.getItemCount(); ++i) {
						newClip.addItem(items[i]);
					}
					intent.setClipData(newClip);
				}
			}
		}
	}

	/**
	 * True for explicit intents whose component is in the hosted package and whose class name
	 * decodes to a pid of zero or more through IntentMaker; such intents already address a proxy
	 * activity, and the start handlers pass them through without rewriting.
	 */
	private static boolean isProxyActivityIntent(Intent intent) {
		ComponentName cn = intent.getComponent();
		return (cn != null && IntentMaker.isHostedPackage(cn.getPackageName()) && IntentMaker
				.getPidFromProxyActivity(cn.getClassName()) >= 0);
	}
	/**
	 * Picks the first candidate whose activityInfo or serviceInfo is enabled; if none is enabled
	 * it falls back to the first candidate, and a null or empty list gives null. Example:
	 * [disabled A, enabled B] gives B, and [disabled A, disabled B] gives A, which the callers
	 * then reject through their own isEnabled checks.
	 */
	private static ResolveInfo findCorrectResolveInfo(List<ResolveInfo> candidates) {
		if (candidates ==null || candidates.size() ==0){
			return null;
		}
		ResolveInfo firstChoice = candidates.get(0);
		for (int i = 0; i < candidates.size(); ++i) {
			ResolveInfo candidate = candidates.get(i);
			if( (candidate.activityInfo != null) && candidate.activityInfo.isEnabled() ){
					return candidate;
			}else if( (candidate.serviceInfo != null) && candidate.serviceInfo.isEnabled() ){
					return candidate;
			}
		}
		return firstChoice;
	}

	/**
	 * Each method name gets its own handler instance, so state inside a handler is shared by every
	 * call of that one name. checkPermission and checkPermissionWithToken, for instance, get two
	 * separate instances of the same class. Entries for methods that exist only on some API levels
	 * are added behind version checks.
	 */
	@Override
	protected void registerMethodHooks() {
		mHandlers.put("startActivity", new startActivity());
		mHandlers.put("startActivityAsUser", new startActivityAsUser());
		mHandlers.put("startActivityAsCaller", new startActivityAsCaller());
		mHandlers.put("startActivityAndWait", new startActivityAndWait());
		mHandlers.put("startActivityWithConfig", new startActivityWithConfig());

		mHandlers.put("startActivityIntentSender", new startActivityIntentSender());
		mHandlers.put("startVoiceActivity", new startVoiceActivity());
		mHandlers.put("startNextMatchingActivity", new startNextMatchingActivity());
		mHandlers.put("startActivityFromRecents", new startActivityFromRecents());
		mHandlers.put("finishActivity", new finishActivity());

		mHandlers.put("registerReceiver", new registerReceiver());
		mHandlers.put("unregisterReceiver", new unregisterReceiver());
		mHandlers.put("finishReceiver", new finishReceiver());
		mHandlers.put("broadcastIntent", new broadcastIntent());
		mHandlers.put("unbroadcastIntent", new unbroadcastIntent());

		mHandlers.put("getCallingPackage", new getCallingPackage());
		mHandlers.put("getCallingActivity", new getCallingActivity());
		mHandlers.put("getAppTasks", new getAppTasks());
		mHandlers.put("addAppTask", new addAppTask());
		mHandlers.put("getTasks", new getTasks());
		mHandlers.put("getRecentTasks", new getRecentTasks());
		mHandlers.put("getServices", new getServices());

		mHandlers.put("getProcessesInErrorState", new getProcessesInErrorState());

		mHandlers.put("getContentProvider", new getContentProvider());
		mHandlers.put("getContentProviderExternal", new getContentProviderExternal());
		mHandlers.put("removeContentProvider", new removeContentProvider());
		mHandlers.put("removeContentProviderExternal", new removeContentProviderExternal());
		mHandlers.put("publishContentProviders", new publishContentProviders());

		mHandlers.put("getRunningServiceControlPanel", new getRunningServiceControlPanel());
		mHandlers.put("startService", new startService());
		mHandlers.put("stopService", new stopService());
		mHandlers.put("stopServiceToken", new stopServiceToken());
		mHandlers.put("setServiceForeground", new setServiceForeground());
		mHandlers.put("bindService", new bindService());
		mHandlers.put("unbindService", new unbindService());
		mHandlers.put("publishService", new publishService());
		mHandlers.put("unbindFinished", new unbindFinished());
		mHandlers.put("peekService", new peekService());
		mHandlers.put("bindBackupAgent", new bindBackupAgent());
		mHandlers.put("backupAgentCreated", new backupAgentCreated());
		mHandlers.put("unbindBackupAgent", new unbindBackupAgent());
		mHandlers.put("killApplicationProcess", new killApplicationProcess());
		mHandlers.put("startInstrumentation", new startInstrumentation());
		mHandlers.put("getActivityClassForToken", new getActivityClassForToken());
		mHandlers.put("getPackageForToken", new getPackageForToken());
		mHandlers.put("getIntentSender", new getIntentSender());
		mHandlers.put("clearApplicationUserData", new clearApplicationUserData());
		mHandlers.put("handleIncomingUser", new handleIncomingUser());
		mHandlers.put("grantUriPermission", new grantUriPermission());
		mHandlers.put("getPersistedUriPermissions", new getPersistedUriPermissions());
		mHandlers.put("killBackgroundProcesses", new killBackgroundProcesses());
		mHandlers.put("forceStopPackage", new forceStopPackage());
		mHandlers.put("getRunningAppProcesses", new getRunningAppProcesses());
		mHandlers.put("getRunningExternalApplications", new getRunningExternalApplications());
		mHandlers.put("getMyMemoryState", new getMyMemoryState());
		mHandlers.put("crashApplication", new crashApplication());
		mHandlers.put("grantUriPermissionFromOwner", new grantUriPermissionFromOwner());
		mHandlers.put("checkGrantUriPermission", new checkGrantUriPermission());
		mHandlers.put("startActivities", new startActivities());
		mHandlers.put("getPackageScreenCompatMode", new getPackageScreenCompatMode());
		mHandlers.put("setPackageScreenCompatMode", new setPackageScreenCompatMode());
		mHandlers.put("getPackageAskScreenCompat", new getPackageAskScreenCompat());
		mHandlers.put("setPackageAskScreenCompat", new setPackageAskScreenCompat());
		mHandlers.put("navigateUpTo", new navigateUpTo());
		mHandlers.put("serviceDoneExecuting", new serviceDoneExecuting());
		mHandlers.put("setTaskDescription", new setTaskDescription());
		mHandlers.put("getPackageForIntentSender", new getPackageForIntentSender());
		mHandlers.put("getIntentForIntentSender", new getIntentForIntentSender());
		mHandlers.put("checkPermission", new checkPermission());
		// The token variant reuses the same class; its handling relies on the permission, pid and
		// uid being the first three arguments.
		mHandlers.put("checkPermissionWithToken", new checkPermission());
		mHandlers.put("updateConfiguration", new updateConfiguration());
		if (Build.VERSION.SDK_INT >= 17) {
			mHandlers.put("isUserRunning", new isUserRunning());
		}
		if (Build.VERSION.SDK_INT >= 16) {
			mHandlers.put("getCurrentUser", new getCurrentUser());
		}
		mHandlers.put("setAppLockedVerifying",new setAppLockedVerifying());
		mHandlers.put("handleApplicationCrash",new handleApplicationCrash());
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
			mHandlers.put("addPackageDependency",new addPackageDependency());
		}
		mHandlers.put("moveActivityTaskToBack",new moveActivityTaskToBack());
		// Exactly one of these two up-navigation queries is hooked, chosen at API 21; both answer
		// the same way for tracked activities.
		if (Build.VERSION.SDK_INT >= 21) {
			mHandlers.put("shouldUpRecreateTask", new shouldUpRecreateTask());
		} else {
			mHandlers.put("targetTaskAffinityMatchesActivity", new targetTaskAffinityMatchesActivity());
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			mHandlers.put("getPackageProcessState", new getPackageProcessState());
			mHandlers.put("registerUidObserver", new registerUidObserver());
			mHandlers.put("unregisterUidObserver", new unregisterUidObserver());
		}
	}


	/**
	 * Unregistration is answered with null without reaching the system, the same as registration
	 * below, so observers never exist on the real side.
	 */
	static class unregisterUidObserver extends HookedMethodHandler {
		@Override
		protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
			setFakedResult(null);
			return true;
		}
	}

	/**
	 * Registration is swallowed with a null result, so no UID observer is ever registered with the
	 * system for the virtual app.
	 */
	static class registerUidObserver extends HookedMethodHandler {
		@Override
		protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
			setFakedResult(null);
			return true;
		}
	}

	/**
	 * Computes a package's process state from the virtual process list instead of asking the
	 * system. Processes with any blacklisted package are removed first, the first remaining
	 * process listing the package supplies its importance, and that importance is mapped to a
	 * state value. Calls without arguments fall through to the real call.
	 */
	static class getPackageProcessState extends HookedMethodHandler {
		@Override
		protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
			boolean callDefault = false;
			if (args != null && args.length > 0) {
				String packageName = (String) args[0];
				int importance = -1;
				List<ActivityManager.RunningAppProcessInfo> processes = LocalActivityService
						.getInstance().getRunningAppProcesss();
				if (processes != null) {
					for (int i = 0; i < processes.size(); ++i) {
						ActivityManager.RunningAppProcessInfo proInfo = processes.get(i);
						if (proInfo != null && proInfo.pkgList != null) {
							boolean shoudBlock = false;
							for (String pkg : proInfo.pkgList) {
								if (BlackLists.shouldBlockPackage(pkg)) {
									shoudBlock = true;
									break;
								}
							}
							// Removing index i shifts the next element down into i, so i is
							// decremented to look at that element next. For example, [blocked A,
							// B] removes A, i becomes -1 and then 0 again, and B is still checked.
							if (shoudBlock) {
								processes.remove(i);
								--i;
							}
						}
					}
					// Once match is set, the inner loop exits at once for every later process, so
					// the first process listing the package decides the result; each pkgList is
					// searched from its last entry back.
					boolean match = false;
					for (ActivityManager.RunningAppProcessInfo proInfo : processes) {
						for (int j = proInfo.pkgList.length - 1; j >= 0 && !match; --j) {
							if (proInfo.pkgList[j].equals(packageName)) {
								// Importance values not named in the mapping below pass through as
								// they are; for example importance 300 becomes 10 and importance
								// 100 becomes 0.
								importance = proInfo.importance;
								// map the process importance to a process state value
								if (proInfo.importance == 1000)
									importance = -1;
								else if (proInfo.importance == 400)
									importance = 12;
								else if (proInfo.importance == 300)
									importance = 10;
								else if (proInfo.importance == 170)
									importance = 9;
								else if (proInfo.importance == 230)
									importance = 7;
								else if (proInfo.importance == 200)
									importance = 6;
								else if (proInfo.importance == 150)
									importance = 5;
								else if (proInfo.importance == 125)
									importance = 4;
								else if (proInfo.importance == 100)
									importance = 0;

								match = true;
							}
						}
					}
				}
				// If no remaining process lists the package, importance stays at its starting
				// value of -1 and that is the faked result.
				setFakedResult(importance);
				callDefault = true;
			}
			return callDefault;
		}
	}

	/**
	 * A crash report from the virtual app ends the process at once through System.exit(0); the
	 * activity manager is never told of the crash.
	 */
	class handleApplicationCrash extends HookedMethodHandler {

		@Override
		protected boolean beforeInvoke(Object receiver,
									   Method method, Object[] args, Context context) {
			setFakedResult(null);
			System.exit(0);
			return true;
		}
	}

	/**
	 * Swaps the first String argument for the host context's package name and then applies the
	 * default handling.
	 */
	class setAppLockedVerifying extends HookedMethodHandler {

		@Override
		protected boolean beforeInvoke(Object receiver,
				Method method, Object[] args, Context context) {
			int idx = BinderHook.findFirstInArgs(args, String.class, 0);
			if (idx >= 0) {
				args[idx] = context.getPackageName();							
			}					
			return super.beforeInvoke(receiver, method, args, context);
		}
	};

	/**
	 * Configuration updates from inside the container are swallowed with a null result and never
	 * reach the system.
	 */
	class updateConfiguration extends HookedMethodHandler {
		@Override
		protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
			setFakedResult(null);
			return true;
		}

	}

	/**
	 * On one manufacturer the default handling always applies. Elsewhere, a (String permission,
	 * Integer pid, Integer uid) call is answered by LocalActivityService.checkPermission without
	 * reaching the system, and any other argument shape falls back to the default.
	 */
	class checkPermission extends HookedMethodHandler {
		@Override
		protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
			boolean callDefault = true;
			if ("Blackberry".equalsIgnoreCase(Build.MANUFACTURER)) {
				callDefault = super.beforeInvoke(receiver, method, args, context);
			} else if (args != null && args.length > 2 && args[0] instanceof String && args[1] instanceof Integer && args[2] instanceof Integer) {
				String permission = (String) args[0];
				int pid = (Integer) args[1];
				int uid = (Integer) args[2];
				int result = LocalActivityService.getInstance().checkPermission(permission, pid, uid);
				setFakedResult(result);
				callDefault = true;
			} else {
				callDefault = super.beforeInvoke(receiver, method, args, context);
			}
			return callDefault;
		}


	}

	/**
	 * Pending intents made through getIntentSender hold proxy intents; when the system returns
	 * one, it is decoded back to the base intent the virtual app supplied. Results that do not
	 * decode are returned through the default handling.
	 */
	class getIntentForIntentSender extends HookedMethodHandler {

		@Override
		protected Object afterInvoke(Object receiver, Method method,
				Object[] args, Object result, Context context) {
			if (result instanceof Intent) {
				IntentMaker.DecodedPendingIntent decoded = IntentMaker.decodePendingIntentProxyIntent(
						(Intent) result, false);
				if (decoded != null) {
					return decoded.baseIntent;
				}
			}
			return super.afterInvoke(receiver, method, args, result, context);
		}
	}

	/**
	 * The creator was recorded per binder by getIntentSender.afterInvoke through
	 * setPendingIntentCache; a known binder is answered with that virtual package, and an unknown
	 * one falls through to the system.
	 */
	class getPackageForIntentSender extends HookedMethodHandler {

		@Override
		protected boolean beforeInvoke(Object receiver, Method method,
				Object[] args, Context context) {
			if (args != null && args.length > 0 && args[0] instanceof IInterface) {
				IBinder binder = ((IInterface) args[0]).asBinder();
				String creator = LocalActivityService.getInstance().getPendingIntentCreator(binder);
				if (creator != null) {
					setFakedResult(creator);
					return true;
				}
			}
			return super.beforeInvoke(receiver, method, args, context);
		}
	}
	
	/**
	 * The activity is reported as possibly leaving before the system moves its task, and the real
	 * call still runs.
	 */
	class moveActivityTaskToBack extends HookedMethodHandler {

		@Override
		protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
			if (args != null && args.length > 0 && args[0] instanceof IBinder) {
				LocalActivityService.getInstance().reportActivityMaybeExit((IBinder) args[0], true);
			}
			return super.beforeInvoke(receiver, method, args, context);
		}
	}

	/**
	 * Registered only from Lollipop; package dependencies are never passed to the system and the
	 * call returns null.
	 */
	class addPackageDependency extends HookedMethodHandler {
		@Override
		protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
			setFakedResult(null);
			return true;
		}
	}


	/**
	 * Reports a primary user 0 only when both reflected classes resolved and the calling user id
	 * is 0; in every other case the faked result is null, and the system is never asked.
	 */
	class getCurrentUser extends HookedMethodHandler {
		@Override
		protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
			Object result = null;
			if (Reflection.android.content.pm.UserInfo.Class != null && Reflection.android.os.UserHandle.Class != null) {
				int userId = Reflection.android.os.UserHandle.getCallingUserId.invoke().intValue();
				if (userId == 0) {
					result = Reflection.android.content.pm.UserInfo.ctor.newInstance(
							0, "user", Reflection.android.content.pm.UserInfo.FLAG_PRIMARY.get()
					);
				}
			}
			setFakedResult(result);
			return true;
		}
	}

	/**
	 * Answers true only for user id 0, taken from an Integer first argument; any other id, or a
	 * missing one, gives false without a real call.
	 */
	class isUserRunning extends HookedMethodHandler {
		@Override
		protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
			int userId = -1;
			if (args.length > 0 && args[0] instanceof Integer) {
				userId = (Integer) args[0];
			}
			setFakedResult(userId == 0);
			return true;
		}
	}

	/**
	 * Makes every task description carry a label ending in TAIL and an icon. Missing pieces come
	 * from the initial application's label and icon; for example, label "Notes" becomes "Notes" +
	 * TAIL, and a null label becomes the application's label + TAIL. The description is rebuilt
	 * with the original primary color. When no initial application is available, the argument is
	 * left untouched.
	 */
	@TargetApi(21)
	class setTaskDescription extends HookedMethodHandler {
		@Override
		protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
			if (args != null && args.length > 1 && args[0] instanceof IBinder &&
					args[1] instanceof ActivityManager.TaskDescription) {
				ActivityManager.TaskDescription taskDescription =
						(ActivityManager.TaskDescription) args[1];
				String label = taskDescription.getLabel();
				Bitmap icon = taskDescription.getIcon();
				// A description that already has a TAIL-suffixed label and an icon is passed on
				// unchanged.
				if (label == null || !label.endsWith(TAIL) || icon == null) {
					Application initialApplication = LocalActivityService.getInstance()
							.getInitialApplication();
					if (initialApplication != null) {
						if (label == null) {
							label = initialApplication.getApplicationInfo()
									.loadLabel(initialApplication.getPackageManager()) + TAIL;
						} else if (!label.endsWith(TAIL)) {
							label = label + TAIL;
						}
						if (icon == null) {
							Drawable drawable = initialApplication.getApplicationInfo()
									.loadIcon(initialApplication.getPackageManager());
							if (drawable != null) {
								// A BitmapDrawable gives its bitmap directly; other drawables are
								// drawn into a bitmap by LocalActivityService.createIconBitmap
								// using the application's base context.
								if (drawable instanceof BitmapDrawable) {
									icon = ((BitmapDrawable)drawable).getBitmap();
								} else {
									icon = LocalActivityService.createIconBitmap(drawable,
											initialApplication.getBaseContext());
								}
							}
						}

						// On one manufacturer, an icon from DAApplication.getAppTaskIcon for the
						// application's package, when there is one, replaces whichever icon was
						// chosen above.
						if ("Blackberry".equalsIgnoreCase(Build.MANUFACTURER)){
							Bitmap res =DAApplication.getAppTaskIcon(initialApplication.getPackageName());
							if(res!=null){
								icon = res;
							}
						}
						args[1] = new ActivityManager.TaskDescription(label, icon, taskDescription.getPrimaryColor());
					}
				}
			}
			return super.beforeInvoke(receiver, method, args, context);
		}
	}

	/**
	 * Handlers with no body, like this one, take HookedMethodHandler's default behaviour;
	 * registering them only puts the method name in the table.
	 */
	static class serviceDoneExecuting extends HookedMethodHandler {
	}

	/**
	 * Up-navigation handled like an activity start but with a boolean result. Proxy intents pass
	 * straight through. A plugin target is started through LocalActivityService, and the intent
	 * that call returns replaces the argument. A disabled plugin activity, or a target inside the
	 * hosted package, fails with false. Any other target reaches the system with only its file URI
	 * redirected.
	 */
	static class navigateUpTo extends HookedMethodHandler {
		@Override
		protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
			boolean callDefault = false;
			if (DAClient.isStopping()) {
				callDefault = setFailed();
			} else {
				int intentIdx = BinderHook.findFirstInArgs(args, Intent.class, 0);
				// The intent is changed in place here, so the URI redirect is visible in the
				// argument even when no later branch replaces it.
				if (intentIdx >= 0 && args.length > intentIdx) {
					Intent intent = (Intent) args[intentIdx];
					if (isProxyActivityIntent(intent)) {
						return false;
					} else {
						redirectUriIfNeeded(intent);
					}
					PackageManager pm = context.getPackageManager();
					// GET_DISABLED_COMPONENTS keeps disabled activities in the list, so
					// findCorrectResolveInfo can still name a disabled plugin activity and the
					// isEnabled check below can fail the call instead of letting it fall through
					// to the system.
					List<ResolveInfo> ai = pm.queryIntentActivities(intent, PackageManager.GET_DISABLED_COMPONENTS);	
					ResolveInfo ri = findCorrectResolveInfo(ai);
					if (ri != null && ri.activityInfo != null) {
						LocalPackageService mgr = LocalPackageService.getInstance();
						if (mgr.isPluginPackage(ri.activityInfo.packageName)) {
							if (!ri.activityInfo.isEnabled()) {
								callDefault = setFailed();
							} else {
								// Alias handling may set the component; only if it did not is the
								// resolved activity written in, so the intent is always explicit
								// before LocalActivityService.startActivity.
								LocalPackageService.handleActivityAliasIfNeeded(context, intent, ri);
								if (intent.getComponent() == null) {
									intent.setComponent(new ComponentName(ri.activityInfo.packageName,
											ri.activityInfo.name));
								}
								// The caller token is the first IBinder at index 1 or later; with
								// none found it is null. The request code of -1 means no result is
								// expected.
								int callerIdx = BinderHook.findFirstInArgs(args, IBinder.class, 1);
								IBinder caller = callerIdx >= 0 ? (IBinder) args[callerIdx] : null;
								Intent ret = LocalActivityService.getInstance().startActivity(caller,
										intent, ri.activityInfo, null, -1);
								// A returned intent is sent to the real navigateUpTo in place of
								// the original; a null return means the start was handled locally,
								// and the call reports true without reaching the system.
								if (ret != null) {
									args[intentIdx] = ret;
									callDefault = false;
								} else {
									setFakedResult(true);
									callDefault = true;
								}
							}
						} else if (IntentMaker.isHostedPackage(ri.activityInfo.packageName)) {
							callDefault = setFailed();
						}
					}
				}
			}
			return callDefault;
		}

		/**
		 * The failure outcome for navigateUpTo: a faked false, paired with returning true.
		 */
		protected boolean setFailed() {
			setFakedResult(false);
			return true;
		}
	}

	static class setPackageAskScreenCompat extends HookedMethodHandler {
	}

	static class getPackageAskScreenCompat extends HookedMethodHandler {
	}

	static class setPackageScreenCompatMode extends HookedMethodHandler {
	}

	static class getPackageScreenCompatMode extends HookedMethodHandler {
	}

	/**
	 * Rewrites a startActivities batch. While the container is stopping, the call returns 0. If
	 * the first intent already targets a proxy, the batch goes through unchanged. Otherwise each
	 * non-proxy intent gets its resolved type and URI redirect and is resolved; enabled plugin
	 * activities and outer-package activities are kept, while hosted-package targets, disabled
	 * plugin activities and unresolvable intents are dropped. Example: [plugin A, hosted H, outer
	 * O] gives a batch of [A, O].
	 */
	static class startActivities extends HookedMethodHandler {
		@Override
		protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
			boolean callDefault = true;
			if (DAClient.isStopping()) {
				setFakedResult(0);
				callDefault = true;
			} else {				
				int intentIdx = BinderHook.findFirstInArgs(args, Intent[].class, 0);
				// The resolved-types array must sit directly after the intents array; without that
				// slot the call goes through unchanged.
				if (intentIdx >= 0 && args.length > intentIdx + 1) {
					Intent[] intent = (Intent[]) args[intentIdx];
					String[] resolvedTypes = (String[]) args[intentIdx + 1];
					boolean containInvalidIntent = false;
					// Only the first intent decides whether the whole batch passes through; later
					// proxy intents are simply skipped by the loop.
					if (intent != null && intent.length > 0 && isProxyActivityIntent(intent[0])) {
						containInvalidIntent = true;
					}
					if (containInvalidIntent) {
						callDefault = false;
					} else {
						int callerIdx = BinderHook.findFirstInArgs(args, IBinder.class, 1);
						IBinder caller = callerIdx >= 0 ? (IBinder) args[callerIdx] : null;
						int optionsIdx = BinderHook.findFirstInArgs(args, Bundle.class, 1);
						Bundle options = optionsIdx >= 0 ? (Bundle) args[optionsIdx] : null;
						List<Intent> result = new ArrayList<Intent>();
						List<ActivityInfo> activityInfos = new ArrayList<ActivityInfo>();
						for (int i = 0; i < intent.length; ++i) {
							boolean isInvalidIntent = isProxyActivityIntent(intent[i]);
							if (!isInvalidIntent) {
								// resolvedTypes is indexed in step with the intents array, so
								// entry i sets the type of intent i before the URI redirect and
								// resolution.
								if (resolvedTypes != null && resolvedTypes[i] != null) {
									intent[i].setDataAndType(intent[i].getData(), resolvedTypes[i]);
								}
								redirectUriIfNeeded(intent[i]);
								PackageManager pm = context.getPackageManager();
								List<ResolveInfo> ai = pm.queryIntentActivities(intent[i], PackageManager.GET_DISABLED_COMPONENTS);
								ResolveInfo ri = findCorrectResolveInfo(ai);
								if (ri != null && ri.activityInfo != null) {
									LocalPackageService mgr = LocalPackageService.getInstance();
									if (mgr.isPluginPackage(ri.activityInfo.packageName)) {
										if (ri.activityInfo.isEnabled()) {
											LocalPackageService.handleActivityAliasIfNeeded(context, intent[i], ri);
											if (intent[i].getComponent() == null) {
												ComponentName cn = new ComponentName(ri.activityInfo.packageName,
														ri.activityInfo.name);
												intent[i].setComponent(cn);
											}
											result.add(intent[i]);
											activityInfos.add(ri.activityInfo);
										}
									} else if (!IntentMaker.isHostedPackage(ri.activityInfo.packageName)) {
										result.add(intent[i]);
										activityInfos.add(ri.activityInfo);
									}
								}
							}
						}
						// When nothing was kept, or LocalActivityService returns null, callDefault
						// stays true and the batch is answered with a faked 0.
						if (result.size() > 0) {
							Intent[] results = LocalActivityService.getInstance().startActivities(caller,
									result.toArray(new Intent[0]), activityInfos.toArray(new ActivityInfo[0]),
									options);
							if (results != null) {
								// The types array is rebuilt from the replacement intents because
								// their count can differ from the original batch; the two arrays
								// must stay in step for the real call.
								String[] retsStrings = new String[results.length];
								for (int i = 0; i < results.length; ++i) {
									retsStrings[i] = results[i].getType();
								}
								args[intentIdx] = results;
								args[intentIdx + 1] = retsStrings;

								callDefault = false;
							}
						}
						if (callDefault) {
							setFakedResult(0);
							callDefault = true;
						}
					}
				} else {
					// Arguments that do not match the expected layout go to the system unchanged.
					callDefault = false;
				}
			}
			return callDefault;
		}
	}

	/**
	 * A calling package at index 1 that belongs to a virtual package is replaced with the host's
	 * package name, so the system sees the host's own package.
	 */
	static class checkGrantUriPermission extends HookedMethodHandler {
		@Override
		protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
			if (args != null && args.length > 1 && args[1] instanceof String) {
				String callingPackage = (String) args[1];
				if (LocalPackageService.getInstance().isPluginPackage(callingPackage)) {
					args[1] = context.getPackageName();
				}
			}
			return super.beforeInvoke(receiver, method, args, context);
		}
	}

	/**
	 * Same swap as checkGrantUriPermission, but here the calling package sits at index 2.
	 */
	static class grantUriPermissionFromOwner extends HookedMethodHandler {
		@Override
		protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
			if (args != null && args.length > 2 && args[2] instanceof String) {
				String callingPackage = (String) args[2];
				if (LocalPackageService.getInstance().isPluginPackage(callingPackage)) {
					args[2] = context.getPackageName();
				}
			}
			return super.beforeInvoke(receiver, method, args, context);
		}
	}

	/**
	 * Any String at index 2 is replaced with the host's package name, whatever package it named,
	 * before the default handling runs.
	 */
	static class crashApplication extends HookedMethodHandler {
		@Override
		protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
			if (args != null && args.length > 2 && args[2] instanceof String) {
				args[2] = context.getPackageName();
			}
			return super.beforeInvoke(receiver, method, args, context);
		}
	}

	static class getMyMemoryState extends HookedMethodHandler {
	}

	static class getRunningExternalApplications extends HookedMethodHandler {
	}

	/**
	 * The process list comes from LocalActivityService, not the system, with every process that
	 * lists a blacklisted package removed. The call never reaches the system, and a null list is
	 * returned as null.
	 */
	static class getRunningAppProcesses extends HookedMethodHandler {
		@Override
		protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
			List<ActivityManager.RunningAppProcessInfo> processes = LocalActivityService
					.getInstance().getRunningAppProcesss();
			if (processes != null) {
				for (int i = 0; i < processes.size(); ++i) {
					ActivityManager.RunningAppProcessInfo proInfo = processes.get(i);
					if (proInfo != null && proInfo.pkgList != null) {
						boolean shoudBlock = false;
						for (String pkg : proInfo.pkgList) {
							if (BlackLists.shouldBlockPackage(pkg)) {
								shoudBlock = true;
								break;
							}
						}
						// Same removal pattern as in getPackageProcessState: after a removal the
						// index steps back so the element that moved into that slot is still
						// examined.
						if (shoudBlock) {
							processes.remove(i);
							--i;
						}
					}
				}
			}
			setFakedResult(processes);
			return true;
		}
	}

	static class forceStopPackage extends HookedMethodHandler {
	}

	static class killBackgroundProcesses extends HookedMethodHandler {
	}

	/**
	 * A String package name at index 0 is replaced with the host's package name, whichever virtual
	 * app asked.
	 */
	static class getPersistedUriPermissions extends HookedMethodHandler {
		@Override
		protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
			if (args != null && args.length > 0 && args[0] instanceof String) {
				args[0] = context.getPackageName();
			}
			return super.beforeInvoke(receiver, method, args, context);
		}
	}

	/**
	 * URI grants are swallowed with a null result and never reach the system.
	 */
	static class grantUriPermission extends HookedMethodHandler {
		@Override
		protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
			setFakedResult(null);
			return true;
		}
	}

	/**
	 * From API 17, a String at index 6 is replaced with the host's package name; shorter argument
	 * lists pass unchanged.
	 */
	static class handleIncomingUser extends HookedMethodHandler {
		@Override
		protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
			if (Build.VERSION.SDK_INT >= 17 && args != null && args.length > 6 &&
					args[6] instanceof String) {
				args[6] = context.getPackageName();
			}
			return super.beforeInvoke(receiver, method, args, context);
		}
	}


	static class clearApplicationUserData extends HookedMethodHandler {
	}

	/**
	 * Wraps pending-intent creation. The caller's package at index 1 is saved and replaced with
	 * the host's package. The last intent is wrapped into one proxy intent carrying the type and
	 * that saved package. After the call, the returned sender's binder is tied to the saved
	 * package so that getPackageForIntentSender can report it. mOriginPackage and mType carry data
	 * from beforeInvoke to afterInvoke and are overwritten by every call.
	 */
	public static class getIntentSender extends HookedMethodHandler {
		private AlarmManager mAlarmManager;

		private String mOriginPackage;
		private int mType;

		/**
		 * Calls the real method reflectively with the current arguments to fetch the matching
		 * existing sender. Its binder is turned into a PendingIntent by writing it into a Parcel
		 * and reading it back through PendingIntent.CREATOR. Reflection failures are printed and
		 * give null, as does a null result.
		 */
		private PendingIntent getPreviousIntent(Object receiver, Method method, Object[] args) {
			IInterface previousIntent = null;
			try {
				previousIntent = (IInterface)method.invoke(receiver, args);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			if (previousIntent == null) {
				return null;
			}
			PendingIntent pendingIntent;
			Parcel parcel = Parcel.obtain();
			try {
				parcel.writeStrongBinder(previousIntent.asBinder());
				parcel.setDataPosition(0);
				pendingIntent = PendingIntent.CREATOR.createFromParcel(parcel);
			} finally {
				parcel.recycle();
			}
			return pendingIntent;
		}

		/**
		 * The AlarmManager is looked up once and cached in the handler; cancel removes any alarm
		 * that was set with this pending intent.
		 */
		private void cancelAlarmForPreviousIntent(Context context, PendingIntent pendingIntent) {
			if (mAlarmManager == null) {
				mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			}
			if (mAlarmManager != null) {
				mAlarmManager.cancel(pendingIntent);
			}
		}

		@Override
		protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
			// Cleared first so that afterInvoke records nothing for a call whose arguments do not
			// match the layout checked below.
			mOriginPackage = null;
			// Expected layout: an Integer type at 0, the package at 1, an Intent[] at 5, an
			// optional String[] at 6 and Integer flags at 7; any other shape is passed to the
			// default handling untouched.
			if (args != null && args.length > 7 && args[0] instanceof Integer && args[1] instanceof String
					&& args[5] instanceof Intent[] && (args[6] == null || args[6] instanceof String[])
					&& args[7] instanceof Integer) {
				mType = (Integer) args[0];
				Intent[] intents = (Intent[]) args[5];
				String[] resolvedTypes = (String[]) args[6];
				int flags = (Integer) args[7];
				mOriginPackage = (String) args[1];
				args[1] = context.getPackageName();
				// Only the last intent is kept. Its resolved type is applied first when the types
				// array covers every intent, which is why the new types array can hold a single
				// null.
				if (intents.length > 0) {
					Intent intent = intents[intents.length - 1];
					if (resolvedTypes != null && resolvedTypes.length >= intents.length) {
						intent.setDataAndType(intent.getData(), resolvedTypes[intents.length - 1]);
					}
					flags = flags & ~0x58;
					args[5] = new Intent[]{IntentMaker.createPendingIntentProxyIntent(mType, intent, mOriginPackage)};
					args[6] = new String[]{ null };
					// An update-current request becomes cancel-current, so an existing sender for
					// this proxy intent is replaced rather than updated in place.
					if ((flags & PendingIntent.FLAG_UPDATE_CURRENT) != 0) {
						flags = flags & 0xd7ffffff | PendingIntent.FLAG_CANCEL_CURRENT;
					}
					// On one manufacturer from Lollipop, before a cancel-current creation, the
					// real method is first called with a fixed flags value to fetch the existing
					// sender, and alarms made with it are cancelled. The real flags are written
					// back afterwards, so the probe value never reaches the actual call.
					if ((flags & PendingIntent.FLAG_CANCEL_CURRENT) != 0 && "samsung".equalsIgnoreCase(android.os.Build.MANUFACTURER) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						args[7] = 0x20000000;
						PendingIntent previousIntent = getPreviousIntent(receiver, method, args);
						if (previousIntent != null) {
							cancelAlarmForPreviousIntent(context, previousIntent);
						}
					}
					args[7] = flags;
				}
			}
			return super.beforeInvoke(receiver, method, args, context);
		}

		/**
		 * A non-null mOriginPackage means beforeInvoke rewrote this call; the sender's binder is
		 * then cached with the virtual app's package and the pending-intent type.
		 */
		@Override
		protected Object afterInvoke(Object receiver, Method method, Object[] args, Object result, Context context) {
			if (result instanceof IInterface && mOriginPackage != null) {
				IBinder binder = ((IInterface)result).asBinder();
				LocalActivityService.getInstance().setPendingIntentCache(binder, mOriginPackage, mType);
			}
			return super.afterInvoke(receiver, method, args, result, context);
		}
	}

	static class getPackageForToken extends HookedMethodHandler {
	}

	static class getActivityClassForToken extends HookedMethodHandler {
	}

	static class startInstrumentation extends HookedMethodHandler {
	}

	static class killApplicationProcess extends HookedMethodHandler {
	}

	static class unbindBackupAgent extends HookedMethodHandler {
	}

	static class backupAgentCreated extends HookedMethodHandler {
	}

	static class bindBackupAgent extends HookedMethodHandler {
	}

	/**
	 * Peeks at a service using the same bind-service proxy intent as bindService; there is no
	 * connection argument, so isBindService is false, and failure returns null.
	 */
	static class peekService extends abstractStartService {
		@Override
		protected boolean isBindService() {
			return false;
		}

		@Override
		protected boolean setFailed() {
			setFakedResult(null);
			return true;
		}

		@Override
		protected Intent createProxyIntent(int pid, Intent intent,
				ServiceInfo serviceInfo) {
			return IntentMaker.createBindServiceProxyIntent(pid, intent, serviceInfo);
		}
	}

	static class unbindFinished extends HookedMethodHandler {
	}

	static class publishService extends HookedMethodHandler {
	}

	/**
	 * The connection the app passes is mapped back through releaseServiceConnection to the proxy
	 * connection made in abstractStartService for bindService. That proxy is removed from
	 * LocalActivityService and then sent to the system, which only knows the proxy.
	 */
	static class unbindService extends HookedMethodHandler {
		@Override
		protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
			if (args != null && args.length > 0 && args[0] instanceof IServiceConnection) {
				IServiceConnection conn = (IServiceConnection) args[0];
				if (conn != null) {
					args[0] = LocalServiceManager.getInstance().releaseServiceConnection(conn);
					LocalActivityService.getInstance().removeServiceConnection((IServiceConnection)args[0]);
				}
			}
			return super.beforeInvoke(receiver, method, args, context);
		}
	}

	/**
	 * Binding goes through a bind-service proxy intent with the app's connection swapped for a
	 * proxy connection; failure is reported as 0.
	 */
	static class bindService extends abstractStartService {

		@Override
		protected boolean isBindService() {
			return true;
		}

		@Override
		protected boolean setFailed() {
			setFakedResult(0);
			return true;
		}

		@Override
		protected Intent createProxyIntent(int pid, Intent intent,
				ServiceInfo serviceInfo) {
			return IntentMaker.createBindServiceProxyIntent(pid, intent, serviceInfo);
		}
	}

	/**
	 * Foreground requests for virtual services are handled locally. The expected layout is a
	 * ComponentName at 0, a LocalServiceManager.ServiceRecord at 1, an Integer id at 2, an
	 * optional Notification at 3 and the keep flag at 4. A component of the hosted package goes
	 * through to the system, and any other layout gets the default handling.
	 */
	static class setServiceForeground extends HookedMethodHandler {
		@Override
		protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
			boolean callDefault = true;
			if (args != null && args.length > 4 && args[0] instanceof ComponentName &&
					args[1] instanceof LocalServiceManager.ServiceRecord &&
					args[2] instanceof Integer && (args[3] == null || args[3] instanceof Notification)) {
				ComponentName cn = (ComponentName) args[0];
				int id = (Integer) args[2];
				Notification notification = (Notification) args[3];
				boolean keep = false;
				// The keep flag is an Integer from API 24, where only the value 1 counts as keep,
				// and a Boolean before that.
				if (Build.VERSION.SDK_INT >= 24) {
					int keepInt = ((Integer)args[4]).intValue();
					keep = keepInt == 1;
				} else {
					keep = ((Boolean)args[4]).booleanValue();
				}
				if (TextUtils.equals(cn.getPackageName(), DAClient.getHostedPackage())) {
					callDefault = false;
				} else {
					boolean showNotification = false;
					// A notification is shown only when the id is non-zero, a notification with a
					// non-zero icon exists and isValidNotification accepts it. Example: id 0 with
					// a valid notification is recorded but not shown.
					if (!(id == 0 || notification == null || notification.icon == 0
							|| !isValidNotification(notification))) {
						showNotification = true;
					}
					// The notification is rebuilt when Configuration.MANAGE_NOTIFICATIONS is on
					// and patched otherwise, in both cases under the service's package name,
					// before it is handed to LocalServiceManager.
					if (notification != null) {
						if (Configuration.MANAGE_NOTIFICATIONS) {
							notification = LocalNotificationService.rebuildNotification(context,cn.getPackageName(), notification, true);
						} else {
							notification = LocalNotificationService.fixNotification(context, cn.getPackageName(),
									id, null, notification, true);
						}
					}
					// Only when the host's package name contains the given identifier and the
					// notification will be shown, from KitKat on, is the service's package stored
					// in the extras under "subAppName".
					if(context.getPackageName().contains("com.vapp.aide.intl") && showNotification && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
						notification.extras.putString("subAppName", cn.getPackageName());
					}
					// The foreground state lives in LocalServiceManager, and the system call is
					// replaced by a null result.
					LocalServiceManager.getInstance().updateServiceNotification(cn, showNotification, id,
																				notification, keep);
					setFakedResult(null);
					callDefault = true;
				}
			} else {
				callDefault = super.beforeInvoke(receiver, method, args, context);
			}
			return callDefault;
		}

		/**
		 * Before KitKat every notification passes. From KitKat a notification passes if it has a
		 * content view or sets the rebuild-content-view extra, and from N also if it carries an
		 * "android.appInfo" parcelable.
		 */
		private boolean isValidNotification(Notification notification) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				return true;
			}
			boolean result = notification.contentView != null;
            result = result || notification.extras.getBoolean("android.rebuild.contentView");
            if (!result && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            	result = notification.extras.getParcelable("android.appInfo") != null;
			}
			return result;
		}
	}

	/**
	 * Stops a virtual service by its start id. The component is resolved as a service. For a
	 * plugin package, LocalActivityService stops it in its process and returns whether that
	 * worked, and a disabled service gives false. For a hosted-package service, the call returns
	 * false without reaching the system unless the container is stopping. Everything else reaches
	 * the system.
	 */
	static class stopServiceToken extends HookedMethodHandler {
		@Override
		protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
			if (args != null && args.length > 2 && args[0] instanceof ComponentName &&
					args[1] instanceof LocalServiceManager.ServiceRecord &&
					args[2] instanceof Integer) {
				ComponentName cn = (ComponentName) args[0];
				int id = (Integer) args[2];
				PackageManager pm = context.getPackageManager();
				// An intent with only the component set resolves exactly that service, so
				// findCorrectResolveInfo sees at most that one candidate.
				Intent intent = new Intent().setComponent(cn);
				List<ResolveInfo> resolveInfos = pm.queryIntentServices(intent, PackageManager.GET_DISABLED_COMPONENTS);
				ResolveInfo ri = findCorrectResolveInfo(resolveInfos);
				if (ri != null && ri.serviceInfo != null) {
					LocalPackageService mgr = LocalPackageService.getInstance();
					if (mgr.isPluginPackage(cn.getPackageName())) {
						if (ri.serviceInfo.isEnabled()) {
							boolean ret = LocalActivityService.getInstance().stopService(ri.serviceInfo.processName,
									cn, id);
							setFakedResult(ret);
						} else {
							setFakedResult(false);
						}
						return true;
					} else if (IntentMaker.isHostedPackage(ri.serviceInfo.packageName)) {
						if (!DAClient.isStopping()) {
							setFakedResult(false);
							return true;
						}
					}
				}
			}
			return super.beforeInvoke(receiver, method, args, context);
		}
	}

	/**
	 * Stops a service named by an intent. The result is 1 or 0 for plugin services stopped
	 * locally, 0 for a disabled plugin service and -1 for services in the hosted package, none of
	 * which reach the system; outer services go through with only the resolved type and URI
	 * redirect applied.
	 */
	static class stopService extends HookedMethodHandler {
		@Override
		protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
			if (args != null && args.length > 2 && args[1] instanceof Intent &&
					(args[2] == null || args[2] instanceof String)) {
				Intent intent = (Intent) args[1];
				String resolvedType = (String) args[2];
				if (resolvedType != null) {
					intent.setDataAndType(intent.getData(), resolvedType);
				}
				redirectUriIfNeeded(intent);
				PackageManager pm = context.getPackageManager();
				List<ResolveInfo> resolveInfos =
						pm.queryIntentServices(intent, PackageManager.GET_DISABLED_COMPONENTS);
				ResolveInfo ri = findCorrectResolveInfo(resolveInfos);
				if (ri != null && ri.serviceInfo != null) {
					LocalPackageService mgr = LocalPackageService.getInstance();
					if (mgr.isPluginPackage(ri.serviceInfo.packageName)) {
						if (ri.serviceInfo.isEnabled()) {
							// -1 is passed where stopServiceToken passes the caller's start id;
							// the component is rebuilt from the resolved service rather than taken
							// from the intent.
							boolean ret = LocalActivityService.getInstance().stopService(ri.serviceInfo.processName,
									new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name),
									-1);
							setFakedResult(ret ? 1 : 0);
						} else {
							setFakedResult(0);
						}
						return true;
					} else if (IntentMaker.isHostedPackage(ri.serviceInfo.packageName)) {
						setFakedResult(-1);
						return true;
					}
				}
			}
			return super.beforeInvoke(receiver, method, args, context);
		}
	}

	/**
	 * Starting goes through a service proxy intent with no connection; failure returns null.
	 */
	static class startService extends abstractStartService {

		@Override
		protected boolean isBindService() {
			return false;
		}

		@Override
		protected boolean setFailed() {
			setFakedResult(null);
			return true;
		}

		@Override
		protected Intent createProxyIntent(int pid, Intent intent,
				ServiceInfo serviceInfo) {
			return IntentMaker.createServiceProxyIntent(pid, intent, serviceInfo);
		}
	}

	/**
	 * Shared start/bind/peek logic; subclasses supply whether a connection follows the resolved
	 * type, the failure result and the proxy-intent builder. mProxyServiceInfo carries the
	 * resolved service to afterInvoke, which renames a returned ComponentName to that service;
	 * every path that must not rename the result sets it back to null first.
	 */
	static abstract class abstractStartService extends HookedMethodHandler {
		private ServiceInfo mProxyServiceInfo = null;

		protected abstract boolean isBindService();

		protected abstract boolean setFailed();

		protected abstract Intent createProxyIntent(int pid, Intent intent, ServiceInfo serviceInfo);

		@Override
		protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
			boolean callDefault = true;
			mProxyServiceInfo = null;
			// While the container is stopping, every start, bind and peek fails with the
			// subclass's failure result.
			if (DAClient.isStopping()) {
				callDefault = setFailed();
			} else {
				if (args != null) {
					int intentIdx = BinderHook.findFirstInArgs(args, Intent.class, 0);
					// The resolved type must follow the intent, and for binding the connection
					// must follow that; if the layout does not match, the call falls through to
					// the default handling untouched.
					if (args.length > intentIdx + (isBindService() ? 2 : 1) &&
							(args[intentIdx + 1] == null || args[intentIdx + 1] instanceof String)) {
						// From O, with at least six arguments, a Boolean at index 3 is forced to
						// false before the call.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                && args.length >= 6 && args[3] instanceof Boolean) {
						    args[3] = false;
                        }
						Intent intent = (Intent) args[intentIdx];
						// From M, a bind call with at least eight arguments has any
						// calling-package String at index 6 other than the hosted package replaced
						// by the hosted package.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isBindService() &&
								args.length >= 8 && args[6] instanceof String &&
								!TextUtils.equals(DAClient.getHostedPackage(), (String) args[6])) {
							StringBuilder sb = new StringBuilder();
							sb.append("abstractStartService bindService rename callingPackage from ");
							sb.append(args[6]);
							sb.append(" to ");
							sb.append(DAClient.getHostedPackage());
							args[6] = DAClient.getHostedPackage();
						}
						String resolvedType = (String) args[intentIdx + 1];
						if (resolvedType != null) {
							intent.setDataAndType(intent.getData(), resolvedType);
						}
						redirectUriIfNeeded(intent);
						IServiceConnection serviceConn = null;
						// The app's connection is swapped for a proxy connection before
						// resolution, so every later branch, including outer and blocked services,
						// sees the proxy unless it puts the original back.
						if (isBindService()) {
							serviceConn = (IServiceConnection) args[intentIdx + 2];
							if (serviceConn != null) {
								args[intentIdx + 2] = LocalServiceManager.getInstance()
										.getProxyServiceConnection(serviceConn);
							}
						}
						PackageManager pm = context.getPackageManager();
						List<ResolveInfo> resolveInfos =
								pm.queryIntentServices(intent, PackageManager.GET_DISABLED_COMPONENTS);
						ResolveInfo ri = findCorrectResolveInfo(resolveInfos);
						if (ri != null && ri.serviceInfo != null) {
							mProxyServiceInfo = ri.serviceInfo;
							LocalPackageService mgr = LocalPackageService.getInstance();
							if (mgr.isPluginPackage(mProxyServiceInfo.packageName)) {
								// The advertising-ID start action aimed at one particular package
								// is special-cased. If the capabilities use system IDs, the real
								// service is reached unless blacklisted. Otherwise, unless the
								// init package is on the whitelist, the call goes to
								// AdvertisingIdService in the core package, with the original
								// connection restored and its proxy released.
								boolean useProxyAdService = TextUtils.equals("com.google.android.gms", mProxyServiceInfo.packageName) &&
										TextUtils.equals("com.google.android.gms.ads.identifier.service.START", intent.getAction());
								if (useProxyAdService) {
									if (LocalPackageService.getCapabilities().useSystemIds()) {
										if (BlackLists.shouldBlockOuterService(mProxyServiceInfo.packageName, intent)) {
											mProxyServiceInfo = null;
											return setFailed();
										} else  {
											mProxyServiceInfo = null;
											return super.beforeInvoke(receiver, method, args, context);
										}
									} else {
										// When the whitelist check does not redirect, control
										// falls through to the normal plugin handling below with
										// mProxyServiceInfo still set.
										if (WhiteLists.isNotGMSPackage(DAClient.getInitPackage())) {
											Intent proxyIntent = new Intent()
													.setComponent(new ComponentName(DAClient.getCorePackage(), 
																					AdvertisingIdService.class.getName()));
											args[intentIdx] = proxyIntent;
											if (serviceConn != null) {
												args[intentIdx + 2] = serviceConn;
												LocalServiceManager.getInstance().releaseServiceConnection(serviceConn);
											}
											return super.beforeInvoke(receiver, method, args, context);
										}
									}
								}
								// A disabled plugin service fails here, before any virtual process
								// is looked up.
								if (!mProxyServiceInfo.isEnabled()) {
									mProxyServiceInfo = null;
									return setFailed();
								} else {
									// A negative virtual pid means no process could be had for the
									// service, and the call fails with the subclass's failure
									// result.
									int pid = LocalActivityService.getInstance().getProcessVPid(mProxyServiceInfo.packageName,
											mProxyServiceInfo.processName, true, IntentMaker.serviceReason(mProxyServiceInfo, intent));
									if (pid < 0) {
										Object[] blockObjects = new Object[]{mProxyServiceInfo.processName, pid};
										return setFailed();
									} else {
										// The proxy intent encodes the pid, and binding records
										// the proxy connection against that pid and component so
										// unbindService and the service manager can find it again.
										args[intentIdx] = createProxyIntent(pid, intent, mProxyServiceInfo);
										if (isBindService()) {
											LocalActivityService.getInstance().addServiceConnection(
													(IServiceConnection) args[intentIdx + 2],
													pid, new ComponentName(mProxyServiceInfo.packageName,
													mProxyServiceInfo.name)
											);
											// Bind flags are recorded per component, using the
											// resolved component when the intent was implicit;
											// from API 24 a set top bit is cleared from the flags
											// sent to the system, so 0x80000001 becomes
											// 0x00000001.
											if (args[intentIdx + 3] != null) {
												ComponentName cn = intent.getComponent();
												if (cn == null) {
													cn = new ComponentName(mProxyServiceInfo.packageName,
															mProxyServiceInfo.name);
												}
												LocalServiceManager.getInstance().SetBindServiceFlags(cn,
														(Integer) args[intentIdx + 3]);
												if (Build.VERSION.SDK_INT >= 24) {
													int flags = (Integer) args[intentIdx + 3];
													if ((flags & 0x80000000) != 0) {
														args[intentIdx + 3] =
																flags & 0x7fffffff;
													}
												}
											}
										} else {
											// Plain starts and peeks record a flags value of 1 for
											// the component, using the resolved component when the
											// intent was implicit.
											ComponentName cn = intent.getComponent();
											if (cn == null) {
												cn = new ComponentName(mProxyServiceInfo.packageName,
														mProxyServiceInfo.name);
											}
											LocalServiceManager.getInstance().SetBindServiceFlags(cn, 1);
										}
									}
								}
							} else if (IntentMaker.isHostedPackage(mProxyServiceInfo.packageName)) {
								if (IntentMaker.getPidFromProxyService(mProxyServiceInfo.name) != DAClient.getVPid()) {
									mProxyServiceInfo = null;
									return setFailed();
								}
							} else {
								// Outer services fail only when blacklisted; otherwise
								// mProxyServiceInfo is cleared so the system's result is returned
								// unrenamed.
								if (BlackLists.shouldBlockOuterService(mProxyServiceInfo.packageName, intent)) {
									mProxyServiceInfo = null;
									return setFailed();
								} else {
									mProxyServiceInfo = null;
								}
							}
						}
					}
				}
				callDefault = super.beforeInvoke(receiver, method, args, context);
			}
			return callDefault;
		}

		/**
		 * A ComponentName returned for a plugin service is renamed from the proxy to the virtual
		 * service; other results, including null, are returned as they are.
		 */
		@Override
		protected Object afterInvoke(Object receiver, Method method, Object[] args, Object result, Context context) {
			if (result instanceof ComponentName && mProxyServiceInfo != null) {
				result = new ComponentName(mProxyServiceInfo.packageName, mProxyServiceInfo.name);
			}
			return result;
		}
	}


	static class getRunningServiceControlPanel extends HookedMethodHandler {
	}

	static class publishContentProviders extends HookedMethodHandler {
	}

	static class removeContentProviderExternal extends HookedMethodHandler {
	}

	static class removeContentProvider extends HookedMethodHandler {
	}

	/**
	 * The external variant shares the same authority-at-index-1 handling and the same result
	 * rewriting.
	 */
	static class getContentProviderExternal extends getContentProvider {
	}

	/**
	 * Looks up a content provider by authority. mProviderInfo and mAuthority are reset at the
	 * start of each call and carry the plugin provider and the authority to afterInvoke.
	 */
	static class getContentProvider extends HookedMethodHandler {
		private ProviderInfo mProviderInfo;
		private String mAuthority;

		@Override
		protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
			boolean callDefault = false;
			mProviderInfo = null;
			mAuthority = null;
			// Stopping, blacklisted authorities, disabled plugin providers, missing virtual pids
			// and hosted providers that are not proxies all get a null holder without reaching the
			// system. An authority that PackageManager cannot resolve goes to the system
			// unchanged.
			if (DAClient.isStopping()) {
				setFakedResult(null);
				callDefault = true;
			} else if (args != null && args.length > 1 && args[1] != null && args[1] instanceof String) {
				mAuthority = (String) args[1];
				// The init provider's authority goes through untouched and skips the blacklist
				// check.
				if (TextUtils.equals(mAuthority, Configuration.getInitProvider())) {
					return false;
				}
				if (BlackLists.shouldBlockProvider(mAuthority)) {
					setFakedResult(null);
					return true;
				}
				PackageManager pm = context.getPackageManager();
				ProviderInfo pi =
						pm.resolveContentProvider(mAuthority, PackageManager.GET_DISABLED_COMPONENTS);
				if (pi != null) {
					LocalPackageService mgr = LocalPackageService.getInstance();
					if (mgr.isPluginPackage(pi.packageName)) {
						if (!pi.isEnabled()) {
							setFakedResult(null);
							callDefault = true;
						} else {
							int pid = LocalActivityService.getInstance().getProcessVPid(pi.packageName, pi.processName, true, IntentMaker.providerReason(pi));
							if (pid < 0) {
								Object[] blockObjects = new Object[]{pi.processName, pid};
								setFakedResult(null);
								callDefault = true;
							} else {
								mProviderInfo = pi;
								// The authority becomes the proxy authority for the virtual pid,
								// and mProviderInfo is set so afterInvoke can put the plugin's own
								// provider and info into the returned holder.
								args[1] = IntentMaker.createProxyProviderAuthority(pid);
								callDefault = false;
							}
						}
					} else if (IntentMaker.isHostedPackage(pi.packageName)) {
						// Inside the hosted package, only authorities ending in "provider_proxy"
						// are allowed through.
						if (pi.authority != null && pi.authority.endsWith("provider_proxy")) {
							callDefault = false;
						} else {
							setFakedResult(null);
							callDefault = true;
						}
					} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
						if (args.length >= 5 && args[4] instanceof Long) {
							args[4] = 1;
						}
					}
				}
			}
			return callDefault;
		}

		/**
		 * The holder's fields are reached by reflection, so Android O uses a separate accessor
		 * class with the same logic. With a plugin provider, the returned binder is replaced by
		 * the locally obtained provider, wrapped by HookManager, and its info set; if the holder
		 * had no provider, only the info is set. With an outer provider, the binder is wrapped
		 * with an external hook for the requested authority.
		 */
		@Override
		protected Object afterInvoke(Object receiver, Method method, Object[] args, Object result, Context context) {
			if (MachineUtils.isAndroid_O()) {
				result = afterInvokeForOreo(receiver, method, args, result, context);
			} else {
				IInterface origProvider = IActivityManager.ContentProviderHolder.provider.get(result);
				if (mProviderInfo != null && result != null) {
					if (origProvider != null) {
						String packageName = DAClient.getInitPackage();
						// If LocalActivityService returns no provider, the holder keeps the
						// system's binder and info unchanged.
						IInterface provider = LocalActivityService.getInstance().getContentProvider(mProviderInfo);
						if (provider != null) {
							provider = HookManager.getInternalContentProviderHook(context, packageName, provider);
							IActivityManager.ContentProviderHolder.provider.set(result, provider);
							IActivityManager.ContentProviderHolder.info.set(result, mProviderInfo);
						}
					} else {
						IActivityManager.ContentProviderHolder.info.set(result, mProviderInfo);
					}
				} else if (origProvider != null) {
					IInterface newProvider = HookManager.getExternalContentProviderHook(context, mAuthority, origProvider);
					IActivityManager.ContentProviderHolder.provider.set(result, newProvider);
				}
				result = super.afterInvoke(receiver, method, args, result, context);
			}
			return result;
		}

		/**
		 * Mirrors the pre-Oreo branch of afterInvoke field for field, so both must be changed
		 * together.
		 */
		private Object afterInvokeForOreo(Object receiver, Method method, Object[] args, Object result, Context context) {
			IInterface origProvider = ContentProviderHolderOreo.provider.get(result);
			if (mProviderInfo != null && result != null) {
				if (origProvider != null) {
					String packageName = DAClient.getInitPackage();
					IInterface provider = LocalActivityService.getInstance().getContentProvider(mProviderInfo);
					if (provider != null) {
						provider = HookManager.getInternalContentProviderHook(context, packageName, provider);
						ContentProviderHolderOreo.provider.set(result, provider);
						ContentProviderHolderOreo.info.set(result, mProviderInfo);
					}
				} else {
					ContentProviderHolderOreo.info.set(result, mProviderInfo);
				}
			} else if (origProvider != null) {
				IInterface newProvider = HookManager.getExternalContentProviderHook(context, mAuthority, origProvider);
				ContentProviderHolderOreo.provider.set(result, newProvider);
			}
			result = super.afterInvoke(receiver, method, args, result, context);
			return result;
		}
	}

	static class getProcessesInErrorState extends HookedMethodHandler {
	}

	/**
	 * With (Integer max, Integer flags) arguments, the list comes from LocalActivityService and
	 * services of blacklisted packages are removed. The system is never asked, and a null list is
	 * returned as null.
	 */
	static class getServices extends HookedMethodHandler {
		@Override
		protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
			boolean callDefault = true;
			if (args != null && args.length > 1 && args[0] instanceof Integer && args[1] instanceof Integer) {
				int maxNum = (Integer) args[0];
				List<ActivityManager.RunningServiceInfo> runningServices =
						LocalActivityService.getInstance().getRunningServices(maxNum);
				if (runningServices != null) {
					for (int i = 0;  i < runningServices.size(); ++i) {
						ActivityManager.RunningServiceInfo service = runningServices.get(i);
						if (service != null && BlackLists.shouldBlockPackage(service.service.getPackageName())) {
							runningServices.remove(i);
							--i;
						}
					}
				}
				setFakedResult(runningServices);
				callDefault = true;
			} else {
				callDefault = super.beforeInvoke(receiver, method, args, context);
			}
			return callDefault;
		}
	}

	/**
	 * Recent tasks come from LocalActivityService; from API 24 the list is wrapped into a
	 * ParceledListSlice through reflection, the form the method returns there.
	 */
	static class getRecentTasks extends HookedMethodHandler {
		@Override
		protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
			boolean callDefault = true;
			if (args != null && args.length > 1 && args[0] instanceof Integer && args[1] instanceof Integer) {
				int maxNum = (Integer) args[0];
				int flags = (Integer) args[1];
				Object recentTasks = LocalActivityService.getInstance().getRecentTasks(maxNum, flags);
				Object result = recentTasks;
				if (Build.VERSION.SDK_INT >= 24) {
					result = Reflection.android.content.ParceledListSliceJellyBeanMR2.ctor.newInstance(recentTasks);
				}
				setFakedResult(result);
				callDefault = true;
			} else {
				callDefault = super.beforeInvoke(receiver, method, args, context);
			}
			return callDefault;
		}
	}

	/**
	 * Running tasks come only from LocalActivityService, limited by the first argument; the flags
	 * argument is checked for type but not used.
	 */
	static class getTasks extends HookedMethodHandler {
		@Override
		protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
			boolean callDefault = true;
			if (args != null && args.length > 1 && args[0] instanceof Integer && args[1] instanceof Integer) {
				int maxNum = (Integer) args[0];
				List<ActivityManager.RunningTaskInfo> runningTasks =
						LocalActivityService.getInstance().getRunningTasks(maxNum);
				setFakedResult(runningTasks);
				callDefault = true;
			} else {
				callDefault = super.beforeInvoke(receiver, method, args, context);
			}
			return callDefault;
		}
	}

	static class addAppTask extends HookedMethodHandler {
	}

	static class getAppTasks extends HookedMethodHandler {
	}

	/**
	 * Answered from the activity record only when both the caller package and the caller activity
	 * are known; otherwise the system is asked.
	 */
	static class getCallingActivity extends HookedMethodHandler {
		@Override
		protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
			if (args != null && args.length > 0 && args[0] instanceof IBinder) {
				IBinder token = (IBinder) args[0];
				LocalActivityService.ActivityRecord record = LocalActivityService.getInstance().getActivityRecord(token);
				if (record != null && record.callerPackage != null && record.callerActivity != null) {
					setFakedResult(new ComponentName(record.callerPackage, record.callerActivity));
					return true;
				}
			}
			return super.beforeInvoke(receiver, method, args, context);
		}
	}

	/**
	 * Any tracked activity answers with its recorded caller package, even a null one; untracked
	 * tokens go to the system.
	 */
	static class getCallingPackage extends HookedMethodHandler {
		@Override
		protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
			if (args != null && args.length > 0 && args[0] instanceof IBinder) {
				IBinder token = (IBinder) args[0];
				LocalActivityService.ActivityRecord record = LocalActivityService.getInstance().getActivityRecord(token);
				if (record != null) {
					setFakedResult(record.callerPackage);
					return true;
				}
			}
			return super.beforeInvoke(receiver, method, args, context);
		}
	}

	/**
	 * Removes a sticky broadcast using the same routing choices as broadcastIntent. Shortcut
	 * intents are replaced. An explicit component in a plugin package becomes a static proxy
	 * intent, an explicit package that is a plugin becomes a registered proxy intent, and an
	 * implicit intent that some virtual receiver can take becomes a registered proxy intent. The
	 * call always continues to the system.
	 */
	static class unbroadcastIntent extends HookedMethodHandler {
		@Override
		protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
			if (args != null && args.length > 1 && args[1] instanceof Intent) {
				Intent intent = (Intent)args[1];
				redirectUriIfNeeded(intent);
				Intent shortcutBroadCastIntent = LocalActivityService.getInstance().fixShortcutIntent(intent);
				if (shortcutBroadCastIntent != null) {
					args[1] = shortcutBroadCastIntent;
				} else {
					ComponentName cn = intent.getComponent();
					String packageName = intent.getPackage();
					if (cn != null) {
						if (LocalPackageService.getInstance().isPluginPackage(cn.getPackageName())) {
							args[1] = IntentMaker.createStaticBroadcastProxyIntent(cn, intent);
						}
					} else if (packageName != null) {
						if (LocalPackageService.getInstance().isPluginPackage(packageName)
						) {
							args[1] = IntentMaker.createRegisteredBroadcastProxyIntent(packageName, intent);
						}
					} else {
						if (LocalActivityService.getInstance().canReceiveBroadcast(intent)) {
							args[1] = IntentMaker.createRegisteredBroadcastProxyIntent(packageName, intent);
						}
					}
				}
			}
			return false;
		}
	}

	/**
	 * Routes broadcasts from the container. The expected layout has the intent at 1, an optional
	 * type at 2 and at least eight arguments. Stopping, badge actions, shortcuts without billing
	 * status and blacklisted implicit actions are answered with 0. Other broadcasts aimed at
	 * plugin packages, or receivable by virtual receivers, are wrapped in proxy intents. The rest
	 * go through with their URI redirected.
	 */
	static class broadcastIntent extends HookedMethodHandler {
		@Override
		protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
			boolean callDefault = true;
			if (DAClient.isStopping()) {
				setFakedResult(0);
				callDefault = true;
			} else {
				callDefault = false;
				if (args != null && args.length > 7 && args[1] instanceof Intent
						&& (args[2] == null || args[2] instanceof String)) {
					Intent intent = (Intent) args[1];
					String resolvedType = (String) args[2];
					if (resolvedType != null) {
						intent.setDataAndType(intent.getData(), resolvedType);
					}
					redirectUriIfNeeded(intent);
					// Any String or String[] at index 7 is cleared before the broadcast is sent.
					if (args[7] instanceof String || args[7] instanceof String[]) {
						args[7] = null;
					}
					if(LauncherBroadcastBadger.interceptBadgerAction(intent)){
						setFakedResult(0);
						return true;
					}
					Intent shortcutBroadCastIntent = LocalActivityService.getInstance().fixShortcutIntent(intent);
					if (shortcutBroadCastIntent != null) {
						// A shortcut broadcast is sent in its fixed form only when the billing
						// status is true; otherwise it is dropped with a result of 0.
						if( LocalActivityService.getInstance().getBillingStatus() ) {
							args[1] = shortcutBroadCastIntent;
						} else {
							setFakedResult(0);
							callDefault = true ;
						}
					} else {
						ComponentName cn = intent.getComponent();
						String packageName = intent.getPackage();
						if (cn != null) {
							if (LocalPackageService.getInstance().isPluginPackage(cn.getPackageName())) {
								if (intent.getSelector() == null) {//force to call explicit way
									intent.setPackage(cn.getPackageName());
								}
								args[1] = IntentMaker.createStaticBroadcastProxyIntent(cn, intent);
							}
						} else if (packageName != null) {
							if (LocalPackageService.getInstance().isPluginPackage(packageName)) {
								args[1] = IntentMaker.createRegisteredBroadcastProxyIntent(packageName, intent);
							}
						} else {
							if (LocalActivityService.getInstance().canReceiveBroadcast(intent)) {
								args[1] = IntentMaker.createRegisteredBroadcastProxyIntent(packageName, intent);
							} else if (intent.getAction() != null) {
								if (BlackLists.shouldBlockBroadcastAction(intent.getAction())) {
									callDefault = true;
									setFakedResult(0);
								}
							}
						}
					}
				}
			}
			return callDefault;
		}
	}

	/**
	 * When LocalActivityService recognises the token as one of its own broadcasts, finishing is
	 * handled there and the system is not told.
	 */
	static class finishReceiver extends HookedMethodHandler {
		@Override
		protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
			if (args != null && args.length > 0 && args[0] instanceof IBinder) {
				IBinder token = (IBinder) args[0];
				if (LocalActivityService.getInstance().onFinishBroadcast(token)) {
					setFakedResult(null);
					return true;
				}
			}
			return super.beforeInvoke(receiver, method, args, context);
		}
	}

	/**
	 * The receiver is dropped from LocalActivityService's records first, then unregistered from
	 * the system as usual.
	 */
	static class unregisterReceiver extends HookedMethodHandler {
		@Override
		protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
			if (args != null && args.length > 0 && args[0] instanceof IInterface) {
				IInterface conn = (IInterface) args[0];
				LocalActivityService.getInstance().unregisterReceiver(conn);
			}
			return super.beforeInvoke(receiver, method, args, context);
		}
	}

	/**
	 * The argument layout depends on the API level. From ICS MR1 the caller package at 1 is saved
	 * and replaced by the host's, the receiver is at 2 and the filter at 3, and slot 4 is cleared.
	 * Before that, the init package is used, the receiver is at 1 and the filter at 2, and slot 3
	 * is cleared. The receiver and filter are recorded locally before the real registration.
	 */
	static class registerReceiver extends HookedMethodHandler {
		private String mPackageName;

		@Override
		protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
			IInterface recv = null;
			IntentFilter intentFilter = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				if (args != null && args.length > 4) {
					mPackageName = (String) args[1];
					args[1] = context.getPackageName();
					recv = (IInterface) args[2];
					intentFilter = (IntentFilter) args[3];
					args[4] = null;
				}
			} else {
				if (args != null && args.length > 3) {
					mPackageName = DAClient.getInitPackage();
					recv = (IInterface) args[1];
					intentFilter = (IntentFilter) args[2];
					args[3] = null;
				}
			}
			if (recv != null) {
				LocalActivityService.getInstance().registerReceiver(recv, intentFilter);
				// When the filter has actions, LocalPackageService may return a replacement
				// filter, which then takes the filter's slot for the current layout; a null return
				// keeps the original.
				if(intentFilter.countActions()>0){
					IntentFilter reFilter =LocalPackageService.getInstance().checkForProtectedActions(intentFilter);
					if(reFilter != null){
						 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
							 args[3] =reFilter;
						 } else {
							 args[2] =reFilter;
						 }
					}
				}
			} 
			return false;
		}

		/**
		 * A returned sticky Intent is filtered through LocalActivityService for the package saved
		 * in beforeInvoke, so this relies on that call having run just before for the same
		 * registration.
		 */
		@Override
		protected Object afterInvoke(Object receiver, Method method, Object[] args, Object result, Context context) {
			if (result instanceof Intent) {
				result = LocalActivityService.getInstance().filterBroadcastIntents(mPackageName, (Intent)result);
			}
			return super.afterInvoke(receiver, method, args, result, context);
		}
	}

	/**
	 * The finish is reported to LocalActivityService before the system call. Afterwards, the close
	 * transition is replaced by the animations of the theme recorded for the activity's task.
	 */
	static class finishActivity extends HookedMethodHandler {

		@Override
		protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
			if (args != null && args.length > 0 && args[0] instanceof IBinder) {
				LocalActivityService.getInstance().reportActivityFinish((IBinder) args[0]);
			}
			return false;
		}

		@Override
		protected Object afterInvoke(Object receiver, Method method,
				Object[] args, Object result, Context context) {
			if (args != null && args.length > 0 && args[0] instanceof IBinder) {
				overridefinishActivityPendingTransition((IBinder)args[0]);
			}
			return super.afterInvoke(receiver, method, args, result, context);
		}

		/**
		 * Works only for a tracked activity whose task has a positive theme id. The theme's
		 * windowAnimationStyle supplies the close enter and exit animations, resource ids default
		 * to 0, and the typed array is recycled after use.
		 */
		private void overridefinishActivityPendingTransition(IBinder token) {

			if (token != null) {
				LocalActivityService service = LocalActivityService
						.getInstance();
				LocalActivityService.ActivityRecord record = service.getActivityRecord(token);
				if (record != null && record.activity != null) {
					int themeId = service.getActivityThemeId(
							record.activity.getTaskId(), token, -1, true);
					if (themeId > 0) {
						TypedValue outValue = new TypedValue();

						Resources.Theme theme = record.activity.getResources().newTheme();
						theme.applyStyle(themeId, true);
						if (theme.resolveAttribute(
								android.R.attr.windowAnimationStyle, outValue,
								true)) {
							TypedArray windowTypedArray = theme
									.obtainStyledAttributes(
											outValue.data,
											new int[] {
													android.R.attr.activityCloseEnterAnimation,
													android.R.attr.activityCloseExitAnimation });
							int activityCloseEnterAnimation = windowTypedArray
									.getResourceId(0, 0);
							int activityCloseExitAnimation = windowTypedArray
									.getResourceId(1, 0);
							record.activity.overridePendingTransition(
									activityCloseEnterAnimation,
									activityCloseExitAnimation);
							windowTypedArray.recycle();
						}
					}
				}
			}
		} 

	}

	static class startActivityFromRecents extends HookedMethodHandler {
	}

	/**
	 * Always answers false without asking the system, so no next matching activity is ever
	 * started.
	 */
	static class startNextMatchingActivity extends HookedMethodHandler {
		@Override
		protected boolean beforeInvoke(Object receiver, Method method,
				Object[] args, Context context) {
			setFakedResult(false);
			return true;
		}
	}

	/**
	 * Overrides startActivity's beforeInvoke entirely: only a String calling package at index 0 is
	 * replaced with the host's package, the intent is not rewritten, and the call always goes to
	 * the system.
	 */
	static class startVoiceActivity extends startActivity {
		@Override
		protected boolean beforeInvoke(Object receiver, Method method,
				Object[] args, Context context) {
			if (args != null && args.length > 0 && args[0] instanceof String) {
				args[0] = context.getPackageName();
			}
			return false;
		}
	}

	/**
	 * Attaches the caller and launch options to the fill-in intent of an IntentSender start. From
	 * Android O the target, resultTo and callerIdx slots sit one place later.
	 */
	static class startActivityIntentSender extends HookedMethodHandler {
		@Override
		protected boolean beforeInvoke(Object receiver, Method method,
				Object[] args, Context context) {
			int targetIdx;
			int callerIdx;
			int resultToIdx;

			// argument positions moved in Android O
			if (MachineUtils.isAndroid_O()) {
				targetIdx = 3;
				resultToIdx = 5;
				callerIdx = 10;
			} else {
				targetIdx = 2;
				resultToIdx = 4;
				callerIdx = 9;
			}

			if (args != null && args.length > 4 &&
					(args[targetIdx] == null || args[targetIdx] instanceof Intent)
					&& args[resultToIdx] instanceof IBinder) {
				IBinder caller = (IBinder) args[resultToIdx];
				Intent intent = (Intent)args[targetIdx];
				// A null fill-in intent is replaced with an empty Intent so that
				// IntentMaker.setIntentSenderCaller has somewhere to store the caller.
				if (intent == null)	{
					intent = new Intent();
					args[targetIdx] = intent;
				}
				Bundle options = null;
				// From Jelly Bean with ten or more arguments, the slot at callerIdx is treated as
				// the options Bundle. When it is empty and the resultTo token belongs to a tracked
				// activity, it is filled with custom open animations from that activity's theme.
				if (args.length >= 10 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					if (args[callerIdx] == null) {
						LocalActivityService.ActivityRecord activityRecord =
								LocalActivityService.getInstance().getActivityRecord(caller);
						if (activityRecord != null && activityRecord.activity != null) {
							TypedValue outValue = new TypedValue();
							if ((activityRecord.activity.getTheme()).resolveAttribute(
									android.R.attr.windowAnimationStyle, outValue, true)) {
								TypedArray windowTypedArray =
										(activityRecord.activity.getTheme()).obtainStyledAttributes(
										outValue.data,
										new int[] {
												android.R.attr.activityOpenEnterAnimation,
												android.R.attr.activityOpenExitAnimation });
								int activityOpenEnterAnimation = windowTypedArray.getResourceId(0, 0);
								int activityOpenExitAnimation = windowTypedArray.getResourceId(1, 0);
								ActivityOptions activityOptions =
										ActivityOptions.makeCustomAnimation(
												LocalActivityService.getInstance().getInitialApplication().getBaseContext(),
												activityOpenEnterAnimation, activityOpenExitAnimation);
								args[callerIdx] = activityOptions.toBundle();
								windowTypedArray.recycle();
							}
						}
					}
					if (args[callerIdx] instanceof Bundle) {
						options = (Bundle)args[callerIdx];
					}
				}
				IntentMaker.setIntentSenderCaller(intent, caller, options);
			}
			return super.beforeInvoke(receiver, method, args, context);
		}
	}

	static class startActivityWithConfig extends startActivity {
	}

	static class startActivityAndWait extends startActivity {
	}

	static class startActivityAsCaller extends startActivity {
	}

	static class startActivityAsUser extends startActivity {
	}

	/**
	 * Shared by startActivity and its variants; the intent and caller slots are found by type
	 * search, so varied argument layouts are handled. The caller token and target ActivityInfo are
	 * kept in ThreadLocals because one handler instance serves concurrent calls, and afterInvoke
	 * reads them to choose the transition.
	 */
	static class startActivity extends HookedMethodHandler {
		private ThreadLocal<IBinder> callerLocal = new ThreadLocal<IBinder>();
		private ThreadLocal<ActivityInfo> activityInfoLocal = new ThreadLocal<ActivityInfo>();
		@Override
		protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
			// Reset on every call, so afterInvoke never uses the caller or activity of an earlier
			// start on the same thread.
			callerLocal.set(null);
			activityInfoLocal.set(null);
			boolean callDefault = true;
			if (DAClient.isStopping()) {
				callDefault = setFailed();
			} else {
				LocalActivityService.getInstance().setLaseActivityStartTime();
				// Below JB MR2 the intent can sit at any index and no calling-package rewrite
				// happens; from JB MR2 the intent must have String-or-null slots on both sides.
				if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2){
					callDefault = doReplaceIntentForStartActivityAPILow(args, context);					
				}else{
					callDefault = doReplaceIntentForStartActivityAPIHigh(args, context);
				}
			}
			return callDefault;
		}
		
		/**
		 * The transition override runs after every start, but only takes effect when this call
		 * stored a caller and an activity.
		 */
		@Override
		protected Object afterInvoke(Object receiver, Method method,
				Object[] args, Object result, Context context) {
			overrideStartActivityPendingTransition(args);
			return super.afterInvoke(receiver, method, args, result, context);
		}
		

		/**
		 * The failure outcome for activity starts: a faked -1, paired with returning true.
		 */
		protected boolean setFailed() {
			setFakedResult(-1);
			return true;
		}


		/**
		 * The slot before the intent is taken as the calling package and set to the host's. The
		 * method works on a copy of the intent, so the caller's object is changed only if a branch
		 * writes a replacement into args. Proxy intents pass through untouched, and blacklisted
		 * actions are answered with 0.
		 */
		protected boolean doReplaceIntentForStartActivityAPIHigh( Object[] args, Context context ) {
		    boolean callDefault = false;


		    int intentIdx = BinderHook.findFirstInArgs(args, Intent.class, 0);
		    if (intentIdx > 0 && args.length > intentIdx + 1
		            && (args[intentIdx - 1] == null || args[intentIdx - 1] instanceof String)
		            && (args[intentIdx + 1] == null || args[intentIdx + 1] instanceof String)) {
		        args[intentIdx - 1] = context.getPackageName();

		        Intent origIntent = (Intent)args[intentIdx];
		        Intent intent = new Intent(origIntent);
		        boolean containInvalidIntent = IActivityManagerHook.isProxyActivityIntent(intent);
		        if (containInvalidIntent) {
		            callDefault = false;
		        } else if (BlackLists.shouldBlockActivityAction(intent)) {
		            setFakedResult(0);
		            callDefault = true;
		        } else {
		            String resolvedType = (String) args[intentIdx + 1];
		            if (resolvedType != null) {
		                intent.setDataAndType(intent.getData(), resolvedType);
		            }
		            IBinder caller = null;
		            String resultWho = null;
		            int requestCode = -1;
		            int requestCodeIdx = -1;

		            // A caller is taken only when the first IBinder at index 1 or later is
		            // followed by a String-or-null resultWho and an Integer request code;
		            // otherwise the request code stays -1 and nothing is written back.
		            int callerTokenIdx = BinderHook.findFirstInArgs(args, IBinder.class, 1);
		            if (callerTokenIdx >= 0 && callerTokenIdx + 2 < args.length
		                    && (args[callerTokenIdx + 1] == null
		                            || args[callerTokenIdx + 1] instanceof String)
		                    && args[callerTokenIdx + 2] instanceof Integer) {
		                caller = (IBinder) args[callerTokenIdx];
		                resultWho = (String) args[callerTokenIdx + 1];
		                requestCode = (Integer) args[callerTokenIdx + 2];
		                requestCodeIdx = callerTokenIdx + 2;
		            }
		            // Account-choosing and chooser intents go to the container's own activities
		            // and return straight away, skipping resolution; the chooser copy also gets
		            // its content-provider proxying first.
		            if (ChooseTypeAndAccountActivity.isChooseAccountIntent(intent)) {
		                Intent proxyIntent = IntentMaker.createActivityRedirection(
		                        intent, ChooseTypeAndAccountActivity.class.getName(), caller);
		                args[intentIdx] = proxyIntent;
		                return false;
		            } else if (ChooserActivity.isChooserIntent(intent)) { 
		                AppIntentAdapater.createContentProviderProxyIntent(DAClient.getVUid(), context, intent);
		                Intent proxyIntent = IntentMaker.createActivityRedirection(
		                        intent, ChooserActivity.class.getName(), caller);
		                args[intentIdx] = proxyIntent;
		                return false;
		            } else if (AddAccountSettings.isAddAccountSettings(intent)) {
		                Intent proxyIntent = IntentMaker.createActivityRedirection(
		                        intent, AddAccountSettings.class.getName(), caller);
		                args[intentIdx] = proxyIntent;
		            }
		            PackageManager pm = context.getPackageManager();
		            List<ResolveInfo> ai = pm.queryIntentActivities(intent, PackageManager.GET_DISABLED_COMPONENTS);
		            ResolveInfo ri = findCorrectResolveInfo(ai);
		            if (ri != null && ri.activityInfo != null) {
		                LocalPackageService mgr = LocalPackageService.getInstance();

		                // Market links that would open the store's launcher activity are exempted
		                // from the plugin path even when the store is installed inside the
		                // container; they fall through to the branches below.
		                if (mgr.isPluginPackage(ri.activityInfo.packageName)
		                        && !shouldStartOuterGPForOEM(origIntent, ri)) {
		                    if (!ri.activityInfo.isEnabled()) {
		                        overrideStartActivityPendingTransition(args);
		                        setFakedResult(0);
		                        callDefault = true;
		                    } else {
		                        LocalPackageService.handleActivityAliasIfNeeded(context, intent, ri);
		                        if (intent.getComponent() == null) {
		                            intent.setComponent(new ComponentName(ri.activityInfo.packageName,
		                                    ri.activityInfo.name));
		                        }
		                        // caller状态记录在callerLocal和activityInfoLocal中
		                        callerLocal.set(caller);
		                        activityInfoLocal.set(ri.activityInfo);
		                        // 获取一个可能的options Bundle
		                        int optionsIdx = BinderHook.findFirstInArgs(args, Bundle.class, 1);
		                        Bundle options = optionsIdx >= 0 ? (Bundle) args[optionsIdx] : null;
		                        // With a request code and FLAG_ACTIVITY_NEW_TASK, a cancelled
		                        // result (code 0) is sent to the caller at once and the request
		                        // code becomes -1. For example, requestCode 5 with NEW_TASK gives
		                        // an immediate cancelled result for 5, and the start proceeds with
		                        // -1.
		                        if (requestCode >= 0) {
		                            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK)
		                                    != 0) {
		                                if (caller != null) {
		                                    LocalActivityService.getInstance().sendActivityResult(caller, resultWho, requestCode, 0, null);
		                                }
		                                requestCode = -1;
		                            }
		                        }
		                        Intent result = LocalActivityService.getInstance().startActivity(
		                                caller, intent, ri.activityInfo, options, requestCode);
		                        // If the local start gives no intent while a result is still
		                        // expected, a cancelled result is sent so the caller is not left
		                        // waiting.
		                        if (result == null && requestCode >= 0) {
		                            if (caller != null) {
		                                LocalActivityService.getInstance().sendActivityResult(caller, resultWho, requestCode, 0, null);
		                            }
		                        }
		                        // The returned proxy intent and any adjusted request code replace
		                        // the arguments for the real start; a null return means the start
		                        // was handled locally, and the call reports 0 without reaching the
		                        // system.
		                        if (result != null) {
		                            args[intentIdx] = result;
		                            if (requestCodeIdx >= 0) {
		                                args[requestCodeIdx] = requestCode;
		                            }
		                            callDefault = false;
		                        } else {
		                            overrideStartActivityPendingTransition(args);
		                            setFakedResult(0);
		                            callDefault = true;
		                        }
		                    }
		                } else if (IntentMaker.isHostedPackage(ri.activityInfo.packageName)) {
		                    intent.setComponent(new ComponentName(ri.activityInfo.packageName,
		                            ri.activityInfo.name));
		                    args[intentIdx] = intent;
		                    callDefault = false;
		                } else {
		                    Intent updatedIntent = new Intent(intent);
		                    IActivityManagerHook.redirectUriPackageIfNeeded(updatedIntent);
		                    IActivityManagerHook.redirectImageCaptrueIfNeeded(updatedIntent);
		                    IActivityManagerHook.redirectActionSend(updatedIntent);
		                    AppIntentAdapater.updateOuterAppIntentParams(ri.activityInfo.packageName, updatedIntent);
		                    AppIntentAdapater.createContentProviderProxyIntent(DAClient.getVUid(), context, updatedIntent);
		                    args[intentIdx] = updatedIntent;
		                }
		            }
		        }
		    }
		    return callDefault;
		}

		/**
		 * True only for an ACTION_VIEW intent with a "market" URI that resolves to the named store
		 * package and its URL-handler activity.
		 */
		private boolean shouldStartOuterGPForOEM( Intent intent, ResolveInfo ri ) {
		    return TextUtils.equals( Intent.ACTION_VIEW, intent.getAction() ) && //action为VIEW
		            intent.getData() != null &&
		            TextUtils.equals( intent.getData().getScheme(), "market" ) && //scheme为market
		            TextUtils.equals( ri.activityInfo.packageName, "com.android.vending" ) && //包名为com.android.vending，才是GP包
		            TextUtils.equals( ri.activityInfo.name , "com.google.android.finsky.activities.LaunchUrlHandlerActivity" ); //特定的activity名称
		}
		/**
		 * Pre-JB-MR2 counterpart of doReplaceIntentForStartActivityAPIHigh, with the same result,
		 * caller and branch rules. It differs in four ways: the intent may be the first argument,
		 * the calling package is not rewritten, the chooser redirect skips content-provider
		 * proxying, and outer intents get no overlay-permission rewrite.
		 */
		protected boolean doReplaceIntentForStartActivityAPILow( Object[] args, Context context ) {
			boolean callDefault = false;
			
			int intentIdx = BinderHook.findFirstInArgs(args, Intent.class, 0);
			if (intentIdx >= 0 && args.length > intentIdx + 1) {
				Intent origIntent = (Intent)args[intentIdx];
				Intent intent = new Intent(origIntent);
				boolean containInvalidIntent = IActivityManagerHook.isProxyActivityIntent(intent);
				if (containInvalidIntent) {
					callDefault = false;
				} else if (BlackLists.shouldBlockActivityAction(intent)) {
					setFakedResult(0);
					callDefault = true;
				} else {
					String resolvedType = (String) args[intentIdx + 1];
					if (resolvedType != null) {
						intent.setDataAndType(intent.getData(), resolvedType);
					}
					IBinder caller = null;
					String resultWho = null;
					int requestCode = -1;
					int requestCodeIdx = -1;
					
					int callerTokenIdx = BinderHook.findFirstInArgs(args, IBinder.class, 1);
					if (callerTokenIdx >= 0 && callerTokenIdx + 2 < args.length
							&& (args[callerTokenIdx + 1] == null
									|| args[callerTokenIdx + 1] instanceof String)
							&& args[callerTokenIdx + 2] instanceof Integer) {
						caller = (IBinder) args[callerTokenIdx];
						resultWho = (String) args[callerTokenIdx + 1];
						requestCode = (Integer) args[callerTokenIdx + 2];
						requestCodeIdx = callerTokenIdx + 2;
					}
					
					if (ChooseTypeAndAccountActivity.isChooseAccountIntent(intent)) {
						Intent proxyIntent = IntentMaker.createActivityRedirection(
								intent, ChooseTypeAndAccountActivity.class.getName(), caller);
						args[intentIdx] = proxyIntent;
						return false;
					} else if (ChooserActivity.isChooserIntent(intent)) {
						Intent proxyIntent = IntentMaker.createActivityRedirection(
								intent, ChooserActivity.class.getName(), caller);
						args[intentIdx] = proxyIntent;
						return false;
					} else if (AddAccountSettings.isAddAccountSettings(intent)) {
						Intent proxyIntent = IntentMaker.createActivityRedirection(
								intent, AddAccountSettings.class.getName(), caller);
						args[intentIdx] = proxyIntent;
					}
					PackageManager pm = context.getPackageManager();
					List<ResolveInfo> ai = pm.queryIntentActivities(intent, PackageManager.GET_DISABLED_COMPONENTS);
					ResolveInfo ri = findCorrectResolveInfo(ai);
					if (ri != null && ri.activityInfo != null) {
						LocalPackageService mgr = LocalPackageService.getInstance();
						if (mgr.isPluginPackage(ri.activityInfo.packageName)) {
							if (!ri.activityInfo.isEnabled()) {
								overrideStartActivityPendingTransition(args);
								setFakedResult(0);
								callDefault = true;
							} else {
								LocalPackageService.handleActivityAliasIfNeeded(context, intent, ri);
								if (intent.getComponent() == null) {
									ComponentName cn = new ComponentName(ri.activityInfo.packageName,
											ri.activityInfo.name);
									intent.setComponent(cn);
								}
								callerLocal.set(caller);
								activityInfoLocal.set(ri.activityInfo);
								/*
								 * call startActivity() execution locally
								 */
								int optionsIdx = BinderHook.findFirstInArgs(args, Bundle.class, 1);
								Bundle options = optionsIdx >= 0 ? (Bundle) args[optionsIdx] : null;
								if (requestCode >= 0) {
									if ((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
										/*
										 * avoid invoke twice
										 */
										if (caller != null) {
											LocalActivityService.getInstance().sendActivityResult(caller, resultWho, requestCode, 0, null);
										}
										requestCode = -1;
									}
								}
								Intent result = LocalActivityService.getInstance().startActivity(
										caller, intent, ri.activityInfo, options, requestCode);
								if (result == null && requestCode >= 0) {
									if (caller != null) {
										LocalActivityService.getInstance().sendActivityResult(caller, resultWho, requestCode, 0, null);
									}
								}
								if (result != null) {
									args[intentIdx] = result;
									if (requestCodeIdx >= 0) {
										args[requestCodeIdx] = requestCode;
									}
									callDefault = false;
								} else {
									overrideStartActivityPendingTransition(args);
									setFakedResult(0);
									callDefault = true;
								}
							}
						} else if (IntentMaker.isHostedPackage(ri.activityInfo.packageName)) {
							intent.setComponent(new ComponentName(ri.activityInfo.packageName,
									ri.activityInfo.name));
							args[intentIdx] = intent;
							callDefault = false;
						} else {
							Intent updatedIntent = new Intent(intent);
							IActivityManagerHook.redirectImageCaptrueIfNeeded(updatedIntent);
							IActivityManagerHook.redirectActionSend(updatedIntent);
							AppIntentAdapater.updateOuterAppIntentParams(ri.activityInfo.packageName, updatedIntent);
							AppIntentAdapater.createContentProviderProxyIntent(DAClient.getVUid(), context, updatedIntent);
							args[intentIdx] = updatedIntent;
						}
					}
				}
			}
			return callDefault;
		}

		/**
		 * Skipped when the last argument is a Bundle, meaning the caller passed its own options.
		 * The override applies only when the stored target activity is in the same package as the
		 * caller activity and has a theme. Its windowAnimationStyle then supplies the open enter
		 * and exit animations, defaulting to 0, and they are set on the caller activity.
		 */
		private void overrideStartActivityPendingTransition(Object[] args) {
			if (args != null
					&& !(args[args.length - 1] instanceof Bundle)) {

				IBinder caller = callerLocal.get();
				ActivityInfo info = activityInfoLocal.get();
				if (caller != null && info != null) {
					LocalActivityService.ActivityRecord record = LocalActivityService.getInstance().getActivityRecord(caller);
					if (record != null && record.activity != null
							&& TextUtils.equals(info.packageName, record.activity.getPackageName())
							&& info.getThemeResource() > 0) {
						TypedValue outValue = new TypedValue();

						Resources.Theme theme = record.activity.getResources().newTheme();
						theme.applyStyle(info.getThemeResource(), true);
						if (theme.resolveAttribute(android.R.attr.windowAnimationStyle, outValue, true)) {
							TypedArray windowTypedArray = theme.obtainStyledAttributes(
									outValue.data,
									new int[] {
											android.R.attr.activityOpenEnterAnimation,
											android.R.attr.activityOpenExitAnimation
									});
							int activityOpenEnterAnimation = windowTypedArray.getResourceId(0, 0);
							int activityOpenExitAnimation = windowTypedArray.getResourceId(1, 0);
							record.activity.overridePendingTransition(
									activityOpenEnterAnimation, activityOpenExitAnimation);
							windowTypedArray.recycle();
						}
					}
				}
			}
		}
	}

	/**
	 * For a tracked activity, up-navigation never recreates the task (false); untracked tokens go
	 * to the system.
	 */
	static class shouldUpRecreateTask extends HookedMethodHandler {
		@Override
		protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
			if (args != null && args.length > 0 && args[0] instanceof IBinder) {
				LocalActivityService.ActivityRecord record = LocalActivityService.getInstance().getActivityRecord((IBinder) args[0]);
				if (record != null) {
					setFakedResult(false);
					return true;
				}
			}
			return super.beforeInvoke(receiver, method, args, context);
		}
	}

	/**
	 * Pre-API-21 counterpart: a tracked activity always reports an affinity match (true), which
	 * likewise keeps up-navigation in the current task.
	 */
	static class targetTaskAffinityMatchesActivity extends HookedMethodHandler {
		@Override
		protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
			if (args != null && args.length > 0 && args[0] instanceof IBinder) {
				LocalActivityService.ActivityRecord record = LocalActivityService.getInstance().getActivityRecord((IBinder) args[0]);
				if (record != null) {
					setFakedResult(true);
					return true;
				}
			}
			return super.beforeInvoke(receiver, method, args, context);
		}
	}
}
