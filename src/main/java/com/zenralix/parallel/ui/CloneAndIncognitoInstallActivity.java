/*
 * Hosts a tabbed screen with a clone page and an incognito-install page, plus a search overlay and
 * a one-time novice guide. startAtPage packs the options into the launching Intent. onCreate reads
 * them, builds the pager with one or two pages, picks the starting tab and, when source bounds are
 * given, plays a reveal from the tapped spot. The pager adapter builds each fragment and gives it
 * a presenter that the activity keeps in its fields; the fragments call back through
 * createController, createPresenter, onViewReady and showNoviceGuide. onBackPressed unwinds in
 * order: guide, then search, then the reverse reveal, then the default back behavior.
 */
package com.zenralix.parallel.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.zenralix.doubleagent.utility.PackageManagerEx;
import com.zenralix.parallel.AdManager;
import com.zenralix.parallel.AnimationInterpolator;
import com.zenralix.parallel.Analytics;
import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.R;
import com.zenralix.parallel.RevealAnimator;
import com.zenralix.parallel.RevealInfo;
import com.zenralix.parallel.base.LBEActivity;
import com.zenralix.parallel.install.AppInstallManager;
import com.zenralix.parallel.ui.clone.CloneAppsLoader;
import com.zenralix.parallel.ui.clone.CloneHotAppsFragment;
import com.zenralix.parallel.ui.clone.ClonePresenter;
import com.zenralix.parallel.ui.clone.CloneView;
import com.zenralix.parallel.ui.incognitoinstall.IncognitoInstallContract;
import com.zenralix.parallel.ui.incognitoinstall.IncognitoInstallFragment;
import com.zenralix.parallel.ui.incognitoinstall.IncognitoInstallLoader;
import com.zenralix.parallel.ui.search.SearchView;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.ViewAnimatorHelper;
import com.zenralix.parallel.utility.ViewUtils;
import com.zenralix.parallel.widgets.TagedFragmentPagerAdapter;
import com.zenralix.parallel.widgets.circularreveal.widget.RevealFrameLayout;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Acts as the controller factory and host for both pages and as the listener for the search view
 * and the guide buttons, so all of their callbacks work on the same fields here.
 */
public class CloneAndIncognitoInstallActivity extends LBEActivity
        implements View.OnClickListener, CloneHotAppsFragment.ControllerFactory,
        SearchFragment.SearchCallback, IncognitoInstallFragment.Host,
        SearchView.SearchActionListener, SearchView.CloseSearchBehavior {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TabPagerAdapter pagerAdapter;
    private ClonePresenter clonePresenter;
    private IncognitoInstallContract.Presenter incognitoInstallPresenter;

    /**
     * Asks for index 0; when the tabs are reversed, onCreate mirrors that index to the last page.
     */
    public static void startForSource(Context context, boolean hasCloned, Rect bounds, String pageSource) {
        startAtPage(context, hasCloned, bounds, 0, pageSource);
    }

    /**
     * SINGLE_TOP keeps a second launch from stacking a new copy over one already on top. A null
     * bounds leaves the extra absent, which makes onCreate skip the reveal and allow finishing at
     * once.
     */
    public static void startAtPage(Context context, boolean hasCloned, Rect bounds, int index, String pageSource) {
        Intent intent = new Intent(context, CloneAndIncognitoInstallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_HAS_DUAL_APP, hasCloned);
        if (bounds != null) {
            intent.putExtra(EXTRA_SOURCE_BOUNDS, bounds);
        }
        intent.putExtra(EXTRA_PAGE_INDEX, index);
        intent.putExtra(EXTRA_PAGE_SOURCE, pageSource);
        context.startActivity(intent);
    }

    public static final String EXTRA_SOURCE_BOUNDS = "EXTRA_SOURCE_BOUNDS";
    public static final String EXTRA_PAGE_INDEX = "extra_page_index";
    public static final String EXTRA_HAS_DUAL_APP = "extra_has_dual_app";
    public static final String EXTRA_PAGE_SOURCE = "extra_page_source";
    public static final String EXTRA_HAS_SHOW_GUIDE = "extra_has_show_guide";
    /**
     * Screen rectangle the activity was launched from; when non-null it sets the center of the
     * open and close reveals and turns off the window transitions.
     */
    Rect sourceBounds;
    private String pageSource;

    private String packageName;
    /**
     * Set only by markPendingReady; while it is false and hasDualApp is false, back presses are
     * ignored.
     */
    private boolean pendingReady = false;

    RevealFrameLayout revealLayout;
    FrameLayout contentLayout;

    SearchView searchView;
    private FrameLayout searchContainer;
    SearchFragment searchFragment = null;

    private Toolbar toolbar;
    private boolean hasDualApp = true;
    /**
     * Gates the closing reveal so it cannot start while the opening reveal (400 ms) is still
     * running or while a closing one is already under way.
     */
    boolean canFinish = false;

    /**
     * Kept across recreation through onSaveInstanceState; once true, the guide is neither inflated
     * nor shown again.
     */
    private boolean guideDismissed = false;

    private View guideTarget;
    /**
     * Keeps showNoviceGuide to one showing per activity instance, even if several fragments report
     * a target.
     */
    private boolean guideShown;
    private View guideView;
    private ViewSwitcher guideSwitcher;

    /**
     * Result of the check in onViewReady; showNoviceGuide does nothing until that check has set
     * it.
     */
    private boolean showGuide;
    public static void launch(Context context, Intent intent) {
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (null != intent) {
            // A missing extra defaults to true, so a launch without extras gets both pages unless
            // single page mode is on.
            hasDualApp = intent.getBooleanExtra(EXTRA_HAS_DUAL_APP, true);
            sourceBounds = intent.getParcelableExtra(EXTRA_SOURCE_BOUNDS);
            pageSource = intent.getStringExtra(EXTRA_PAGE_SOURCE);
        }
        if (sourceBounds != null) {
            // Turns off the window animation because the reveal below does the opening animation
            // instead.
            overridePendingTransition(0, 0);
        }

        setContentView(R.layout.activity_clone);

        revealLayout = findViewById(R.id.reveal);
        contentLayout = findViewById(R.id.container_content);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        viewPager = findViewById(R.id.view_pager);
        searchContainer = findViewById(R.id.search_container);
        searchView = findViewById(R.id.search_view);
        searchView.setStyle(0);
        searchView.setTheme(0);
        searchView.setDivider(true);
        searchView.setOnQueryTextListener(queryListener);
        searchView.setOnSearchViewListener(searchViewListener);
        searchView.setSearchActionListener(this);

        boolean fromLauncher = ViewUtils.shouldReverseTabs(this);
        boolean singleFragmentMode = AdManager.AdPolicy.isSinglePageMode();
        // in single page mode only one page is shown, whatever hasDualApp says
        boolean showBothPages = singleFragmentMode ? false : hasDualApp;
        // The page count is fixed here: 2 only when not in single page mode and hasDualApp is
        // true, otherwise 1.
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), showBothPages ? 2 : 1, fromLauncher);
        viewPager.setAdapter(pagerAdapter);

        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Tabs are hidden whenever there is only one page; the two one-page cases differ only in
        // the first argument to setupActionBar.
        if (singleFragmentMode) {
            setupActionBar(true, getString(R.string.app_clone));
            tabLayout.setVisibility(View.GONE);
        } else if (hasDualApp) {
            setTitleOnly(null);
        } else {
            setupActionBar(false, getString(R.string.app_clone));
            tabLayout.setVisibility(View.GONE);
        }

        // The stored index counts in the normal tab order. With reversed tabs it is mirrored: with
        // 2 pages, index 0 selects item 1 and index 1 selects item 0; with 1 page, index 0 stays
        // 0.
        if (null != intent && !fromLauncher) {
            viewPager.setCurrentItem(intent.getIntExtra(EXTRA_PAGE_INDEX, 0));
        } else if (null != intent) {
            int index = intent.getIntExtra(EXTRA_PAGE_INDEX, 0);
            viewPager.setCurrentItem(pagerAdapter.getCount() - index - 1);
        }

        if (sourceBounds != null) {
            // Runs after layout because the reveal radius needs the measured size of
            // contentLayout.
            ViewUtils.runAfterLayout(contentLayout, false, new Runnable() {
                @Override
                public void run() {
                    // The reveal center is the middle of the source bounds, moved up by the status
                    // bar height. Example: left 100, top 300, 80 by 80, status bar 60 gives x =
                    // 140 and y = 340 - 60 = 280.
                    int x = sourceBounds.left + sourceBounds.width() / 2;
                    int y = sourceBounds.top + sourceBounds.height() / 2 - ViewUtils.getStatusBarHeight(CloneAndIncognitoInstallActivity.this);
                    // Uses the diagonal of the content so the circle covers it from any center;
                    // 1080 by 1920 gives about 2203.
                    float revealRadius = (float) Math.hypot(contentLayout.getWidth(), contentLayout.getHeight());
                    RevealInfo.RevealParams revealInfo = new RevealInfo.RevealParams(x, y, revealRadius, 0, new WeakReference<View>(contentLayout));
                    revealLayout.attachRevealInfo(revealInfo);
                    RevealAnimator revealAnimator = revealLayout.startReverseAnimation();
                    revealAnimator.setInterpolator(new AnimationInterpolator());
                    revealAnimator.setDuration(400);
                    revealAnimator.start();
                    // Matches the 400 ms duration, so a back press can start the closing reveal
                    // only after this one has ended.
                    revealLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            canFinish = true;
                        }
                    }, 400);
                }
            });
        } else {
            canFinish = true;
        }

        // Restores the dismissed flag written in onSaveInstanceState so a recreated activity does
        // not show the guide again.
        if(savedInstanceState != null && savedInstanceState.containsKey(EXTRA_HAS_SHOW_GUIDE)) {
            guideDismissed = savedInstanceState.getBoolean(EXTRA_HAS_SHOW_GUIDE);
        }
    }

    /**
     * Remembered so that onResume can close this screen once that package is installing.
     */
    public final void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On return, if the package set through setPackageName is installing, the field is cleared
        // before finishing so a later resume does not check it again.
        if (packageName != null && AppInstallManager.getInstance().isInstalling(packageName)) {
            packageName = null;
            finish();
        }
    }

    /**
     * The search view keeps the history; these three callbacks let the search fragment read and
     * update it and push a query back into the search box.
     */
    @Override
    public final List<String> getHistory() {
        return searchView.getSearchSuggestions();
    }

    @Override
    public final void onHistoryChanged(List<String> history) {
        searchView.saveSearchRecord(history);
    }

    @Override
    public final void onQueryChanged(CharSequence query) {
        // The second argument submits the query, which then goes through queryListener below.
        searchView.setQuery(query, true);
    }

    private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public final boolean onQueryTextSubmit(String query) {
            // An empty or null query is not handled and returns false. Otherwise the search page
            // is opened, replacing any search fragment, and the query runs on the new fragment.
            boolean handled = false;
            if (TextUtils.isEmpty(query)) {
                return handled;
            }

            openSearchPage();
            searchFragment.search(query);
            handled = true;
            return handled;
        }
    };

    private final SearchView.SearchViewListener searchViewListener = new SearchView.SearchViewListener() {
        @Override
        public final void onSearchViewClosed() {
            // Clears the reference and hides the container only when the search fragment is found
            // under its class-name tag.
            SearchFragment fragment = (SearchFragment) getSupportFragmentManager().findFragmentByTag(SearchFragment.class.getName());
            if (fragment != null) {
                searchFragment = null;
                searchContainer.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Builds a new search fragment on each call and passes 3 under "fromPageId" for the fragment
     * to read.
     */
    private void openSearchPage() {
        Bundle bundle = new Bundle();
        bundle.putInt("fromPageId", 3);
        searchFragment = SearchFragment.newInstance(bundle);
        // A fragment just created by newInstance has not been resumed, so the transaction below
        // runs for it.
        if (!searchFragment.isResumed()) {
            SearchFragment fragment = searchFragment;
            searchContainer.setVisibility(View.VISIBLE);
            FragmentManager fragmentManager = getSupportFragmentManager();
            String tag = fragment.getClass().getName();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Added to the back stack under the class-name tag, which is the tag
            // onSearchViewClosed looks up.
            transaction.addToBackStack(tag);
            transaction.replace(R.id.search_container, fragment, tag);
            transaction.commitAllowingStateLoss();
            // Applies the replace at once, so the caller can use searchFragment as soon as this
            // returns.
            fragmentManager.executePendingTransactions();
        }
        // INVISIBLE keeps the tab row's space, so the layout does not shift while the search page
        // covers the pager.
        tabLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public final void onSearchClick() {
        // The search view starts fully transparent and at zero scale, one toolbar height lower,
        // and grows into place over 300 ms.
        final int height = ViewUtils.getToolbarHeight(CloneAndIncognitoInstallActivity.this);
        searchView.setVisibility(View.VISIBLE);
        searchView.showSearch(false);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(searchView, View.ALPHA, 0, 1);
        ObjectAnimator translationY = ObjectAnimator.ofFloat(searchView, View.TRANSLATION_Y, height, 0);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(searchView, View.SCALE_X, 0, 1);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(searchView, View.SCALE_Y, 0, 1);
        // Create an animator set to run the animations together.
        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new AccelerateInterpolator());
        animatorSet.setDuration(300);
        // Once the animation ends, show the search page and take over
        // closing the search.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationEnd(Animator animation) {
                // Removes itself first so that the search page opens only once for this animation
                // set.
                animatorSet.removeListener(this);
                openSearchPage();
                // From here on, closing the search calls onCloseSearch in this activity instead of
                // the view's own close handling.
                searchView.setCustomCloseSearchBehavior(CloneAndIncognitoInstallActivity.this);
            }
        });
        animatorSet.playTogether(alpha, translationY, scaleX, scaleY);
        animatorSet.start();
    }

    @Override
    public final void onSearchBackClick() {
        Analytics.logEvent("event_search_click_back");
    }

    @Override
    public final void onCloseSearch() {
        // Reverses the opening animation with the older view-animation API: it fades out, slides
        // down one toolbar height and shrinks toward a point half the view's height below that
        // offset.
        int height = ViewUtils.getToolbarHeight(this);
        // The search page is hidden at once, before the 300 ms animation runs; the search view
        // itself is hidden only when the animation ends.
        searchContainer.setVisibility(View.GONE);
        // Removed here, and registered again by the next onSearchClick.
        searchView.removeCustomCloseSearchBehavior();
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, height);
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0, 1.0f, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.ABSOLUTE, height + searchView.getHeight() / 2);
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(scaleAnimation);
        animationSet.setDuration(300);
        animationSet.setInterpolator(new AccelerateInterpolator());
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                searchView.setVisibility(View.GONE);
                searchFragment = null;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        searchView.startAnimation(animationSet);
        // Brings back the tab row that openSearchPage set to INVISIBLE.
        tabLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The first guide page asks for confirmation. Confirming records the choice, moves the
        // switcher to the second page and marks the guide as shown, so onViewReady will not offer
        // it again.
        if (id == R.id.experience_immediately) {
            Analytics.logEvent("event_click_experience_immediately");
            ConfigPreferences.getInstance().putBoolean2("incognito_install_guide_by_user_confirm", true);
            guideSwitcher.showNext();
            ConfigPreferences.getInstance().putBoolean2("has_show_incognito_install_novice_guide", true);
        } else if (id == R.id.cancel || id == R.id.cancel_immediately) {
            Analytics.logEvent("event_cancel_experience_immediately");
            dismissGuide();
            guideTarget = null;
        } else if (id == R.id.btn_cancel_guide) {
            Analytics.logEvent("event_cancel_click_novice_guide_app");
            dismissGuide();
            guideTarget = null;
        } else if (id == R.id.btn_guide_app) {
            // Does nothing if showNoviceGuide set no target or the target was already used.
            if (null != guideTarget) {
                Analytics.logEvent("event_click_novice_guide_app");
                View appIcon = guideTarget.findViewById(R.id.icon);
                // Clicks the real app icon under the guide on the user's behalf. Click sounds are
                // off around the call, so only the guide button's own sound is heard.
                appIcon.setSoundEffectsEnabled(false);
                appIcon.performClick();
                appIcon.setSoundEffectsEnabled(true);
                dismissGuide();
                guideTarget = null;
            }
        }
    }

    @Override
    public final void showNoviceGuide(View target) {
        // Runs only when onViewReady chose to show the guide, and at most once; guideDismissed
        // also blocks it after recreation.
        if (!showGuide || guideShown || guideDismissed) return;

        guideTarget = target;
        View transparent = findViewById(R.id.btn_guide_bg);

        View guideApp = findViewById(R.id.btn_guide_app);
        // The spacer above the highlight is as tall as the target's top plus the pager's top, and
        // the highlight button gets the target's size, so the button sits over the target.
        LinearLayout.LayoutParams layoutParams =  (LinearLayout.LayoutParams)transparent.getLayoutParams();
        layoutParams.height = target.getTop() + viewPager.getTop();
        transparent.requestLayout();
        RelativeLayout.LayoutParams guideAppLayoutParam = (RelativeLayout.LayoutParams)guideApp.getLayoutParams();
        guideAppLayoutParam.height = target.getHeight();
        guideAppLayoutParam.width = target.getWidth();
        guideApp.requestLayout();
        // Starts fully transparent and fades in over 500 ms.
        guideView.setAlpha(0);
        guideView.setVisibility(View.VISIBLE);
        ViewAnimatorHelper.animateAlpha(
                guideView, 500, new AnimationInterpolator(), null, 0, 1
        ).start();

        View guideHand = findViewById(R.id.guide_hand);
        // Pulses the hand between full size and 80 % around its center, 500 ms each way, with no
        // end while it stays on screen.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.8f, 1.0f, 0.8f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setRepeatMode(Animation.REVERSE);
        scaleAnimation.setRepeatCount(Animation.INFINITE);
        scaleAnimation.setDuration(500);
        guideHand.startAnimation(scaleAnimation);
        guideShown = true;
    }

    @Override
    public final IncognitoInstallContract.Presenter createPresenter(IncognitoInstallContract.PageView view) {
        if (incognitoInstallPresenter == null) {
            IncognitoInstallLoader incognitoInstallLoader = new IncognitoInstallLoader(getApplicationContext());
            incognitoInstallPresenter = new IncognitoInstallContract.Presenter(
                    incognitoInstallLoader, getSupportLoaderManager(), view
            );
        }
        return incognitoInstallPresenter;
    }

    @Override
    public final void onViewReady() {
        // The guide is only a candidate when neither flag is set. It is then kept only if no
        // installed package other than com.phantom or one containing com.zenralix.parallel is found. An
        // empty list also keeps it.
        boolean showNoviceGuide = !ConfigPreferences.getInstance().getBooleanWithDefault("has_show_incognito_install_novice_guide")
                && !ConfigPreferences.getInstance().getBooleanWithDefault("has_incognito_install_record");
        if (showNoviceGuide) {
            List<PackageInfo> installedPackages = new PackageManagerEx(this, DAApp.getInstance().getMdServerFlag()).getInstalledPackages(0);
            boolean hasOtherApp = false;
            if (installedPackages.size() > 0) {
                for (PackageInfo packageInfo : installedPackages) {
                    // skip com.phantom and this app's own packages
                    if ("com.phantom".equalsIgnoreCase(packageInfo.packageName) ||
                            packageInfo.packageName.contains("com.zenralix.parallel")) {
                        continue;
                    } else {
                        hasOtherApp = true;
                        break;
                    }
                }
            }

            // The scan stops at the first package that is not excluded. For example, one excluded
            // package plus one other package turns the guide off.
            showNoviceGuide = !hasOtherApp;
        } else {
            showNoviceGuide = false;
        }
        // Stored so that showNoviceGuide and onBackPressed can check it later.
        this.showGuide = showNoviceGuide;
        if (showGuide && !guideDismissed) {
            // Inflated only here and only when the guide will be offered. It starts hidden until
            // showNoviceGuide positions it and fades it in.
            guideView = ((ViewStub) findViewById(R.id.vs_guide)).inflate();
            guideView.setVisibility(View.GONE);
            guideSwitcher = findViewById(R.id.guide_switcher);
            View cancel = findViewById(R.id.cancel);
            View experienceImmediately = findViewById(R.id.experience_immediately);
            View cancelGuideV = findViewById(R.id.cancel_immediately);
            View cancelGuide = findViewById(R.id.btn_cancel_guide);
            View guideApp = findViewById(R.id.btn_guide_app);
            TextView title = findViewById(R.id.title);
            TextView message = findViewById(R.id.message);

            cancel.setOnClickListener(this);
            experienceImmediately.setOnClickListener(this);
            cancelGuideV.setOnClickListener(this);
            cancelGuide.setOnClickListener(this);
            guideApp.setOnClickListener(this);

            CharSequence appName = DAApp.getInstance().getAppLabel();
            title.setText(getString(R.string.url_incognito_guide_title, appName));
            message.setText(getString(R.string.url_incognito_guide_content, appName));

            // If the user confirmed in an earlier session, the switcher skips straight to the
            // second guide page.
            if(ConfigPreferences.getInstance().getBoolean("incognito_install_guide_by_user_confirm", false)) {
                guideSwitcher.showNext();
            }
        }
    }

    /**
     * Lets back presses through in the one-page case; see onBackPressed.
     */
    public final void markPendingReady() {
        pendingReady = true;
    }

    @Override
    public final ClonePresenter createController(CloneView view) {
        // Same lazy pattern as createPresenter: an existing presenter, including one attached by
        // the pager adapter, is reused.
        if (clonePresenter == null) {
            CloneAppsLoader loader = new CloneAppsLoader(getApplicationContext(), hasDualApp);
            getApplicationContext();
            LoaderManager mainThread = getSupportLoaderManager();
            clonePresenter = new ClonePresenter(
                    view, loader, mainThread
            );
        }
        return clonePresenter;
    }

    /**
     * Called by the adapter for each clone fragment it creates. It replaces any earlier presenter,
     * so the field follows the newest fragment.
     */
    private void attachClonePresenter(Fragment fragment) {
        CloneAppsLoader loader = new CloneAppsLoader(getApplicationContext(), hasDualApp);
        getApplicationContext();
        LoaderManager loaderManager = getSupportLoaderManager();
        clonePresenter = new ClonePresenter(
                (CloneHotAppsFragment) fragment, loader, loaderManager
        );
    }

    /**
     * Does for the incognito-install page what attachClonePresenter does for the clone page.
     */
    private void attachIncognitoInstallPresenter(Fragment fragment) {
        IncognitoInstallLoader incognitoInstallLoader = new IncognitoInstallLoader(getApplicationContext());
        incognitoInstallPresenter = new IncognitoInstallContract.Presenter(
                incognitoInstallLoader, getSupportLoaderManager(),
                (IncognitoInstallFragment) fragment
        );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up button goes through the same back handling, including the guide, search
        // and reveal steps.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // In the one-page case, back is ignored until markPendingReady has been called.
        if (!hasDualApp && !pendingReady) {
            return;
        }
        // Each back press undoes one layer: first a visible guide, then an open search, then the
        // closing reveal when the activity was opened with source bounds.
        if(showGuide && guideView != null && guideView.getVisibility() == View.VISIBLE) {
            dismissGuide();
        } else if (searchView.isSearchOpen()) {
            searchView.closeSearch(true);
        } else if (sourceBounds != null) {
            // A press made while an opening or closing reveal is running is ignored.
            if (canFinish) {
                canFinish = false;

                final Runnable finishAction = new Runnable() {
                    @Override
                    public void run() {
                        canFinish = true;
                        finish();
                    }
                };

                int x = sourceBounds.left + sourceBounds.width() / 2;
                int y = sourceBounds.top + sourceBounds.height() / 2 - ViewUtils.getStatusBarHeight(this);
                float revealRadius = (float) Math.hypot(contentLayout.getWidth(), contentLayout.getHeight());
                // Same center and diagonal as the opening reveal in onCreate, with the two radius
                // arguments swapped.
                RevealInfo.RevealParams revealInfo = new RevealInfo.RevealParams(x, y, 0, revealRadius, new WeakReference<View>(contentLayout));
                revealLayout.attachRevealInfo(revealInfo);
                RevealAnimator revealAnimator = revealLayout.startReverseAnimation();
                revealAnimator.setInterpolator(new AnimationInterpolator());
                revealAnimator.setDuration(400);
                revealAnimator.start();
                // Fires 10 ms before the 400 ms animation ends. It hides the reveal layout first,
                // then finishAction sets canFinish back and finishes.
                revealLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        revealLayout.setVisibility(View.INVISIBLE);
                        if (finishAction != null) {
                            finishAction.run();
                        }
                    }
                }, 400 - 10);
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ViewUtils.onActivityDestroyed(this);
    }

    @Override
    public void finish() {
        // Skips the window animation after a reveal close, matching onCreate.
        super.finish();
        if (sourceBounds != null) {
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Every caller runs only after onViewReady has inflated guideView.
     */
    private void dismissGuide() {
        guideDismissed = true;
        guideView.setVisibility(View.GONE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the guide key and read back in onCreate.
        outState.putBoolean(EXTRA_HAS_SHOW_GUIDE, guideDismissed);
    }

    /**
     * Builds the pages lazily; the tab order is reversed when swapTabs is set and there are two
     * pages.
     */
    public final class TabPagerAdapter extends TagedFragmentPagerAdapter {

        /**
         * Set once in the constructor to 1 or 2, as chosen in onCreate.
         */
        private int pageCount;
        private boolean swapTabs;
        private CloneAndIncognitoInstallActivity activity;

        public TabPagerAdapter(FragmentManager fm, int count, boolean swapTabs) {
            super(fm);
            activity = CloneAndIncognitoInstallActivity.this;

            this.pageCount = count;
            this.swapTabs = swapTabs;
        }

        @Override
        public final Fragment getItem(int position) {
            // Position mapping: one page gives the clone page at 0. Two pages give clone at 0 and
            // incognito install at 1, or the reverse when swapTabs is set. The cases that break
            // out of the switch fall through to the incognito-install page below.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    // With one page, the clone page is used even when swapTabs is true.
                    if (pageCount == 1 || !swapTabs) {
                        fragment = CloneHotAppsFragment.newInstance(activity.pageSource);
                        activity.attachClonePresenter(fragment);
                        return fragment;
                    }
                    break;
                case 1:
                    if (swapTabs) {
                        fragment = CloneHotAppsFragment.newInstance(activity.pageSource);
                        activity.attachClonePresenter(fragment);
                        return fragment;
                    }
                    break;
                default:
                    // Any position above 1 gets null.
                    return fragment;
            }
            fragment = IncognitoInstallFragment.newInstance(activity.pageSource);
            activity.attachIncognitoInstallPresenter(fragment);
            return fragment;
        }

        @Override
        public final int getCount() {
            return pageCount;
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            CharSequence pageTitle;
            // A single page is always the clone page, so its title ignores both the position and
            // swapTabs.
            if (pageCount == 1) {
                pageTitle = getString(R.string.app_clone);
            } else {
                switch (position) {
                    case 0:
                        // Titles follow the same order as getItem, so each tab is named for its
                        // fragment.
                        pageTitle = swapTabs ? getString(R.string.incognito_installation) : getString(R.string.app_clone);
                        break;
                    case 1:
                        pageTitle = swapTabs ? getString(R.string.app_clone) : getString(R.string.incognito_installation);
                        break;
                    default:
                        pageTitle = super.getPageTitle(position);
                        break;
                }
            }
            return pageTitle;
        }
    }
}
