/*
 * Shows a dimmed full-screen overlay in which a card scales out of the rectangle passed at launch
 * and holds either an operating message or one native ad, with a row of four shortcut items for
 * the given package beneath it. launch passes the message, package name and bounds. onCreate
 * builds the layout for the current orientation and places the content fragment. On the first
 * pre-draw it runs the opening scale, fills the shortcut list, and only then wires the close taps.
 * With no message an ad is requested, and its result swaps in an ad fragment or falls back to a
 * stored message while the card animates to its new height. Back, the close button and overlay
 * taps play the reverse animation first; home, recents, item taps and fragment actions close at
 * once, each telling the in-app floating icon to show or hide by local broadcast.
 */
package com.zenralix.parallel.ui.operatingcenter;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zenralix.parallel.AnimationInterpolator;
import com.zenralix.parallel.Analytics;
import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.PackageClient;
import com.zenralix.parallel.R;
import com.zenralix.parallel.SimpleAnimatorListener;
import com.zenralix.parallel.ads.AdError2;
import com.zenralix.parallel.ads.AdLoadCallback;
import com.zenralix.parallel.ads.formats.NativeAd;
import com.zenralix.parallel.ads.placement.LoadRequest;
import com.zenralix.parallel.ads.placement.PlacementLoader;
import com.zenralix.parallel.ads.placement.PlacementManager;
import com.zenralix.parallel.ipc.LocalBroadcastClient;
import com.zenralix.parallel.model.SettingsItem;
import com.zenralix.parallel.ui.CloneAndIncognitoInstallActivity;
import com.zenralix.parallel.ui.HomeActivity;
import com.zenralix.parallel.ui.ads.inapp.InAppAdFragment;
import com.zenralix.parallel.ui.ads.inapp.InAppAdIconWindow;
import com.zenralix.parallel.ui.browser.BrowserActivity;
import com.zenralix.parallel.ui.cleaner.CleanAssistantActivity;
import com.zenralix.parallel.ui.share.ShareActivity;
import com.zenralix.parallel.utility.BaseItemAdapter;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.DisplayUtils;
import com.zenralix.parallel.utility.MemoryCache;
import com.zenralix.parallel.utility.ViewAnimatorHelper;
import com.zenralix.parallel.utility.ViewFilter;
import com.zenralix.parallel.utility.ViewUtils;
import com.zenralix.parallel.widgets.OnListItemClickListener;
import com.zenralix.parallel.widgets.ReboundInterpolator;
import com.zenralix.parallel.widgets.circularreveal.widget.RevealFrameLayout;
import com.zenralix.parallel.widgets.drawable.RoundedImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OperatingContentDetailsActivity extends ScaleAnimationActivity
    implements View.OnClickListener, OperatingCallback, OnListItemClickListener {
  /**
   * Closes at once, leaving the floating icon hidden, when the system closes dialogs because of
   * the home key or recent apps; any other reason is ignored.
   */
  private final BroadcastReceiver closeDialogsReceiver = new BroadcastReceiver() {
    @Override
    public final void onReceive(final Context context, final Intent intent) {
      if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
        String reason = intent.getStringExtra("reason");  //$NON-NLS-1$
        if ("homekey".equals(reason)) {  //$NON-NLS-1$
          trackClose("byHome");
          closeActivity(false);
        } else if ("recentapps".equals(reason)) {  //$NON-NLS-1$
          trackClose("byRecents");
          closeActivity(false);
        }
      }
    }
  };

  /**
   * Height animation started after the card content is swapped; it is cancelled on a configuration
   * change and in onDestroy.
   */
  ValueAnimator sizeAnimator;
  /**
   * Holds what startScaleAnimation returns for both the opening and the closing scale, and is set
   * back to null when either finishes, so onDestroy cancels only one still in flight.
   */
  Animator closeAnimator;

  /**
   * Current Configuration orientation, updated in onConfigurationChanged and used to pick the
   * layout, the list direction and the card width.
   */
  int orientation;
  RevealFrameLayout revealLayout;
  CardView card;

  /**
   * Bitmap handed to every opening and closing scale animation.
   */
  Bitmap floatIconBitmap;
  /**
   * Screen rectangle the card scales out of and back into; it comes from the launch intent and may
   * be replaced from OperatingReadStore after a rotation.
   */
  Rect sourceBounds;

  ViewGroup overlay;
  ImageView floatIcon;
  ImageButton closeButton;

  RecyclerView recyclerView;
  OperatingItemAdapter adapter;

  private int statusBarHeight;
  private DisplayMetrics displayMetrics;
  /**
   * Width given to content fragments, as returned by applyLayoutWidth for the current orientation.
   */
  private int contentWidth;
  /**
   * True only once the items are populated and the taps are wired. animateClose checks and clears
   * it so a closing animation starts only once, and the closing runnables set it again.
   */
  boolean contentShown = false;

  /**
   * Message to show. Null means the ad path, though showFragment and showOperatingMessage may fill
   * it from OperatingReadStore.
   */
  OperatingMessage operatingMessage;
  private NativeAd nativeAd;
  private PlacementLoader placementLoader;
  private LoadRequest.Builder adRequest;
  /**
   * Set while a placement request is in flight so loadAd does not start a second one; both ad
   * callbacks clear it.
   */
  private boolean adLoading = false;

  String packageName;
  /**
   * Set in onCreate; elapsedSeconds measures close events from this time.
   */
  private long startTime;
  private Fragment currentFragment;
  /**
   * Set once the orientation differs from the one at creation; it tells animateClose to re-read
   * the target bounds.
   */
  private boolean orientationChanged = false;

  /**
   * The message may be null. NEW_TASK allows starting from a context that is not an Activity, and
   * NO_ANIMATION together with the zero pending transitions leaves only the custom scale on
   * screen.
   */
  public static void launch(Context context, OperatingMessage message, String packageName,
      Rect bounds) {
    Intent intent = new Intent(context, OperatingContentDetailsActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    intent.putExtra("EXTRA_OPERATING_CONTENT", message);
    intent.putExtra("EXTRA_SOURCE_BOUNDS", bounds);
    intent.putExtra("EXTRA_PACKAGE_NAME", packageName);
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    overridePendingTransition(0, 0);
    IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    // Registered before the intent checks below, so every path through onCreate leaves the
    // receiver registered for onDestroy to unregister.
    registerReceiver(closeDialogsReceiver, intentFilter);

    Intent intent = getIntent();
    if (intent == null) {
      finish();
      return;
    }
    operatingMessage = intent.getParcelableExtra("EXTRA_OPERATING_CONTENT");
    packageName = intent.getStringExtra("EXTRA_PACKAGE_NAME");
    sourceBounds = intent.getParcelableExtra("EXTRA_SOURCE_BOUNDS");

    // Package name and bounds are required; a missing message is allowed and selects the ad path.
    if (TextUtils.isEmpty(packageName) || sourceBounds == null) {
      finish();
      return;
    }

    // Bitmap handed to the scale animations; onCreate creates it before any of them can start.
    floatIconBitmap = InAppAdIconWindow.createFloatIcon();
    startTime = System.currentTimeMillis();
    Resources resources = getResources();
    displayMetrics = resources.getDisplayMetrics();
    orientation = resources.getConfiguration().orientation;
    // Must come before showFragment, because applyLayoutWidth changes the LayoutParams of the
    // views found here.
    initViews(orientation);

    // With a saved state the FragmentManager has already restored the content fragment, so
    // showFragment only looks it up by tag instead of adding a new one.
    final boolean restored = savedInstanceState != null;
    showFragment(restored, false);

    trackImpression();

    // Deferred to the first pre-draw so revealLayout has its measured width and height, which
    // populateAdapter uses to size the items.
    ViewUtils.runOnPreDraw(revealLayout, new Runnable() {

      @Override
      public void run() {
        // Fresh start: scale the card out of sourceBounds, then animate the items in. Taps are
        // wired only in the last item's end action, so a close cannot begin while the opening is
        // still running.
        if (!restored) {
          setFloatIconVisible(false);

          closeAnimator =
              startScaleAnimation(overlay, revealLayout, card, closeButton, sourceBounds, false,
                  floatIconBitmap, new Runnable() {
                    @Override
                    public void run() {
                      closeAnimator = null;
                      // 0: items animate in
                      populateAdapter(orientation, revealLayout.getWidth(), revealLayout.getHeight(),
                          0, new Runnable() {
                            @Override
                            public void run() {
                              closeButton.setVisibility(View.VISIBLE);
                              closeButton.setOnClickListener(
                                  OperatingContentDetailsActivity.this);
                              overlay.setOnClickListener(OperatingContentDetailsActivity.this);
                              contentShown = true;
                              // The ad is requested only after the opening finishes, so its result
                              // resizes a card that is already in place.
                              if (operatingMessage == null) {
                                loadAd();
                              }
                            }
                          });
                    }
                  });
        } else {
          // Restored: skip both animations, set the overlay color directly and show the items in
          // their final state.
          setFloatIconVisible(false);
          overlay.setBackgroundColor(getResources().getColor(R.color.op_overlay));
          // 1: items shown without animation
          populateAdapter(orientation, revealLayout.getWidth(), revealLayout.getHeight(),
              1, null);
          closeButton.setVisibility(View.VISIBLE);
          closeButton.setOnClickListener(OperatingContentDetailsActivity.this);
          overlay.setOnClickListener(OperatingContentDetailsActivity.this);
          contentShown = true;
          if (operatingMessage == null) {
            loadAd();
          }
        }
      }
    });
    revealLayout.setVisibility(View.VISIBLE);
  }

  /**
   * Inflates the landscape or portrait layout and re-finds every view, so it also serves after a
   * rotation and replaces all view fields. The status bar height becomes top padding so the
   * overlay content starts below the status bar. The large icon is hidden when a message is
   * already set or the network is down, since loadAd makes no request without network.
   */
  private void initViews(int orientation) {
    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      setContentView(R.layout.activity_operating_content_details_landscape);
    } else {
      setContentView(R.layout.activity_operating_content_details_portrait);
    }

    recyclerView = (RecyclerView) findViewById(R.id.list_operating_items);
    statusBarHeight = ViewUtils.getStatusBarHeight(this);
    overlay = (ViewGroup) findViewById(R.id.dimBackground);
    overlay.setPadding(0, statusBarHeight, 0, 0);
    revealLayout = (RevealFrameLayout) findViewById(R.id.reveal_layout);
    card = (CardView) findViewById(R.id.operating_content_card);
    floatIcon = (ImageView) findViewById(R.id.operating_content_icon);
    if (operatingMessage != null || !DisplayUtils.isNetworkAvailable(DAApp.getInstance())) {
      floatIcon.setVisibility(View.GONE);
    }
    floatIcon.bringToFront();
    card.setForegroundGravity(Gravity.FILL_HORIZONTAL | Gravity.FILL_VERTICAL);
    closeButton = (ImageButton) findViewById(R.id.close_button);
  }

  /**
   * Decides the card content. With restored true it only re-reads the kept fragment. Otherwise,
   * with no message and no network, it falls back to a stored message. With no message but a
   * network, it returns without a fragment. With a message it shows that message, and if none
   * could be found the activity closes with the floating icon shown.
   */
  private void showFragment(boolean restored, boolean animate) {
    // Runs before any fragment is built so newInstance receives the width for the current
    // orientation.
    contentWidth = applyLayoutWidth(orientation);

    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    if (restored) {
      if (operatingMessage != null) {
        currentFragment = fragmentManager.findFragmentByTag(OperatingMessageFragment.class.getName());
      } else {
        currentFragment = fragmentManager.findFragmentByTag(InAppAdFragment.class.getName());
      }
    } else {
      boolean isOfflineMode = false;
      if (operatingMessage == null) {
        if (operatingMessage == null && !DisplayUtils.isNetworkAvailable(DAApp.getInstance())) {
          operatingMessage = OperatingReadStore.getInstance(DAApp.getInstance()).fetchMessage(true, true);
          isOfflineMode = true;
        }
        if (!isOfflineMode) {
          // animate is true only from onConfigurationChanged: an ad that was already loaded is
          // shown again at once, otherwise a request is made. On first creation nothing happens
          // here, and onCreate's pre-draw code calls loadAd after the opening.
          if (animate) {
            if (nativeAd != null) {
              if (floatIcon.getVisibility() != View.GONE) {
                floatIcon.setVisibility(View.GONE);
              }
              currentFragment = InAppAdFragment.newInstance(nativeAd, contentWidth);
              // commitNow applies the replace synchronously, so the card holds the new content
              // when this method returns.
              fragmentTransaction.replace(R.id.operating_content_card, currentFragment,
                  InAppAdFragment.class.getName()).commitNow();
            } else {
              loadAd();
            }
          }
          return;
        }
      }
      if (operatingMessage != null) {
        currentFragment =
            OperatingMessageFragment.newInstance(operatingMessage, packageName, contentWidth);
        fragmentTransaction.replace(R.id.operating_content_card, currentFragment,
            OperatingMessageFragment.class.getName()).commitNow();
      } else {
        closeActivity(true);
      }
    }
  }

  /**
   * The loader is built once and reused. No request is made offline or while one is pending, and
   * only one ad is asked for. A non-empty result shows its first ad, falling back to a stored
   * message if that entry is null. An empty or null list leaves the content as it is. onClick2,
   * which receives an AdError2, also falls back to a stored message.
   */
  final void loadAd() {
    if (placementLoader == null) {
      placementLoader = new PlacementLoader(DAApp.getInstance(), 41);
    }
    if (!DisplayUtils.isNetworkAvailable(DAApp.getInstance()) || adLoading) {
      return;
    }

    final OperatingContentDetailsActivity activity = this;
    adRequest = new LoadRequest.Builder()
        .setSingleCount()
        .setAdListener(new AdLoadCallback() {
          @Override
          public void onLoaded2(List<NativeAd> list) {
            activity.adLoading = false;
            if (list != null && list.size() > 0) {
              nativeAd = list.get(0);
              if (nativeAd != null) {
                activity.showInAppAd();
              } else {
                activity.showOperatingMessage();
              }
            }
          }

          @Override
          public void onClick2(AdError2 adError) {
            activity.adLoading = false;
            activity.showOperatingMessage();
          }
        });
    placementLoader.load(adRequest.build());
    this.adLoading = true;
  }

  /**
   * Animates a height from startHeight, the reveal layout's height before the swap, to the card's
   * new height over 400 ms, for example from 600 to 900 px. The filter declines while the card has
   * zero height, so the work waits until the new content is laid out. The card stays transparent
   * during the change. targetIsFloatIcon picks whose LayoutParams height is driven: the icon for
   * ads, the reveal layout for messages.
   */
  private void animateCardHeight(final int startHeight, final boolean targetIsFloatIcon) {
    ViewUtils.runWhen(card, new ViewFilter() {
      @Override public boolean accept(View view) {
        if (view.getHeight() == 0) {
          return false;
        }
        card.setAlpha(0);
        final int endHeight = card.getHeight();
        sizeAnimator = ValueAnimator.ofInt(startHeight, endHeight);
        sizeAnimator.setDuration(400);
        sizeAnimator.setInterpolator(new AnimationInterpolator());
        sizeAnimator.addListener(new SimpleAnimatorListener() {
          @Override public void onAnimationEnd(Animator animation) {
            floatIcon.animate().alpha(0).setDuration(600).start();
            card.animate().alpha(1).setDuration(600).start();
            // At the end the large icon fades out and the card fades in over 600 ms, and the
            // listeners are removed so the animator keeps no hold on these views.
            sizeAnimator.removeAllUpdateListeners();
            sizeAnimator.removeAllListeners();
          }
        });
        sizeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
          @Override public void onAnimationUpdate(ValueAnimator animation) {
            if (targetIsFloatIcon) {
              ViewGroup.LayoutParams params = floatIcon.getLayoutParams();
              params.height = (int) animation.getAnimatedValue();
              floatIcon.setLayoutParams(params);
            } else {
              ViewGroup.LayoutParams params = revealLayout.getLayoutParams();
              params.height = (int) animation.getAnimatedValue();
              revealLayout.setLayoutParams(params);
            }
          }
        });
        sizeAnimator.start();
        return true;
      }
    });
  }

  /**
   * Sets the width of the content layout for the given orientation.
   *
   * @return width available for the card content
   */
  private int applyLayoutWidth(int orientation) {
    int calculatedContentWidth;
    // In landscape the card is as wide as the display's height in pixels, the shorter side there,
    // and once layout is done the list height is matched to the card's height.
    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) revealLayout.getLayoutParams();
      params.width = displayMetrics.heightPixels;
      calculatedContentWidth = params.width;
      revealLayout.setLayoutParams(params);
      ViewUtils.runOnLayout(revealLayout, new Runnable() {
        @Override public void run() {
          ViewGroup.LayoutParams recyclerParams = recyclerView.getLayoutParams();
          if (recyclerParams instanceof RelativeLayout.LayoutParams) {
            recyclerParams.height = revealLayout.getHeight();
            recyclerView.setLayoutParams(recyclerParams);
          }
        }
      });
    } else {
      LinearLayout.LayoutParams params =
          (LinearLayout.LayoutParams) revealLayout.getLayoutParams();
      // The margin on each side is 8 percent of the screen width. At 1080 px the offset is (int)
      // 86.4 = 86, so the card is 1080 - 172 = 908 px wide, and the close button and list get the
      // same 86 px margins to line up with it.
      int contentXOffset = (int) (displayMetrics.widthPixels * 0.08f);
      params.width = displayMetrics.widthPixels - (contentXOffset * 2);
      calculatedContentWidth = params.width;
      revealLayout.setLayoutParams(params);

      LinearLayout.LayoutParams buttonLayoutParams =
          (LinearLayout.LayoutParams) closeButton.getLayoutParams();
      buttonLayoutParams.rightMargin = contentXOffset;
      closeButton.setLayoutParams(buttonLayoutParams);

      LinearLayout.LayoutParams cardLayoutParams =
          (LinearLayout.LayoutParams) recyclerView.getLayoutParams();
      cardLayoutParams.leftMargin = contentXOffset;
      cardLayoutParams.rightMargin = contentXOffset;
      recyclerView.setLayoutParams(cardLayoutParams);
    }
    int imageSize = calculatedContentWidth;
    // Two dp come off each side. If dpToPx returns 6 for 2 dp, a 908 px card yields 896 px, used
    // both as the icon width and as the returned content width.
    imageSize -= (DisplayUtils.dpToPx(this, 2) << 1);
    ViewGroup.LayoutParams params = floatIcon.getLayoutParams();
    params.width = imageSize;
    floatIcon.setLayoutParams(params);
    return imageSize;
  }

  /**
   * Builds a fresh adapter and attaches it. Landscape lists run vertically and portrait lists
   * horizontally. width and height are the reveal layout's measured size, which the adapter
   * divides by four per item. The previous adapter's end action is cleared first so a
   * still-running animation from it cannot run its old completion code.
   */
  private void populateAdapter(int orientation, int width, int height, int animationState,
      Runnable completeAction) {
    boolean isLandscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);
    LinearLayoutManager layoutManager =
        new LinearLayoutManager(this, isLandscape ? LinearLayoutManager.VERTICAL
            : LinearLayoutManager.HORIZONTAL, false);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setHasFixedSize(true);

    if (adapter != null) {
      adapter.setEndAction(null);
    }
    // animationState is 0 to animate every item in or 1 to show them directly, and it is copied
    // into each item.
    adapter = new OperatingItemAdapter(this, width, height);
    adapter.setEndAction(completeAction);

    DAApp app = DAApp.getInstance();
    // Hidden packages get boost, share or browser, and incognito install. Other packages get an
    // app item labeled with the package name, then boost, then share or browser. Both branches are
    // followed by one more item below, so the list always has four entries.
    boolean packageHidden = PackageClient.getInstance(app).isPackageHidden(app
        .getMdServerFlag(), packageName);

    List<AnimatedSettingsItem> settingsItems = new ArrayList<>();
    Resources resources = getResources();
    String[] socialPackages = resources.getStringArray(R.array.social_packages);

    if (packageHidden) {
      settingsItems.add(new AnimatedSettingsItem(resources.getString(R.string.one_tap_boost),
          R.drawable.op_boost, animationState));
      Set<String> sharedPackages = ConfigPreferences.getInstance()
          .getStringSetWithDefault("social_apps_shared_packages");
      if (sharedPackages == null) {
        sharedPackages = new HashSet<>();
      }
      // Invite is offered only for listed social packages not yet recorded as shared. onItemClick
      // records the package when the share starts, so from then on the browser item appears in its
      // place.
      if (ViewUtils.contains(socialPackages, packageName)
          && !sharedPackages.contains(packageName)) {
        settingsItems.add(new AnimatedSettingsItem(resources.getString(R.string.invite_friends),
            R.drawable.op_share, animationState));
      } else {
        settingsItems.add(new AnimatedSettingsItem(resources.getString(R.string.browser),
            R.drawable.op_internet, animationState));
      }
      settingsItems.add(new AnimatedSettingsItem(resources.getString(R.string.incognito_install),
          R.drawable.op_install, animationState));
    } else {
      // The label is the package name itself: the adapter loads that app's icon from it, and
      // onItemClick launches that package.
      settingsItems.add(
          new AnimatedSettingsItem(packageName, R.drawable.empty_app_icon, animationState));
      settingsItems.add(new AnimatedSettingsItem(resources.getString(R.string.one_tap_boost),
          R.drawable.op_boost, animationState));
      Set<String> sharedPackages = ConfigPreferences.getInstance()
          .getStringSetWithDefault("social_apps_shared_packages");
      if (sharedPackages == null) {
        sharedPackages = new HashSet<>();
      }
      if (ViewUtils.contains(socialPackages, packageName)
          && !sharedPackages.contains(packageName)) {
        settingsItems.add(new AnimatedSettingsItem(resources.getString(R.string.invite_friends),
            R.drawable.op_share, animationState));
      } else {
        settingsItems.add(new AnimatedSettingsItem(resources.getString(R.string.browser),
            R.drawable.op_internet, animationState));
      }
    }
    // Video packages get an invite item as the last entry, which can make it a second share item;
    // all others get the switch item.
    String[] videoPackages = resources.getStringArray(R.array.video_packages);
    if (ViewUtils.contains(videoPackages, packageName)) {
      settingsItems.add(new AnimatedSettingsItem(resources.getString(R.string.invite_friends),
          R.drawable.op_share, animationState));
    } else {
      settingsItems.add(new AnimatedSettingsItem(resources.getString(R.string.switch_to_space),
          R.drawable.op_switch, animationState));
    }
    adapter.setItems(settingsItems);
    recyclerView.setAdapter(adapter);
    adapter.setOnItemClickListener(this);
  }

  /**
   * Dispatches on the icon resource rather than the position, since the item set differs by
   * package. Each case starts its target and closes at once with the floating icon hidden. The app
   * case still closes when the package has no launch intent or the start fails.
   */
  @Override public final void onItemClick(RecyclerView.Adapter adapter, int position,
      View view) {
    if (this.adapter == null) {
      return;
    }
    final SettingsItem item = this.adapter.getItem(position);
    if (item == null) {
      return;
    }
    switch (item.getIconRes()) {
      case R.drawable.empty_app_icon:
        final Intent intent =
            getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
          try {
            startActivity(intent);
          } catch (ActivityNotFoundException e) {
            e.printStackTrace();
          }
        }
        Analytics.trackEvent("switchApp");
        closeActivity(false);
        break;
      case R.drawable.op_switch:
        // CLEAR_TASK together with NEW_TASK makes the home screen the only activity in its task.
        Intent intent2 = new Intent(this, HomeActivity.class);
        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent2);
        Analytics.trackEvent("backParallelSpace");
        closeActivity(false);
        break;
      case R.drawable.op_share:
        // The social list is checked again because op_share can also come from the video list;
        // only social packages are recorded and passed on to the share screen.
        String[] socialPackages = getResources().getStringArray(R.array.social_packages);
        if (ViewUtils.contains(socialPackages, packageName)) {
          Set<String> sharedPackages = ConfigPreferences.getInstance()
              .getStringSetWithDefault("social_apps_shared_packages");
          if (sharedPackages == null) {
            sharedPackages = new HashSet<>();
          }
          sharedPackages.add(packageName);
          ConfigPreferences.getInstance()
              .putStringSet2("social_apps_shared_packages", sharedPackages);
          ShareActivity.startShare(this, packageName);
        } else {
          ShareActivity.startShare(this, null);
        }
        Analytics.trackEvent("inviteFriends");
        closeActivity(false);
        break;
      case R.drawable.op_install:
        Intent intent4 = new Intent(this, CloneAndIncognitoInstallActivity.class);
        intent4.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent4.putExtra("extra_has_dual_app", true);
        intent4.putExtra("extra_page_index", 1);
        intent4.putExtra("extra_page_source", "fromOperatingCenter");
        CloneAndIncognitoInstallActivity.launch(this, intent4);
        Analytics.trackEvent("incognitoInstall");
        closeActivity(false);
        break;
      case R.drawable.op_boost:
        CleanAssistantActivity.start(this, "fromOperatingCenter", packageName);
        Analytics.trackEvent("oneTapBoost");
        closeActivity(false);
        break;
      case R.drawable.op_internet:
        Intent webIntent = new Intent(this, BrowserActivity.class);
        webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        webIntent.putExtra("EXTRA_OPEN_METHOD", "fromOperatingCenter");
        startActivity(webIntent);
        Analytics.trackEvent("browser");
        closeActivity(false);
        break;
    }
  }

  /**
   * Back never finishes directly; it plays the closing animation and closes in its end runnable.
   * While contentShown is false, that is during the opening or a close already running,
   * animateClose does nothing and back is ignored.
   */
  @Override
  public void onBackPressed() {
    final OperatingContentDetailsActivity activity = this;
    animateClose(new Runnable() {
      @Override
      public void run() {
        contentShown = true;
        activity.closeAnimator = null;
        activity.trackClose("byBack");
        activity.closeActivity(true);
      }
    });
  }

  /**
   * OperatingCallback entry: the action name is recorded as the close reason, and only byClickAd
   * keeps the floating icon visible.
   */
  @Override
  public final void onAction(String action) {
    trackClose(action);
    closeActivity(TextUtils.equals(action, "byClickAd"));
  }

  /**
   * Close button and overlay close the same way and differ only in the recorded reason.
   */
  @Override
  public void onClick(View view) {
    final OperatingContentDetailsActivity activity = this;
    if (closeButton == view) {
      animateClose(new Runnable() {
        @Override
        public void run() {
          contentShown = true;
          activity.closeAnimator = null;
          activity.trackClose("byClose");
          activity.closeActivity(true);
        }
      });
    } else if (overlay == view) {
      animateClose(new Runnable() {
        @Override
        public void run() {
          contentShown = true;
          activity.closeAnimator = null;
          activity.trackClose("close_by_outside");
          activity.closeActivity(true);
        }
      });
    }
  }

  /**
   * Runs only while contentShown is true, which also means populateAdapter has set the adapter.
   * Marking every item with state 2 and notifying makes onBindViewHolder play the scale-out with
   * the same staggered delays. Meanwhile startScaleAnimation shrinks the card back into
   * sourceBounds and then runs the given runnable.
   */
  private void animateClose(Runnable runnable) {
    if (contentShown) {
      contentShown = false;
      for (int i = 0; i < adapter.getItemCount(); i++) {
        AnimatedSettingsItem item = adapter.getItem(i);
        if (item != null) {
          // 2: items animate out
          item.setAnimationState(2);
        }
      }
      adapter.notifyDataSetChanged();
      // After a rotation the stored bounds replace the launch rectangle whenever the store has
      // any, so the card shrinks toward the current position.
      if (orientationChanged) {
        OperatingReadStore store = OperatingReadStore.getInstance(DAApp.getInstance());
        Rect bounds = store.getBounds();
        if (bounds != null) {
          sourceBounds.set(bounds);
        }
      }
      closeAnimator =
          startScaleAnimation(overlay, revealLayout, card, closeButton, sourceBounds, true,
              floatIconBitmap, runnable);
    }
  }

  /**
   * Handles the rotation in place. The running size animation is stopped, the new orientation's
   * layout is inflated and its views re-found, and the content is placed again with animate true.
   * On the next pre-draw the items are shown without animation and the taps are wired again.
   */
  @Override public void onConfigurationChanged(final Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (orientation != newConfig.orientation) {
      orientationChanged = true;
      orientation = newConfig.orientation;
    }

    final int newOrientation = newConfig.orientation;
    if (sizeAnimator != null && sizeAnimator.isRunning()) {
      sizeAnimator.cancel();
    }
    sizeAnimator = null;

    initViews(newOrientation);
    showFragment(false, true);
    ViewUtils.runOnPreDraw(revealLayout, new Runnable() {
      @Override
      public void run() {
        setFloatIconVisible(false);
        overlay.setBackgroundColor(getResources().getColor(R.color.op_overlay));
        populateAdapter(newOrientation, revealLayout.getWidth(), revealLayout.getHeight(),
            1, null);
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setOnClickListener(OperatingContentDetailsActivity.this);
        overlay.setOnClickListener(OperatingContentDetailsActivity.this);
        contentShown = true;
        // Hints the runtime to collect the old view tree that the re-inflation replaced.
        System.gc();
      }
    });
    revealLayout.setVisibility(View.VISIBLE);
  }

  /**
   * The show or hide broadcast goes out before finish, so the floating icon reacts as this screen
   * leaves.
   */
  public final void closeActivity(boolean showFloatIcon) {
    setFloatIconVisible(showFloatIcon);
    finish();
  }

  /**
   * Zero transitions so no system animation plays when the screen closes.
   */
  @Override
  public void finish() {
    super.finish();
    overridePendingTransition(0, 0);
  }

  /**
   * Stops both animators, unregisters the receiver registered in onCreate, detaches the listener
   * from the ad request builder, removes two shared cache entries and unbinds the drawables.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (closeAnimator != null && closeAnimator.isRunning()) {
      closeAnimator.cancel();
    }
    closeAnimator = null;
    if (sizeAnimator != null) {
      sizeAnimator.removeAllUpdateListeners();
      sizeAnimator.removeAllListeners();
      if (sizeAnimator.isRunning()) {
        sizeAnimator.cancel();
      }
    }
    sizeAnimator = null;
    unregisterReceiver(closeDialogsReceiver);
    if (adRequest != null) {
      adRequest.setAdListener(null);
    }
    MemoryCache.getInstance().remove("EXTRA_IN_APP_AD");
    MemoryCache.getInstance().remove("EXTRA_IN_APP_ICON_DRAWABLE");
    ViewUtils.unbindDrawables(this);
  }

  /**
   * Only sends one of two local broadcast actions; whatever owns the floating icon reacts to them.
   */
  private static void setFloatIconVisible(boolean visible) {
    Intent intent = new Intent(visible ? "ACTION_SHOW_IN_APP_FLOAT_ICON"
        : "ACTION_HIDE_IN_APP_FLOAT_ICON");
    LocalBroadcastClient.getInstance().sendBroadcast(intent);
  }

  /**
   * Fallback used when no ad is shown; skipped if the activity is finishing. It fetches a stored
   * message, records its impression, swaps in the message fragment and animates the height.
   * consume is called whether or not a message was found, and with none the activity closes
   * leaving the floating icon shown.
   */
  private void showOperatingMessage() {
    if (isFinishing()) {
      return;
    }
    operatingMessage = OperatingReadStore.getInstance(DAApp.getInstance()).fetchMessage(true, true);
    if (operatingMessage != null) {
      trackImpression();
      // Read before the swap, as the start value of the height animation.
      int height = revealLayout.getHeight();
      FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
      currentFragment =
          OperatingMessageFragment.newInstance(operatingMessage, packageName, contentWidth);
      fragmentTransaction.replace(R.id.operating_content_card, currentFragment,
          OperatingMessageFragment.class.getName()).commitNow();
      animateCardHeight(height, false);
      OperatingReadStore.getInstance(DAApp.getInstance()).consume();
    } else {
      OperatingReadStore.getInstance(DAApp.getInstance()).consume();
      closeActivity(true);
    }
  }

  /**
   * Recomputes the width for the current orientation because the ad may arrive after a rotation.
   * Here the large icon, not the reveal layout, is height-animated.
   */
  private void showInAppAd() {
    if (isFinishing()) {
      return;
    }
    trackImpression();
    int height = revealLayout.getHeight();
    int cardWidth = applyLayoutWidth(orientation);
    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
    currentFragment = InAppAdFragment.newInstance(nativeAd, cardWidth);
    fragmentTransaction.replace(R.id.operating_content_card, currentFragment, InAppAdFragment.class.getName()).commitNow();
    animateCardHeight(height, true);
  }

  /**
   * A message takes precedence over an ad, and with neither nothing is recorded. In onCreate
   * nativeAd is still null, so only a message impression can be recorded there; ad impressions
   * come from showInAppAd.
   */
  private void trackImpression() {
    boolean isLandScape = getResources().getConfiguration().orientation
        == Configuration.ORIENTATION_LANDSCAPE;
    if (operatingMessage != null) {
      PlacementManager.InAppInfo inAppInfo = operatingMessage.getInAppInfo();
      Analytics.trackInAppImpression(packageName, inAppInfo.getMid(), inAppInfo.getTitle(),
          getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    } else if (nativeAd != null) {
      Analytics.trackInAppImpression(packageName, nativeAd.getPackageName(), nativeAd.isAppAd(),
          isLandScape);
    }
  }

  /**
   * Same precedence as trackImpression; also records the reason and the seconds since onCreate.
   */
  private void trackClose(String action) {
    if (operatingMessage != null) {
      PlacementManager.InAppInfo inAppInfo = operatingMessage.getInAppInfo();
      Analytics.trackInAppClose(packageName, inAppInfo.getMid(), inAppInfo.getTitle(), action,
          elapsedSeconds());
    } else if (nativeAd != null) {
      Analytics.trackInAppClose(packageName, nativeAd.getPackageName(), nativeAd.isAppAd(),
          action, elapsedSeconds());
    }
  }

  /**
   * For example 2345 ms becomes 2.345 before ViewUtils.round is applied.
   */
  private float elapsedSeconds() {
    return ViewUtils.round((System.currentTimeMillis() - startTime) / 1000.0f);
  }

  /**
   * Renders the four shortcut items, each sized at a quarter of the list's width in portrait or of
   * its height in landscape. Appear and disappear animations are driven by the state on each item,
   * and endAction is given to the last item's appear animation.
   */
  public final class OperatingItemAdapter
      extends
      BaseItemAdapter<RecyclerView.ViewHolder, AnimatedSettingsItem> {
    /**
     * Stagger per position: the item at position 3 starts 150 ms after the one at position 0.
     */
    private static final int ANIMATION_DELAY = 50;
    /**
     * The rebound curve is used for appearing; the plain interpolator below is used for
     * disappearing.
     */
    Interpolator reboundInterpolator = ReboundInterpolator.getInstance();
    private int iconPadding;
    private int cornerRadius;
    private int portraitWidth;
    private int landscapeHeight;
    private Interpolator interpolator = new AnimationInterpolator();
    Runnable endAction;
    private OperatingContentDetailsActivity activity;

    public OperatingItemAdapter(Context context, int portraitWidth, int landscapeHeight) {
      super(context);
      this.activity = OperatingContentDetailsActivity.this;
      iconPadding = DisplayUtils.dpToPx(context, 8);
      cornerRadius = DisplayUtils.dpToPx(context, 6);
      this.portraitWidth = portraitWidth;
      this.landscapeHeight = landscapeHeight;
    }

    public final void setEndAction(Runnable runnable) {
      this.endAction = runnable;
    }

    /**
     * Type 2 marks the app item, recognized by its placeholder icon resource; every other item is
     * type 1.
     */
    @Override
    public final int getItemViewType(int position) {
      AnimatedSettingsItem item = getItem(position);
      if (item.getIconRes() == R.drawable.empty_app_icon) {
        return 2;
      } else {
        return 1;
      }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      RecyclerView.ViewHolder settingItemHolder;
      if (viewType == 2) {
        View view = inflater.inflate(R.layout.item_operating_app_icon, parent, false);
        AppIconViewHolder viewHolder = new AppIconViewHolder(view, this, clickListener);
        settingItemHolder = viewHolder;
      } else {
        View view = inflater.inflate(R.layout.operating_content_settings_item, parent, false);
        IconViewHolder recentListItem = new IconViewHolder(view, this, clickListener);
        settingItemHolder = recentListItem;
      }
      return settingItemHolder;
    }

    /**
     * Sizes come from the values given at construction: a 908 px wide portrait list gives 227 px
     * per item.
     */
    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder holder,
        final int position) {
      final int delay = ANIMATION_DELAY * position;
      final AnimatedSettingsItem item = getItem(position);
      final int type = getItemViewType(position);
      RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
      Context context = mContext;
      if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        layoutParams.height = landscapeHeight / 4;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
      } else {
        layoutParams.width = portraitWidth / 4;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
      }
      holder.itemView.setLayoutParams(layoutParams);
      if (type == 2) {
        AppIconViewHolder viewHolder = (AppIconViewHolder) holder;
        // This item's label is the package name, so the app's own icon is loaded. A bitmap icon is
        // drawn twice: as a rounded background with the 8 dp radius and inside the rounded view
        // with the 6 dp radius. Any other drawable, null included, is set as it is.
        Drawable drawable = ViewUtils.loadIconDrawable(item.getLabel().toString());
        if (drawable != null && drawable instanceof BitmapDrawable) {
          Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
          RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(activity.getResources(), bitmap);
          roundedBitmapDrawable.setCornerRadius(iconPadding);
          viewHolder.iconView.setBackgroundDrawable(roundedBitmapDrawable);
          viewHolder.roundedIconView.setCornerRadius(cornerRadius);
          viewHolder.roundedIconView.setImageDrawable(drawable);
        } else {
          viewHolder.iconView.setBackgroundDrawable(drawable);
          viewHolder.roundedIconView.setImageDrawable(drawable);
        }
      } else {
        IconViewHolder iconViewHolder = (IconViewHolder) holder;
        int iconRes = item.getIconRes();
        iconViewHolder.iconView.setImageResource(iconRes);
      }
      // 0: appear pending, 1: shown, 2: disappear pending, 3: disappearing
      if (item.getAnimationState() == 0) {
        // Moving to state 1 before posting means a rebind while the animation runs does not start
        // it again. Scaling to zero waits for the pre-draw, when the size is known for a centered
        // pivot.
        item.setAnimationState(1);
        ViewUtils.runOnPreDraw(holder.itemView, new Runnable() {
          @Override
          public void run() {
            Animator animator;
            holder.itemView.setPivotX(holder.itemView.getWidth() / 2);
            holder.itemView.setPivotY(holder.itemView.getHeight() / 2);
            holder.itemView.setScaleX(0f);
            holder.itemView.setScaleY(0f);
            // Only the last item's animation is given endAction, which onCreate uses to wire taps
            // and load the ad once the opening is done.
            if (position == getItemCount() - 1) {
              animator = ViewAnimatorHelper.animateScale(holder.itemView,
                  reboundInterpolator, new Runnable() {
                    @Override
                    public void run() {
                      if (endAction != null) {
                        endAction.run();
                      }
                    }
                  }, 0f, 1f);
            } else {
              animator = ViewAnimatorHelper.animateScale(holder.itemView,
                  reboundInterpolator, null, 0f, 1f);
            }
            animator.setStartDelay(delay);
            animator.start();
          }
        });
      } else if (item.getAnimationState() == 2) {
        // State 3 likewise stops a rebind from restarting the scale-out. The last item gets an
        // empty runnable, because the card animation's runnable does the closing.
        item.setAnimationState(3);
        ViewUtils.runOnPreDraw(holder.itemView, new Runnable() {
          @Override
          public void run() {
            Animator animator;
            holder.itemView.setPivotX(holder.itemView.getWidth() / 2);
            holder.itemView.setPivotY(holder.itemView.getHeight() / 2);

            holder.itemView.setScaleX(1f);
            holder.itemView.setScaleY(1f);

            if (position == getItemCount() - 1) {
              animator = ViewAnimatorHelper.animateScale(holder.itemView,
                  interpolator, new Runnable() {
                    @Override
                    public void run() {
                    }
                  }, 1f, 0f);
            } else {
              animator = ViewAnimatorHelper.animateScale(holder.itemView,
                  interpolator, null, 1f, 0f);
            }
            animator.setStartDelay(delay);
            animator.start();
          }
        });
      }
    }
  }

  /**
   * A SettingsItem plus the animation state that the adapter reads and advances: 0 and 2 ask for
   * an appear or disappear animation on the next bind, and 1 and 3 mean it has been started or is
   * not needed.
   */
  public static final class AnimatedSettingsItem extends SettingsItem {
    private int animationState = 0;

    public AnimatedSettingsItem(CharSequence label, int iconRes, int animationState) {
      super(label, iconRes);
      this.animationState = animationState;
    }

    public final void setAnimationState(int animationState) {
      this.animationState = animationState;
    }

    public final int getAnimationState() {
      return this.animationState;
    }
  }

  /**
   * Holds the icon of a shortcut item and forwards each tap, with the holder's current adapter
   * position, to the listener given at creation.
   */
  public static final class IconViewHolder extends RecyclerView.ViewHolder implements
      View.OnClickListener {

    public ImageView iconView;

    private RecyclerView.Adapter adapter;

    private OnListItemClickListener clickListener;

    public IconViewHolder(View itemView, RecyclerView.Adapter adapter,
        OnListItemClickListener clickListener) {
      super(itemView);
      iconView = (ImageView) itemView.findViewById(R.id.card_settings_icon);
      this.clickListener = clickListener;
      this.adapter = adapter;
      itemView.setOnClickListener(this);
    }

    @Override
    public final void onClick(View v) {
      if (clickListener != null) {
        clickListener.onItemClick(adapter, getAdapterPosition(), itemView);
      }
    }
  }

  /**
   * Forwards taps for the app item the same way; onBindViewHolder fills both its plain and its
   * rounded image view.
   */
  public static final class AppIconViewHolder extends RecyclerView.ViewHolder implements
      View.OnClickListener {

    public ImageView iconView;
    public RoundedImageView roundedIconView;

    private RecyclerView.Adapter adapter;

    private OnListItemClickListener clickListener;

    public AppIconViewHolder(View itemView, RecyclerView.Adapter adapter,
        OnListItemClickListener clickListener) {
      super(itemView);
      itemView.findViewById(R.id.padding);
      iconView = (ImageView) itemView.findViewById(R.id.image_app_icon);
      roundedIconView = (RoundedImageView) itemView.findViewById(R.id.rounded_image_app_icon);
      this.clickListener = clickListener;
      this.adapter = adapter;
      itemView.setOnClickListener(this);
    }

    @Override
    public final void onClick(View v) {
      if (clickListener != null) {
        clickListener.onItemClick(adapter, getAdapterPosition(), itemView);
      }
    }
  }

}
