package com.zenralix.parallel;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.Interpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.android.volley.toolbox.ImageLoader;
import com.zenralix.doubleagent.utility.PackageManagerEx;
import com.zenralix.doubleagent.config.LBEUtils;
import com.zenralix.doubleagent.config.Configuration;
import com.zenralix.mdremote.common.RemoteEventListener;
import com.zenralix.parallel.ads.AdError2;
import com.zenralix.parallel.ads.AdEventTracker2;
import com.zenralix.parallel.ads.AdLoadCallback;
import com.zenralix.parallel.ads.AdLoadCache;
import com.zenralix.parallel.ads.OfferCache;
import com.zenralix.parallel.ads.OfferManager;
import com.zenralix.parallel.ads.formats.NativeAd;
import com.zenralix.parallel.ads.placement.InterstitialPlacement2;
import com.zenralix.parallel.ads.placement.LoadRequest;
import com.zenralix.parallel.ads.placement.PlacementLoader;
import com.zenralix.parallel.ads.placement.PlacementManager;
import com.zenralix.parallel.base.BaseFragment;
import com.zenralix.parallel.common.AppUtils;
import com.zenralix.parallel.install.AppInstallManager;
import com.zenralix.parallel.install.AppInstallService;
import com.zenralix.parallel.ipc.LocalBroadcastClient;
import com.zenralix.parallel.model.AppDragUpAnimationData;
import com.zenralix.parallel.model.AppInstallInfo;
import com.zenralix.parallel.model.AppTransitionData;
import com.zenralix.parallel.model.DownloadInfo;
import com.zenralix.parallel.model.EmptyPackageInfo;
import com.zenralix.parallel.model.InitModel;
import com.zenralix.parallel.model.Offer;
import com.zenralix.parallel.model.PackageData;
import com.zenralix.parallel.model.SettingsItem;
import com.zenralix.parallel.sdkui.AppHelper;
import com.zenralix.parallel.ui.BrowserGuideActivity;
import com.zenralix.parallel.ui.CloneAndIncognitoInstallActivity;
import com.zenralix.parallel.ui.IncognitoInstallGuideActivity;
import com.zenralix.parallel.ui.MiddlewareActivity;
import com.zenralix.parallel.ui.PendingDialogHandler;
import com.zenralix.parallel.ui.SystemDialogHelper;
import com.zenralix.parallel.ui.ads.AdCardDisplayActivity;
import com.zenralix.parallel.ui.ads.OfferLoader;
import com.zenralix.parallel.ui.browser.BrowserActivity;
import com.zenralix.parallel.ui.cleaner.CleanAssistantActivity;
import com.zenralix.parallel.ui.install.DownloadStatusLoader;
import com.zenralix.parallel.ui.install.IncognitoInstaller;
import com.zenralix.parallel.ui.permission.PermissionRequestActivity;
import com.zenralix.parallel.ui.tour.SplashActivity;
import com.zenralix.parallel.ui.tour.TourManager;
import com.zenralix.parallel.ui.tour.cling.ClingView;
import com.zenralix.parallel.utility.BaseItemAdapter;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.DisplayUtils;
import com.zenralix.parallel.utility.DownloadConfig;
import com.zenralix.parallel.utility.MemoryCache;
import com.zenralix.parallel.utility.OfferAppsStore;
import com.zenralix.parallel.utility.Pair2;
import com.zenralix.parallel.utility.PermissionUtils;
import com.zenralix.parallel.utility.ShortcutHelper;
import com.zenralix.parallel.utility.ViewUtils;
import com.zenralix.parallel.widgets.GridItemSpaceDecroation;
import com.zenralix.parallel.widgets.OnListItemClickListener;
import com.zenralix.parallel.widgets.ParallelIconView;
import com.zenralix.parallel.widgets.dialog.AppDialog;
import com.zenralix.parallel.widgets.recycler.ScrollSpeedGridLayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The fragment is itself the listener for fab clicks and long clicks, the root view's layout
 * passes, OfferLoader results, ConfigPreferences key changes and adapter item clicks, so all of
 * these callbacks share the fields below.
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener,
        ViewTreeObserver.OnGlobalLayoutListener, OfferLoader.OfferCallback, ConfigPreferences.KeyChangeListener,
        OnListItemClickListener {

    /**
     * Request and result codes compared in onActivityResult. A request code and a result code may
     * share a value (both 200) because each is only compared against its own parameter there.
     */
    private static final int REQUEST_PACKAGE_SELECT = 100;
    private static final int REQUEST_OPEN_BROWSER = 200;
    private static final int RESULT_RETURN_TO_DASHBOARD = 200;
    private static final int RESULT_OPEN_BROWSER = 201;
    private static final int RESULT_BROWSER_CANCELED = 202;
    /**
     * Intent extra read by captureHomeSnapshot; when it is false or absent no bitmap is captured,
     * though the capture broadcasts are still sent.
     */
    private static final String EXTRA_SNAPSHOT_WHEN_INIT_COMPLETED = "INTENT_EXTRA_SNAPSHOT_WHEN_INIT_COMPLETED";
    /**
     * Local broadcast actions sent back to back at the end of each capture attempt; a short-lived
     * receiver is registered for FINISH_SNAPSHOT only around the send.
     */
    private static final String ACTION_CAPTURE_HOME_SNAPSHOT = "ACTION_CAPTURE_HOME_SNAPSHOT";
    private static final String FINISH_SNAPSHOT = "FINISH_SNAPSHOT";

    /**
     * Holds at most one captured home bitmap between captureHomeSnapshot and consumeSnapshot;
     * being static, it outlives the fragment instance that captured it.
     */
    private static Bitmap snapshot;

    /**
     * Copied from the placement policy in onCreate; gates the proxy menu row and red dot, and is
     * passed on to launch tracking and BrowserActivity.
     */
    boolean vpnAccess = false;
    /**
     * Request builder rebuilt on every run of adLoadRunnable for homePlacement; its listener is
     * cleared in onDestroy so a late result cannot reach a destroyed fragment.
     */
    private LoadRequest.Builder cardAdLoader;
    private GridItemSpaceDecroation itemSpaceDecoration;
    /**
     * Wall-clock time of the last onResume, used by onPause to compute how long the page stayed in
     * front.
     */
    private long resumeTime;
    ParallelIconView dragIcon;
    FloatingActionButton fab;
    ImageButton removeButton;
    private ImageButton cloneButton;

    /**
     * Placement loaded by adLoadRunnable; its first ad becomes giftBoxAd through adListener.
     */
    private PlacementLoader homePlacement;
    /**
     * Reusable request builder for refreshPlacement, wired to placementListener in onCreateView
     * and rebuilt into a request on each refresh tick.
     */
    private LoadRequest.Builder adLoader;

    /**
     * Placement reloaded periodically by adRefreshHandler; its first ad becomes cardAd through
     * placementListener, and its getRefreshInterval sets the loop period.
     */
    private PlacementLoader refreshPlacement;
    /**
     * Non-null only after a drag has been committed into a drop zone in onDragMoved; its
     * animationStep is the state checkAnimationStep tests and advances, and finishDrag or a failed
     * step check set it back to null.
     */
    public AppDragUpAnimationData dragAnimationData;
    private String intentAction;
    private View removeZone;
    private View cloneZone;
    AppListAdapter homeAdapter;
    private Drawable deleteDrawable;
    private Drawable cloneDrawable;
    private ItemTouchHelper itemTouchHelper;
    private GridLayoutManager layoutManager;
    private boolean showSplash = false;
    /**
     * 0 when the dragged icon overlaps no zone, 1 over the remove zone, 2 over the clone zone;
     * written only while the finger is down and read after release to pick the drop action.
     */
    private int dropZoneState = 0;
    /**
     * False while the finger holds the item (isCurrentlyActive) and set true once ItemTouchHelper
     * draws the released item settling; onDragEnded and revealFab branch on it.
     */
    private boolean dragging = false;
    Interpolator animInterpolator = new AnimationInterpolator();
    private ViewGroup rootView;
    private AdEventTracker2 cardAdListener = new AdEventTracker2();
    NativeAd cardAd;
    private NativeAd giftBoxAd;
    /**
     * Shows a pending dialog with the label of an app being launched; dismissed in onPause.
     */
    private PendingDialogHandler launchHelper;
    /**
     * Image requests cancelled together in onDestroy through ViewUtils.cancelRequests.
     */
    List<ImageLoader.ImageContainer> imageRequests = new ArrayList<>();
    /**
     * Grid height in pixels; starts from ViewUtils' default and is recomputed from the root size
     * on each layout change.
     */
    private int itemHeight;
    /**
     * Screen Y below which a dragged item starts fading: status bar height plus itemHeight.
     */
    private float bottomBoundary;
    /**
     * Distance over which the fade goes from 0 to 1; computed lazily on the first fading frame and
     * reset to 0 in onDragEnded.
     */
    private float fadeRange;
    /**
     * Fade progress clamped to at most 1; drawDragOver reuses it for the highlight alpha while the
     * finger is down.
     */
    private float fadeRatio;
    /**
     * Card drawn behind a scaled-up dragged item, grown on each side by highlightPadding (10dp).
     */
    private Drawable dragHighlight;
    private int highlightPadding;
    /**
     * Supplies total and used memory figures for the storage menu icon in onPrepareOptionsMenu.
     */
    private MemoryMonitor proxyStatus;
    /**
     * Settings popup, built on first use and cached; set back to null after an item click so the
     * next open rebuilds it with current red dots.
     */
    PopupWindow menuPopup;
    /**
     * Main-thread handler for the delayed ad load, the permission prompt and the post-resume ad
     * scheduling.
     */
    Handler mainHandler = new Handler();
    /**
     * Keeps remoteListener registration to a single addListener call; onDestroy removes it only
     * when set.
     */
    private boolean remoteRegistered = false;
    /**
     * Seconds spent in front per resume, one decimal each, appended in onPause.
     */
    private List<Float> pauseDurations = new ArrayList<>();
    private PackageData clickedData;
    /**
     * Package named by an add-app intent; onPackagesLoaded shows its offer once that package
     * appears as newly added, then clears it.
     */
    private String pendingPackageName = null;
    /**
     * Last root size handled by onGlobalLayout, so geometry is recomputed only when the size
     * actually changes.
     */
    private Point lastLayoutSize;
    /**
     * Point at the horizontal middle and one third down the grid height below the status bar.
     */
    private Point centerPoint = new Point();
    /**
     * Set when the first load completes; the next updateAdItems consumes it to schedule one
     * snapshot and the fab reveal.
     */
    private boolean snapshotPending = false;
    /**
     * True after the first finished model load; onStop clears the PackageClient cache only then.
     */
    protected boolean initialized = false;
    private PackageData pendingBrowserData;
    /**
     * The list the grid shows: loader results merged in order, then ad placeholders appended;
     * shared by the loader callback, updateAdItems, drag reordering and saveOrder.
     */
    public final List<PackageData> packageList = Collections.synchronizedList(new ArrayList<PackageData>());
    /**
     * Null until the first load, then fixed to whether that first load held any real installed
     * package; later loads do not change it.
     */
    private Boolean hasInstalledApps;
    /**
     * Makes the next onResume force a package reload instead of a light adapter refresh.
     */
    private boolean refreshOnResume = false;

    /**
     * Limits the automatic open of the clone page to one time, carried across recreation through
     * the saved state.
     */
    private boolean hadOpenedClonePage = false;

    /**
     * Created only when the enableTour resource is true.
     */
    private TourManager tourHelper;
    private RecyclerView recyclerView;
    /**
     * Package recorded through the last_added_package preference; onPackagesLoaded attaches a hint
     * to its entry once its install status is 105, then clears it. Saved across recreation.
     */
    private String newAddPackage;
    /**
     * Package map from the latest model, keyed by package name.
     */
    protected Map<String, Pair2<PackageInfo, Boolean>> allPackages;
    /**
     * Read from MemoryCache in onCreateView; enables the adapter's primary mode, requests theme
     * info from the loader and suppresses the no-apps prompt.
     */
    private boolean fromThemeChannel;
    /**
     * Grid entries reused for the card ad and gift box so updateAdItems can move them instead of
     * adding duplicates.
     */
    private PackageData cardAdData;
    private PackageData giftBoxData;
    private Boolean snapshotWhenInit;
    /**
     * Dialog built in handleBackPress; dismissed in onDestroyView if still showing.
     */
    AlertDialog facebookDialog;

    /**
     * Callbacks for loader 10001, which produces the InitModel holding the package list and
     * package map.
     */
    private LoaderManager.LoaderCallbacks<InitModel> initLoaderCallbacks = new LoaderManager.LoaderCallbacks<InitModel>() {

        @Override
        public Loader<InitModel> onCreateLoader(int id, Bundle bundle) {
            bundle.getBoolean("EXTRA_REQUEST_THEME_INFO");
            return new InitModelLoader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<InitModel> loader, InitModel initModel) {
            // A result arriving after detach, or a null model, is dropped without touching the
            // list.
            if (!isAdded() || initModel == null) {
                return;
            }

            // initialized turns true here, so onStop may clear the PackageClient cache from now
            // on.
            allPackages = initModel.getAllPackages();
            initialized = true;

            List<PackageData> dataList = initModel.getPackageDataList();
            // Keeps only the current entries that equal some entry of the new list, by
            // PackageData.equals; everything else, ad placeholders included, leaves the list here
            // and updateAdItems appends the ads again.
            packageList.retainAll(dataList);

            // For each surviving entry the new data with the same package name is copied into the
            // existing object, keeping its list position and per-item state, and that match is
            // taken out of dataList. Example: current [A, B, C], new [B, C, D]: retainAll leaves
            // [B, C], both are updated, dataList is left with [D], and the final list is [B, C,
            // D].
            for (final PackageData data : packageList) {
                final String packageName = data.getPackageName();
                PackageData newData = null;
                for (final PackageData d : dataList) {
                    if (TextUtils.equals(packageName, d.getPackageName())) {
                        newData = d;
                        break;
                    }
                }
                if (newData != null) {
                    data.setPackageInfo(newData.getPackageInfo());
                    data.setAppInstallInfo(newData.getAppInstallInfo());
                    dataList.remove(newData);
                }
            }

            // Whatever is left in dataList is genuinely new and goes to the end, after the items
            // kept in their earlier order.
            packageList.addAll(dataList);

            // The package list read again from the model is what hasInstalledPackage checks on the
            // first load.
            onPackagesLoaded(initModel.getPackageDataList());
        }

        @Override
        public void onLoaderReset(Loader<InitModel> loader) {
        }
    };
    /**
     * A finished cleanup rebuilds the options menu so the storage icon re-reads the memory
     * figures.
     */
    private BroadcastReceiver cleanCompletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), "com.zenralix.parallel.intl.ACTION_CLEAN_COMPLETED")) {
                getActivity().supportInvalidateOptionsMenu();
            }
        }
    };
    /**
     * Any remote event from the space triggers a non-forced reload of loader 10001, whatever the
     * package, user or key.
     */
    private RemoteEventListener remoteListener = new RemoteEventListener() {
        @Override
        public void onEvent(final String packageName, final String userId, final int key) {
            reloadPackages(false);
        }
    };
    /**
     * Periodic card-ad refresh driven by message 0. Each run clears pending messages and
     * reschedules itself only while resumed and the activity is not finishing; onPause also
     * removes all messages, so the loop stops in the background.
     */
    private Handler adRefreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            removeCallbacksAndMessages(null);
            if (resumed && !getActivity().isFinishing()) {
                long now = System.currentTimeMillis();
                long refreshTime = refreshPlacement.getRefreshInterval();
                // Example with a 60000 ms interval: 70000 ms since the last load loads now and
                // waits a full 60000 ms; 20000 ms since loads nothing and waits the remaining
                // 40000 ms. lastRefreshTime starts at 0, so the first tick always loads. Math.abs
                // also covers a clock set backwards.
                if (Math.abs(now - lastRefreshTime) >= refreshTime) {
                    refreshPlacement.load(adLoader.build());
                    lastRefreshTime = System.currentTimeMillis();
                    sendEmptyMessageDelayed(0, refreshTime);
                } else {
                    sendEmptyMessageDelayed(0, refreshTime - Math.abs(now - lastRefreshTime));
                }
            }
        }
    };
    /**
     * Time of the last offer loader run; maybeLoadHomeLayer allows a new run only after more than
     * 60 s.
     */
    private long lastAdCheckTime;
    /**
     * Counts resumes while a real installed package is present; with no known installed apps
     * scheduleAdRefresh waits until it exceeds 1.
     */
    private int resumeCount = 0;
    private long lastRefreshTime = 0;

    /**
     * One-shot gate for the gift-box load: adLoadRunnable closes it, and refresh() and a gift-box
     * click open it again.
     */
    private boolean adLoadAllowed = true;
    private Runnable adLoadRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs only while resumed, attached and allowed; the gate closes before the load
            // starts, so repeated schedules within a session load at most once.
            if (resumed && isAdded() && adLoadAllowed) {
                adLoadAllowed = false;
                mainHandler.removeCallbacks(adLoadRunnable);

                // A new builder per run carries adListener, so results always reach the current
                // gift-box handler.
                cardAdLoader = new LoadRequest.Builder().setAdListener(adListener);
                homePlacement.load(cardAdLoader.build());
            }
        }
    };
    private AdLoadCallback adListener = new AdLoadCallback() {
        @Override
        public void onClick2(AdError2 error2) {

        }

        @Override
        public void onLoaded2(List<NativeAd> list) {
            // Only the first ad of a non-empty result is kept as giftBoxAd; an empty result leaves
            // the previous one and the grid unchanged.
            if (list.size() > 0) {
                giftBoxAd = list.get(0);
                AdManager.AdPolicy.onAdsLoaded(getActivity(), list);

                // Puts the gift-box entry at the end of the grid and pushes the list to the
                // adapter.
                updateAdItems();
            }
        }
    };
    private AdLoadCallback placementListener = new AdLoadCallback() {
        @Override
        public void onClick2(AdError2 adError) {
        }

        @Override
        public void onLoaded2(final List<NativeAd> nativeAds) {
            if (nativeAds.size() > 0) {
                cardAd = nativeAds.get(0);
                // Marks the new card for its appearing animation; updateAdItems turns the mark
                // into the rotate-in flag and then clears it.
                cardAd.getExtras().putBoolean("animation", true);
                updateAdItems();
            }
        }
    };

    public HomeFragment() {
        super();
    }

    /**
     * Arguments go through setArguments so they survive fragment recreation.
     */
    public static HomeFragment newInstance(Bundle arg) {
        HomeFragment pageFragment = new HomeFragment();
        pageFragment.setArguments(arg);
        return pageFragment;
    }

    /**
     * Hands the captured bitmap to one caller and clears it, so a second call returns null until
     * the next capture.
     */
    public static Bitmap consumeSnapshot() {
        Bitmap bitmap = snapshot;
        snapshot = null;
        return bitmap;
    }

    /**
     * Forces a reload on the next resume, restarts the refresh schedule and reopens the gift-box
     * gate before scheduling its load; refreshOnReceive calls it on the live instance.
     */
    public final void refresh() {
        refreshOnResume = true;
        scheduleAdRefresh();
        adLoadAllowed = true;
        scheduleAdLoad();
    }

    public final void markNeedRefresh() {
        refreshOnResume = true;
    }

    /**
     * Posts the refresh tick after 300 ms unless one is already pending. With installed apps
     * known, it posts when the homepage launch count exceeds 1, or equals 1 after the page has
     * been paused once; so a first launch starts refreshing only from its second resume. Without
     * known installed apps it posts once resumeCount exceeds 1.
     */
    private void scheduleAdRefresh() {
        boolean showGift = false;
        if (hasInstalledApps != null && hasInstalledApps) {
            // The assignment inside the condition records the launch-count-is-1-and-paused case;
            // the inner line only runs when that case is false and nothing is pending, and then
            // accepts any count above 1.
            if (!adRefreshHandler.hasMessages(0)
                    && !(showGift = ConfigPreferences.getInstance().getInt("homepage_launch_count") == 1
                    && pausedOnce)) {
                showGift = ConfigPreferences.getInstance().getInt("homepage_launch_count") > 1;
            }
            if (showGift) {
                adRefreshHandler.sendEmptyMessageDelayed(0, 300l);
            }
        } else if (resumeCount > 1 && !adRefreshHandler.hasMessages(0)) {
            adRefreshHandler.sendEmptyMessageDelayed(0, 300l);
        }
    }

    /**
     * Debounces the gift-box load: each call cancels the pending runnable and posts a new one 300
     * ms out, and nothing is posted unless resumed, attached and at least one real installed
     * package is listed.
     */
    private void scheduleAdLoad() {
        if (resumed && hasInstalledPackage(packageList) && isAdded()) {
            mainHandler.removeCallbacks(adLoadRunnable);
            mainHandler.postDelayed(adLoadRunnable, 300l);
        }
    }

    /**
     * Declaring an options menu here makes onCreateOptionsMenu and onPrepareOptionsMenu run for
     * this fragment.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        setHasOptionsMenu(true);
    }

    /**
     * Registers the live instance in current, starts the tour when configured, subscribes to
     * cleanup broadcasts (removed in onDestroy) and reads vpnAccess from the placement policy when
     * one exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onDestroy clears this static pointer only when it still refers to this instance, so a
        // newer fragment is not unset.
        current = this;
        if (getResources().getBoolean(R.bool.enableTour)) {
            tourHelper = TourManager.get(getActivity());
            tourHelper.prepare();
            if (tourHelper.shouldShow()) {
                TourManager.start(getActivity());
            }
        }

        LocalBroadcastClient.getInstance().registerReceiver(cleanCompletedReceiver,
                "com.zenralix.parallel.intl.ACTION_CLEAN_COMPLETED");

        final PlacementManager.AdPolicy policy = PlacementManager.getInstance(getActivity()).getPolicy2();
        if (policy != null) {
            vpnAccess = policy.isVpnAccess();
        }
    }

    /**
     * Builds the grid, drop zones and toolbar, then starts both loaders; the adapter must exist
     * before handleIntentAction runs because that method configures it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Restored before anything reads it so a recreated page does not open the clone page a
        // second time.
        if (savedInstanceState != null) {
            hadOpenedClonePage = savedInstanceState.getBoolean("com.zenralix.parallel.EXTRA_HAD_OPEN_CLONE_PAGE");
        }

        // Inflated without a parent, so the layout's root parameters are not applied from a
        // container.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_home, null);

        final Activity activity = getActivity();

        // The flag is written to preferences only when true; onDestroy removes it from
        // MemoryCache.
        final Object fromChannelObj = MemoryCache.getInstance().get("EXTRA_IS_FROM_THEME_CHANNEL");
        if (fromChannelObj != null) {
            fromThemeChannel = (Boolean) fromChannelObj;
            if (fromThemeChannel) {
                ConfigPreferences.getInstance().putBoolean("channel_from_theme", fromThemeChannel);
            }

        }
        // The two placements: one for the gift box, one for the periodically refreshed card.
        homePlacement = new PlacementLoader(DAApp.getInstance().getApplicationContext(), 4);
        refreshPlacement = new PlacementLoader(DAApp.getInstance().getApplicationContext(), 15);
        adLoader = new LoadRequest.Builder();
        adLoader.setAdListener(placementListener);

        // Starting height; onGlobalLayout replaces it once the real root size is known.
        itemHeight = ViewUtils.getDefaultGridHeight(activity);
        dragHighlight = getResources().getDrawable(R.drawable.w_dropzone_card_background);
        highlightPadding = DisplayUtils.dpToPx(activity, 10);

        trackLaunchSource(getActivity().getIntent());

        deleteDrawable = getResources().getDrawable(R.drawable.ic_shortcut_remove);
        cloneDrawable = getResources().getDrawable(R.drawable.ic_shortcut_clone);

        // The toolbar becomes the activity's action bar with no title and no home/up affordance.
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(Color.TRANSPARENT);
        toolbar.setTitle("");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(false);


        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        dragIcon = (ParallelIconView) rootView.findViewById(R.id.drag_icon);

        // In variant 2 the clone zone and clone button are never looked up and stay null, so each
        // later use is guarded by the same isVariant2 check.
        if (!AppHelper.isVariant2()) {
            cloneZone = rootView.findViewById(R.id.clone_zone);
        }
        removeZone = rootView.findViewById(R.id.remove_zone);

        if (!AppHelper.isVariant2()) {
            cloneButton = (ImageButton) rootView.findViewById(R.id.icon_clone_zone);
        }
        removeButton = (ImageButton) rootView.findViewById(R.id.icon_remove_zone);


        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        homeAdapter = new AppListAdapter(getActivity(), itemHeight);
        homeAdapter.setGiftBoxPlacement(homePlacement);
        homeAdapter.setCardPlacement(refreshPlacement);
        homeAdapter.setOnItemClickListener(this);
        // Primary mode follows the theme-channel flag read above.
        homeAdapter.setPrimaryEnabled(fromThemeChannel);
        recyclerView.setAdapter(homeAdapter);

        // Three columns in a vertical grid.
        layoutManager = new ScrollSpeedGridLayoutManager(getActivity(), 3, LinearLayoutManager.VERTICAL, false);

        final Drawable drawable = getResources().getDrawable(R.drawable.shortcut_divider);

        final int screenWidth = getResources().getDisplayMetrics().widthPixels;

        // Spacing uses the full screen width; itemHeight is pushed to it again whenever
        // onGlobalLayout recomputes it.
        itemSpaceDecoration = new GridItemSpaceDecroation(screenWidth,
                itemHeight,
                drawable);
        recyclerView.addItemDecoration(itemSpaceDecoration);

        recyclerView.setLayoutManager(layoutManager);


        // Long-press dragging on the grid is handled by DragCallback, which calls back into this
        // fragment.
        final DragCallback dragCallback = new DragCallback(homeAdapter);
        itemTouchHelper = new ItemTouchHelper(dragCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // If the first load has not finished 500 ms after creation, the progress bar replaces the
        // grid; onPackagesLoaded clears firstLayout and swaps them back.
        firstLayout = true;
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (firstLayout) {
                    progressBar.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
            }
        }, 500);
        // The hint for a newly added package survives recreation.
        if (savedInstanceState != null) {
            newAddPackage = savedInstanceState.getString("com.zenralix.parallel.EXTRA_NEW_ADD_PACKAGE");
        }
        // Reset here so the resume count starts over whenever the view is rebuilt.
        resumeCount = 0;
        launchHelper = new PendingDialogHandler(activity);
        proxyStatus = new MemoryMonitor(activity);

        // Needs homeAdapter, which is created above.
        handleIntentAction(activity.getIntent());

        ConfigPreferences.getInstance().putLong("install_pokemon_time", System.currentTimeMillis());

        // Both actions share one receiver that reloads packages after the first launch; it is
        // unregistered in onDestroy.
        LocalBroadcastClient.getInstance().registerReceiver(taskFinishedReceiver, "com.zenralix.parallel.ACTION_ON_TASK_FINISHED");
        LocalBroadcastClient.getInstance().registerReceiver(taskFinishedReceiver, "com.zenralix.parallel.ACTION_ON_ACTIVITY_RESUMED");

        final Bundle args = new Bundle();
        args.putBoolean("EXTRA_REQUEST_THEME_INFO", fromThemeChannel);

        // The theme flag travels in the loader arguments.
        getLoaderManager().initLoader(10001, args, initLoaderCallbacks);

        getLoaderManager().initLoader(10003, null, new DownloadLoaderCallbacks(getActivity()));

        // Removed again in onDestroyView.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        return rootView;
    }

    /**
     * Recomputes grid geometry only when the root size changes. Example: root height 1920, status
     * bar 72, navigation bar 144 gives itemHeight 1704 and bottomBoundary 1776; the height never
     * drops below three times the minimum grid height.
     */
    @Override
    public void onGlobalLayout() {
        if (lastLayoutSize == null) {
            lastLayoutSize = new Point();
        }
        final int viewWidth = rootView.getWidth();
        final int viewHeight = rootView.getHeight();
        if (!lastLayoutSize.equals(viewWidth, viewHeight)) {
            lastLayoutSize.set(viewWidth, viewHeight);

            final FragmentActivity activity = getActivity();

            final int statusBarHeight = DisplayUtils.getDimensionPixelSize(activity, R.dimen.status_bar_height);
            final int navigationBarHeight = DisplayUtils.getDimensionPixelSize(activity, R.dimen.navigation_bar_height);

            itemHeight = viewHeight - statusBarHeight - navigationBarHeight;
            itemHeight = Math
                    .max(DisplayUtils.getDimensionPixelSize(activity, R.dimen.miniest_grid_height) * 3, itemHeight);
            bottomBoundary = statusBarHeight + itemHeight;

            centerPoint.set(rootView.getWidth() / 2, statusBarHeight + (itemHeight / 3));

            if (itemSpaceDecoration != null) {
                itemSpaceDecoration.setItemHeight(itemHeight);
            }

            // The adapter receives the same itemHeight value as its available width.
            if (homeAdapter != null) {
                homeAdapter.setAvailableWidth(itemHeight);
            }
        }
    }

    /**
     * Shows the home-page offer when a real app is installed and the layer guide preference is
     * set. A cached offer is shown if resumed; otherwise the offer loader runs, at most once per
     * 60 s, and its result arrives in onOfferReady or onOfferSkipped.
     */
    private void maybeLoadHomeLayer() {
        if (hasInstalledApps == null || !hasInstalledApps
                || !ConfigPreferences.getInstance().getBoolean("has_home_layer_guide")) {
            return;
        }

        if (OfferManager.getInstance().isEnabled()) {
            final Offer offer = OfferCache.getInstance().getOffer("com.zenralix.homepage");
            boolean hasOffer = false;
            if (resumed) {
                hasOffer = AdLoadCache.showOffer(getActivity(), offer, 0);
            }

            // The loader runs when no offer is cached, or when one is cached but could not be
            // shown while resumed; with a cached offer and the page not resumed nothing happens.
            if (offer == null || (resumed && !hasOffer)) {
                if (Math.abs(System.currentTimeMillis() - lastAdCheckTime) <= 60 * 1000) {
                    return;
                }
                lastAdCheckTime = System.currentTimeMillis();

                // initLoader would reuse an existing loader's old result, so an existing loader is
                // restarted to fetch again.
                if ((Loader) getLoaderManager().getLoader(200) == null) {

                    getLoaderManager().initLoader(200, null, new OfferLoader.OfferLoaderCallbacks(getActivity(), this));
                } else {

                    getLoaderManager().restartLoader(200, null, new OfferLoader.OfferLoaderCallbacks(getActivity(), this));
                }
            }

        }
    }

    /**
     * Three cases by intent action: an incognito install starts installing the given APK at once;
     * a clone install is left alone here; any other action may carry an add-app request that is
     * recorded 300 ms later.
     */
    private void handleIntentAction(Intent intent) {
        if (intent != null) {
            intentAction = intent.getAction();
            homeAdapter.setSourceAction(intentAction);
            if (TextUtils.equals(intentAction, "action_handle_incognito_install")) {
                // Under this action the extra named as a package name holds an APK file path, from
                // which the label is read.
                final String filePath = intent.getStringExtra("EXTRA_PACKAGE_NAME");
                final CharSequence label = ViewUtils.getApkLabel(filePath);
                final IncognitoInstaller installHelper = IncognitoInstaller.create(
                        DAApp.getInstance(),
                        filePath,
                        label.toString(),
                        3,
                        1
                );
                installHelper.start(0L);
            } else {

                if (!TextUtils.equals(intentAction, "action_handle_clone_install")) {

                    // The add-app request runs delayed, and within it a failed package lookup or
                    // any other exception is swallowed, leaving only pendingPackageName set.
                    if (intent.hasExtra("extra_action_home_type")
                            && TextUtils.equals(intent.getStringExtra("extra_action_home_type"), "extra_action_add_app")) {
                        final String startPackageName = intent.getStringExtra("extra_action_home_package_name");
                        rootView.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                HomeFragment.this.pendingPackageName = startPackageName;

                                try {
                                    // The install record is added only when
                                    // DisplayUtils.hasPackage reports the package it checks as
                                    // absent.
                                    if (!DisplayUtils.hasPackage("com.nianticlabs.pokemongo")) {
                                        PackageInfo info = getActivity().getPackageManager().getPackageInfo(startPackageName, 0);
                                        final int userId = DAApp.getInstance().getMdServerFlag();
                                        final JSONObject extras = Analytics.buildInstallExtras(info, "fromPromptPage", "");
                                        // Writing last_added_package notifies onKeyChanged while
                                        // the preference listener is registered, which turns the
                                        // package into newAddPackage.
                                        ConfigPreferences.getInstance().putString("last_added_package", startPackageName);
                                        AppInstallManager.getInstance().addInstallRecord(userId, startPackageName, extras);
                                        ConfigPreferences.getInstance().putString("last_added_package", startPackageName);
                                    }
                                } catch (Exception e) {
                                    //ignore
                                }
                            }
                        }, 300L);
                    }
                }
            }
        }
    }

    /**
     * Returns false when loader 10001 does not exist or is not an InitModelLoader, so callers know
     * no reload was requested; force is passed through unchanged.
     */
    public final boolean reloadPackages(boolean force) {
        final Loader loader = getLoaderManager().getLoader(10001);
        if (loader != null && loader instanceof InitModelLoader) {
            ((InitModelLoader) loader).reload(force);
            return true;
        }
        return false;
    }

    /**
     * A missing or empty launch source is tracked as common.
     */
    private void trackLaunchSource(Intent intent) {
        if (intent != null) {
            String launchSource = intent.getStringExtra("com.zenralix.parallel.EXTRA_LAUNCH_SOURCE");
            if (TextUtils.isEmpty(launchSource)) {
                launchSource = "common";
            }
            Analytics.trackLaunch(launchSource, vpnAccess);
        }
    }

    /**
     * SINGLE_TOP avoids stacking a second copy when the target activity is already on top; the
     * call is dropped while detached.
     */
    public final void startActivityClass(final Class activityClass) {
        if (!isAdded()) {
            return;
        }
        startActivity(new Intent(getActivity(), activityClass)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_single, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Configures the storage and settings items each time the menu is prepared; both depend on the
     * homepage launch count, which is 1 on a first launch.
     */
    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (!isAdded()) {
            return;
        }

        int launchCount = ConfigPreferences.getInstance().getInt("homepage_launch_count");

        final MenuItem storageItem = menu.findItem(R.id.menu_storage_assistant);

        if (storageItem != null) {
            // The storage item shows only after the first launch and when the grid has entries.
            // Its icon switches to the warning form when the used-memory ratio exceeds 0.8; for
            // example 0.85 warns, 0.8 does not.
            if (launchCount > 1 && packageList.size() > 0) {
                storageItem.setVisible(true);

                if (proxyStatus.getTotalMemory() > 0) {
                    final double factor = proxyStatus.getUsedMemoryRatio();
                    storageItem.setIcon(factor > 0.8f ? R.drawable.ic_storage_warning : R.drawable.ic_storage);
                } else {
                    storageItem.setIcon(R.drawable.ic_storage);
                }
            } else {
                storageItem.setVisible(false);
            }
        }

        // The resource flag can still hide the item after the launch-count rules made it visible.
        if (!getResources().getBoolean(R.bool.enableOneTapCleaning)) {
            storageItem.setVisible(false);
        }


        final MenuItem settingsItem = menu.findItem(R.id.menu_settings);

        if (settingsItem != null && isAdded()) {
            // The settings icon gets a red dot only after the first launch, with proxy access, and
            // while the red-dot preference is set.
            if (ConfigPreferences.getInstance().getInt("homepage_launch_count") > 1
                    && vpnAccess
                    && ConfigPreferences.getInstance().getBoolean("has_show_menu_proxy_red_dot")) {

                Context context = getActivity();

                // For drawing red dot.
                Paint paint;
                Canvas canvas;
                // The dot sits in a 24dp square bitmap, radius 2dp, centered 4dp from the top and
                // right edges. At density 3 that is a 72px bitmap with a 6px circle at (60, 12).
                final int circleRadius = DisplayUtils.dpToPx(context, 2);
                final int totalWidth = DisplayUtils.dpToPx(context, 24);
                final int margin = DisplayUtils.dpToPx(context, 4);

                Bitmap dotIconBitmap = Bitmap.createBitmap(totalWidth, totalWidth, Bitmap.Config.ARGB_8888);
                paint = new Paint();
                canvas = new Canvas(dotIconBitmap);

                paint.setColor(context.getResources().getColor(R.color.DotRed));
                paint.setAntiAlias(true);

                canvas.drawCircle(totalWidth - margin, margin, circleRadius, paint);
                BitmapDrawable dotDrawable = new BitmapDrawable(dotIconBitmap);

                Drawable originDrawable = context.getResources().getDrawable(R.drawable.w_ic_menu_vpn);
                // The dot bitmap is layered above the normal menu icon, so both draw at the same
                // bounds.
                LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{originDrawable, dotDrawable});
                settingsItem.setIcon(layerDrawable);
            } else {
                settingsItem.setIcon(getResources().getDrawable(R.drawable.w_ic_menu_vpn));
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_storage_assistant:
                if (isAdded()) {
                    // The menu is invalidated right after the click is recorded so
                    // onPrepareOptionsMenu re-evaluates the storage item.
                    ConfigPreferences.getInstance().putBoolean("has_clicked_one_tap_clean", true);

                    getActivity().supportInvalidateOptionsMenu();
                    CleanAssistantActivity.start(getActivity(),
                            "byMenu",
                            null);
                }
                return true;
            // Opens the settings popup anchored under the toolbar, 8dp below it and 24dp in from
            // the side.
            case R.id.menu_settings:

                Analytics.trackEvent("event_launch_control_center");
                final Rect frame = new Rect();
                getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
                final int paddingStart = DisplayUtils.dpToPx(getActivity(), 24);
                final int startY = frame.top + toolbar.getHeight() + DisplayUtils.dpToPx(getActivity(), 8);

                // Rows are added in display order, some only when resource flags, 64-bit support,
                // proxy access or the named app's presence allow.
                if (menuPopup == null) {
                    final Resources r = getResources();
                    List<SettingsItem> dataList = new ArrayList<>();
                    if (getResources().getBoolean(R.bool.enableStorageMenu)) {
                        dataList.add(new SettingsItem(r.getString(R.string.title_settings_storage), R.drawable.ic_popmenu_storage));
                    }
                    dataList.add(new SettingsItem(r.getString(R.string.menu_settings), R.drawable.ic_popmenu_settings));
                    // The app lock row keeps its red dot until the app lock screen has been entered once.
                    dataList.add(new SettingsItem.CheckableSettingsItem(r.getString(R.string.app_lock_title), R.drawable.ic_popmenu_app_lock,
                            !ConfigPreferences.getInstance().getBooleanWithDefault("has_enter_applock")));
                    dataList.add(new SettingsItem(r.getString(R.string.notification_management_title), R.drawable.ic_popmenu_notification));
                    dataList.add(new SettingsItem(r.getString(R.string.speed_mode_dialog_title), R.drawable.ic_popmenu_speed_mode));
                    if (Configuration.NATIVE_64BIT_SUPPORT) {
                        dataList.add(new SettingsItem(r.getString(R.string.device_64bit_title), R.drawable.ic_popmenu_64bit));
                    }
                    dataList.add(new SettingsItem(r.getString(R.string.title_help_center), R.drawable.ic_popmenu_help));
                    if (getResources().getBoolean(R.bool.enableProxy) && vpnAccess) {
                        boolean showRedDot = ConfigPreferences.getInstance().getInt("homepage_launch_count") > 1
                                && ConfigPreferences.getInstance().getBoolean("has_show_menu_proxy_red_dot");
                        dataList.add(new SettingsItem.CheckableSettingsItem(r.getString(R.string.title_setting_internet_access), R.drawable.ic_popmenu_vpn, showRedDot));
                    }

                    // FacebookVIP.
                    boolean hasFb = ViewUtils.getPackageInfo(getActivity(), "com.facebook.katana") != null;
                    String[] clonedApps = PackageClient.getInstance(DAApp.getInstance()).getClonedPackages(DAApp.getInstance().getMdServerFlag());
                    // The channel row appears when its resource flag is on and the named app is
                    // installed on the device or cloned in the space.
                    if (getResources().getBoolean(R.bool.enableFacebookVip)
                            && (hasFb || ViewUtils.contains(clonedApps, "com.facebook.katana"))) {
                        dataList.add(new SettingsItem(r.getString(R.string.title_settings_facebook_channel), R.drawable.ic_popmenu_facebook));
                    }

                    dataList.add(new SettingsItem(r.getString(R.string.title_privacy_policy), R.drawable.ic_popmenu_privacy));

                    if (getResources().getBoolean(R.bool.enableCatchPokemake) && DisplayUtils.isPokemonMenuEnabled()) {
                        dataList.add(new SettingsItem(r.getString(R.string.title_settings_catch_pokemake), R.drawable.ic_popmenu_pokemon_go));
                    }

                    menuPopup = SslTrustHelper.createSettingsPopup(getActivity(), dataList, new OnListItemClickListener() {
                        @Override
                        public void onItemClick(RecyclerView.Adapter adapter, int position, View view) {
                            // After the click is handled the popup is dismissed and the cache
                            // cleared, so the next open rebuilds the rows.
                            new HomeSettingsClickListener(HomeFragment.this).onItemClick(adapter, position, view);
                            if (menuPopup != null) {
                                menuPopup.dismiss();
                                menuPopup = null;
                            }
                        }
                    });

                }

                // Gravity LEFT in right-to-left layouts and RIGHT otherwise, with the same x
                // offset, keeps the popup at the end edge; any exception while showing is printed
                // and ignored.
                try {
                    if (ViewUtils.isRtl(getActivity())) {
                        menuPopup.showAtLocation((View) toolbar.findViewById(R.id.menu_settings), Gravity.TOP | Gravity.LEFT, paddingStart, startY);
                    } else {
                        menuPopup.showAtLocation((View) toolbar.findViewById(R.id.menu_settings), Gravity.TOP | Gravity.RIGHT, paddingStart, startY);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A long press on the fab shows its label as a toast centered above the button.
     */
    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.fab:
                String content = getString(R.string.add_app);
                Rect frame = new Rect();
                ViewUtils.getViewRect(view, frame);
                Context context = view.getContext().getApplicationContext();
                int statusBarHeight = ViewUtils.getStatusBarHeight(context);

                Toast toast = Toast.makeText(context, content, Toast.LENGTH_SHORT);

                // The toast size is estimated from the message text: text width plus 24dp each
                // side, font height plus 16dp top and bottom. Example at density 3: text 150px
                // wide gives 294px, and a 50px font gives 146px.
                int toastWidth = 0;
                int toastHeight = 0;
                View toastContent = toast.getView();
                View message = toastContent.findViewById(android.R.id.message);
                if (message != null && (message instanceof TextView)) {
                    TextView messageText = (TextView) message;
                    TextPaint paint = messageText.getPaint();
                    toastWidth = (int) paint.measureText(content);
                    toastWidth += DisplayUtils.dpToPx(context, 24) << 1;

                    toastHeight = (int) (paint.getFontMetrics().descent - paint.getFontMetrics().ascent);
                    toastHeight += DisplayUtils.dpToPx(context, 16) << 1;
                }

                // Example: fab spanning x 900 to 1068 has center 984, so a 294px toast starts at
                // 837; with fab top 1700 and a 72px status bar, offsetY is 1700 - 146 - 72 = 1482.
                int offsetX = frame.left + (frame.width() / 2) - (toastWidth / 2);
                int offsetY = frame.top - toastHeight - statusBarHeight;
                // END gravity in right-to-left layouts mirrors the horizontal offset.
                if (ViewUtils.isRtl(context)) {
                    toast.setGravity(Gravity.TOP | Gravity.END, offsetX, offsetY);
                } else {
                    toast.setGravity(Gravity.TOP | Gravity.START, offsetX, offsetY);
                }
                toast.show();
                return true;
        }
        return false;
    }

    /**
     * Opens the clone and incognito install page from the home page, passing the source rectangle
     * for its opening transition; does nothing while detached.
     */
    private void openCloneInstall(final boolean showDismiss, final Rect fromRect) {
        if (!isAdded()) {
            return;
        }
        CloneAndIncognitoInstallActivity.startForSource(getActivity(), showDismiss, fromRect, "fromHomePage");
        Analytics.trackEvent("event_click_clone_app_btn");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fab:
                Rect frame = new Rect();
                ViewUtils.getViewRect(view, frame);

                // On KitKat and earlier the view frame is shrunk evenly to fab_size before being
                // used as the transition origin. Example: a 200px frame with a 168px fab loses
                // 16px on each side.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    int fabSize = DisplayUtils.getDimensionPixelSize(view.getContext(), R.dimen.fab_size);
                    int gap = (frame.width() - fabSize) / 2;
                    frame.set(frame.left + gap,
                            frame.top + gap,
                            frame.right - gap,
                            frame.bottom - gap);
                }

                openCloneInstall(true, frame);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Time in front in seconds, rounded to one decimal: 12345 ms gives 12.345, times 10 rounds
        // to 123, then 12.3.
        float value = System.currentTimeMillis() - resumeTime;
        value /= 1e3f;
        value = Math.round(value * 10);
        value /= 10f;
        pauseDurations.add(value);

        // Clearing resumed stops adLoadRunnable, the refresh handler and offer handling from
        // acting while in the background; pausedOnce lets scheduleAdRefresh start on a first
        // launch's second resume.
        resumed = false;
        pausedOnce = true;
        homeAdapter.setTipsEnabled(false);

        launchHelper.dismiss();

        // Removes the pending refresh tick so the loop restarts from scheduleAdRefresh on the next
        // resume.
        if (adRefreshHandler != null) {
            adRefreshHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Restores state after returning, reschedules ad loading and refreshing, prompts for missing
     * permissions and may replace the page with an interstitial splash.
     */
    @Override
    public void onResume() {
        super.onResume();
        resumeTime = System.currentTimeMillis();
        // A snapshot may have left the drawing cache enabled on the root; it is turned off and
        // freed once one has been taken.
        if (snapshotTaken && rootView != null) {
            if (rootView.isDrawingCacheEnabled()) {
                rootView.setDrawingCacheEnabled(false);
                rootView.destroyDrawingCache();
            }
        }

        // Set before any scheduling below, since scheduleAdLoad, checkNoAppsPrompt and
        // maybeLoadHomeLayer all require it.
        resumed = true;

        if (hasInstalledPackage(packageList)) {
            ++resumeCount;
        }
        homeAdapter.setTipsEnabled(true);
        // A pending refresh forces a reload and is consumed; otherwise the adapter is refreshed
        // only while the browser entry is still in its first-show state.
        if (refreshOnResume) {
            reloadPackages(true);
            refreshOnResume = false;
        } else {
            final PackageData browserData = homeAdapter.findBrowserData();
            if (browserData != null && browserData.isFirstShow) {
                homeAdapter.refreshIfVisible();
            }
        }

        AppInstallService.start(getActivity());

        // On Android 6 and later a missing permission brings up the request screen 200 ms later
        // through permissionRunnable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                !PermissionUtils.hasPermissions(getContext().getApplicationContext(), PermissionUtils.allPermissions)) {
            mainHandler.postDelayed(permissionRunnable, 200L);
        }

        // Picks up a no-apps prompt deferred while the page was not resumed.
        checkNoAppsPrompt();

        // A second ad-load scheduling one second after resume; the runnable removes itself first
        // so it cannot run twice.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mainHandler.removeCallbacks(this);
                scheduleAdLoad();
            }
        }, 1000l);

        maybeLoadHomeLayer();

        scheduleAdRefresh();

        // A card ad still marked for animation is put back into the grid so the animation plays
        // while visible.
        if (cardAd != null && cardAd.getExtras().getBoolean("animation")) {
            updateAdItems();
        }

        if (giftBoxAd != null) {
            giftBoxAd.getExtras().putBoolean("logShow", true);
        }

        final Intent currentIntent = getActivity().getIntent();
        boolean showInterstitial = false;
        if (currentIntent != null) {
            // A missing start time defaults to now, so an intent without it never qualifies for
            // the interstitial. The interstitial needs the home page started at least 10 s ago,
            // more than 5 min since DownloadConfig.startTime, and a cached interstitial.
            final long startHomeTime = currentIntent.getLongExtra("com.zenralix.parallel.intl.extra_start_home_time",
                    System.currentTimeMillis());
            if (Math.abs(System.currentTimeMillis() - startHomeTime) >= 10000L) {
                final InterstitialPlacement2 placement = new InterstitialPlacement2(DAApp.getInstance().getApplicationContext());
                if (Math.abs(System.currentTimeMillis() - DownloadConfig.startTime) > 300000L
                        && placement.isCacheAvailable()) {
                    showInterstitial = true;
                }
            }
        }

        showSplash = showInterstitial;
        // With offers disabled the splash replaces the task at once and the start time is reset;
        // with offers enabled showSplash stays set and onOfferReady marks the interstitial shown
        // instead.
        if (showSplash && !OfferManager.getInstance().isEnabled()) {
            DownloadConfig.startTime = System.currentTimeMillis();
            startActivity(new Intent(getActivity(), SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            getActivity().finish();
        }
    }

    /**
     * Unregisters the close-dialogs receiver and dismisses the hint; exceptions, such as the
     * IllegalArgumentException unregisterReceiver throws for a receiver not registered, are
     * printed.
     */
    private void unregisterSystemDialogReceiver() {
        try {
            if (systemDialogRegistered) {
                getActivity().unregisterReceiver(systemDialogReceiver);
            }
            if (systemDialogHelper != null) {
                systemDialogHelper.dismiss();
                systemDialogHelper = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Consumes the pending no-apps flag only while resumed; if the load finished in the background
     * the flag stays set for the next onResume.
     */
    private void checkNoAppsPrompt() {
        if (resumed && pendingNoAppsCheck) {
            pendingNoAppsCheck = false;
            fab.postDelayed(new Runnable() {
                @Override
                public void run() {
                    boolean available = ConfigPreferences.getInstance().getBoolean("has_have_no_apps_to_add");
                    // After 300 ms the clone page opens only if still attached, the grid has no
                    // real package, the page has not been opened before and the preference allows
                    // it. The dismiss button is shown when an installed package exists.
                    if (isAdded() && getRealPackageCount() == 0 && !hadOpenedClonePage && available) {
                        hadOpenedClonePage = true;
                        openCloneInstall(hasInstalledPackage(packageList), null);
                    }
                }
            }, 300L);
        }
    }

    /**
     * A new intent is tracked and handled like the one at creation.
     */
    public final void handleNewIntent(Intent intent) {
        trackLaunchSource(intent);
        handleIntentAction(intent);
    }

    /**
     * Listens for preference changes while started; onKeyChanged and onDestroy unregister it.
     */
    @Override
    public void onStart() {
        super.onStart();
        ConfigPreferences.getInstance().registerListener(this);
    }

    /**
     * The PackageClient cache is cleared only after the first model load has been applied.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (initialized) {
            PackageClient.getInstance(getActivity()).clearCache();
        }
    }

    @SuppressWarnings({"deprecation"})
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (facebookDialog != null && facebookDialog.isShowing()) {
            facebookDialog.dismiss();
        }
        // A pending re-registration of the preference listener must not run after the view is
        // gone.
        rootView.removeCallbacks(registerRunnable);
        // removeGlobalOnLayoutListener is the pre-API-16 name of the same call.
        if (Build.VERSION.SDK_INT < 16) {
            rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        } else {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }

    /**
     * Releases everything registered in onCreate, onCreateView and onPackagesLoaded: static
     * pointer, listeners, receivers, MemoryCache entries, the popup, ads and their request
     * listeners, the drag helper and image loads.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (current == this) {
            current = null;
        }
        if (remoteRegistered) {
            ListenerClient.getInstance(getActivity()).removeListener(remoteListener);
        }
        LocalBroadcastClient.getInstance().unregisterReceiver(cleanCompletedReceiver);
        MemoryCache.getInstance().remove("com.zenralix.parallel.intl.EXTRA_INCOGNITO_ADS");
        MemoryCache.getInstance().remove("EXTRA_IS_FROM_THEME_CHANNEL");
        if (menuPopup != null) {
            menuPopup.dismiss();
        }
        ConfigPreferences.getInstance().unregisterListener(this);

        if (giftBoxAd != null) {
            giftBoxAd.destroy();
        }
        if (cardAd != null) {
            cardAd.destroy();
        }


        // Listener detachment keeps late ad results from reaching this fragment after it is
        // destroyed.
        if (cardAdLoader != null) {
            cardAdLoader.setAdListener((AdLoadCallback) null);
        }
        if (adLoader != null) {
            adLoader.setAdListener((AdLoadCallback) null);
        }

        // Attaching null detaches ItemTouchHelper from the grid and removes its touch listeners.
        if (itemTouchHelper != null) {
            itemTouchHelper.attachToRecyclerView(null);
        }
        if (homeAdapter != null) {
            homeAdapter.cancelImageLoads();
        }
        if (homeAdapter != null) {
            homeAdapter.removeOverlay();
        }
        ViewUtils.cancelRequests(imageRequests);
        ViewUtils.onActivityDestroyed(getActivity());
        LocalBroadcastClient.getInstance().unregisterReceiver(taskFinishedReceiver);
        unregisterSystemDialogReceiver();
    }

    /**
     * Saves the pending new-package name only when non-empty, and always saves whether the clone
     * page was opened.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!TextUtils.isEmpty(newAddPackage)) {
            outState.putString("com.zenralix.parallel.EXTRA_NEW_ADD_PACKAGE", newAddPackage);
        }

        outState.putBoolean("com.zenralix.parallel.EXTRA_HAD_OPEN_CLONE_PAGE", hadOpenedClonePage);
    }

    /**
     * Reacts only to last_added_package. The listener is dropped before the key is reset to empty
     * and re-registered 2 s later through registerRunnable, so changes in that window are not
     * handled here; an empty value leaves newAddPackage unchanged.
     */
    @Override
    public final void onKeyChanged(ConfigPreferences.PreferenceKey<?> key) {
        if (TextUtils.equals(key.getKey(), "last_added_package")) {
            final String lastAddedPackage = ConfigPreferences.getInstance().getString("last_added_package");
            ConfigPreferences.getInstance().unregisterListener(HomeFragment.this);
            ConfigPreferences.getInstance().putString("last_added_package", "");
            rootView.removeCallbacks(registerRunnable);
            rootView.postDelayed(registerRunnable, 2 * 1000l);
            if (!TextUtils.isEmpty(lastAddedPackage)) {
                newAddPackage = lastAddedPackage;
            }
        }
    }

    /**
     * True if any entry has package info that is not a placeholder; ad, gift-box and browser items
     * use EmptyPackageInfo subclasses and never count. A null or empty list gives false.
     */
    private static boolean hasInstalledPackage(final List<PackageData> dataList) {
        if (dataList != null && dataList.size() > 0) {
            for (PackageData data : dataList) {
                if (data.packageInfo != null && !(data.packageInfo instanceof EmptyPackageInfo)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same test as hasInstalledPackage, counting instead of stopping at the first match.
     */
    private int getInstalledCount() {
        int counter = 0;
        if (packageList != null && packageList.size() > 0) {
            for (PackageData data : packageList) {
                if (data.packageInfo != null && !(data.packageInfo instanceof EmptyPackageInfo)) {
                    ++counter;
                }
            }
        }

        return counter;
    }

    /**
     * Unlike getInstalledCount, an entry with null package info counts here, because instanceof is
     * false for null; an install-only entry is counted as real.
     */
    private int getRealPackageCount() {
        int counter = 0;
        for (PackageData data : packageList) {
            if (!(data.getPackageInfo() instanceof EmptyPackageInfo)) {
                ++counter;
            }
        }
        return counter;
    }

    /**
     * Returns a subList view of at most the first five elements, backed by the given list.
     */
    private static List limitToFive(List list) {
        int size = list.size();
        return list.subList(0, size <= 5 ? size : 5);
    }

    /**
     * Runs after each merged load. First-load-only work: remote listener, hasInstalledApps and the
     * home layer, and the no-apps prompt. Every load: menu update, completion callback, progress
     * swap, new-package hint, ad items, order save, x86 notice and ad scheduling.
     */
    public final void onPackagesLoaded(final List<PackageData> dataList) {
        if (!remoteRegistered) {
            remoteRegistered = true;
            ListenerClient.getInstance(getActivity()).addListener(remoteListener);
        }

        // hasInstalledApps is computed from the first result only; the home layer is tried once it
        // is known.
        if (hasInstalledApps == null) {
            hasInstalledApps = hasInstalledPackage(dataList);

            maybeLoadHomeLayer();
        }

        if (!firstDataLoaded) {

            // The no-apps prompt is armed on the first load when not from the theme channel,
            // nothing real is listed and the intent did not ask to show the home page.
            if (!fromThemeChannel && getRealPackageCount() == 0) {
                if (!TextUtils.equals(intentAction, "com.zenralix.paralel.intl.ACTION_SHOW_HOME_PAGE")) {
                    pendingNoAppsCheck = true;
                    checkNoAppsPrompt();
                }
            }
        }

        // Tracks installed apps only, placeholders excluded; firstDataLoaded is set afterwards, so
        // the branch above sees false only on the first load.
        Analytics.trackAppCount(getInstalledCount());
        firstDataLoaded = true;

        getActivity().supportInvalidateOptionsMenu();
        // Runs synchronously right after it is built: it answers the launcher's ResultReceiver
        // with code 0 and no transition, arms the snapshot, and may show the browser guide when no
        // offer was shown.
        final Runnable completionRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }

                final ResultReceiver resultCallback = (ResultReceiver) getActivity().getIntent()
                        .getParcelableExtra("start_callback");
                if (resultCallback != null) {
                    getActivity().overridePendingTransition(0, 0);
                    resultCallback.send(0, null);
                }

                snapshotPending = true;

                if (getResources().getBoolean(R.bool.prompt_show_browser_guide) && !hasOffer) {
                    showBrowserGuide();
                }
            }
        };

        // Ends the loading state whether or not the delayed progress bar was ever shown.
        if (firstLayout) {
            firstLayout = false;
            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        completionRunnable.run();

        // Once the grid has entries the incognito install entry is enabled, and stays enabled.
        if (packageList.size() > 0
                && !ConfigPreferences.getInstance().getBoolean("should_show_incognito_install_entry")) {
            ConfigPreferences.getInstance().putBoolean("should_show_incognito_install_entry", true);
        }

        // Looks for the newly added package with install status 105 and gives it a one-shot hint
        // and a transition record; only the first match is handled and newAddPackage is cleared so
        // the hint is not repeated.
        boolean added = false;
        for (int i = 0; i < packageList.size(); ++i) {
            final PackageData data = packageList.get(i);

            final String packageName = data.getPackageName();
            if (TextUtils.equals(packageName,
                    newAddPackage) && data.getAppInstallInfo() != null && data.getAppInstallInfo().getInstallStatus() == 105) {

                final Activity context = getActivity();
                // The label comes from the package info when it is real, or from the install info
                // when package info is null; a placeholder entry keeps the empty label.
                CharSequence packageLabel = "";
                final PackageManager pm = context.getPackageManager();
                if (data.packageInfo != null) {
                    if (!(data.packageInfo instanceof EmptyPackageInfo)) {
                        packageLabel = data.packageInfo.applicationInfo.loadLabel(pm);
                    }
                } else {
                    AppInstallInfo info = data.getAppInstallInfo();
                    if (info != null) {
                        packageLabel = info.getPackageLabel();
                    }
                }

                final String title = context.getResources().getString(
                        R.string.msg_force_edit_hint,
                        packageLabel);
                data.clingView = new ClingView.Builder(context)
                        .enableHideTouchOutside().setSingleShot2()
                        .setStyle(ClingView.Style.Rectangle).setTitle(title)
                        .build();
                data.appTransitionData = new AppTransitionData(packageName, 0, 0, 0, 0);
                newAddPackage = null;
                added = true;
                break;
            }
        }

        // Reattaches the adapter if the grid lost it.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(homeAdapter);
        }

        // Appends ad placeholders and pushes the list to the adapter; this is also where the armed
        // snapshot gets scheduled.
        updateAdItems();

        // The order is saved after the ad items were appended.
        AppUtils.Home.saveOrder(packageList);

        if (added) {
            // After 600 ms the grid scrolls to the last installed position when more than three
            // children are laid out and the last one shown is before it. Example: 10 installed
            // apps with the last visible child at position 8 scrolls to position 9.
            recyclerView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    int total = getInstalledCount();
                    int itemCount = recyclerView.getChildCount();
                    if (itemCount > 3) {
                        int pos = recyclerView
                                .getChildAdapterPosition(recyclerView
                                        .getChildAt(itemCount - 1));
                        if (pos < total) {
                            try {
                                recyclerView.smoothScrollToPosition(total - 1);
                            } catch (Exception e) {
                                // Just ignore..
                            }
                        }
                    }
                }
            }, 600L);

            // The pending add-app package gets its offer 500 ms later, and is cleared even when
            // the fragment is detached.
            if (!TextUtils.isEmpty(pendingPackageName)) {
                final String packageName = pendingPackageName;
                if (isAdded()) {
                    rootView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showOfferFor(packageName);
                        }
                    }, 500L);
                }
                pendingPackageName = null;
            }
        }

        // The x86 notice is shown once per installation, guarded by its preference.
        if (LBEUtils.isX86Abi() && !ConfigPreferences.getInstance().getBoolean("has_show_x86_tips_dialog")
                && isAdded()) {
            ConfigPreferences.getInstance().putBoolean("has_show_x86_tips_dialog", true);
            final String message = getString(R.string.x86_abi_message);
            new AppDialog.AppDialogBuilder(getActivity())
                    .noTitle()
                    .setIcon(R.drawable.ic_warning)
                    .setMessage(message)
                    .setPositiveButton(R.string.guide_permission_got_it, null)
                    .show();
            Analytics.trackX86Tips();
        }

        scheduleAdLoad();
        scheduleAdRefresh();
    }

    /**
     * Moves the gift-box and card entries to the end of the list, gift box first, then pushes the
     * whole list to the adapter. Remove-then-add keeps each at most once.
     */
    final void updateAdItems() {
        if (giftBoxAd != null) {
            Analytics.trackGiftShow(giftBoxAd);
            // The gift-box entry is created once and always rotates in when it appears.
            if (giftBoxData == null) {
                giftBoxData = new PackageData(EmptyPackageInfo.GiftBoxPackageInfo.instance);
                giftBoxData.setRotateAppear(true);
            }
            packageList.remove(giftBoxData);
            packageList.add(giftBoxData);
        }

        if (cardAd != null) {
            if (cardAdData == null) {
                cardAdData = new PackageData(new EmptyPackageInfo.NativeADCardPackageInfo(cardAd));
            }
            packageList.remove(cardAdData);
            packageList.add(cardAdData);
            // The card entry keeps its identity but gets a fresh wrapper for the current card ad,
            // and rotates in only when that ad is marked for animation.
            cardAdData.setPackageInfo(new EmptyPackageInfo.NativeADCardPackageInfo(cardAd));
            cardAdData.setRotateAppear(cardAd.getExtras().getBoolean("animation"));
            cardAd.addListener(cardAdListener);
        }

        homeAdapter.setItems(packageList);
        if (cardAd != null) {
            // The mark is cleared after setItems, so later list updates do not replay the card
            // animation.
            cardAd.getExtras().putBoolean("animation", false);
        }

        // One snapshot per armed completion: 1 s after the grid is updated the page is captured
        // and the fab is revealed.
        if (snapshotPending) {
            snapshotPending = false;
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    captureHomeSnapshot();
                    revealFab();
                }
            }, 1000l);
        }
    }

    /**
     * Runs only after the first load and with a live activity. When the intent asks for it, the
     * content view is captured without the status bar strip into the static snapshot; the capture
     * broadcasts go out either way.
     */
    private void captureHomeSnapshot() {
        if (firstDataLoaded) {
            final FragmentActivity activity = getActivity();
            if (activity != null && activity.getIntent() != null) {
                try {
                    snapshotWhenInit = activity.getIntent().getBooleanExtra(EXTRA_SNAPSHOT_WHEN_INIT_COMPLETED, false);
                    if (snapshotWhenInit) {

                        Bitmap bitmap = ViewUtils.captureView(getActivity().getWindow().findViewById(android.R.id.content), true);
                        final int statusBarHeight = ViewUtils.getStatusBarHeight(getActivity());

                        // The status bar is cut off the top; a zero height keeps the full capture.
                        if (bitmap != null && statusBarHeight != 0) {
                            bitmap = Bitmap.createBitmap(bitmap, 0, statusBarHeight,
                                    bitmap.getWidth(), bitmap.getHeight() - statusBarHeight);
                        }
                        snapshot = bitmap;
                    }

                } catch (OutOfMemoryError e) {
                    // Returning from the catch still runs the finally block, so the broadcasts go
                    // out and snapshotTaken is set even when the capture ran out of memory.
                    return;
                } finally {
                    final LocalBroadcastClient client = LocalBroadcastClient.getInstance();
                    BroadcastReceiver receiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            LocalBroadcastClient.getInstance().unregisterReceiver(this);
                        }
                    };
                    // The receiver exists only around these two sends and unregisters itself if it
                    // receives the finish action.
                    client.registerReceiver(receiver, FINISH_SNAPSHOT);
                    client.sendBroadcast(new Intent(ACTION_CAPTURE_HOME_SNAPSHOT));
                    client.sendBroadcast(new Intent(FINISH_SNAPSHOT));
                    client.unregisterReceiver(receiver);

                    // Makes onResume free the root's drawing cache afterwards.
                    snapshotTaken = true;
                }
            }
        }
    }

    /**
     * Keeps at most one reveal pending; after 1.2 s the fab is revealed if still attached, still
     * hidden and no released item is settling.
     */
    private void revealFab() {
        if (fab.getVisibility() != View.VISIBLE && !fabRevealPending) {
            fabRevealPending = true;
            fab.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fabRevealPending = false;
                    if (isAdded() && fab.getVisibility() != View.VISIBLE
                            && !dragging) {
                        new FabRevealRunnable(HomeFragment.this).run();
                    }
                }
            }, 1200L);
        }
    }

    /**
     * Shows the browser guide once, to users who have not used the browser and have opened the
     * home page at least five times, while resumed.
     */
    private void showBrowserGuide() {
        final int launchCount = ConfigPreferences.getInstance().getInt("homepage_launch_count");
        final boolean shown = ConfigPreferences.getInstance().getBoolean("has_show_frequently_user_browser_guide");
        if (!ConfigPreferences.getInstance().getBoolean("has_used_parallel_browser") && launchCount >= 5 && !shown && resumed) {
            // With permissions missing on Android 6 and later it returns without marking the guide
            // shown, so a later load can try again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    !PermissionUtils.hasPermissions(getActivity(), PermissionUtils.allPermissions)) {
                return;
            }

            ConfigPreferences.getInstance().putBoolean("has_show_frequently_user_browser_guide", true);
            BrowserGuideActivity.launch(getActivity(), null, "byGuide");
        }
    }

    /**
     * After the first launch, onContentChanged makes loader 10001 reload if started, or marks its
     * content changed for the next start.
     */
    private void refreshLoaderIfNeeded() {
        if (ConfigPreferences.getInstance().getInt("homepage_launch_count") > 1) {
            final Loader loader = getLoaderManager().getLoader(10001);
            if (loader != null && loader instanceof InitModelLoader) {
                ((InitModelLoader) loader).onContentChanged();
            }
        }
    }

    /**
     * From step 2 the floating icon flies back to the item's original position over 600 ms and the
     * drag is finished 300 ms in; any other step abandons the animation through
     * checkAnimationStep.
     */
    private void restoreDragIcon() {
        if (checkAnimationStep(2, 0)) {
            // In right-to-left layouts translation X is shifted by the icon width minus the screen
            // width.
            final int expectedX = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                    && getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                    ? dragAnimationData.originImageRect.left - getResources().getDisplayMetrics().widthPixels
                    + dragIcon.getWidth() : dragAnimationData.originImageRect.left;
            dragIcon.animate().scaleX(1.0f).scaleY(1.0f).translationX(expectedX)
                    .translationY(dragAnimationData.originImageRect.top - ViewUtils.getWindowOffsetY(getActivity()))
                    .setInterpolator(animInterpolator)
                    .setDuration(600L);
            dragIcon.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishDrag(true);
                }
            }, 300L);
        }
    }

    /**
     * Shows the system dialog hint and listens for ACTION_CLOSE_SYSTEM_DIALOGS so the hint is
     * dismissed when the system closes its dialogs; any failure is ignored.
     */
    private void showSystemDialogHint(String message, String title) {
        try {
            getActivity().registerReceiver(systemDialogReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            systemDialogRegistered = true;
            systemDialogHelper = new SystemDialogHelper();
            systemDialogHelper.show(title, message);
            homeAdapter.refreshIfVisible();
        } catch (Exception e) {
            // Just ignore..
        }
    }

    /**
     * Shows the cached offer for the given id only while resumed and attached, recording the
     * result in hasOffer.
     */
    private void showOfferFor(String offerId) {
        if (resumed && isAdded() && !TextUtils.isEmpty(offerId)) {
            hasOffer = AdLoadCache.showOffer(getActivity(), OfferCache.getInstance().getOffer(offerId), 1);
        }
    }

    /**
     * Opens the named app's page: directly when the device has an account of the checked type;
     * through the space when only a cloned account exists, by resolving the cloned app's launch
     * intent and passing a view intent aimed at that app to MiddlewareActivity; otherwise directly
     * again.
     */
    private void followFacebookPage() {
        boolean[] hasAccount = DisplayUtils.hasAccounts(getActivity(), new String[]{"com.facebook.auth.login"});
        if (hasAccount.length > 0 && hasAccount[0]) {
            ViewUtils.openFacebookPage(getActivity());
        } else {
            boolean[] hasCloneAccount = DisplayUtils.hasCloneAccounts(getActivity(), DAApp.getInstance().getMdServerFlag(),
                    new String[]{"com.facebook.auth.login"});
            if (hasCloneAccount.length > 0 && hasCloneAccount[0]) {
                Context activity = getActivity();
                try {
                    // A null launch intent does nothing; any exception in the space path falls
                    // back to a plain view intent, whose own failure is ignored.
                    Intent launchIntent = new PackageManagerEx(activity).getLaunchIntentForPackage("com.facebook.katana");
                    if (launchIntent != null) {
                        ResolveInfo info = PackageClient.getInstance(activity).resolveIntent(DAApp.getInstance().getMdServerFlag(), launchIntent);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000"));
                        intent.setPackage("com.facebook.katana");
                        MiddlewareActivity.launchFromActivity(getActivity(), DAApp.getInstance().getMdServerFlag(), intent, info, "");
                    }
                } catch (Exception e) {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://social.example/page/")));
                    } catch (Exception ignored) {
                    }
                }
            } else {
                ViewUtils.openFacebookPage(getActivity());
            }
        }
    }

    /**
     * Counts back presses while the named app reports launched and, once the count reaches 2,
     * shows the follow dialog a single time and consumes the back press. Example: first counted
     * press gives 1 and returns false; the second gives 2 and shows the dialog.
     */
    @Override
    public final boolean handleBackPress() {
        if (getResources().getBoolean(R.bool.enableTour)) {
            boolean show = false;
            // Once the prompt preference is set this block is skipped and back presses are never
            // consumed here.
            if (!ConfigPreferences.getInstance().getBoolean("prompt_follow_facebook")) {
                if (ViewUtils.isAppLaunched(getActivity(), "com.facebook.katana")) {
                    ConfigPreferences.getInstance().putInt("home_back", ConfigPreferences.getInstance().getInt("home_back") + 1);
                }
                show = ConfigPreferences.getInstance().getInt("home_back") >= 2;
            }
            if (show) {
                facebookDialog = AppUtils.Home.createFollowDialog(getActivity(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        followFacebookPage();
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
                facebookDialog.show();
                ConfigPreferences.getInstance().putBoolean("prompt_follow_facebook", true);
                Analytics.logEvent("event_follow_dialog_show");
                return true;
            }
        }

        return false;
    }

    /**
     * Handles three combinations: the package picker asking to go back to the dashboard sends the
     * task to the background; the browser guide confirming launches the app held in
     * pendingBrowserData; the guide being cancelled reloads when no browser entry exists and opens
     * the built-in browser.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PACKAGE_SELECT && resultCode == RESULT_RETURN_TO_DASHBOARD) {
            getActivity().moveTaskToBack(true);
        } else if (requestCode == REQUEST_OPEN_BROWSER && resultCode == RESULT_OPEN_BROWSER) {
            if (pendingBrowserData != null) {
                launchInstalledApp(pendingBrowserData);
                pendingBrowserData = null;
            }
        } else if (requestCode == REQUEST_OPEN_BROWSER && resultCode == RESULT_BROWSER_CANCELED) {
            final PackageData browserData = homeAdapter.findBrowserData();
            if (browserData == null) {
                final Loader loader = getLoaderManager().getLoader(10001);
                if (loader != null && loader instanceof InitModelLoader) {
                    ((InitModelLoader) loader).onContentChanged();
                }
            }

            // The browser opens on cancel too, after the reload request.
            openBrowser("byGuide");
        }
    }

    /**
     * Opening the browser also marks it as used, which stops the frequent-user guide.
     */
    private void openBrowser(String pageKey) {
        BrowserActivity.start(getActivity(), pageKey, vpnAccess);
        ConfigPreferences.getInstance().putBoolean("has_used_parallel_browser", true);
    }

    /**
     * Brings the fab back and slides each visible drop zone down by its own height over 300 ms,
     * hiding it when the slide ends.
     */
    private void hideDropZones() {

        final View fabView = fab;
        if (fabView.getVisibility() != View.VISIBLE) {
            fabView.setVisibility(View.VISIBLE);
            ViewUtils.revealView(fabView, new Runnable() {
                @Override
                public void run() {
                }
            });
        }
        // In variant 2 there is no clone zone to hide.
        if (!AppHelper.isVariant2()) {
            if (cloneZone.getVisibility() == View.VISIBLE) {
                final int height = cloneZone.getHeight();
                cloneZone.animate()
                        .translationY(height)
                        .setDuration(300L)
                        .setInterpolator(animInterpolator);
                cloneZone.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cloneZone.setVisibility(View.GONE);
                    }
                }, 300L);
            }
        }
        if (removeZone.getVisibility() == View.VISIBLE) {
            final int height = removeZone.getHeight();
            removeZone.animate()
                    .translationY(height)
                    .setDuration(300L)
                    .setInterpolator(animInterpolator);
            removeZone.postDelayed(new Runnable() {
                @Override
                public void run() {
                    removeZone.setVisibility(View.GONE);
                }
            }, 300L);
        }
    }

    /**
     * Starts a drag: hides the item data, slides the fab away, and slides in the drop zones the
     * dragged entry supports. An adapter position with no data does nothing.
     */
    public final void onDragStarted(final RecyclerView.ViewHolder viewHolder) {
        final int adapterPosition = viewHolder.getAdapterPosition();

        final PackageData data = ((AppListAdapter) ((ListItemViewHolder) viewHolder).adapter)
                .getPackageData(adapterPosition);
        if (data == null) {
            return;
        }

        homeAdapter.setDataVisible(false);

        dragging = false;
        final boolean canCreate = data.canCreate();
        final boolean canDelete = data.canDeleted();
        if (fab.getVisibility() == View.VISIBLE) {
            final View fabView = fab;
            if (fabView.getVisibility() == View.VISIBLE) {
                // The fab slides down twice its height over 400 ms and, on end, is hidden with its
                // translation reset so a later reveal starts from its normal place.
                final ObjectAnimator fabAnim = ObjectAnimator
                        .ofFloat(fabView, View.TRANSLATION_Y,
                                fabView.getHeight() << 1)
                        .setDuration(400L);

                fabAnim.setInterpolator(animInterpolator);
                fabAnim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        fabView.setVisibility(View.GONE);
                        fabView.setTranslationY(0);
                        fabAnim.removeAllListeners();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }

                });
                fabAnim.start();
            }
        }

        // Each zone starts one drop_zone_height below its place and slides up over 300 ms; the
        // clone zone only outside variant 2.
        if (canCreate) {
            if (!AppHelper.isVariant2()) {
                cloneZone.setVisibility(View.VISIBLE);
            }
            final int translateY = DisplayUtils.getDimensionPixelSize(getActivity(),
                    R.dimen.drop_zone_height);
            if (!AppHelper.isVariant2()) {
                cloneZone.setTranslationY(translateY);
                cloneZone.animate().translationY(0).setDuration(300L).setInterpolator(animInterpolator);
            }
        }

        if (canDelete) {
            removeZone.setVisibility(View.VISIBLE);
            final int translateY = DisplayUtils.getDimensionPixelSize(getActivity(),
                    R.dimen.drop_zone_height);
            removeZone.setTranslationY(translateY);
            removeZone.animate().translationY(0).setDuration(300L).setInterpolator(animInterpolator);
        }
    }

    /**
     * Draws the highlight card around a scaled-up dragged item, while held or while settling
     * outside any zone.
     */
    public final void drawDragOver(Canvas canvas, RecyclerView.ViewHolder viewHolder,
                                   float dX, float dY, boolean isCurrentlyActive) {
        if (isCurrentlyActive || dropZoneState == 0) {
            final View itemView = ((ListItemViewHolder) viewHolder).itemView;
            final Rect highlightRect = this.highlightRect;
            final int width = itemView.getWidth();
            final int height = itemView.getHeight();
            // The item scales around its center, so the drawn bounds are moved back by half the
            // growth. Example: 200px wide at scale 1.1 shifts left by 10px and spans 220px.
            final int x = itemView.getLeft() + ((int) dX) - ((int) (width * (itemView.getScaleX() - 1.0f) / 2.0f));
            final int y = itemView.getTop() + ((int) dY) - ((int) (height * (itemView.getScaleY() - 1.0f) / 2.0f));
            highlightRect.set(x, y,
                    x + ((int) (width * itemView.getScaleX())),
                    y + ((int) (height * itemView.getScaleY())));
            boolean isScaleUp = false;
            if (itemView.getScaleX() > 1.0f
                    || itemView.getScaleY() > 1.0f) {
                isScaleUp = true;
                dragHighlight.setBounds(highlightRect.left - highlightPadding,
                        highlightRect.top - highlightPadding,
                        highlightRect.right + highlightPadding,
                        highlightRect.bottom + highlightPadding);
                dragHighlight.draw(canvas);

            }

            // While held the highlight fades with the drag fade; after release initialScale keeps
            // the first settle dY and alpha follows dY relative to it, e.g. 150 out of 300 gives
            // alpha 127.
            if (isCurrentlyActive) {
                if (isScaleUp) {
                    dragHighlight.setAlpha((int) (255 * (1 - fadeRatio)));
                }
            } else {
                if (initialScale == 0) {
                    initialScale = dY;
                }
                if (isScaleUp) {
                    dragHighlight.setAlpha((int) (255 * (dY / initialScale)));
                }
            }
        }
    }

    private boolean dragResetDone = true;

    /**
     * Returns true when the fragment takes over the item's movement, which suppresses
     * ItemTouchHelper's default translation in onChildDraw. While held it tracks which zone the
     * icon overlaps; after release it commits a drop into that zone.
     */
    public final boolean onDragMoved(final RecyclerView.ViewHolder holder, int step,
                                     float dx, float dy, boolean isCurrentlyActive) {
        boolean handled;

        final ListItemViewHolder viewHolder = (ListItemViewHolder) holder;

        // Each held frame resets the settle state and the delete toast flag, so both apply to the
        // current drag.
        if (isCurrentlyActive) {
            dragging = false;
            dragResetDone = false;

            deleteHintShown = false;
            getScreenRect(viewHolder.iconView, dragRect);
            getScreenRect(removeZone, removeZoneRect);

            if (!AppHelper.isVariant2()) {
                getScreenRect(cloneZone, cloneZoneRect);
            }
            updateDragFade(viewHolder, dy);

            // Rect.intersect replaces dragRect with the overlap only when it returns true, so the
            // clone test still sees the full icon bounds after the remove test fails. In variant 2
            // cloneZoneRect stays empty and never intersects.
            if (dragRect.intersect(removeZoneRect)) {
                removeButton.setBackgroundDrawable(deleteDrawable);
                dropZoneState = 1;
                removeButton.setImageResource(R.drawable.ic_focal_delete);
                viewHolder.iconView.setHighlightDrawable(R.drawable.shape_round_delete);
            } else if (dragRect.intersect(cloneZoneRect)) {
                if (!AppHelper.isVariant2()) {
                    cloneButton.setBackgroundDrawable(cloneDrawable);
                }
                dropZoneState = 2;
                viewHolder.iconView.setHighlightDrawable(R.drawable.shape_round_clone);
            } else {
                removeButton.setBackgroundDrawable(null);
                if (!AppHelper.isVariant2()) {
                    cloneButton.setBackgroundDrawable(null);
                }
                dropZoneState = 0;
                dragAnimationData = null;
                removeButton.setImageResource(R.drawable.ic_delete);
                viewHolder.iconView.setHighlightDrawable(null);
            }

            handled = false;
        } else {
            // From here the item is settling after release; the holder's drag state is reset once
            // per drag.
            dragging = true;

            updateDragFade(viewHolder, dy);

            if (!dragResetDone) {
                viewHolder.resetDragState();
                dragResetDone = true;
            }

            viewHolder.iconView.setHighlightDrawable(null);

            // Without a zone the method returns false and the item animates back normally.
            if (dropZoneState != 0) {
                if (viewHolder.adapter != null) {
                    if (dragAnimationData == null) {
                        if (!(viewHolder.adapter instanceof AppListAdapter)) {
                            return dropZoneState != 0;
                        }
                        final AppListAdapter adapter = (AppListAdapter) viewHolder.adapter;

                        final PackageData data = adapter.getPackageData(viewHolder.getAdapterPosition());
                        if (dropZoneState == 1) {
                            if (data != null && data.canDeleted()) {
                                // The icon's screen rectangle minus the current offset gives where
                                // the icon sat before the drag; it becomes the origin stored in
                                // dragAnimationData.
                                final Rect imageRect = new Rect();
                                getScreenRect(viewHolder.iconView, imageRect);
                                imageRect.left -= dx;
                                imageRect.right -= dx;
                                imageRect.top -= dy;
                                imageRect.bottom -= dy;

                                dragAnimationData = new AppDragUpAnimationData(step, (int) dx, (int) dy, imageRect);

                                handled = true;
                            } else {
                                // Dropping a non-deletable entry on the remove zone shows the hint
                                // toast once per drag and lets the item return.
                                if (!deleteHintShown) {
                                    Toast.makeText(getActivity(), R.string.msg_to_delete_shortcuts, Toast.LENGTH_SHORT).show();
                                    deleteHintShown = true;
                                }
                                handled = false;
                            }
                        } else if (dropZoneState == 2) {
                            final Rect imageRect = new Rect();
                            getScreenRect(viewHolder.iconView, imageRect);
                            imageRect.left -= dx;
                            imageRect.right -= dx;
                            imageRect.top -= dy;
                            imageRect.bottom -= dy;

                            dragAnimationData = new AppDragUpAnimationData(step, (int) dx, (int) dy, imageRect);
                            handled = true;
                        } else {
                            handled = dropZoneState != 0;
                        }

                    } else {
                        // Once a drop has been committed, later settle frames also report handled,
                        // so the default draw never moves the item.
                        handled = true;
                    }
                } else {
                    handled = dropZoneState != 0;
                }
            } else {
                handled = dropZoneState != 0;
            }
        }

        return handled;
    }

    /**
     * Fades a dragged item as it passes below the grid area: the ratio grows from 0 at
     * bottomBoundary to 1 one fadeRange further down.
     */
    private void updateDragFade(ListItemViewHolder viewHolder, float dy) {
        float dragY = viewHolder.itemView.getBottom() + dy;
        if (dragY > bottomBoundary) {
            if (fadeRange == 0) {
                // Half the space below the icon inside the item, with integer division: item
                // height 300 and icon bottom 220 give 40.
                fadeRange = ((viewHolder.itemView.getHeight() -
                        viewHolder.iconView.getBottom()) / 2);
            }
            // Example: bottomBoundary 1776 and fadeRange 40 with the item bottom at 1796 give 0.5,
            // so background alpha 127 and title alpha 0.5.
            fadeRatio = (dragY - bottomBoundary) / fadeRange;
            fadeRatio = Math.min(fadeRatio, 1.0f);
            viewHolder.itemView.getBackground().setAlpha((int) (255 * (1 - fadeRatio)));
            if (!TextUtils.isEmpty(viewHolder.titleView.getText())) {
                viewHolder.titleView.setAlpha(1 - fadeRatio);
            }
        }
    }

    /**
     * Screen coordinates from getLocationOnScreen plus the view's own size; drag overlap tests
     * compare these.
     */
    private static void getScreenRect(View view, Rect outRect) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        outRect.set(location[0], location[1],
                location[0] + view.getWidth(),
                location[1] + view.getHeight());
    }

    /**
     * Scratch rectangles reused each frame, so drawing and hit tests allocate nothing.
     */
    private Rect dragRect = new Rect();

    private Rect cloneZoneRect = new Rect();

    private Rect removeZoneRect = new Rect();

    private Rect highlightRect = new Rect();

    private boolean deleteHintShown = false;

    /**
     * Stores the first dY seen after release, despite the name; 0 means not yet set.
     */
    private float initialScale = 0.0f;

    /**
     * Finishes a drag. A plain release without a commit just saves the new order; otherwise the
     * remove zone uninstalls the entry and the clone zone creates a home-screen shortcut, each
     * with its fly-to-zone animation. The item data is made visible again afterwards.
     */
    public final void onDragEnded(final RecyclerView.ViewHolder viewHolder) {
        final int adapterPosition = viewHolder.getAdapterPosition();

        // Clears the fade and highlight state shared by all drags.
        initialScale = 0.0f;
        fadeRatio = 0.0f;
        fadeRange = 0;
        dragHighlight.setAlpha(255);
        if (dragAnimationData == null && dragging) {
            finishDrag(false);
            AppUtils.Home.saveOrder(packageList);
            // Changing adapter visibility during a layout pass is posted to after it, because
            // RecyclerView rejects adapter changes while computing layout.
            if (recyclerView.isComputingLayout()) {
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        homeAdapter.setDataVisible(true);
                    }
                });
            } else {
                homeAdapter.setDataVisible(true);
            }
        } else {
            final PackageData data = homeAdapter.getPackageData(adapterPosition);

            if (data != null) {
                switch (dropZoneState) {
                    case 1:

                        // Any drop onto the remove zone ends in launchPackage, which calls
                        // removePackage.
                        if (!dragging) {
                            launchPackage(data);
                        } else {
                            if (viewHolder instanceof ListItemViewHolder) {
                                final ListItemViewHolder holder = (ListItemViewHolder) viewHolder;
                                holder.iconView.setHighlightDrawable(null);
                                final Rect deleteRect = new Rect();
                                getScreenRect(removeButton, deleteRect);

                                if (dragAnimationData == null) {
                                    if (data != null) {
                                        launchPackage(data);
                                    }
                                    finishDrag(true);
                                } else {
                                    // The floating copy is reset and placed where the icon was
                                    // released (step 0 to 1), then flown to the delete button
                                    // (step 1 to 2); removePackage then finishes it from step 2.
                                    resetDragIcon();
                                    prepareDragIcon(holder);
                                    if (!checkAnimationStep(1, 2)) {
                                        if (data != null && data.canDeleted()) {
                                            if (isAdded()) {
                                                launchPackage(data);
                                            }
                                        }
                                    } else {
                                        final int size = (int) DisplayUtils.dpToPxFloat(dragIcon.getContext(), 32.0f);
                                        // The icon is centered on the delete button. Example:
                                        // button from 400 to 560 with a 120px icon gives 420.
                                        int expectedX = deleteRect.left + deleteRect.right - dragIcon.getWidth();
                                        expectedX /= 2;
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                                                getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                                            expectedX = expectedX - getResources().getDisplayMetrics().widthPixels + dragIcon.getWidth();
                                        }

                                        int expectedY = deleteRect.top - (dragIcon.getHeight() / 2) - ViewUtils.getWindowOffsetY(getActivity())
                                                - (int) DisplayUtils.dpToPxFloat(getActivity(), 2.0f);
                                        // Shrinks the icon to 32dp: at density 3 a 120px icon gets
                                        // scale 96/120 = 0.8.
                                        final float scale = (size + 0.0f) / dragIcon.getWidth();
                                        dragIcon.animate().translationX(expectedX)
                                                .translationY(expectedY)
                                                .scaleX(scale)
                                                .scaleY(scale)
                                                .rotation(360)
                                                .setDuration(300L);
                                        // The uninstall starts 350 ms later, after the 300 ms
                                        // flight, and only while attached.
                                        if (data != null && data.canDeleted()) {
                                            dragIcon.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (isAdded()) {
                                                        launchPackage(data);
                                                    }
                                                }
                                            }, 300 + 50L);
                                        }
                                    }
                                }

                                // Hides the dragged item's own view while the copy flies. Any
                                // throwable here, including one from dragAnimationData having been
                                // cleared by a failed step check, is caught and visibility is
                                // restored 500 ms later.
                                try {
                                    dragAnimationData.setItemViewVisble(homeAdapter, false);
                                    dragAnimationData.notifyDataSetChanged(homeAdapter);
                                } catch (Throwable t) {
                                    recyclerView.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            homeAdapter.setDataVisible(true);
                                        }
                                    }, 500L);
                                }
                            }
                        }
                        break;
                    case 2:
                        // The shortcut is created on every drop onto the clone zone, before any
                        // animation.
                        ViewUtils.createShortcut(getActivity(), data.getPackageName(), DAApp.getInstance().getMdServerFlag());
                        if (dragging) {
                            if (viewHolder instanceof ListItemViewHolder) {
                                ((ListItemViewHolder) viewHolder).iconView.setHighlightDrawable(null);
                                final ListItemViewHolder holder = (ListItemViewHolder) viewHolder;
                                if (dragAnimationData != null) {
                                    resetDragIcon();
                                    prepareDragIcon(holder);
                                    dragAnimationData.setItemViewVisble(
                                            homeAdapter, false);
                                    if (holder.adapter != null) {
                                        holder.adapter.notifyDataSetChanged();
                                    }
                                    // Only from step 1 the copy shrinks to 0.2 and flies to the
                                    // clone button center over 300 ms, and the drag is finished
                                    // 350 ms later; the step returns to 0.
                                    if (checkAnimationStep(1, 0)) {
                                        final Rect cloneRect = new Rect();
                                        if (!AppHelper.isVariant2()) {
                                            getScreenRect(cloneButton, cloneRect);
                                        }
                                        int expectedX = cloneRect.left + cloneRect.right - dragIcon.getWidth();
                                        expectedX /= 2;
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                                                && getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                                            expectedX = expectedX - getResources().getDisplayMetrics().widthPixels + dragIcon.getWidth();
                                        }
                                        ViewPropertyAnimator animator = dragIcon.animate().scaleX(0.2f).scaleY(0.2f)
                                                .translationX(expectedX);
                                        animator.translationY(((cloneRect.top + cloneRect.bottom) - dragIcon
                                                        .getHeight()) / 2
                                                        - ViewUtils.getWindowOffsetY(getActivity()))
                                                .setDuration(300L);
                                        dragIcon.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                finishDrag(true);
                                            }
                                        }, 350L);
                                    }
                                }
                            }
                        }
                        break;
                    // Any other zone state, or no data for the position, ends the drag without
                    // action.
                    default:
                        finishDrag(false);
                        break;
                }
            } else {
                finishDrag(false);
            }
            // A drop handled while the finger was still down is finished here as well.
            if (!dragging) {
                finishDrag(false);
            }
            // The order is saved and item data shown again after 500 ms on every path of this
            // branch.
            AppUtils.Home.saveOrder(packageList);
            recyclerView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    homeAdapter.setDataVisible(true);
                }
            }, 500L);
        }
    }

    /**
     * Clears a committed drop, refreshing the adapter only when asked, then always hides the zones
     * and resets the floating icon.
     */
    private void finishDrag(boolean alsoResetHolder) {
        if (dragAnimationData != null) {
            if (alsoResetHolder) {
                homeAdapter.refreshIfVisible();
            }
            dragAnimationData = null;
        }
        hideDropZones();
        resetDragIcon();
    }

    /**
     * Returns the floating icon to its minimum size with no image, background, offsets, rotation
     * or scaling, and hides it.
     */
    private void resetDragIcon() {
        final ViewGroup.LayoutParams lp = dragIcon.getLayoutParams();
        lp.width = lp.height = DisplayUtils.getDimensionPixelSize(getActivity(),
                R.dimen.drag_icon_min_size);
        dragIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        dragIcon.setImageDrawable(null);
        dragIcon.setBackgroundResource(0);
        dragIcon.setX(0);
        dragIcon.setY(0);
        dragIcon.setTranslationX(0);
        dragIcon.setTranslationY(0);
        dragIcon.setRotation(0);
        dragIcon.setScaleX(1);
        dragIcon.setScaleY(1);
        dragIcon.setAlpha(1.0f);
        // Both pivots use half the width.
        dragIcon.setPivotX(dragIcon.getWidth() >> 1);
        dragIcon.setPivotY(dragIcon.getWidth() >> 1);
        dragIcon.setVisibility(View.INVISIBLE);
    }

    /**
     * Only from step 0 (moving to 1) the floating copy takes the icon's size and drawable and is
     * placed at the original position plus the drag offset, exactly where the icon was released.
     */
    private void prepareDragIcon(final ListItemViewHolder viewHolder) {
        if (checkAnimationStep(0, 1)) {
            final ViewGroup.LayoutParams lp = dragIcon.getLayoutParams();
            lp.width = viewHolder.iconView.getWidth();
            lp.height = viewHolder.iconView.getHeight();
            dragIcon.setLayoutParams(lp);
            dragIcon.setNormalPadding();
            dragIcon.setBackgroundResource(R.drawable.shape_dropzone);
            dragIcon.setImageDrawable(viewHolder.iconView.getDrawable());
            dragIcon
                    .setX(dragAnimationData.originImageRect.left + dragAnimationData.dx);
            dragIcon.setY(dragAnimationData.originImageRect.top + dragAnimationData.dy
                    - ViewUtils.getWindowOffsetY(getActivity()));
            dragIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Step machine for the drop animation. A matching step cancels the icon's running animation,
     * stores the new step and returns true. A mismatch abandons the animation: the adapter is
     * notified, the drop cleared and the zones hidden. Without a committed drop it returns false.
     */
    private boolean checkAnimationStep(int expectedStep, int newStep) {
        if (dragAnimationData != null) {

            if (dragAnimationData.animationStep == expectedStep) {
                dragIcon.animate().cancel();
                dragAnimationData.animationStep = newStep;
                return true;
            } else {

                dragAnimationData.notifyDataSetChanged(homeAdapter);
                dragAnimationData = null;
                hideDropZones();
            }
        }
        return false;
    }

    /**
     * Delegates to removePackage.
     */
    protected final void launchPackage(PackageData data) {
        removePackage(data);
    }

    /**
     * Uninstalls a real clone from the space. Placeholders, null data and empty package names are
     * ignored; a positive result from uninstall counts as success.
     */
    private void removePackage(PackageData data) {
        if (data != null) {
            final PackageInfo packageInfo = data.packageInfo;
            if (!(packageInfo instanceof EmptyPackageInfo)) {
                final String packageName = data.getPackageName();
                if (!TextUtils.isEmpty(packageName)) {
                    if (AppInstallManager.getInstance().uninstall(packageName, DAApp.getInstance().getMdServerFlag()) > 0) {
                        data.setPendingDelete(true);
                        // From step 2 the icon spins, shrinks to nothing at the delete button over
                        // 300 ms and the drag is finished after it.
                        if (checkAnimationStep(2, 0)) {
                            final Rect deleteRect = new Rect();
                            getScreenRect(removeButton, deleteRect);
                            int expectedX = (deleteRect.left + deleteRect.right - dragIcon.getWidth()) / 2;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                                    && getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                                expectedX = expectedX - getResources().getDisplayMetrics().widthPixels + dragIcon.getWidth();
                            }
                            ViewPropertyAnimator animator = dragIcon.animate().scaleX(0.0f).scaleY(0.0f).rotation(360.0f)
                                    .translationX(expectedX);
                            animator.translationY((deleteRect.top + deleteRect.bottom - dragIcon.getHeight()) / 2
                                    - ViewUtils.getWindowOffsetY(getActivity()))
                                    .setInterpolator(animInterpolator).setDuration(300L);
                            dragIcon.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finishDrag(true);
                                }
                            }, 300L);
                        }
                        if (packageInfo != null) {
                            final CharSequence label = ViewUtils.getAppLabel(packageInfo);
                            Analytics.trackUninstall(packageInfo.packageName,
                                    TextUtils.isEmpty(label) ? "" : label.toString(), packageInfo.versionName);
                            ShortcutHelper.removeAppShortcut(getActivity(), packageInfo);
                        }
                        // The package leaves the launched set, which is written back only when it
                        // was non-empty.
                        final Set<String> launchedSet = ConfigPreferences.getInstance().getStringSet("launched_package_set");
                        if (launchedSet != null && launchedSet.size() > 0) {
                            launchedSet.remove(data.getPackageName());
                            ConfigPreferences.getInstance().putStringSet("launched_package_set", launchedSet);
                        }
                    } else {
                        // A failed uninstall ends the drag with a refresh and a toast.
                        finishDrag(true);
                        Toast.makeText(getActivity(), R.string.remove_clone_failed, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Dispatches a grid tap by entry kind: card ad, gift box, browser, recommendation or an
     * installed clone. Taps are ignored while detached or, on Android 6 and later, while
     * permissions are missing.
     */
    @Override
    public final void onItemClick(RecyclerView.Adapter adapter, int position, View view) {
        if (getActivity() == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                !PermissionUtils.hasPermissions(getActivity(), PermissionUtils.allPermissions)) {
            return;
        }

        clickedData = homeAdapter.getPackageData(position);
        if (clickedData != null) {
            if (clickedData.packageInfo instanceof EmptyPackageInfo) {
                // The card tap is forwarded as a click on the item view itself.
                if (clickedData.packageInfo instanceof EmptyPackageInfo.NativeADCardPackageInfo) {
                    final NativeAd nativeAd = ((EmptyPackageInfo.NativeADCardPackageInfo) clickedData.packageInfo).getNativeAd();
                    if (nativeAd != null) {
                        view.performClick();
                    }
                } else if (clickedData.packageInfo instanceof EmptyPackageInfo.GiftBoxPackageInfo) {
                    // The MemoryCache flag blocks a second gift-box launch while one is already
                    // marked as started.
                    Object o = MemoryCache.getInstance().get("is_activity_launched");
                    if (o != null && (Boolean) o) {
                        return;
                    }
                    MemoryCache.getInstance().put("is_activity_launched", Boolean.TRUE);
                    if (giftBoxAd != null) {
                        // set rootview Color
                        rootView.setBackgroundColor(getResources().getColor(R.color.background_color_for_snapshot));
                        // The root is captured against the snapshot background color, and the main
                        // color is restored right after.
                        Bitmap bitmap = ViewUtils.captureView(rootView, true);
                        rootView.setBackgroundColor(getResources().getColor(R.color.main_color));
                        if (bitmap != null) {
                            final int statusBarHeight = ViewUtils.getStatusBarHeight(getActivity());
                            if (statusBarHeight != 0) {
                                bitmap = Bitmap.createBitmap(bitmap, 0, statusBarHeight, bitmap.getWidth(),
                                        bitmap.getHeight() - statusBarHeight);
                            }
                        }
                        // The blurred capture becomes the backdrop of the ad card page; the ad
                        // travels through MemoryCache and the load gate reopens so a new gift box
                        // can load.
                        final Bitmap blurBitmap = ViewUtils.blur(bitmap);
                        if (blurBitmap != null) {
                            Analytics.trackGiftClick(giftBoxAd);
                            MemoryCache.getInstance().put("EXTRA_CARD_AD", giftBoxAd);
                            AdCardDisplayActivity.start(getActivity(), blurBitmap);
                            adLoadAllowed = true;
                        }
                    }
                } else if (clickedData.packageInfo instanceof EmptyPackageInfo.BrowserPackageInfo) {
                    // Clears the browser's installed-but-not-opened marker before opening it.
                    OfferAppsStore.getInstance();
                    OfferAppsStore.removeInstalledNotOpened(clickedData.getPackageName());
                    homeAdapter.refreshIfVisible();
                    openBrowser("byHome");
                }
            } else if (clickedData.hasRecommend()) {
                // A recommendation tap is tracked and the offer cleared from the entry.
                Analytics.trackRecommendClick(clickedData.getOffer());
                clickedData.setOffer(null);
            } else {
                // An entry without install info is ignored.
                final AppInstallInfo installInfo = clickedData.getAppInstallInfo();
                if (installInfo == null) {
                    return;
                }

                // A paused incognito install (type 5, status 100) of a package present on the
                // device and not yet cloned resumes instead of launching, unless its install task
                // is already running. A parseable cached APK reopens the install guide; otherwise
                // a new installer starts.
                boolean resumeFromPaused = installInfo.getInstallType() == 5
                        && installInfo.getInstallStatus() == 100
                        && DisplayUtils.isPackageInstalled(getActivity(), clickedData.getPackageName());
                ServiceLocator.getPackageService(getActivity());
                final boolean alreadyInstalled = PackageClient
                        .getInstance(getActivity()).isCloned(clickedData.getPackageName());
                if (resumeFromPaused && !alreadyInstalled) {
                    if (!IncognitoInstaller.tasks.containsKey(clickedData.getPackageName())) {
                        if (getActivity().getPackageManager().getPackageArchiveInfo(
                                IncognitoInstallGuideActivity.getApkCacheFile(clickedData.getPackageName()).getAbsolutePath(), 0) != null) {
                            IncognitoInstallGuideActivity.startInstallGuide(getActivity(), clickedData.getPackageName(), 0, true);
                        } else {
                            CharSequence packageLabel = clickedData.getLabel(getActivity().getPackageManager());
                            IncognitoInstaller.create(
                                    getActivity(),
                                    clickedData.getPackageName(),
                                    packageLabel.toString(),
                                    3,
                                    1
                            ).start(0L);
                        }
                    }
                    return;
                }

                // Apps listed in the browser guide set show the guide first; the app is kept in
                // pendingBrowserData and launched from onActivityResult.
                if (getResources().getBoolean(R.bool.prompt_show_browser_guide)) {
                    final String browserPkgName = clickedData.getPackageName();
                    final Set<String> appSet = ConfigPreferences.getInstance().getStringSet("dual_app_browser_guide_set");
                    final boolean inGuideSet = appSet != null && appSet.contains(browserPkgName);
                    if (inGuideSet) {
                        pendingBrowserData = clickedData;
                        BrowserGuideActivity.launch(getActivity(), pendingBrowserData.getPackageName(), "byThirdBrowserApp");
                        return;
                    }
                }

                launchInstalledApp(clickedData);
            }
        }
    }

    /**
     * Launches a clone in the space: clears its offer markers, refreshes the grid, starts the app
     * through MiddlewareActivity and shows the pending dialog with its label.
     */
    private void launchInstalledApp(PackageData data) {
        // On one manufacturer, matched by Build.MANUFACTURER, a per-package count is reset before
        // launching.
        if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
            ResourceClient.getInstance(getActivity()).resetCount(data.getPackageName());
        }
        OfferAppsStore.getInstance();
        OfferAppsStore.removeInstalledNotOpened(data.getPackageName());
        OfferAppsStore.getInstance();
        OfferAppsStore.removeOfferApp(data.getPackageName());
        homeAdapter.refreshIfVisible();
        MiddlewareActivity.launchPackage(getActivity(), DAApp.getInstance().getMdServerFlag(), data.getPackageName(), "home");
        CharSequence pkgLabel = ViewUtils.getAppLabel(data.getPackageInfo());
        if (pkgLabel != null) {
            launchHelper.show(pkgLabel.toString());
        }
    }

    /**
     * Re-registers the preference listener 2 s after onKeyChanged; removed in onDestroyView and
     * before each new post.
     */
    private Runnable registerRunnable = new Runnable() {
        @Override
        public void run() {
            ConfigPreferences.getInstance().registerListener(HomeFragment.this);
        }
    };
    /**
     * Task-finished and activity-resumed broadcasts both reload packages, from the second launch
     * on.
     */
    private BroadcastReceiver taskFinishedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, Intent i) {
            refreshLoaderIfNeeded();
        }
    };

    /**
     * Armed by the first load with no real package; consumed by checkNoAppsPrompt once resumed.
     */
    private boolean pendingNoAppsCheck = false;

    /**
     * Opens the permission request page unless the system permission screen or the guide page is
     * already on top.
     */
    private Runnable permissionRunnable = new Runnable() {
        @Override
        public void run() {
            final String activityClassName = ViewUtils.getTopActivityName();
            if (!TextUtils.equals("com.android.packageinstaller.permission.ui.GrantPermissionsActivity", activityClassName) &&
                    !TextUtils.equals("com.zenralix.parallel.ui.permission.SystemSetPermissionGuideActivity", activityClassName)) {
                Intent intent = new Intent(getContext(), PermissionRequestActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * Shows the loaded offer after the first launch while resumed. If an interstitial was planned,
     * it is marked shown and cancelled so the offer replaces it.
     */
    @Override
    public final void onOfferReady(final Offer offer) {
        if (!isAdded() || !resumed) {
            return;
        }
        final int launchCount = ConfigPreferences.getInstance().getInt("homepage_launch_count");

        if (offer != null && launchCount > 1) {
            if (showSplash) {
                (new InterstitialPlacement2(DAApp.getInstance())).markShown();
                showSplash = false;
            }
            hasOffer = AdLoadCache.showOffer(getActivity(), offer, 0);
        }
    }

    /**
     * Whether the last offer was shown; a shown offer keeps the browser guide from appearing on
     * load completion.
     */
    boolean hasOffer = false;

    /**
     * Shows the offer anyway when offers are enabled, after the first launch, and unless the
     * intent asked to show the home page.
     */
    @Override
    public final void onOfferSkipped(final Offer offer) {
        if (!isAdded() || !resumed) {
            return;
        }

        final Intent currentIntent = getActivity().getIntent();
        final String currentAction = currentIntent == null ? "" : currentIntent.getAction();
        final int launchCount = ConfigPreferences.getInstance().getInt("homepage_launch_count");

        if (OfferManager.getInstance().isEnabled() &&
                launchCount > 1 &&
                !TextUtils.equals(currentAction, "com.zenralix.paralel.intl.ACTION_SHOW_HOME_PAGE")) {
            hasOffer = AdLoadCache.showOffer(getActivity(), offer, 0);
        }
    }

    /**
     * ItemTouchHelper callback for the grid: long-press dragging in four directions, no swipes,
     * and drop behavior routed to the fragment's drag methods.
     */
    final class DragCallback extends ItemTouchHelper.Callback {
        /**
         * Updated on each out-of-bounds scroll callback and reset when the drag goes idle.
         */
        private int scrollOffset;
        private AppListAdapter adapter = null;

        DragCallback(AppListAdapter adapter) {
            super();
            this.adapter = adapter;
        }

        @Override
        public final boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public final boolean isItemViewSwipeEnabled() {
            return false;
        }

        /**
         * Always returns 0, so ItemTouchHelper never auto-scrolls the grid when a dragged item
         * leaves its bounds.
         */
        @Override
        public final int interpolateOutOfBoundsScroll(RecyclerView recyclerView, int viewSize, int viewSizeOutOfBounds,
                                                      int totalSize, long msSinceStartScroll) {
            int direction = (int) Math.signum(viewSizeOutOfBounds);
            int step = scrollOffset % totalSize >= viewSize / 2
                    ? (totalSize - scrollOffset % totalSize) * direction : direction * 3;
            scrollOffset = Math.abs(step) + scrollOffset;
            return 0;
        }

        @Override
        public final void onSelectedChanged(RecyclerView.ViewHolder holder, int actionState) {
            // A drag start informs the fragment before the holder; idle resets the scroll offset.
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                onDragStarted(holder);
                if (holder instanceof DraggableHolder) {
                    ((DraggableHolder) holder).onDragStart();
                }
            } else if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                scrollOffset = 0;
            }
            super.onSelectedChanged(holder, actionState);
        }

        /**
         * clearView runs once the released item has settled, so onDragEnded sees the final drop
         * state.
         */
        @Override
        public final void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
            super.clearView(recyclerView, holder);
            if (holder instanceof DraggableHolder) {
                ((DraggableHolder) holder).onDragEnd();
            }
            onDragEnded(holder);
        }

        /**
         * 15 combines ItemTouchHelper's UP, DOWN, LEFT and RIGHT flags; entries that are missing
         * or cannot be reordered get no movement at all.
         */
        @Override
        public final int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
            int adapterPosition = holder.getAdapterPosition();
            PackageData data = adapter.getPackageData(adapterPosition);
            return data == null ? makeMovementFlags(0, 0)
                    : !data.canReorder() ? makeMovementFlags(0, 0) : makeMovementFlags(15, 0);
        }

        @Override
        public final boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder holder,
                                    RecyclerView.ViewHolder target) {
            int fromPosition = holder.getAdapterPosition();
            int toPosition = target.getAdapterPosition();
            PackageData fromData = adapter.getPackageData(fromPosition);
            PackageData toData = adapter.getPackageData(toPosition);
            if (fromData == null || toData == null || !fromData.canReorder() || !toData.canReorder()) {
                return false;
            }
            // No reordering while the icon is over a drop zone, so a drop does not also move
            // items.
            if (dropZoneState == 2 || dropZoneState == 1) {
                return false;
            }
            BaseItemAdapter baseAdapter = adapter;
            // Removes and reinserts the item in the adapter; when insertion at the target fails it
            // goes back to its old position and no move is reported.
            Object item = baseAdapter.removeItemAt(fromPosition);
            boolean moved;
            if (item != null) {
                // Put the item back at its old position if it cannot be inserted at the target.
                if (baseAdapter.addItem(toPosition, item)) {
                    moved = true;
                } else {
                    baseAdapter.addItem(fromPosition, item);
                    moved = false;
                }
            } else {
                moved = false;
            }
            if (moved) {
                baseAdapter.notifyItemMoved(fromPosition, toPosition);
                return true;
            }
            return false;
        }

        /**
         * The default draw, which moves the item with the finger, is skipped whenever onDragMoved
         * takes over.
         */
        @Override
        public final void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder holder,
                                      float dX, float dY, int actionState, boolean isCurrentlyActive) {
            if (actionState != ItemTouchHelper.ACTION_STATE_DRAG
                    || !onDragMoved(holder, holder.getAdapterPosition(), dX, dY, isCurrentlyActive)) {
                super.onChildDraw(canvas, recyclerView, holder, dX, dY, actionState, isCurrentlyActive);
            }
        }

        /**
         * The highlight is drawn over the default drawing.
         */
        @Override
        public final void onChildDrawOver(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder holder,
                                          float dX, float dY, int actionState, boolean isCurrentlyActive) {
            super.onChildDrawOver(canvas, recyclerView, holder, dX, dY, actionState, isCurrentlyActive);
            drawDragOver(canvas, holder, dX, dY, isCurrentlyActive);
        }

        @Override
        public final void onSwiped(RecyclerView.ViewHolder holder, int direction) {
        }

        /**
         * Over a drop zone no swap target is offered.
         */
        @Override
        public final RecyclerView.ViewHolder chooseDropTarget(RecyclerView.ViewHolder selected,
                                                              List<RecyclerView.ViewHolder> dropTargets, int curX, int curY) {
            return dropZoneState != 2 && dropZoneState != 1
                    ? super.chooseDropTarget(selected, dropTargets, curX, curY) : null;
        }
    }

    /**
     * Callbacks for loader 10003, which feeds download state by id into the adapter.
     */
    private class DownloadLoaderCallbacks implements LoaderManager.LoaderCallbacks<Map<Long, DownloadInfo>> {

        private Context context;

        public DownloadLoaderCallbacks(Context context) {
            this.context = context;
        }

        @Override
        public Loader<Map<Long, DownloadInfo>> onCreateLoader(int id, Bundle bundle) {
            return new DownloadStatusLoader(context);
        }

        @Override
        public void onLoadFinished(Loader<Map<Long, DownloadInfo>> loader, Map<Long, DownloadInfo> infoMap) {
            homeAdapter.setDownloadInfos(infoMap);
        }

        @Override
        public void onLoaderReset(Loader<Map<Long, DownloadInfo>> loader) {
            // A reset clears the download state held by the adapter.
            homeAdapter.setDownloadInfos((Map) null);
        }
    }

    Toolbar toolbar;
    /**
     * Set when the close-dialogs receiver is registered, so unregistering is attempted only after
     * that.
     */
    boolean systemDialogRegistered;
    SystemDialogHelper systemDialogHelper;
    /**
     * On ACTION_CLOSE_SYSTEM_DIALOGS the hint is dismissed and the receiver unregistered while a
     * hint is showing.
     */
    BroadcastReceiver systemDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                if (systemDialogHelper != null) {
                    systemDialogHelper.dismiss();
                    unregisterSystemDialogReceiver();
                    systemDialogHelper = null;
                }
            }
        }
    };
    /**
     * Set on the first pause; scheduleAdRefresh uses it on a first launch.
     */
    boolean pausedOnce;
    /**
     * False until the first load completes; captureHomeSnapshot and the first-load branch of
     * onPackagesLoaded depend on it.
     */
    private boolean firstDataLoaded;
    /**
     * Set in onResume and cleared in onPause; ad, offer, prompt and guide work runs only while
     * true.
     */
    boolean resumed;
    /**
     * True from view creation until the first load ends the loading state.
     */
    boolean firstLayout = false;
    /**
     * Once set, onResume frees the root's drawing cache.
     */
    private boolean snapshotTaken;
    /**
     * Cleared when the reveal delay runs and by onFabRevealed.
     */
    private boolean fabRevealPending = false;
    ProgressBar progressBar;


    /**
     * Instance reached by refreshOnReceive; set in onCreate and cleared in onDestroy.
     */
    private static HomeFragment current;

    /**
     * Package-level helpers let other classes act on a given fragment instance.
     */
    static void setProgressVisible(HomeFragment home, boolean visible) {
        home.progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    static void openFollowPage(HomeFragment home) {
        home.followFacebookPage();
    }

    /**
     * Refreshes the home screen that is showing, if any.
     */
    static void refreshOnReceive() {
        if (current != null) {
            current.refresh();
        }
    }

    /**
     * Reloads packages after the first launch; the package name is not consulted.
     */
    static void onTaskFinished(HomeFragment home, String packageName) {
        home.refreshLoaderIfNeeded();
    }

    /**
     * The offer app the user opened in the space is told about with its description.
     */
    static void onActivityResumed(HomeFragment home, String description, String packageName) {
        // Uses the application context, so the toast does not need the fragment to be attached.
        Toast.makeText(DAApp.getInstance(), description, Toast.LENGTH_LONG).show();
    }

    /**
     * Allows a new reveal to be scheduled.
     */
    static void onFabRevealed(HomeFragment home) {
        home.fabRevealPending = false;
    }

    /**
     * Dismisses and clears the cached popup so the next open rebuilds it.
     */
    static void onMenuDismissed(HomeFragment home) {
        if (home.menuPopup != null) {
            home.menuPopup.dismiss();
            home.menuPopup = null;
        }
    }

    /**
     * The confirmed package is recorded for installing into the space, as the prompt page does.
     */
    static void addPackage(HomeFragment home, PackageData data) {
        JSONObject extras = Analytics.buildInstallExtras(data.getPackageInfo(), "fromHomePage", "");
        // Writing last_added_package reaches onKeyChanged while the listener is registered, which
        // marks the package for its hint after the next load.
        ConfigPreferences.getInstance().putString("last_added_package", data.getPackageName());
        AppInstallManager.getInstance().addInstallRecord(DAApp.getInstance().getMdServerFlag(), data.getPackageName(), extras);
        // Item data hidden at drag start is shown again.
        home.homeAdapter.setDataVisible(true);
    }

    /**
     * Restores item data after the dialog closes.
     */
    static void onDialogDismissed(HomeFragment home) {
        home.homeAdapter.setDataVisible(true);
    }

    /**
     * The packages still installed on the device.
     */
    static List<PackageInfo> filterInstalled(List<PackageInfo> packages) {
        // Returns a new list of the entries still installed on the device, skipping null entries;
        // a null input gives an empty list.
        List<PackageInfo> installed = new ArrayList<>();
        if (packages != null) {
            for (PackageInfo info : packages) {
                if (info != null && DisplayUtils.isPackageInstalled(DAApp.getInstance(), info.packageName)) {
                    installed.add(info);
                }
            }
        }
        return installed;
    }
}
