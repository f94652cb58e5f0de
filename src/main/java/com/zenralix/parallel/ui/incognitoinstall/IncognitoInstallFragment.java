/*
 * Displays a sectioned list of recommended apps and native ads that a presenter supplies, inside a
 * fragment whose activity must implement Host. onAttach stores the host, onCreateView builds the
 * list and computes image sizes, and onActivityCreated gets a presenter from the host and starts
 * it; the presenter then calls showData with an IncognitoInstallResult. IncognitoAdapter turns
 * that result into rows: section 0 is a search bar, and each later section is one page row whose
 * items are either native ads or app columns. Clicking an app column opens
 * GooglePlayForwardActivity with an AdRecord. The novice-guide flags are shared between item
 * binding and setUserVisibleHint, and onDestroy releases the native ads and any pending image
 * requests.
 */
package com.zenralix.parallel.ui.incognitoinstall;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatRatingBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.zenralix.parallel.Analytics;
import com.zenralix.parallel.AdManager.AdPolicy;
import com.zenralix.parallel.BaseAnimationListener;
import com.zenralix.parallel.R;
import com.zenralix.parallel.ads.AdConfig;
import com.zenralix.parallel.ads.AdEventTracker2;
import com.zenralix.parallel.ads.formats.EmptyNativeAd;
import com.zenralix.parallel.ads.formats.NativeAd;
import com.zenralix.parallel.model.AdRecord;
import com.zenralix.parallel.ui.install.GooglePlayForwardActivity;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.DisplayUtils;
import com.zenralix.parallel.utility.ViewUtils;
import com.zenralix.parallel.widgets.SectionedRecycleBaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the PageView for the presenter, which shows results through showData and
 * setHintVisible, and sets its own presenter through setPresenter.
 */
public final class IncognitoInstallFragment extends Fragment implements IncognitoInstallContract.PageView {
    /**
     * Both sizes are static, so every instance shares them and the most recent onCreateView sets
     * them. The static AdViewHolder reads adImageHeight to size its banner, and adBannerWidth is
     * the target width for column banners in case 4 of onBindItemViewHolder.
     */
    private static int adImageHeight;
    @SuppressWarnings("FieldCanBeLocal")
    private static int adBannerWidth;
    /**
     * Set from the attaching Context in onAttach. Item binding and click handlers call it, so
     * these paths assume the fragment is attached.
     */
    Host host;
    IncognitoInstallContract.IncognitoInstallResult model;
    /**
     * Not interpreted here; it is copied into each native ad's extras and passed to
     * GooglePlayForwardActivity.start on every app click.
     */
    int installMode = 3;
    View hintView;
    private IncognitoInstallContract.Presenter presenter;
    private AdEventTracker2 adLoader = null;
    /**
     * Collects the icon and banner requests started while binding app columns, so that onDestroy
     * can cancel any that are still pending.
     */
    private List<ImageLoader.ImageContainer> imageContainers = new ArrayList<>();
    private int iconSize;
    private IncognitoAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Index of the app column to move to the front of section 1; -1 turns the swap off.
     * onCreateView may overwrite it from the arguments.
     */
    private int highlightPosition = -1;
    /**
     * Set when the guide item is bound while the fragment is hidden from the user;
     * setUserVisibleHint later rebinds the list so the guide can be scheduled.
     */
    private boolean pendingNoviceGuide = false;
    /**
     * Stays non-null once the guide has been posted and is never reset, so the novice guide is
     * scheduled at most once per fragment instance.
     */
    private NoviceGuideRunnable noviceGuideRunnable;
    private Snackbar snackbar;
    /**
     * Becomes true on the first showData call, even when the result is null, so that
     * setUserVisibleHint knows whether a no-data snackbar may be needed.
     */
    private boolean dataLoaded = false;
    /**
     * Gets the layout manager lazily on the first scroll. It then records in lastState whether the
     * first attached child is past adapter position 0, meaning the top of the list has scrolled
     * away.
     */
    private RecyclerView.OnScrollListener scrollListener =
            new RecyclerView.OnScrollListener() {
                private LinearLayoutManager layoutManager;
                private boolean lastState = false;

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if (layoutManager == null) {
                        layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    }
                    View firstChild = recyclerView.getChildAt(0);
                    if(layoutManager != null && firstChild != null){
                        boolean newState =
                                layoutManager.getPosition(firstChild) > 0;
                        if(lastState != newState)
                            lastState = newState;
                    }
                }
            };
    /**
     * Mirrors the last setUserVisibleHint value; showNoDataHint shows a snackbar only while this
     * is true.
     */
    private boolean userVisible = false;

    /**
     * The page source goes into the arguments under "extra_page_source", and onCreateView reads it
     * back to log it.
     */
    public static IncognitoInstallFragment newInstance(String pageSource) {
        Bundle arguments = new Bundle();
        arguments.putString("extra_page_source", pageSource);
        IncognitoInstallFragment fragment = new IncognitoInstallFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity must implement Host, otherwise this cast throws ClassCastException when the
        // fragment attaches.
        host = (Host) context;
        adLoader = new AdEventTracker2();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_incognito_install, null);

        hintView = rootView.findViewById(R.id.message_view);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(
                new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new SpacingItemDecoration(getResources().getDimensionPixelOffset(R.dimen.incognito_install_ad_divider_space)));
        recyclerView.addOnScrollListener(scrollListener);

        // Stays empty when the fragment has no arguments; when arguments exist but lack the key,
        // "fromHomePage" is used instead.
        String pageSource = "";
        Bundle arguments = getArguments();
        if (arguments != null) {
            pageSource =
                    arguments.getString("extra_page_source", "fromHomePage");
        }
        Analytics.logPageSource(pageSource);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        final double k = 0.6;   // 计算banner 图高度
        final double a = 0.52;  // banner 图高度比例
        // With a 1080 px wide screen this gives (1080 * 0.6 - 10) * 0.52 = 638 * 0.52 = 331.76,
        // truncated to 331 px.
        adImageHeight =
                (int) ((metrics.widthPixels * k - 10) * a);
        // Screen width minus 86 dp; on a 1080 px screen at density 3 that is 1080 - 258 = 822 px.
        adBannerWidth  =  metrics.widthPixels - DisplayUtils.dpToPx(getActivity(), 86);
        iconSize = DisplayUtils.dpToPx(getActivity(),68);

        // Bundle.getInt returns 0 when the key is absent. Because newInstance always sets
        // arguments, highlightPosition becomes 0 unless a position is passed, and 0 still enables
        // the swap map in setData.
        if (getArguments() != null) {
            // 可能传入需要高亮的应用位置
            highlightPosition =
                    getArguments().getInt("extra_incognito_app_position");
        }

        // Tells the host the views exist, before the presenter is created in onActivityCreated.
        if (host != null) {
            host.onViewReady();
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host creates the presenter only once, unless setPresenter already supplied one;
        // start runs again every time the activity is recreated.
        if (presenter == null) {
            presenter = host.createPresenter(this);
        }
        presenter.start();
    }

    @Override
    public void showData(IncognitoInstallContract.IncognitoInstallResult result) {
        // Drops results that arrive after the activity has gone or is finishing, so no views are
        // touched.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        dataLoaded = true;
        if (result != null && result.pageData != null) {
            model = result;
            // On the first usable result the adapter is created and the list slides in. Later
            // results reuse the adapter, reattach it if the RecyclerView lost it, and push the new
            // data through setData.
            if (adapter == null) {
                adapter = new IncognitoAdapter(model);
                recyclerView.setAdapter(adapter);
                Animation animation =
                        AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up_and_fade_in);
                recyclerView.startAnimation(animation);
            } else {
                if (recyclerView.getAdapter() == null) {
                    recyclerView.setAdapter(adapter);
                }
                adapter.setData(model);
            }
        }
        // The message view always slides away and ends up GONE, whether or not the result held
        // data.
        if (hintView != null) {
            Animation slideDownAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down_and_turn_black);
            slideDownAnimation.setAnimationListener(new BaseAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    super.onAnimationEnd(animation);
                    hintView.setVisibility(View.GONE);
                }
            });
            hintView.startAnimation(slideDownAnimation);
        }

        // Runs after model is updated, so the snackbar appears only if neither this nor an earlier
        // result supplied page data.
        showNoDataHint();

        // Page views are logged only when there is at least one row, but the recommend event is
        // logged for every call with a flag that tells whether a result came at all.
        if(result != null && result.pageData != null && !isListEmpty(result.pageData.page)){
            Analytics.logPageShow(result.pageData.pageId, result.pageData.tid);
        }
        Analytics.logEventWithFlag("event_show_recommend_app", result != null);

        // While the guide has not yet been marked shown, the list is scrolled to one adapter
        // position past the guide position, but only when the whole list fits below its top edge.
        if (result != null && result.pageData != null && !ConfigPreferences.getInstance().getBooleanWithDefault("has_show_incognito_install_novice_guide")) {
            if(isListVisibleOnScreen()) {
                recyclerView.scrollToPosition(adapter.getNoviceGuidePosition() + 1);
            }
        }
    }

    /**
     * Reports whether the distance from the list's top on screen to the bottom of the screen is
     * greater than the list's height. For example, a 1920 px screen with the list at y = 300 gives
     * 1620, which exceeds a 1500 px list, so the result is true. Any exception counts as not
     * visible.
     */
    private boolean isListVisibleOnScreen() {
        try {
            int[] locations = new int[2];
            recyclerView.getLocationOnScreen(locations);
            int y = locations[1];
            int tall = DisplayUtils.getScreenHeight() - y;
            return tall > recyclerView.getHeight();
        } catch (Exception ignored) {
            return false;
        }
    }


    @Override
    public void setPresenter(Object presenter) {
        this.presenter = (IncognitoInstallContract.Presenter) presenter;
    }

    @Override
    public void setHintVisible(boolean visible) {
        if(hintView != null){
            if(visible) hintView.setVisibility(View.VISIBLE);
            else hintView.setVisibility(View.GONE);
        }
    }

    private void showNoDataHint() {
        // Shown only when the model has no page data and the user can see the page; the frozen
        // state picks which message to use, and a null model passes null to AdPolicy.isFrozen.
        if((model == null || model.pageData == null) && userVisible){
            boolean frozenApp = AdPolicy.isFrozen(model == null ? null : model.frozenState);
            if(frozenApp)  showSnackbar(getResources().getString(R.string.incognito_install_no_document_hint));
            else showSnackbar(getResources().getString(R.string.ad_none_documents));
        }
    }

    private void showSnackbar(String title){
        // One Snackbar is created, attached to the list and reused; its text is replaced only
        // while it is not already showing.
        if(snackbar == null){
            snackbar = Snackbar.make(recyclerView, title, Snackbar.LENGTH_INDEFINITE);
        }
        if(!snackbar.isShown()){
            snackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
            snackbar.setText(title);
            if(!snackbar.isShown())
                snackbar.show();
        }
    }

    private static boolean isListEmpty(List list) {
        return list == null || list.size() == 0;
    }

    private static boolean isMapEmpty(Map map) {
        return map == null || map.size() == 0;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Every native ad held by the model is destroyed, then the pending icon and banner
        // requests are cancelled.
        if (model != null && !isMapEmpty(model.nativeAds)) {
            for (NativeAd nativeAd : model.nativeAds.values()) {
                nativeAd.destroy();
            }
        }
        ViewUtils.cancelRequests(imageContainers);
    }

    /**
     * Posted from item binding with the guide item's view; when it runs it asks the host to show
     * the guide anchored to that view.
     */
    final class NoviceGuideRunnable implements Runnable {

        private View targetView;
        private IncognitoInstallFragment fragment;

        public NoviceGuideRunnable(@NonNull View targetView) {
            this.fragment = IncognitoInstallFragment.this;
            this.targetView = targetView;
        }

        @Override
        public void run() {
            if (targetView != null) {
                fragment.host.showNoviceGuide(targetView);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.userVisible = isVisibleToUser;
        // Showing the page re-checks the no-data hint once data has loaded, and hiding it
        // dismisses a visible snackbar.
        if(dataLoaded && isVisibleToUser){
            showNoDataHint();
        }else if(!isVisibleToUser && snackbar != null && snackbar.isShown()){
            snackbar.dismiss();
        }
        // The guide was bound while hidden, so the list is rebound; the guide branch in
        // onBindItemViewHolder then runs with the fragment visible and posts the runnable.
        if (isVisibleToUser && pendingNoviceGuide) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Section 0 holds only the search-bar header and no items. Section s, for s from 1 to n, shows
     * header and columns from page row s - 1. In section 1, positions that are keys in nativeAds
     * are bound as native ads and the rest as app columns.
     */
    public final class IncognitoAdapter extends SectionedRecycleBaseAdapter {
        IncognitoInstallContract.IncognitoInstallResult data;
        private int noviceGuidePosition;
        private boolean noviceGuideShown;
        private Map<Integer, Integer> positionMap;

        public IncognitoAdapter(IncognitoInstallContract.IncognitoInstallResult data) {
            setData(data);
        }

        /**
         * Null data, missing pageData or an empty page list is ignored, and the previous data and
         * maps are kept.
         */
        public void setData(IncognitoInstallContract.IncognitoInstallResult data) {
            if (data == null
                    || data.pageData == null
                    || isListEmpty(data.pageData.page)) return;
            this.data = data;
            // Builds a position swap so the highlighted column appears at the first position that
            // does not hold an ad. Without ads and with highlightPosition 3, the map is {0:3,
            // 3:0}: position 0 binds column 3 and position 3 binds column 0.
            if (highlightPosition  >=  0 && data != null) {
                // 高亮处理
                Map<Integer, Integer> tempMap = new HashMap<>();
                if (isMapEmpty(this.data.nativeAds)) {
                    tempMap.put(0, highlightPosition);
                    tempMap.put(highlightPosition, 0);
                } else {
                    // cursor is the lowest position that is not an ad key; with ads at {0, 1} it
                    // becomes 2.
                    int cursor = 0;
                    while (this.data.nativeAds.containsKey(cursor)) {
                        cursor++;
                    }
                    tempMap.put(cursor, highlightPosition);
                    // When the highlighted index itself holds an ad, only the forward mapping is
                    // kept. For example, ads {0} with highlightPosition 0 give {1:0}.
                    if (!this.data.nativeAds.containsKey(highlightPosition))
                        tempMap.put(highlightPosition, cursor);
                }
                positionMap = tempMap;
            } else {
                positionMap = null;
            }
            // The guide targets position 1 when there are no ads, otherwise the smallest ad
            // position; ads at {2, 5} give 2.
            this.noviceGuidePosition =
                    data == null || isMapEmpty(data.nativeAds) ? 1 : Collections.min(data.nativeAds.keySet());
            // Read again on every setData, so a guide marked shown elsewhere stops being scheduled
            // after the next data push.
            this.noviceGuideShown = ConfigPreferences.getInstance().getBooleanWithDefault("has_show_incognito_install_novice_guide");
            notifyDataSetChanged();
        }

        public int getNoviceGuidePosition() {
            return noviceGuidePosition;
        }
        /**
         * Section 0 and sections past the row count return null; section s returns row s - 1. With
         * 3 rows, sections 1 to 3 map to rows 0 to 2.
         */
        private IncognitoInstallContract.RowItem getRowItem(int position) {
            if (data == null
                    || data.pageData == null
                    || isListEmpty(data.pageData.page)
                    || position == 0
                    || position > data.pageData.page.size()) {
                return null;
            }
            return data.pageData.page.get(position - 1);
        }

        @Override
        public long getSectionId(int position) {
            return position;
        }

        /**
         * One extra section is added for the search bar, so 3 rows give 4 sections; without rows
         * there are none.
         */
        @Override
        public int getSectionCount() {
            if (data == null
                    || data.pageData == null
                    || isListEmpty(data.pageData.page)) {
                return 0;
            }
            return data.pageData.page.size() + 1;
        }

        /**
         * Section 0 and rows without columns contribute no items. Ad positions take column slots,
         * so a section's item count is always its column count.
         */
        @Override
        public int getItemCountInSection(int section) {
            IncognitoInstallContract.RowItem rowItem = getRowItem(section);
            if (rowItem == null || isListEmpty(rowItem.cols)) {
                return 0;
            }
            return rowItem.cols.size();
        }

        /**
         * The cases follow the codes from getHeaderViewType (0 and 2) and getItemViewType (1 and
         * 4); 4 falls through to the plain app-item layout.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup,
                                                          int type) {
            View view;
            RecyclerView.ViewHolder viewHolder;
            switch (type) {
                case 0:
                    view =
                            LayoutInflater.from(getActivity()).inflate(R.layout.layout_searchbar, viewGroup, false);
                    viewHolder = new TextViewHolder(view);
                    break;
                case 1:
                    view =
                            LayoutInflater.from(getActivity()).inflate(R.layout.ad_content_view, viewGroup, false);
                    viewHolder = new AdViewHolder(view);
                    break;
                case 2:
                    view =
                            LayoutInflater.from(getActivity()).inflate(R.layout.ad_list_header, viewGroup, false);
                    viewHolder = new HeaderViewHolder(view);
                    break;
                default:
                    view =
                            LayoutInflater.from(getActivity()).inflate(R.layout.ad_list_item, viewGroup, false);
                    viewHolder = new AdViewHolder(view);
                    break;
            }
            return viewHolder;
        }

        /**
         * Type 2 headers show the row title and hide the divider only above the first row; type 0
         * is the search bar for section 0.
         */
        @Override
        public void onBindHeaderViewHolder(
                RecyclerView.ViewHolder holder, int section) {
            switch (getHeaderViewType(section)) {
                case 2: {
                    IncognitoInstallContract.RowItem rowItem = getRowItem(section);
                    if (rowItem != null && holder instanceof HeaderViewHolder) {
                        HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
                        viewHolder.divider.setVisibility(section == 1 ? View.GONE : View.VISIBLE);
                        viewHolder.titleView.setText(rowItem.title);
                    }
                    break;
                }
                default: {
                    if (holder instanceof TextViewHolder) {
                        TextViewHolder textViewHolder = (TextViewHolder) holder;
                        // Reached only for section 0, so data.info must be non-null
                        // whenever the page list is non-empty.
                        textViewHolder.titleView.setText(data.info.searchHint);
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Analytics.logEvent("event_incognito_install_click_search", "privacy_install");
                                host.onSearchClick();
                            }
                        });
                    }
                    break;
                }
            }
        }

        /**
         * position is the item's index within its section, which is also the key used to look up
         * native ads and columns.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder,
                                       final int section, int position) {
            switch (getItemViewType(section, position)) {
                case 1: {
                    // A position of type 1 without an ad object, or a holder of the wrong class,
                    // leaves the holder unchanged.
                    NativeAd nativeAd = null;
                    if (data != null && !isMapEmpty(data.nativeAds)) {
                        nativeAd = data.nativeAds.get(position);
                    }

                    if (nativeAd == null || !(holder instanceof AdViewHolder)) break;
                    final AdViewHolder viewHolder = (AdViewHolder) holder;
                    // The ad builds its view around a freshly inflated banner layout, which
                    // replaces whatever the container held before. bindViews runs again so the
                    // holder's fields point at the views inside the new ad layout, which are then
                    // handed to the ad.
                    View adView =
                            nativeAd.createView(getActivity(), LayoutInflater.from(getActivity()).inflate(R.layout.ad_banner_1, null, false));
                    viewHolder.adContainer.removeAllViews();
                    viewHolder.adContainer.addView(adView);
                    viewHolder.bindViews();
                    nativeAd.bindView(
                            getContext(),
                            new NativeAd.ViewHolder()
                                    .setIconView(viewHolder.iconView)
                                    .setMediaView(viewHolder.bannerView)
                                    .setCallToActionView(viewHolder.ctaButton));
                    String subTitle = nativeAd.getCallToAction();
                    viewHolder.ctaButton.setText(subTitle);

                    // Marks the first ad position as the guide target. If the fragment is visible,
                    // the runnable is posted after 100 ms; otherwise the guide is deferred through
                    // pendingNoviceGuide.
                    if (!noviceGuideShown
                            && position == noviceGuidePosition) {
                        viewHolder.itemView.setTag("novice_guide_view");
                        if (noviceGuideRunnable == null) {
                            if (getUserVisibleHint()) {
                                pendingNoviceGuide = false;
                                noviceGuideRunnable =
                                        new NoviceGuideRunnable(viewHolder.itemView);
                                viewHolder.itemView.postDelayed(noviceGuideRunnable, 100);
                            } else {
                                pendingNoviceGuide = true;
                            }
                        }
                    }
                    // A missing rating, or one of zero or below, shows as 4.5 stars.
                    double r = 0;
                    NativeAd.Rating rating = nativeAd.getRating();
                    if (rating != null) {
                        r = rating.getValue();
                    }
                    if (r <= 0) {
                        r = 4.5;
                    }

                    viewHolder.ratingBar.setRating((float) r);
                    viewHolder.ratingBar.setVisibility(View.VISIBLE);
                    viewHolder.downloadCountView.setVisibility(View.GONE);
                    viewHolder.titleView.setText(nativeAd.getTitle());
                    viewHolder.bannerView.setTag(nativeAd.getBanner().getUrl());

                    // rowId is the zero-based page row, so section 1 gives "0", and colId is the
                    // in-section position.
                    nativeAd.getExtras().putInt("installMode", installMode);
                    nativeAd.getExtras().putString("rowId", String.valueOf(section - 1));
                    nativeAd.getExtras().putString("colId", String.valueOf(position));
                    nativeAd.addListener(adLoader);
                    // EmptyNativeAd does not register its call-to-action button; instead, its
                    // banner click forwards to that button. Every ad registers its whole view for
                    // clicks.
                    if (!(nativeAd instanceof EmptyNativeAd))
                        nativeAd.registerClick(viewHolder.ctaButton);
                    nativeAd.registerClick(adView);

                    if (nativeAd instanceof EmptyNativeAd) {
                        viewHolder.bannerView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                viewHolder.ctaButton.performClick();
                            }
                        });
                    }
                    break;
                }
                case 4: {
                    // The highlight swap applies only to section 1, and it remaps position before
                    // the column lookup and before the guide check.
                    if (section == 1 && positionMap != null && positionMap.containsKey(position)) {
                        position = positionMap.get(position);
                    }

                    IncognitoInstallContract.RowItem rowItem = getRowItem(section);
                    final IncognitoInstallContract.ColItem colItem;
                    if (rowItem != null
                            && !isListEmpty(rowItem.cols)
                            && position < rowItem.cols.size()) {
                        colItem = rowItem.cols.get(position);
                    } else {
                        colItem = null;
                    }
                    if (colItem == null || !(holder instanceof AdViewHolder)) {
                        break;
                    }
                    // The guide falls on an app column only when there are no ads. The check uses
                    // the possibly remapped position and does not limit the section.
                    if (!noviceGuideShown
                            && position == noviceGuidePosition
                            && data != null
                            && isMapEmpty(data.nativeAds)) {
                        holder.itemView.setTag("novice_guide_view");
                        if (noviceGuideRunnable == null) {
                            if (getUserVisibleHint()) {
                                pendingNoviceGuide = false;
                                noviceGuideRunnable = new NoviceGuideRunnable(holder.itemView);
                                holder.itemView.postDelayed(noviceGuideRunnable, 100);
                            } else {
                                pendingNoviceGuide = true;
                            }
                        }
                    }
                    AdViewHolder viewHolder = (AdViewHolder) holder;
                    viewHolder.titleView.setText(colItem.appName);
                    viewHolder.ratingBar.setVisibility(View.GONE);
                    viewHolder.downloadCountView.setVisibility(View.VISIBLE);
                    viewHolder.downloadCountView.setText(colItem.numDownload);
                    viewHolder.ctaButton.setText(colItem.ctaBtn);
                    // Icon and banner loads are added to imageContainers so onDestroy can cancel
                    // them; the banner is requested at adBannerWidth by adImageHeight.
                    ViewUtils.addContainer(
                            imageContainers,
                            ViewUtils.loadIcon(viewHolder.iconView, colItem.iconUrl, R.drawable.ic_default, iconSize));

                    ViewUtils.addContainer(imageContainers,
                            ViewUtils.loadImage(viewHolder.bannerView, colItem.banner, R.drawable.ic_default, adBannerWidth, adImageHeight));

                    // Builds the click record from the current data and column and stores the
                    // package under "last_added_package". It then opens GooglePlayForwardActivity
                    // with the model's sourceType and installMode and logs the click. Data is read
                    // at click time, not at bind time.
                    viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int pageId = data.pageData.pageId;
                            String tid = data.pageData.tid;
                            String rowId = String.valueOf(section - 1);
                            AdRecord baseParams = new AdRecord.Builder().setEventType("2")
                                    .setPageId(String.valueOf(pageId))
                                    .setTid(tid)
                                    .setPkgName(colItem.pkgName)
                                    .setAppType(colItem.appType)
                                    .setPayout(colItem.payout)
                                    .setAppId(colItem.appId)
                                    .setRowId(rowId)
                                    .setColId(colItem.colId)
                                    .setAdType(String.valueOf(AdConfig.adType))
                                    .build();
                            ConfigPreferences.getInstance().putString2("last_added_package", colItem.pkgName);
                            GooglePlayForwardActivity.start(getActivity(),
                                    colItem.appName,
                                    colItem.iconUrl,
                                    colItem.clickUrl,
                                    1,
                                    (int) model.sourceType,
                                    installMode,
                                    baseParams);
                            Analytics.logAppClick(colItem.appName, "fromNewAppPage", baseParams);
                        }
                    });
                    // The call-to-action button repeats exactly what a click on the whole item
                    // does.
                    viewHolder.ctaButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int pageId = data.pageData.pageId;
                            String tid = data.pageData.tid;
                            String rowId = String.valueOf(section - 1);
                            AdRecord baseParams = new AdRecord.Builder().setEventType("2")
                                    .setPageId(String.valueOf(pageId))
                                    .setTid(tid)
                                    .setPkgName(colItem.pkgName)
                                    .setAppType(colItem.appType)
                                    .setPayout(colItem.payout)
                                    .setAppId(colItem.appId)
                                    .setRowId(rowId)
                                    .setColId(colItem.colId)
                                    .setAdType(String.valueOf(AdConfig.adType))
                                    .build();
                            ConfigPreferences.getInstance().putString2("last_added_package", colItem.pkgName);
                            GooglePlayForwardActivity.start(getActivity(),
                                    colItem.appName,
                                    colItem.iconUrl,
                                    colItem.clickUrl,
                                    1,
                                    (int) model.sourceType,
                                    installMode,
                                    baseParams);
                            Analytics.logAppClick(colItem.appName, "fromNewAppPage", baseParams);
                        }
                    });
                    break;
                }
                default:
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return getTotalItemCount();
        }

        /**
         * Only section 1 can hold ads; every other position, and section 1 when nativeAds is empty
         * or lacks the key, is an app column.
         */
        @Override
        public int getItemViewType(int section, int position) {
            if (section == 1
                    && data != null
                    && !isMapEmpty(data.nativeAds)
                    && data.nativeAds.containsKey(position)) {
                return 1;
            } else {
                return 4;
            }
        }

        /**
         * Section 0 gets the search-bar header type; every other section gets the titled header
         * type.
         */
        @Override
        public int getHeaderViewType(int section) {
            int viewType = 2;
            if (section == 0) {
                viewType = 0;
            }
            return viewType;
        }
    }

    /**
     * Holds the row title and the divider that onBindHeaderViewHolder hides above the first row.
     */
    public static final class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private View divider;

        public HeaderViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.header_text);
            divider = view.findViewById(R.id.divider);
        }
    }

    /**
     * Used for both app columns and native ads; the ad layout also contains the ad container that
     * native ads are placed into.
     */
    public static final class AdViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public ImageView iconView;
        public TextView downloadCountView;
        public AppCompatRatingBar ratingBar;
        public ImageView bannerView;
        public Button ctaButton;
        public FrameLayout adContainer;

        public AdViewHolder(View itemView) {
            super(itemView);
            bindViews();
        }

        /**
         * Can run more than once, because ad binding adds new child views. The ad container is
         * assigned only when that id exists in the layout.
         */
        public void bindViews() {
            titleView = (TextView) itemView.findViewById(R.id.title);
            iconView = (ImageView) itemView.findViewById(R.id.icon);
            downloadCountView = (TextView) itemView.findViewById(R.id.download_count);
            bannerView = (ImageView) itemView.findViewById(R.id.image);
            ctaButton = (Button) itemView.findViewById(R.id.call_to_action);
            ratingBar = (AppCompatRatingBar) itemView.findViewById(R.id.rating);
            View view = itemView.findViewById(R.id.ad_container);
            if (view != null) adContainer = (FrameLayout) view;
            // Every banner gets the shared adImageHeight, so the layout must give it FrameLayout
            // parameters for this cast to work.
            FrameLayout.LayoutParams layoutParams =
                    (FrameLayout.LayoutParams) bannerView.getLayoutParams();
            layoutParams.height = adImageHeight;
            bannerView.setLayoutParams(layoutParams);
        }
    }

    public static final class TextViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;

        public TextViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.search_input);
        }
    }

    /**
     * Adds the given spacing below every item and, for adapter position 0 only, above it as well.
     */
    static final class SpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int spacing;

        public SpacingItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state){
            outRect.bottom = spacing;
            if(parent.getChildAdapterPosition(view) == 0){
                outRect.top = spacing;
            }
}
    }

    /**
     * The attaching activity supplies the presenter, is told when the views are ready, anchors the
     * novice guide to the given view and handles taps on the search bar.
     */
    public interface Host {

        IncognitoInstallContract.Presenter createPresenter(IncognitoInstallContract.PageView view);

        void onViewReady();

        void showNoviceGuide(View view);

        void onSearchClick();
    }
}
