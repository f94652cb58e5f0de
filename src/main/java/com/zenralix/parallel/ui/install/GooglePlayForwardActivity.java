/*
 * Shows a timed progress screen while ad click urls are resolved to a Play Store link, then opens
 * the store and records the pending install. start() checks that the store is installed and packs
 * the arguments into extras. When AccountHelper reports a store account, onCreate hands a
 * ClickRequest to DeepLinkResolver while the progress bar animates over the timeout; otherwise it
 * opens the plain details page at once. onResolved picks the link, launchInstall opens it and
 * records the install, and the pause that follows schedules an InstallMonitor and finishes. If the
 * animation ends before a launch, a network error is shown and the screen closes.
 */
package com.zenralix.parallel.ui.install;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.zenralix.parallel.R;
import com.zenralix.parallel.Analytics;
import com.zenralix.parallel.ClickRequest;
import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.DeepLinkResolver;
import com.zenralix.parallel.PackageClient;
import com.zenralix.parallel.ProcessClient;
import com.zenralix.parallel.ads.DelegatingResultListener;
import com.zenralix.parallel.base.LBEActivity;
import com.zenralix.parallel.install.AppInstallManager;
import com.zenralix.parallel.model.AdRecord;
import com.zenralix.parallel.utility.AccountHelper;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.DisplayUtils;
import com.zenralix.parallel.utility.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GooglePlayForwardActivity extends LBEActivity
    implements Animator.AnimatorListener, ClickRequest.ResolveListener {

  private String packageName;
  private String packageLabel;
  private String iconUrl;
  private ProgressBar progressBar;
  private AdRecord adRecord;
  /**
   * Timeout in milliseconds. onCreate raises any smaller value to 15000, and the value sets both
   * the resolve timeout and the length of the progress animation.
   */
  private int timeoutMs = 15000;
  private int installType;
  private Animator progressAnimator;
  /**
   * Set in launchInstall and checked when the animation ends, so a launch suppresses the network
   * error.
   */
  private boolean launched;
  private ClickRequest resolveRequest;
  private List<String> clickUrls;
  /**
   * Set once openUri has started the store; the next onPause uses it to schedule monitoring and
   * close.
   */
  private boolean returnedFromStore;

  public static void start(Context context, String packageLabel, String iconUrl, String clickUrl,
      int sourceType, int installType, AdRecord adRecord) {
    // -1 means no timeout extra is sent, which leaves the 15000 ms default.
    start(context, packageLabel, iconUrl, clickUrl, sourceType, -1, installType, adRecord);
  }

  public static void start(Context context, String packageLabel, String iconUrl, String clickUrl,
      int sourceType, int timeoutMs, int installType, AdRecord adRecord) {
    // A single url is wrapped in a one-element list.
    ArrayList<String> clickUrls = new ArrayList<>(Arrays.asList(clickUrl));
    start(context, packageLabel, iconUrl, clickUrls, sourceType, timeoutMs, installType, adRecord);
  }

  public static void start(Context context, String packageLabel, String iconUrl,
      ArrayList<String> clickUrls, int sourceType, int timeoutMs, int installType,
      AdRecord adRecord) {
    // Without the Play Store package only a toast is shown and nothing starts.
    if (ViewUtils.getPackageInfo(context, "com.android.vending") == null) {
      Toast.makeText(context, R.string.google_play_not_installed, Toast.LENGTH_SHORT).show();
    } else {
      Intent intent = new Intent(context, GooglePlayForwardActivity.class);
      intent.addFlags(0x20000000);
      intent.addFlags(0x10000000);
      intent.putExtra("extra_icon_url", iconUrl);
      intent.putExtra("extra_package_label", packageLabel);
      intent.putExtra("extra_source_type", sourceType);
      intent.putExtra("extra_record_info", adRecord);
      intent.putStringArrayListExtra("extra_click_url", clickUrls);
      intent.putExtra("extra_install_type", installType);
      // A negative timeout leaves the extra out.
      if (timeoutMs >= 0) {
        intent.putExtra("extra_time_out", timeoutMs);
      }
      context.startActivity(intent);
      // The zero transition applies only when the caller is an Activity.
      if (context instanceof Activity) {
        ((Activity) context).overridePendingTransition(0, 0);
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_google_play_forward);
    AccountHelper.getInstance();
    progressBar = (ProgressBar) findViewById(R.id.progress);
    TextView text = (TextView) findViewById(R.id.text);
    Intent intent = getIntent();
    iconUrl = intent.getStringExtra("extra_icon_url");
    clickUrls = intent.getStringArrayListExtra("extra_click_url");
    adRecord = (AdRecord) intent.getParcelableExtra("extra_record_info");
    installType = intent.getIntExtra("extra_install_type", 1);
    intent.getIntExtra("extra_source_type", 1);
    // The intent must carry extra_record_info, since its package name is read here.
    packageName = adRecord.getPkgName();
    packageLabel = getIntent().getStringExtra("extra_package_label");
    // For example, an extra of 8000 gives 15000, while 20000 stays 20000.
    timeoutMs = Math.max(15000, intent.getIntExtra("extra_time_out", 15000));
    // Progress runs from 0 to 10000 over timeoutMs and slows toward the end; reaching the end
    // calls onAnimationEnd.
    progressBar.setMax(10000);
    progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", new int[]{0, 10000});
    progressAnimator.setInterpolator(new DecelerateInterpolator(4.0F));
    progressAnimator.addListener(this);
    progressAnimator.setDuration(timeoutMs);
    boolean hasGoogleAccount = AccountHelper.hasPlayStore();
    if (hasGoogleAccount) {
      resolveRequest = new ClickRequest();
      resolveRequest.setPackageName(packageName);
      resolveRequest.setTimeoutMs(timeoutMs);
      resolveRequest.setClickUrls(clickUrls);
      resolveRequest.setResolveListener(new DelegatingResultListener(this));
      resolveRequest.getExtras().putString("pkgName", packageName);
      resolveRequest.getExtras().putString("psCid", adRecord.getPsCid());
      resolveRequest.getExtras().putString("appId", adRecord.getAppId());
      resolveRequest.getExtras().putString("pageId", adRecord.getPageId());
      resolveRequest.getExtras().putString("appIdPs", adRecord.getAppIdPs());
      resolveRequest.getExtras().putString("adSource", adRecord.getAdSource());
      DeepLinkResolver.getInstance(this).resolve(resolveRequest);
      progressAnimator.start();
      String str = getString(R.string.google_play_opening, new Object[]{packageLabel});
      text.setText(str);
    } else {
      // Without a store account the resolver is skipped and the plain details uri is opened
      // directly.
      launchInstall(installType, Uri.parse("market://details?id=" + packageName));
    }
  }

  @Override
  protected void onPause() {
    // Ending the animator calls onAnimationEnd at once, so a pause before any launch shows the
    // network error and finishes. After a launch, the bar is simply filled.
    if (progressAnimator.isRunning()) {
      progressAnimator.end();
    }
    if (launched) {
      progressBar.setProgress(10000);
    }
    super.onPause();
    if (returnedFromStore) {
      String packageName = this.packageName;
      String packageLabel = this.packageLabel;
      int installType = this.installType;
      AccountHelper.getInstance();
      boolean hasGoogleAccount = AccountHelper.hasPlayStore();
      // Monitoring starts only with a store account, a com.google account and no monitor already
      // present for this package.
      if (hasGoogleAccount && hasGoogleAccount() && !InstallMonitor.monitors
          .containsKey(packageName)) {
        InstallMonitor.prepare();
        // The check delay is 5000 ms when has_incognito_install_record is set and 8000 ms
        // otherwise.
        long checkDelay =
            ConfigPreferences.getInstance().getBoolean("has_incognito_install_record", false)
                ? 5000L : 8000L;
        InstallMonitor
            .create(DAApp.getInstance(), packageName, packageLabel, installType, 0)
            .schedule(checkDelay);
      }
      returnedFromStore = false;
      finish();
    }
  }

  @Override
  public void onAnimationStart(Animator animator) {
  }

  @Override
  public void onAnimationEnd(Animator animator) {
    // Reaching the end without a launch is treated as a timeout.
    if (!launched && !isFinishing()) {
      Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
      finish();
    }
  }

  @Override
  public void onAnimationCancel(Animator animator) {
  }

  @Override
  public void onAnimationRepeat(Animator animator) {
  }

  private void launchInstall(int installType, Uri clickUrl) {
    try {
      // launched is set before opening, so it stays true even when opening throws and the toast
      // below is shown.
      launched = true;
      // Both branches do the same work; installType 3 only changes the analytics label.
      if (installType == 3) {
        Analytics.logInstallAttempt(packageName, hasGoogleAccount(), "incognito-install");
        openUri(clickUrl);
        // The install record is added only when the package is not yet among the user packages for
        // the current server flag.
        if (!isInstalled(packageName)) {
          recordInstall(packageName, packageLabel, iconUrl, adRecord,
              this.installType);
        }
      } else {
        Analytics.logInstallAttempt(packageName, hasGoogleAccount(), "clone-install");
        openUri(clickUrl);
        if (!isInstalled(packageName)) {
          recordInstall(packageName, packageLabel, iconUrl, adRecord,
              this.installType);
        }
      }
    } catch (Exception e) {
      Toast.makeText(this, R.string.google_play_not_installed, Toast.LENGTH_LONG).show();
    }
  }

  private static boolean isInstalled(String packageName) {
    ProcessClient.getInstance(DAApp.getInstance());
    PackageClient packageClient = PackageClient.getInstance(DAApp.getInstance());
    return Arrays
        .asList(packageClient.getUserPackages(DAApp.getInstance().getMdServerFlag()))
        .contains(packageName);
  }

  /**
   * Reuses any extras AppInstallManager already holds for the package. Type 1 adds an ad install
   * record and type 3 an outer Play record; any other type adds nothing and returns false. A
   * successful add stores the package as last_added_package.
   */
  private static boolean recordInstall(String packageName, String packageLabel, String iconUrl,
      AdRecord adRecord, int installType) {
    int mdServerFlag = DAApp.getInstance().getMdServerFlag();
    JSONObject adInicoginToInstall = AppInstallManager.getInstance()
        .getExtras(DAApp.getInstance().getMdServerFlag(), packageName);
    if (adInicoginToInstall == null) {
      adInicoginToInstall = new JSONObject();
    }
    boolean result = false;
    switch (installType) {
      case 1:
        result = AppInstallManager.getInstance()
            .addAdInstallRecord(mdServerFlag, packageName, iconUrl, packageLabel, adInicoginToInstall,
                adRecord);
        break;
      case 3:
        result = AppInstallManager.getInstance()
            .addOuterGpInstallRecord(mdServerFlag, packageName, iconUrl, packageLabel,
                adInicoginToInstall, adRecord);
        break;
      default:
        break;
    }
    if (result) {
      ConfigPreferences.getInstance().putString2("last_added_package", packageName);
    }
    return result;
  }

  @Override
  public void finish() {
    super.finish();
    // The zero transition makes the close instant.
    overridePendingTransition(0, 0);
  }

  private static boolean hasGoogleAccount() {
    // True when checkAccountTypes reports the first and only type, com.google, as present.
    return DisplayUtils.checkAccountTypes(DAApp.getInstance(), new String[]{"com.google"})[0];
  }

  private void openUri(Uri uri) {
    Intent intent = new Intent("android.intent.action.VIEW");
    intent.addFlags(0x10000000);
    boolean hasGoogleAccount = AccountHelper.hasPlayStore();
    // With a store account the intent is pinned to the Play Store; otherwise the system picks the
    // handler.
    if (hasGoogleAccount) {
      intent.setPackage("com.android.vending");
    }
    intent.setData(uri);
    startActivity(intent);
    // Set only after startActivity returns without throwing.
    returnedFromStore = true;
  }

  @Override
  public final void onResolved(ClickRequest clickRequest, boolean success, Uri uri, String url,
      boolean isDeepLink) {
    // Results that arrive while the activity is finishing are ignored.
    if (!isFinishing()) {
      String id = null;
      String referrer = null;
      boolean pkgNameMatch = false;
      try {
        id = uri.getQueryParameter("id");
        referrer = uri.getQueryParameter("referrer");
        pkgNameMatch = TextUtils.equals(id, packageName);
      } catch (Exception ignore) {
      }
      if (!TextUtils.isEmpty(referrer) && pkgNameMatch) {
        launchInstall(installType, uri);
      } else {
        launchInstall(installType, Uri.parse("market://details?id=" + packageName));
      }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (resolveRequest != null) {
      // Clearing the listener leaves the request with no link to this activity once it is
      // destroyed.
      resolveRequest.setResolveListener(null);
    }
  }
}
