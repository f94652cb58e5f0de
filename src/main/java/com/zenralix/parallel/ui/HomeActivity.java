/*
 * Main screen that hosts a single HomeFragment and forwards activity results, new intents, back
 * presses and status updates to it. onCreate also starts background services and counts launches.
 * When the ad policy allows VPN access, it starts the local proxy and listens for its status
 * broadcast. DownloadConfig.initialized is the shared flag: the proxy receiver sets it, and
 * onResume, onDestroy and the close-dialog receiver read it to show or hide the proxy indicator.
 */
package com.zenralix.parallel.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.HomeFragment;
import com.zenralix.parallel.ProcessClient;
import com.zenralix.parallel.R;
import com.zenralix.parallel.ads.placement.PlacementManager;
import com.zenralix.parallel.base.BackHandler;
import com.zenralix.parallel.base.LBEActivity;
import com.zenralix.parallel.install.AppInstallService;
import com.zenralix.parallel.service.PhantomServiceLauncher;
import com.zenralix.parallel.service.localproxy.LocalProxyService;
import com.zenralix.parallel.ui.msgcenter.MessageCenterService;
import com.zenralix.parallel.ui.tour.RatingGuideActivity;
import com.zenralix.parallel.ui.tour.TourManager;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.DownloadConfig;
import com.zenralix.parallel.utility.ViewUtils;

public class HomeActivity extends LBEActivity {
    private HomeFragment contentFragment;
    /**
     * True once proxyLinkReceiver is registered, so onDestroy unregisters it only in that case.
     */
    private boolean proxyStarted = false;
    private BroadcastReceiver proxyLinkReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // An OK result marks the proxy ready and starts watching for system dialogs closing.
            // DISABLE clears the flag, and any other result leaves it unchanged.
            if (TextUtils.equals(action, "proxy_link_brocast_action")) {
                String result = intent
                        .getStringExtra("result");
                if (TextUtils.equals(result, "GET_PROXY_SERVER_OK")) {
                    DownloadConfig.initialized = true;
                    registerCloseDialogReceiver();
                } else if (TextUtils.equals(result, "GET_PROXY_SERVER_DISABLE")) {
                    DownloadConfig.initialized = false;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Zero resources turn off the enter and exit animations for this transition.
        this.overridePendingTransition(0, 0);
        setContentView(R.layout.activity_home);
        TourManager tourManager = TourManager.getInstance(this);
        tourManager.recordLaunch();
        Intent intent = getIntent();
        boolean toolbarVisible = getResources().getBoolean(R.bool.enableRatingGuide);

        // The rating guide opens on top only when the enableRatingGuide resource is true and
        // TourManager says to show it.
        if (toolbarVisible && tourManager.shouldShowRating()) {
            Intent ratingGuideIntent = new Intent(this, RatingGuideActivity.class);
            startActivity(ratingGuideIntent);
        }
        MessageCenterService.start(this);
        AppInstallService.start(this);

        // The count is read before being stored back plus one, and the preload test uses the old
        // value. A stored 4 triggers preload and writes 5, while a stored 3 writes 4 without
        // preload. The write is skipped when wasRestored() is true.
        int homepageLaunchCount = ConfigPreferences.getInstance().getIntWithDefault("homepage_launch_count");
        if (!wasRestored()) {
            ConfigPreferences.getInstance().putInt2("homepage_launch_count", homepageLaunchCount + 1);
        }
        if (homepageLaunchCount > 3) {
            PhantomServiceLauncher.preload(this);
        }

        int statusBarHeight = ViewUtils.getStatusBarHeight(this);
        View containerLayout = findViewById(R.id.home_container);
        // Top padding equal to the status bar height keeps the fragment content below the status
        // bar.
        containerLayout.setPadding(0, statusBarHeight, 0, 0);

        // On recreation the fragment manager restores the fragment itself, so it is looked up by
        // tag instead of being added a second time.
        if (savedInstanceState == null) {
            contentFragment = HomeFragment.newInstance(intent != null ? intent.getExtras() : null);
            getSupportFragmentManager().beginTransaction().add(R.id.home_container, contentFragment, HomeFragment.class.getName()).commit();
        } else {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(HomeFragment.class.getName());
            if (fragment != null && fragment instanceof HomeFragment) {
                contentFragment = (HomeFragment) fragment;
            }
        }
        PlacementManager.AdPolicy policy2 = PlacementManager.getInstance(this).getPolicy2();
        if (policy2 != null && policy2.isVpnAccess()) {
            // The flag starts from the saved preference, before the proxy service and the process
            // are started.
            DownloadConfig.initialized = ConfigPreferences.getInstance().getBooleanWithDefault("vpn_proxy_is_connecting");
            Intent ProxyIntent = new Intent(this, LocalProxyService.class);
            startService(ProxyIntent);
            ProcessClient.getInstance(this).startProcess(DAApp.getInstance().getMdServerFlag());
            proxyStarted = true;
            registerReceiver(proxyLinkReceiver, new IntentFilter("proxy_link_brocast_action"));
            // When the preference already says connecting, the process started just above is
            // killed. The close-dialog receiver is then registered without waiting for the OK
            // broadcast.
            if (DownloadConfig.initialized) {
                ProcessClient.getInstance(this).killProcess(DAApp.getInstance().getMdServerFlag());
                registerCloseDialogReceiver();
            }
        }
    }

    @Override
    public final boolean shouldRegisterListener() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (contentFragment != null) {
            contentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the first chance at back, and a true result consumes the press.
        if (contentFragment != null && contentFragment instanceof BackHandler) {
            if (contentFragment.handleBackPress()) {
                return;
            }
        }
        // Any Throwable from the default back handling is caught here, so it does not propagate
        // out of onBackPressed.
        try {
            super.onBackPressed();
        } catch (Throwable e) {
        }
    }

    @Override
    public final void onStatusText(String statusText) {
        super.onStatusText(statusText);
        if (contentFragment != null) {
            contentFragment.refresh();
        }
    }

    @Override
    public final void onErrorText(String textResId) {
        super.onErrorText(textResId);
        if (contentFragment != null) {
            contentFragment.markNeedRefresh();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this intent, so onPostResume checks the newest intent's
        // start_callback.
        setIntent(intent);
        if (contentFragment != null) {
            contentFragment.handleNewIntent(intent);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (contentFragment != null) {
            HomeFragment fragment = contentFragment;
            // fragment.getActivity() is this activity, so this reads the current intent's
            // start_callback. If one is present, it is sent code 0 with no data on each resume
            // while the intent still carries it.
            ResultReceiver startCallback = (ResultReceiver) fragment.getActivity().getIntent()
                    .getParcelableExtra("start_callback");
            if (startCallback != null) {
                fragment.getActivity().overridePendingTransition(0, 0);
                startCallback.send(0, null);
            }
        }
    }

    public static Bitmap getBackgroundBitmap() {
        return HomeFragment.consumeSnapshot();
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing HomeActivity to the front and delivers this
     * intent to onNewIntent instead of creating a new instance. The started intent is returned.
     */
    public static Intent startIncognitoInstall(Context context, String pkg) {
        Intent intent = new Intent("action_handle_incognito_install");
        intent.setClass(context, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXTRA_PACKAGE_NAME", pkg);
        context.startActivity(intent);
        return intent;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (DownloadConfig.initialized) {
            ViewUtils.showProxyIndicator(DAApp.getInstance());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The inner try keeps a failure in the close-dialog unregister from skipping the proxy
        // receiver's unregister. The flag is cleared before the call, so the unregister is not
        // attempted twice.
        try {
            if (DownloadConfig.initialized) {
                ViewUtils.hideProxyIndicator(this);
            }
            try {
                if (closeDialogReceiverRegistered) {
                    closeDialogReceiverRegistered = false;
                    this.unregisterReceiver(closeDialogReceiver);
                }
            } catch (Exception ce) {
                ce.printStackTrace();
            }
            if (proxyStarted) {
                this.unregisterReceiver(proxyLinkReceiver);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean closeDialogReceiverRegistered = false;

    private BroadcastReceiver closeDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // ACTION_CLOSE_SYSTEM_DIALOGS arrives when system dialogs should close, such as on a
            // Home press. The indicator is hidden only while the proxy flag is set.
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS) && DownloadConfig.initialized) {
                ViewUtils.hideProxyIndicator(HomeActivity.this);
            }
        }
    };

    private void registerCloseDialogReceiver() {
        // The flag makes repeated calls from onCreate and proxyLinkReceiver register the receiver
        // only once.
        if (!closeDialogReceiverRegistered) {
            this.registerReceiver(closeDialogReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            closeDialogReceiverRegistered = true;
        }
    }
}
