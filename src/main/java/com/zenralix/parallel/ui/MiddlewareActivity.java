/*
 * Launches an app inside the parallel environment, showing a splash screen while a fresh process
 * starts. The static launch methods first ask ProcessClient whether the package is already
 * running. If it is running and AppPolicyClient allows it, the intent goes straight to that
 * process. Otherwise they start this activity with the uid, package and ActivityInfo as extras.
 * onCreate validates those extras, builds the splash UI and, unless a dialog stops it, calls
 * scheduleLaunch. scheduleLaunch arms timeoutTask and runs launchTask on a worker thread; the
 * crash broadcast, the timeout paths and onDestroy end the wait.
 */
package com.zenralix.parallel.ui;

import com.zenralix.doubleagent.utility.PackageManagerEx;
import Reflection.com.android.internal.R_DA;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BulletSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenralix.parallel.R;
import com.zenralix.doubleagent.config.LBEUtils;
import com.zenralix.parallel.Analytics;
import com.zenralix.parallel.AnimationInterpolator;
import com.zenralix.parallel.AppPolicyClient;
import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.DeepLinkResolver;
import com.zenralix.parallel.PackageClient;
import com.zenralix.parallel.ProcessClient;
import com.zenralix.parallel.ProgressInterpolator;
import com.zenralix.parallel.ads.OfferManager;
import com.zenralix.parallel.ads.placement.PlacementManager;
import com.zenralix.parallel.base.LBEActivity;
import com.zenralix.parallel.ipc.LocalBroadcastClient;
import com.zenralix.parallel.model.AppTransitionData;
import com.zenralix.parallel.sdkui.AppHelper;
import com.zenralix.parallel.ui.msgcenter.MessageCenterService;
import com.zenralix.parallel.ui.tour.TourManager;
import com.zenralix.parallel.ui.upgrade.UpgradeIntentService;
import com.zenralix.parallel.utility.AssetConfigReader;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.OfferAppsStore;
import com.zenralix.parallel.utility.ShortcutHelper;
import com.zenralix.parallel.utility.ViewUtils;
import com.zenralix.parallel.widgets.dialog.AppDialog;
import com.zenralix.parallel.widgets.smoothprogressbar.SmoothProgressBar;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class MiddlewareActivity extends LBEActivity implements Handler.Callback {
	/**
	 * Dereferences launchable.activityInfo, so both must be non-null. Passes withIntent true, so
	 * the caller's intent is forwarded to the cloned app.
	 */
	public static void launchFromContext(Context context, int userId, Intent intent, ResolveInfo launchable, String source) {
		launchInternal(context, userId, intent, launchable, source, launchable.activityInfo.packageName, true);
	}

	public static void launchFromActivity(Activity activity, int userId, Intent intent, ResolveInfo launchable, String source) {
		launchActivityInternal(activity, userId, intent, launchable, source, launchable.activityInfo.packageName, true);
	}

	/**
	 * Builds the package's launcher intent and resolves it for userId. If either step returns
	 * null, nothing is launched and no error is reported. withIntent is false, so the launched
	 * process is only tagged and the intent itself is not dispatched.
	 */
	public static void launchPackage(Activity activity, final int userId, String packageName, String source) {
		final ProcessClient processClient = ProcessClient.getInstance(activity);
		final PackageClient packageClient = PackageClient.getInstance(DAApp.getInstance());
		final PackageManagerEx packageQuery = new PackageManagerEx(activity);

		final Intent launchIntentForPackage = packageQuery.getLaunchIntentForPackage(packageName);
		if (launchIntentForPackage != null) {
			ResolveInfo launchable = packageClient.resolveIntent(userId, launchIntentForPackage);
			if (launchable != null) {
				launchActivityInternal(activity, userId, launchIntentForPackage, launchable, source, packageName, false);
			}
		}
	}

	private static void launchActivityInternal(Activity activity, int userId, Intent intent, ResolveInfo launchable, String launchSource, String packageName, boolean withIntent) {
		launchInternal(activity, userId, intent, launchable, launchSource, packageName, withIntent);
	}

	/**
	 * Shared launch path. A running, allowed package is reused in place. Otherwise the resolved
	 * ActivityInfo is handed to this activity, whose onCreate and launchTask do the cold start.
	 */
	private static void launchInternal(Context context, int userId, Intent intent, ResolveInfo launchable, String launchSource, String packageName, boolean withIntent) {
		final int uid = userId;
		final ProcessClient processClient = ProcessClient.getInstance(context);
		final PackageClient packageClient = PackageClient.getInstance(context);

		String processName = packageName;
		if (launchable != null && launchable.activityInfo != null) {
			// LBEUtils derives the real process name from the activity's processName and package.
			// When launchable is absent, the package name is used as the process name.
			processName = LBEUtils.getProcessName(launchable.activityInfo.processName, launchable.activityInfo.packageName);
		}
		// A package that handlePackageOp reports as running but that AppPolicyClient disallows is
		// treated as not running. It then goes through the splash path instead of being reused.
		boolean isRunning = processClient.handlePackageOp(uid, packageName, processName);
		if (isRunning && !AppPolicyClient.getInstance(context.getApplicationContext()).isAppAllowed(userId, packageName)) {
			isRunning = false;
		}
		if (isRunning) {
			processClient.setProcessAlias(uid, packageName);
			// This is the same split launchTask makes: forward the explicit intent, or else just
			// tag the process with the package name.
			if (withIntent) {
				processClient.dispatchIntent(uid, intent);
			} else {
				processClient.setProcessTag(uid, packageName);
			}
			// EXTRA_IS_ALREADY_RUNNING is true here and false in launchTask, so listeners can tell
			// a reuse from a cold start.
			Intent ipcIntent = new Intent("ACTION_ON_PARALLEL_PACKAGE_LAUNCH");
			ipcIntent.putExtra("EXTRA_PACKAGE_NAME", packageName);
			ipcIntent.putExtra("EXTRA_IS_ALREADY_RUNNING", true);
			LocalBroadcastClient.getInstance().sendBroadcast(ipcIntent);
		} else {
			if (launchable != null && launchable.activityInfo != null) {
				// A non-null targetActivity marks an activity alias. The real activity is
				// re-resolved so the ActivityInfo sent on carries its theme and process. The
				// intent's component is rewritten only if the intent was explicit. Re-resolving
				// can return null, and then nothing is started.
				if (launchable.activityInfo.targetActivity != null) {
					ComponentName targetName = new ComponentName(launchable.activityInfo.packageName, launchable.activityInfo.targetActivity);
					launchable = packageClient.resolveIntent(uid, new Intent().setComponent(targetName));
					if (intent.getComponent() != null) {
						intent.setComponent(targetName);
					}
				}

				if (launchable != null) {
					Intent middleIntent = new Intent(context, MiddlewareActivity.class);
					// NEW_TASK is required when context is not an Activity. These extras are
					// exactly what onCreate reads back. A missing uid, package or ActivityInfo
					// there makes the activity finish at once.
					middleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
							.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
							.putExtra(EXTRA_UID, uid)
							.putExtra(EXTRA_PACKAGE_NAME, packageName)
							.putExtra(EXTRA_ACTIVITY_INFO, launchable.activityInfo);
					if (withIntent) {
						middleIntent.putExtra(EXTRA_LAUNCH_INTENT, intent);
					}
					context.startActivity(middleIntent);
					// The fade transition is applied only when the caller is an activity; an
					// application context gets none.
					if ((context instanceof Activity||context instanceof AppCompatActivity)) {
						if(context instanceof Activity) {
							((Activity) context).overridePendingTransition(
									android.R.anim.fade_in,
									android.R.anim.fade_out);
						}else{
							((AppCompatActivity) context).overridePendingTransition(
									android.R.anim.fade_in,
									android.R.anim.fade_out);
						}
					}
					PackageInfo packageInfo = ViewUtils.getPackageInfo(context, packageName);
					if (packageInfo != null) {
						// On this branch isRunning is always false, so the launch is recorded as a
						// cold start.
						Analytics.trackLaunch(packageName, ViewUtils.getAppLabel(packageInfo).toString(), packageInfo.versionName, isRunning, launchSource);
					}
				}
			}
		}
	}

	/**
	 * Keys are prefixed with the class name, e.g. "com.zenralix.parallel.ui.MiddlewareActivity.uid".
	 */
	private static final String EXTRA_UID            = MiddlewareActivity.class.getName() + ".uid";
	private static final String EXTRA_PACKAGE_NAME   = MiddlewareActivity.class.getName() + ".package";
	private static final String EXTRA_ACTIVITY_INFO = MiddlewareActivity.class.getName() + ".activity_info";
	/**
	 * Read in onCreate as transitionData. When it is absent, the icon fly-in animation is skipped.
	 */
	private static final String EXTRA_THUMBNAIL_POSITION = MiddlewareActivity.class.getName() + ".icon_position";
	private static final String EXTRA_LAUNCH_INTENT = MiddlewareActivity.class.getName() + ".launchintent";

	/**
	 * Defaults to -1 when the extra is missing, and onCreate finishes on any negative value.
	 */
	private int              uid;
	/**
	 * Registered in onCreate for the third-party crash action. It cancels the pending timeout
	 * before finishing, so no load-failed message appears after a crash.
	 */
	private BroadcastReceiver crashReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String packageName = intent.getStringExtra("packageName");
			handler.removeCallbacks(timeoutTask);
			finish();
		}
	};

	/**
	 * Set at the start of onCreate; onDestroy reports the time elapsed since then as the launch
	 * duration.
	 */
	private long entryTimestamp;

	/**
	 * Built on the thread that creates the activity, with this class as its callback. launchTask
	 * runs on a worker thread but posts its messages here.
	 */
	Handler handler = new Handler(this);
	private String packageName;
	private PackageInfo packageInfo;
	CharSequence appLabel;
	/**
	 * Persisted set of packages launched at least once; scheduleLaunch uses it to choose the
	 * timeout length.
	 */
	private Set<String> launchedPackages;
	private ActivityInfo activityInfo;
	private TextView titleView;
	private ImageView iconView;
	private SmoothProgressBar progressBar;
	AppTransitionData transitionData;
	AppDialog dialog;
	private AlertDialog alertDialog;
	/**
	 * Null when the launch came through launchPackage; launchTask then tags the process instead of
	 * dispatching an intent.
	 */
	private Intent launchIntent = null;
	private ConfirmDialog speedModeDialog;

	/**
	 * Runs on a worker thread started by scheduleLaunch, because it blocks. It first waits up to
	 * 15 s for a pending deep-link resolution; scheduleLaunch adds the same 15000 ms to the
	 * timeout for this case. A failed or interrupted wait is printed, and the launch continues
	 * anyway.
	 */
	private Runnable launchTask = new Runnable() {
		@Override
		public void run() {
			DeepLinkResolver deepLinkResolver = DeepLinkResolver.getInstance(DAApp.getInstance());
			DeepLinkResolver.ResolveTask resolveTask = deepLinkResolver.getCached(packageName);
			if (resolveTask != null && !resolveTask.isDone()) {
				try {
					resolveTask.awaitTimeout(15, TimeUnit.SECONDS);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// MSG_HOLD_DOWN is queued 100 ms ahead and removed once resetPackage returns. It is
			// therefore delivered only when the reset takes longer than about 100 ms.
			handler.sendEmptyMessageDelayed(MSG_HOLD_DOWN, 100);
			PackageClient packageManager = PackageClient.getInstance(MiddlewareActivity.this);
			packageManager.resetPackage(uid, packageName);
			handler.removeMessages(MSG_HOLD_DOWN);
			handler.sendEmptyMessage(MSG_LAUNCHING);

			ProcessClient processClient = ProcessClient.getInstance(DAApp.getInstance());
			if(launchIntent!=null){
				processClient.dispatchIntent(uid, launchIntent);
			}else {
				processClient.setProcessTag(uid, packageName);
			}
			Intent ipcIntent = new Intent("ACTION_ON_PARALLEL_PACKAGE_LAUNCH");
			ipcIntent.putExtra("EXTRA_PACKAGE_NAME", packageName);
			ipcIntent.putExtra("EXTRA_IS_ALREADY_RUNNING", false);
			LocalBroadcastClient.getInstance().sendBroadcast(ipcIntent);
			// Per-package launch counters for two specific package names. A stored count below
			// zero is left unchanged, so a negative value stops that counter.
			if (TextUtils.equals("com.facebook.katana", packageName)) {
				int launchCount = ConfigPreferences.getInstance().getIntWithDefault("facebook_launch_count");
				if (launchCount >= 0) {
					ConfigPreferences.getInstance().putInt2("facebook_launch_count", launchCount + 1);
				}
			} else if (TextUtils.equals("com.twitter.android", packageName)) {
				int launchCount = ConfigPreferences.getInstance().getIntWithDefault("twitter_launch_count");
				if (launchCount >= 0) {
					ConfigPreferences.getInstance().putInt2("twitter_launch_count", launchCount + 1);
				}
			}

			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	};

	/**
	 * Fires only if neither the crash receiver nor the user ended the wait first. Under isVariant4
	 * it shows a toast and finishes 400 ms later through finishTask. Otherwise a dialog offers
	 * prepareEnvironment-then-finish or a plain finish. Exceptions are swallowed so a failure
	 * while showing UI does not crash the activity.
	 */
	private Runnable timeoutTask = new Runnable() {
		@Override
		public void run() {
			try {
				if (!isFinishing()) {
					if (AppHelper.isVariant4()) {
						String text = getString(R.string.va_app_load_failed, appLabel);
						Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
						handler.postDelayed(finishTask, 400);
					} else {
						String text = getString(R.string.da_app_load_failed, appLabel);
						dialog = new AppDialog.AppDialogBuilder(MiddlewareActivity.this).withDefaultStyle().setIcon(R.drawable.app_dialog_icon_slow).setMessage(Html.fromHtml(text)).setPositiveButton(R.string.da_i_know,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										ProcessClient.getInstance(MiddlewareActivity.this).prepareEnvironment();
										finish();
									}
								}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								}).show();
					}
				}
			} catch (Exception e) {
				// ignore
			}
		}
	};

	/**
	 * Resets the environment through prepareEnvironment before finishing. It is skipped when the
	 * activity is already finishing, so the reset is not repeated.
	 */
	Runnable finishTask = new Runnable() {
		@Override
		public void run() {
			try {
				if (!isFinishing()) {
					ProcessClient processClient = ProcessClient.getInstance(MiddlewareActivity.this);
					processClient.prepareEnvironment();
					finish();
				}

			} catch (Exception e) {
				// ignore
			}
		}
	};

	private static final int MSG_HOLD_DOWN = 1;
	private static final int MSG_LAUNCHING = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered before the early-return checks, which matches onDestroy always unregistering
		// it.
		LocalBroadcastClient.getInstance().registerReceiver(crashReceiver, "com.zenralix.parallel.ACTION_THIRD_PARTY_APP_CRASH");

		entryTimestamp = System.currentTimeMillis();

		Intent originIntent = getIntent();
		uid = originIntent.getIntExtra(EXTRA_UID, -1);
		packageName = originIntent.getStringExtra(EXTRA_PACKAGE_NAME);
		activityInfo = originIntent.getParcelableExtra(EXTRA_ACTIVITY_INFO);
		transitionData = originIntent.getParcelableExtra(EXTRA_THUMBNAIL_POSITION);
		launchIntent = originIntent.getParcelableExtra(EXTRA_LAUNCH_INTENT);


		// Any missing required extra ends the activity. packageInfo is still null then, so
		// onDestroy records no duration.
		if(uid<0 ||TextUtils.isEmpty(packageName) || activityInfo==null){
			finish();
			return;
		}

		packageInfo = ViewUtils.getPackageInfo(this, packageName);
		if (packageInfo == null) {
			finish();
			return;
		}

		TourManager.getInstance(DAApp.getInstance()).onPackageLaunched(packageName);
		OfferAppsStore.getInstance();
		OfferAppsStore.removeInstalledNotOpened(packageName);
		startService(new Intent(this, UpgradeIntentService.class));
		MessageCenterService.start(this);

		// Follow the target activity's fullscreen window style
		try {
			// Builds a theme from the target activity's own resources and theme. If that theme
			// sets windowFullscreen, the splash goes fullscreen too. This must run before
			// setContentView, because requestWindowFeature is rejected after content is set. Any
			// lookup failure leaves the default window.
			ComponentName component = new ComponentName(activityInfo.packageName, activityInfo.name);
			Resources.Theme theme = new PackageManagerEx(this).getResourcesForActivity(component).newTheme();
			theme.applyStyle(activityInfo.getThemeResource(), true);
			if (theme.obtainStyledAttributes(R_DA.styleable.Window.get())
					.getBoolean(R_DA.styleable.Window_windowFullscreen.get(), false)) {
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		} catch (Exception e) {
			// ignore
		}

		setContentView(R.layout.activity_middleware);

		appLabel = ViewUtils.getAppLabel(packageInfo);
		Drawable appIcon = ViewUtils.getAppIcon(packageInfo);
		iconView = (ImageView) findViewById(R.id.icon);
		if (!AppHelper.isVariant4()) {
			final ImageView iconView = this.iconView;
			iconView.setVisibility(View.VISIBLE);


			if (appIcon != null) {
				iconView.setImageDrawable(appIcon);
		if (transitionData != null) {
					// Waits for the first pre-draw, when layout positions are known, and removes
					// itself so it runs once. It starts the icon at the thumbnail's position and
					// size, then animates back over 600 ms. Example: thumbnailLeft 100 and icon
					// left 300 give translationX -200, which animates to 0.
					iconView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
						@Override
						public boolean onPreDraw() {
							iconView.getViewTreeObserver().removeOnPreDrawListener(this);

							int statusBarHeight = ViewUtils.getStatusBarHeight(iconView.getContext());
							int xDelta = transitionData.thumbnailLeft - iconView.getLeft();
							int yDelta = transitionData.thumbnailTop - iconView.getTop() + statusBarHeight;
							iconView.setTranslationX(xDelta);
							iconView.setTranslationY(yDelta);

							float targetScaleX = transitionData.thumbnailWidth / iconView.getWidth();
							float targetScaleY = transitionData.thumbnailHeight / iconView.getHeight();
							iconView.setScaleX(targetScaleX);
							iconView.setScaleY(targetScaleY);

							iconView.animate().translationX(0).translationY(0).scaleX(1f).scaleY(1f).setDuration(600).setInterpolator(new AnimationInterpolator());

							return true;
						}
					});
				}
			}
		}

		findViewById(R.id.parallel_logo);
		findViewById(R.id.brand_label);

		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(appLabel);

		progressBar = (SmoothProgressBar) findViewById(R.id.progress_bar);
		progressBar.setSmoothProgressDrawableInterpolator(new ProgressInterpolator());

		// This variant hides the standard container and shows an alternate layout with icon,
		// banner and frame animation. The loading view's drawable must be an AnimationDrawable, or
		// the cast throws.
		if (AppHelper.isVariant35()) {
			AppHelper.setStatusBarColor(
					this,
					getResources().getColor(android.R.color.transparent));
			LinearLayout rlContain = (LinearLayout) findViewById(R.id.ll_container);
			rlContain.setVisibility(View.INVISIBLE);

			ImageView loadingView;
			RelativeLayout llValueAd = (RelativeLayout) findViewById(R.id.ll_container_alpha);
			llValueAd.setVisibility(View.VISIBLE);
			ImageView ivIcon = (ImageView) llValueAd.findViewById(R.id.iv_icon);
			ImageView ivBanner = (ImageView) llValueAd.findViewById(R.id.iv_banner);
			loadingView = (ImageView) llValueAd.findViewById(R.id.loading);
			PackageManager manager = getPackageManager();
			ivIcon.setImageDrawable(packageInfo.applicationInfo.loadIcon(manager));
			ivBanner.setImageBitmap(ShortcutHelper.createAppIcon(this, packageInfo));
			AnimationDrawable animationDrawable = (AnimationDrawable) loadingView.getDrawable();
			animationDrawable.start();
		}

		// When isAppInstalled is true, a non-cancelable dialog with the
		// da_uninstall_app_dialog_message lines is shown instead of launching. Both its button and
		// its dismissal finish the activity, and scheduleLaunch is never called.
		final boolean isAppInstalled = PackageClient.getInstance(getApplicationContext()).isAppInstalled(packageName);
		if (isAppInstalled) {
			String title = appLabel.toString();
			DialogInterface.OnClickListener iKnowClick = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			};
			DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			};
			Resources resources = MiddlewareActivity.this.getResources();
			final int leadingMargin = (int) (resources.getDisplayMetrics().density * 2f * 2f);
			SpannableStringBuilder ssb = new SpannableStringBuilder(resources.getString(R.string.da_uninstall_app_dialog_message_line1, title) + "\n");
			SpannableString spannableString = new SpannableString(resources.getString(R.string.da_uninstall_app_dialog_message_line2, title) + "\n");
			spannableString.setSpan(new BulletSpan(leadingMargin), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.append(spannableString);
			spannableString = new SpannableString(resources.getString(R.string.da_uninstall_app_dialog_message_line3, title) + "\n");
			spannableString.setSpan(new BulletSpan(leadingMargin), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.append(spannableString);
			spannableString = new SpannableString(resources.getString(R.string.da_uninstall_app_dialog_message_line4, title, title) + "\n");
			spannableString.setSpan(new BulletSpan(leadingMargin), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.append(spannableString);
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(ssb).setPositiveButton(R.string.da_i_know, iKnowClick).setCancelable(false).setOnDismissListener(onDismissListener);
			alertDialog = builder.create();
			alertDialog.show();
		}else {
			ProcessClient processClient = ProcessClient.getInstance(getApplicationContext());
			// The speed-mode checks run only when none of the four variant flags is set and the
			// process client reports no running process. In every other case the launch is
			// scheduled at once.
			if((!AppHelper.isVariant4())&&!AppHelper.isVariant111()&&!AppHelper.isVariant1()&&!AppHelper.isVariant91()&&null!=processClient&&!processClient.isRunning()){
				// If the package appears in the strong-dependency list, a ConfirmDialog decides
				// the outcome. Confirm schedules the launch; cancel opens
				// SpeedModeSettingsActivity and finishes. Only the first match is handled.
				List<PlacementManager.GMSDependencyPkgs> strongDependencies =PlacementManager.getInstance(getApplicationContext()).getStrongDependencies2();
				boolean b = false;
				if(strongDependencies!=null&&strongDependencies.size()>0) {
					for(PlacementManager.GMSDependencyPkgs pkg:strongDependencies) {
						if(TextUtils.equals(packageName, pkg.getPkgName())) {
							speedModeDialog = new ConfirmDialog(this);
							speedModeDialog.setContent(getResources().getString(R.string.speed_mode_dialog_title),
									getResources().getString(R.string.speed_mode_strong_dependence_content,ViewUtils.getAppLabel(packageInfo)),
									getResources().getString(R.string.disable_speed_mode_and_continue), getResources().getString(R.string.cancel));
							speedModeDialog.setButtonListener(new ConfirmDialog.ButtonListener() {
								@Override
								public void onConfirm() {
									speedModeDialog.dismiss();
									scheduleLaunch();
									Analytics.trackEvent("event_speed_mode_strong_dependency_dialog_disable_now");
								}

								@Override
								public void onCancel() {
									speedModeDialog.dismiss();
									startActivity(new Intent(MiddlewareActivity.this, SpeedModeSettingsActivity.class)
											.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
									Analytics.trackEvent("event_speed_mode_strong_dependency_dialog_disable_now");
									finish();
								}
							});
							speedModeDialog.show();
							Analytics.trackEvent("event_speed_mode_strong_dependency_dialog_show");
							b = true;
							break;
						}
					}
				}
				if(!b) {
					// The weak-dependency dialog is shown at most once, because the flag is
					// persisted right after showing it. Its confirm button only dismisses, while
					// cancel dismisses and schedules the launch.
					if(!AppHelper.isVariant91()&&AppHelper.isVariant111()&&!ConfigPreferences.getInstance().getBooleanWithDefault("has_show_speed_mode_weak_dialog")) {
						speedModeDialog = new ConfirmDialog(this);
						speedModeDialog.setContent(getResources().getString(R.string.speed_mode_dialog_title), getResources().getString(R.string.speed_mode_weak_dependence_content),
								getResources().getString(R.string.i_kown), null);

						speedModeDialog.setButtonListener(new ConfirmDialog.ButtonListener() {
							@Override
							public void onConfirm() {
								speedModeDialog.dismiss();
							}

							@Override
							public void onCancel() {
								speedModeDialog.dismiss();
								scheduleLaunch();
							}
						});
						speedModeDialog.show();
						ConfigPreferences.getInstance().putBoolean2("has_show_speed_mode_weak_dialog",true);
					}else{
						if(!AppHelper.isVariant91()&&!AppHelper.isVariant111()) {
							NotificationManager mNotificationManager =
									(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
							Intent resultIntent = new Intent(this, SpeedModeSettingsActivity.class);
							PendingIntent resultPendingIntent =
									PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
							NotificationCompat.Builder notify = new NotificationCompat.Builder(this, null).setAutoCancel(true)
									.setSmallIcon(AppHelper.isVariant4() ? R.drawable.app_notice_icon_speed_mode_va : R.drawable.app_notice_icon_speed_mode)
									.setContentTitle(getString(R.string.speed_mode_dialog_title)).setContentText(getString(R.string.speed_mode_notification_text_when_launch))
									.setContentIntent(resultPendingIntent);
							// Uses a fixed id, so repeated launches replace one notification
							// rather than stacking several.
							mNotificationManager.notify(1000001, notify.build());

						}
						scheduleLaunch();
					}
				}
			}else {
				scheduleLaunch();
			}
		}
	}
	
	/**
	 * Picks the timeout, in milliseconds, from launch history. A package seen before gets 15000.
	 * On a first launch, a package found in the P1 resource list gets 170000 and any other gets
	 * 60000. A pending deep-link task adds 15000, so a first P1 launch can wait 185000. The
	 * package is recorded before the launch runs, so a failed first launch still gets the short
	 * timeout next time.
	 */
	private void scheduleLaunch(){

		launchedPackages = ConfigPreferences.getInstance().getStringSetWithDefault("launched_package_set");
		if (launchedPackages == null) {
			launchedPackages = new HashSet<>();
		}
		int delay = 15000;
		if (launchedPackages.contains(packageName)) {
			delay = 15000;
		} else {
			AssetConfigReader.getInstance(this);
			if (AssetConfigReader.isInResourceList(this, "P1", 1, packageName)) {
				delay = 170000;
			} else {
				delay = 60000;
			}
			launchedPackages.add(packageName);
			ConfigPreferences.getInstance().putStringSet2("launched_package_set", launchedPackages);
		}

		DeepLinkResolver deepLinkResolver = DeepLinkResolver.getInstance(this);
		DeepLinkResolver.ResolveTask resolveTask = deepLinkResolver.getCached(packageName);
		if (resolveTask != null && !resolveTask.isDone()) {
			delay += 15000;
		}
		handler.postDelayed(timeoutTask, delay);
		// launchTask starts 500 ms later on a new thread, so the splash has time to render and the
		// blocking reset stays off the main thread.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				new Thread(launchTask).start();
			}
		}, 500);
		if (OfferManager.getInstance().shouldShowOffer()) {
			OfferManager.getInstance().fetchOffer(packageName);
		}
		ConfigPreferences.getInstance().putBoolean2("has_launch_dual_app",true);

	}
	
	/**
	 * Returns true for every message, marking each as handled by this callback.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_HOLD_DOWN:
			break;
			
		case MSG_LAUNCHING:
			break;
		default:
			break;
		}

		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.onActivityStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Analytics.onActivityStop();
	}

	/**
	 * Suppresses the exit animation on every finish path, including dialogs, timeouts and the
	 * crash receiver.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the pending timeout and any launch not yet started so neither runs after a
		// destroyed activity. Dialogs are dismissed so their windows do not outlive it.
		LocalBroadcastClient.getInstance().unregisterReceiver(crashReceiver);
		handler.removeCallbacksAndMessages(null);
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}
		if (speedModeDialog != null) {
			speedModeDialog.dismiss();
			speedModeDialog.setButtonListener(null);
			speedModeDialog = null;
		}
		// Only a launch whose package info resolved reports its duration; activities that finished
		// early are not counted.
		if (packageInfo != null) {
			long cost = System.currentTimeMillis() - entryTimestamp;
			Analytics.trackLaunchDuration(packageName, appLabel != null ? appLabel.toString() : null, packageInfo.versionName, String.valueOf(cost));
		}
		if (iconView != null) {
			iconView.clearAnimation();
		}
	}
}
