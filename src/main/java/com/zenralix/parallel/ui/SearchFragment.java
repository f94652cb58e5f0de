/*
 * Shows the app search page in two states. Before a query, HistoryAdapter lists featured ad chips,
 * loaded when the view is created, and past-query chips. search() hides that list, records the
 * query, stores its normalized form in the static keyword and starts or restarts loader 21.
 * SearchLoaderCallbacks marks each result as an installed or plugin app against the device's
 * package list and passes it to SearchAdapter, whose cards hand taps to SearchResultClickListener.
 * History lives in the host activity, reached through SearchCallback, which onAttach requires the
 * host to implement; tapped history chips go back to the host as new queries.
 */
package com.zenralix.parallel.ui;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.zenralix.doubleagent.utility.PackageManagerEx;
import com.zenralix.parallel.R;
import com.zenralix.parallel.Analytics;
import com.zenralix.parallel.ads.AdError2;
import com.zenralix.parallel.ads.AdEventTracker2;
import com.zenralix.parallel.ads.AdLoadCallback;
import com.zenralix.parallel.ads.formats.NativeAd;
import com.zenralix.parallel.ads.placement.LoadRequest;
import com.zenralix.parallel.ads.placement.PlacementLoader;
import com.zenralix.parallel.AdManager.AdPolicy;
import com.zenralix.parallel.ui.loader.SearchAppLoader;
import com.zenralix.parallel.utility.DisplayUtils;
import com.zenralix.parallel.utility.ViewUtils;
import com.zenralix.parallel.widgets.FlowLayout;
import com.zenralix.parallel.widgets.ParallelIconView;
import com.zenralix.parallel.widgets.smoothprogressbar.CircularProgressBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SearchFragment extends Fragment implements AccountManagerCallback<Bundle> {

    /**
     * Normalized query of the latest networked search (trimmed, lowercased); static so the loader
     * factory and SearchResultClickListener can read it without a fragment reference.
     */
    static String keyword;
    private final static int clearId = R.id.search_view_clear;
    /**
     * Past queries, newest first; replaced by the host's list in onCreateView and may become null
     * there or through HistoryClearListener, which both search() and the history adapter allow
     * for.
     */
    List<String> history = new ArrayList<String>();
    HistoryAdapter historyAdapter;
    /**
     * Host activity cast in onAttach; used to store history and to send tapped history chips back
     * as queries.
     */
    SearchCallback searchCallback;
    private CircularProgressBar progressBar = null;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private SearchAdapter searchAdapter;
    /**
     * Backing list for SearchAdapter; setResults clears and refills this same instance rather than
     * replacing it.
     */
    private List<SearchAppLoader.AppInfo> appList;
    private RecyclerView historyRecycler;
    private PlacementLoader adPlacement;
    /**
     * pageId and tid are copied from each successful load response and go into ad click records.
     */
    int pageId;
    /**
     * Page the search was opened from; stays 3 without arguments, but with an arguments Bundle
     * getInt returns 0 when the key is missing.
     */
    int fromPageId = 3;
    String tid;
    /**
     * Pending remote icon loads started by SearchAdapter, passed to ViewUtils.cancelRequests in
     * onDestroy.
     */
    private List<ImageLoader.ImageContainer> imageRequests = new ArrayList<ImageLoader.ImageContainer>();
    /**
     * Ads for the featured chip row; null until the placement callback fires, and the history
     * adapter adds the featured rows only when it is non-empty.
     */
    List<NativeAd> adList;
    /**
     * Added as a listener to each featured ad bound in HistoryAdapter.
     */
    private AdEventTracker2 adLoader;
    /**
     * Request builder that holds the ad load callback; onDestroy sets that callback to null.
     */
    private LoadRequest.Builder adManager;
    private RecyclerView.OnScrollListener scrollListener = new SearchScrollListener();
    View.OnClickListener clickListener;

    public SearchFragment() {
        final SearchFragment fragment = this;
        // a tapped history entry is handed back to the host as the new query
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only TextViews with non-empty text count, so a tap on anything else or on an
                // empty chip is ignored.
                if (view instanceof TextView && !TextUtils.isEmpty(((TextView) view).getText())) {
                    Analytics.logHistoryClick(((TextView) view).getText().toString());
                    fragment.searchCallback.onQueryChanged(((TextView) view).getText());
                }
            }
        };
    }

    /**
     * Arguments may carry an int under "fromPageId", read in onCreateView.
     */
    public static SearchFragment newInstance(Bundle args) {
        SearchFragment fragment = new SearchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Wires the results list to SearchAdapter and the history list to HistoryAdapter, then starts
     * the featured ad load, whose callback fills adList and redraws the history list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View container2 = inflater.inflate(R.layout.fragment_search, null);
        View clear = container2.findViewById(clearId);

        // lists
        recyclerView = (RecyclerView) container2.findViewById(R.id.search_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setScrollbarFadingEnabled(true);
        recyclerView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        recyclerView.addOnScrollListener(scrollListener);
        progressBar = (CircularProgressBar) container2
                .findViewById(R.id.progress_bar);
        emptyView = (TextView) container2.findViewById(R.id.no_result_view);
        searchAdapter = new SearchAdapter();
        recyclerView.setAdapter(searchAdapter);
        appList = new ArrayList<SearchAppLoader.AppInfo>();
        adLoader = new AdEventTracker2();
        historyRecycler = (RecyclerView) container2.findViewById(R.id.search_history_recycler);
        historyRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        final SearchFragment fragment = this;
        // searchCallback is set in onAttach, which runs before onCreateView, so the host's stored
        // history is available here; it may be null.
        history = searchCallback.getHistory();
        historyAdapter = new HistoryAdapter();
        historyRecycler.setAdapter(historyAdapter);
        // The placement loader is given the application context, not the activity.
        adPlacement = new PlacementLoader(getActivity().getApplicationContext(), 9);
        adManager = new LoadRequest.Builder();
        adManager.setAdListener(new AdLoadCallback() {
            @Override
            public void onLoaded2(List<NativeAd> adItems) {
                fragment.adList = adItems;
                historyAdapter.notifyDataSetChanged();
                AdPolicy.onAdsLoaded(getActivity(), adItems);
            }

            @Override
            public void onClick2(AdError2 errorCode) {
            }
        });
        if (getArguments() != null) {
            fromPageId = getArguments().getInt("fromPageId");
        }
        // The listener is set before build() and load(), so the callback is in place when the
        // request is made.
        adPlacement.load(adManager.build());

        return container2;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        searchCallback = (SearchCallback) context;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adManager != null) {
            adManager.setAdListener(null);
        }
        // Cancels icon loads started by SearchAdapter binds.
        ViewUtils.cancelRequests(imageRequests);
    }

    /**
     * Each search from the search bar replaces this page with a new one, so the loader whose
     * callbacks show results in these views goes with them, and the next page sets up its own.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().getSupportLoaderManager().destroyLoader(21);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().getSupportLoaderManager().destroyLoader(21);
    }

    /**
     * Checks visibility first so repeated calls leave an already hidden bar untouched.
     */
    public final void hideProgress() {
        if (progressBar.getVisibility() != View.GONE) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Reuses the empty-state view for the no-network message; search() hides it again on the next
     * networked search.
     */
    private void showNoNetwork() {
        emptyView.setText(getText(R.string.search_no_network));
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Runs a search for a typed or tapped query: records it in history, switches from the history
     * list to the results list, and either shows the no-network message or starts loader 21 with
     * the normalized keyword. Results arrive later in SearchLoaderCallbacks.onLoadFinished.
     */
    public final void search(String query) {
        // An empty or null query does nothing at all, not even a history update.
        if (!TextUtils.isEmpty(query)) {
            Analytics.logSearchQuery(query, "privacy_install");
            // Removing any earlier copy and inserting at index 0 keeps history unique and newest
            // first: searching "maps" with ["chat", "maps"] gives ["maps", "chat"].
            if (history != null && history.contains(query)) {
                history.remove(query);
            }
            if (history == null) {
                history = new ArrayList<String>();
            }
            history.add(0, query);
            // The host stores the updated list; the history list is hidden next, so its adapter is
            // not refreshed here.
            searchCallback.onHistoryChanged(history);
            historyRecycler.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // Clearing old cards first leaves the results list empty while the network check or
            // load runs.
            searchAdapter.setResults(null);
            if (!DisplayUtils.isNetworkAvailable(getActivity())) {
                showNoNetwork();
                hideProgress();
                Analytics.logEvent("event_search_apps_no_network", "privacy_install");
                return;
            }
            if (progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }
            emptyView.setVisibility(View.GONE);
            // Only the loader keyword is normalized: "  Photo Editor " becomes "photo editor",
            // while history keeps the text as typed.
            keyword = query.trim().toLowerCase();
            LoaderManager loaderManager = getActivity().getSupportLoaderManager();
            // Loader id 21 is shared with onDestroyView and onDetach; the activity's LoaderManager
            // keeps it until one of those destroys it.
            SearchAppLoader searchAppLoader = (SearchAppLoader) loaderManager
                    .getLoader(21);
            // A new loader reads the static keyword in onCreateLoader and onContentChanged asks it
            // to load; an existing loader gets the keyword set directly and forceLoad restarts it
            // with the callbacks it was created with.
            if (searchAppLoader == null) {
                loaderManager.initLoader(21,
                        null, new SearchLoaderCallbacks(getActivity())).onContentChanged();
            } else {
                searchAppLoader.setKeyword(keyword);
                searchAppLoader.forceLoad();
            }
        }
    }

    @Override
    public void run(AccountManagerFuture<Bundle> result) {
        try {
            Bundle bundle = result.getResult();
            String accountName = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
            String accountType = bundle.getString(AccountManager.KEY_ACCOUNT_TYPE);
            if (!TextUtils.isEmpty(accountName) && !TextUtils.isEmpty(accountType)) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Implemented by the host activity, which owns the stored history and receives queries from
     * tapped chips.
     */
    public interface SearchCallback {

        void onQueryChanged(CharSequence query);

        /**
         * Called with the updated list after each search, and with null when history is cleared.
         */
        void onHistoryChanged(List<String> history);

        List<String> getHistory();
    }

    /**
     * One holder class serves all four history row types; only the views of its type are looked up
     * and the rest stay null.
     */
    static final class HistoryViewHolder extends RecyclerView.ViewHolder {

        public FlowLayout flowLayout;
        public ImageView iconView;
        public TextView titleView;
        public ImageView clearIconView;

        public HistoryViewHolder(View itemView, int viewType) {
            super(itemView);
            // Types 1 and 3 are chip rows; 0 and 2 are title rows, and only the history title (2)
            // has the clear icon.
            if (viewType == 1 || viewType == 3) {
                flowLayout = (FlowLayout) itemView.findViewById(R.id.search_history_list_view);
            } else {
                iconView = (ImageView) itemView.findViewById(R.id.installed_app_icon);
                titleView = (TextView) itemView.findViewById(R.id.app_name);
            }
            if (viewType == 2) {
                clearIconView = (ImageView) itemView.findViewById(R.id.iv_search_history_title_clear);
            }
        }
    }

    /**
     * Holds one result card; installIconView replaces iconView for plugin apps (type 2).
     */
    static final class AppViewHolder extends RecyclerView.ViewHolder {
        private CardView cardView;
        private ImageView iconView;
        private TextView nameView;
        private TextView ratingView;
        private ParallelIconView installIconView;

        public AppViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.icon);
            nameView = (TextView) itemView.findViewById(R.id.name);
            ratingView = (TextView) itemView.findViewById(R.id.rating);
            cardView = (CardView) itemView.findViewById(R.id.result_card);
            installIconView = (ParallelIconView) itemView.findViewById(R.id.iv_install_icon);
        }
    }

    /**
     * Bridges loader 21 to this fragment: creates the SearchAppLoader with the current keyword and
     * turns each response into result cards or an error or empty message.
     */
    final class SearchLoaderCallbacks implements
            LoaderManager.LoaderCallbacks {

        /**
         * The context is held weakly; the package manager and PackageManagerEx are taken from it
         * right away in the constructor.
         */
        private WeakReference<Context> contextRef = null;
        private PackageManagerEx packageQuery = null;
        private PackageManager packageManager = null;
        private SearchFragment fragment = SearchFragment.this;

        public SearchLoaderCallbacks(Context preContext) {
            contextRef = new WeakReference<Context> (preContext);
            packageManager = contextRef.get().getPackageManager();
            packageQuery = new PackageManagerEx(contextRef.get());
        }

        @Override
        public final Loader<SearchAppLoader.SearchAppResponse> onCreateLoader(int id, Bundle args) {
            // Uses the static keyword as it stands when the loader is first created; later
            // searches set it on the loader directly.
            return new SearchAppLoader(contextRef.get(), keyword);
        }

        @Override
        public final void onLoadFinished(Loader loader, Object result) {
            // A response is used only with no error and a non-null page; otherwise results stays
            // empty and only the display and message handling below runs.
            SearchAppLoader.SearchAppResponse data = (SearchAppLoader.SearchAppResponse) result;
            List<SearchAppLoader.AppInfo> results = new ArrayList<SearchAppLoader.AppInfo>();
            if (data != null && data.volleyError == null && data.page != null) {
                fragment.pageId = data.pageId;
                fragment.tid = data.tid;
                // Installed packages are indexed by package name so each result is a single
                // lookup; with no installed list the map is empty and no result is marked
                // installed.
                Map<String, PackageInfo> installed = new HashMap<String, PackageInfo>();
                List<PackageInfo> installedAppInfos = packageQuery.getInstalledPackages(0);
                if (installedAppInfos != null && installedAppInfos.size() > 0) {
                    for (PackageInfo packageInfo : installedAppInfos) {
                        installed.put(packageInfo.packageName, packageInfo);
                    }

                }
                // Results with an empty appName are dropped. An installed app takes the device
                // icon, version and type 1; a plugin package becomes type 2 even if installed,
                // because that check runs second.
                for (SearchAppLoader.AppInfo item : data.page) {
                    if (!TextUtils.isEmpty(item.appName)) {
                        if (installed.containsKey(item.pkgName)) {
                            item.icon = installed.get(item.pkgName).applicationInfo.loadIcon(packageManager);
                            item.type = 1;
                            item.versionName = installed.get(item.pkgName).versionName;
                        }
                        if (ViewUtils.isPluginPackage(item.pkgName)) {
                            item.type = 2;
                        }
                        results.add(item);
                    }
                }

            }
            // These steps run for every response, including null and failed ones: setResults with
            // an empty list clears the cards.
            fragment.hideProgress();
            fragment.searchAdapter.setResults(results);
            // Scrolls to the top so a new result set starts at its first card.
            fragment.recyclerView.scrollToPosition(0);
            // A server error shows the server-error text, any other error the no-network text, and
            // an error-free load with zero cards the no-result text; otherwise the empty view is
            // hidden.
            if (data != null && data.volleyError != null) {
                boolean isServerError = AdPolicy.isServerError(data.volleyError);
                Analytics.logEventWithLabel("event_search_app_page_error", "privacy_install", isServerError ? "serverError" : "networkBad");
                if (isServerError) {
                    fragment.emptyView.setText(getText(R.string.search_server_error));
                    fragment.emptyView.setVisibility(View.VISIBLE);
                } else {
                    showNoNetwork();
                }
            } else if (fragment.searchAdapter.getItemCount() == 0) {
                Analytics.logEvent("event_search_apps_no_result", "privacy_install");
                fragment.emptyView.setText(getText(R.string.search_no_result));
                fragment.emptyView.setVisibility(View.VISIBLE);
            } else {
                fragment.emptyView.setVisibility(View.GONE);
            }
            // Success is logged for a non-null response without error, even when it carried no
            // page.
            Analytics.logEventResult("event_show_search_app", data != null && data.volleyError == null);
            if (data != null && data.volleyError == null) {
                Analytics.logSearchPage(data.pageId, data.tid);
            }
        }

        @Override
        public final void onLoaderReset(Loader loader) {
        }
    }

    /**
     * Binds result cards from appList; each card's tap goes to a SearchResultClickListener built
     * for that app.
     */
    final class SearchAdapter extends RecyclerView.Adapter {
        final SearchFragment fragment = SearchFragment.this;
        private int defaultMargin = 0;

        public SearchAdapter() {
            // Margin added above the first card and below the last, 7 dp converted to pixels once.
            defaultMargin = DisplayUtils.dpToPx(getActivity(), 7);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AppViewHolder appViewHolder = (AppViewHolder) holder;
            final SearchAppLoader.AppInfo appInfo = appList.get(position);
            // Plugin apps (type 2) show their icon in installIconView and hide iconView; every
            // other type does the reverse.
            appViewHolder.iconView.setVisibility(appInfo.type == 2 ? View.GONE : View.VISIBLE);
            appViewHolder.installIconView.setVisibility(appInfo.type == 2 ? View.VISIBLE : View.GONE);
            // Without a device icon, the placeholder shows at once and the remote icon is
            // requested at 63 dp; the request is kept in imageRequests so onDestroy can cancel it.
            if (appInfo.icon == null) {
                ImageView targetView = appInfo.type == 2 ? appViewHolder.installIconView : appViewHolder.iconView;
                targetView.setImageDrawable(getResources().getDrawable(R.drawable.ic_app_placeholder));

                ViewUtils.addRequest(imageRequests,
                        ViewUtils.loadImage(
                                targetView,
                                appInfo.iconUrl,
                                R.drawable.ic_app_placeholder,
                                DisplayUtils.dpToPx(getActivity(), 63)));
            } else {
                // A device icon set in onLoadFinished is shown directly, with no request.
                appViewHolder.iconView.setTag(null);
                if (appInfo.type == 2) {
                    appViewHolder.installIconView.setImageDrawable(appInfo.icon);
                } else {
                    appViewHolder.iconView.setImageDrawable(appInfo.icon);
                }
            }

            ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Only the ends get a margin: with three cards, card 0 has 7 dp on top, card 2 has 7
            // dp below, card 1 none; a single card gets both.
            marginLayoutParams.topMargin = position == 0 ? defaultMargin : 0;
            marginLayoutParams.bottomMargin = position == getItemCount() - 1 ? defaultMargin : 0;
            appViewHolder.cardView.setLayoutParams(marginLayoutParams);
            appViewHolder.nameView.setText(appInfo.appName);
            // One decimal in the device locale, e.g. 3.76 shows as 3.8 with that locale's decimal
            // mark.
            appViewHolder.ratingView.setText(String.format(Locale.getDefault(), "%.1f"
                    , appInfo.rating));
            // A new listener per bind captures this position's appInfo, so a recycled card acts on
            // the app it now shows.
            appViewHolder.itemView.setOnClickListener(new SearchResultClickListener(this , appInfo));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            View resultView = LayoutInflater.from(getActivity()).
                    inflate(R.layout.search_result_item, parent, false);
            resultView.setLayoutParams(layoutParams);
            return new AppViewHolder(resultView);
        }

        @Override
        public int getItemCount() {
            return appList == null ? 0 : appList.size();
        }

        /**
         * Copies into the existing appList, so callers may pass null or an empty list to clear the
         * cards.
         */
        public final void setResults(List<SearchAppLoader.AppInfo> results) {
            appList.clear();
            if (results != null && results.size() > 0) {
                appList.addAll(results);
            }
            searchAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the pre-search page: an optional featured block (title plus ad chips) above an
     * optional history block (title plus query chips), each present only when its list is
     * non-empty.
     */
    final class HistoryAdapter extends RecyclerView.Adapter {
        final SearchFragment fragment = SearchFragment.this;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            HistoryViewHolder historyViewHolder = (HistoryViewHolder) holder;
            int type = getItemViewType(position);
            switch (type) {
                case 0:
                    historyViewHolder.iconView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_search_hot));
                    historyViewHolder.titleView.setText(getString(R.string.search_hot_apps));
                    historyViewHolder.titleView.setTextColor(Color.parseColor("#a8a8a8"));
                    historyViewHolder.titleView.setTextSize(DisplayUtils.pxToSp(getContext(), DisplayUtils.dpToPxFloat(getContext(), 16.0F)));
                    break;
                case 1:
                    // Chips are rebuilt on each bind, so old ones are removed first to keep a
                    // recycled row from doubling up.
                    historyViewHolder.flowLayout.removeAllViews();
                    ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(DisplayUtils.dpToPx(getActivity(), 5), 0, DisplayUtils.dpToPx(getActivity(), 5), 0);
                    // adList is non-empty here, since type 1 is given only when it is.
                    for (NativeAd nativeAd : adList) {
                        TextView textView = new TextView(getActivity());
                        styleHistoryView(textView);
                        textView.setText(nativeAd.getTitle());
                        textView.setTextColor(getResources().getColorStateList(R.color.search_chip_text));
                        textView.setBackgroundResource(R.drawable.bg_search_ad_chip);
                        // Each ad carries its source page, install mode 3 and its position in
                        // adList as rowId, e.g. the third ad gets "2"; the chip is registered for
                        // clicks and wrapped in the ad's own view before being added.
                        nativeAd.getExtras().putInt("fromPageId", fromPageId);
                        nativeAd.getExtras().putInt("installMode", 3);
                        nativeAd.getExtras().putString("rowId", String.valueOf(adList.indexOf(nativeAd)));
                        nativeAd.registerClick(textView);
                        nativeAd.addListener(adLoader);
                        historyViewHolder.flowLayout.addView(nativeAd.createView(getContext(), textView), layoutParams);
                    }
                    break;
                case 2:
                    historyViewHolder.iconView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_search_history));
                    historyViewHolder.titleView.setText(getString(R.string.search_history));
                    historyViewHolder.titleView.setTextColor(Color.parseColor("#a8a8a8"));
                    historyViewHolder.titleView.setTextSize(DisplayUtils.pxToSp(getContext(), DisplayUtils.dpToPxFloat(getContext(), 16.0F)));
                    // clear-history button
                    historyViewHolder.clearIconView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_search_history_clear));
                    historyViewHolder.clearIconView.setColorFilter(Color.parseColor("#a8a8a8"));
                    // A new HistoryClearListener per bind; tapping it empties history through the
                    // host and this adapter.
                    historyViewHolder.clearIconView.setOnClickListener(new HistoryClearListener(this));
                    break;
                case 3:
                    historyViewHolder.flowLayout.removeAllViews();
                    ViewGroup.MarginLayoutParams layoutParams2 = new ViewGroup.
                            MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams2.setMargins(DisplayUtils.dpToPx(getActivity(), 5), 0, DisplayUtils.dpToPx(getActivity(), 5), 0);
                    // history is non-null and non-empty here, since type 3 rows exist only then;
                    // each chip sends its text back as a query through clickListener.
                    for (String name : history) {
                        TextView textView = new TextView(getActivity());
                        styleHistoryView(textView);
                        textView.setText(name);
                        textView.setTextColor(Color.parseColor("#484848"));
                        textView.setBackgroundResource(R.drawable.bg_search_history_chip);
                        textView.setOnClickListener(clickListener);
                        historyViewHolder.flowLayout.addView(textView, layoutParams2);
                    }
                    break;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Chip rows (1 and 3) keep the chips layout; the two title types switch to the title
            // layout.
            int layoutId = R.layout.search_history_chips_item;
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            switch (viewType) {
                case 0:
                case 2:
                    layoutId = R.layout.search_history_title_item;
                    break;
            }
            View itemView = layoutInflater.inflate(layoutId, parent, false);
            return new HistoryViewHolder(itemView, viewType);
        }

        /**
         * Shared chip styling: 10 dp horizontal and 9 dp vertical padding, 14 sp single-line
         * centered text, clickable and focusable.
         */
        private void styleHistoryView(TextView textView) {
            textView.setPadding(DisplayUtils.dpToPx(getActivity(), 10), DisplayUtils.dpToPx(getActivity(), 9),
                    DisplayUtils.dpToPx(getActivity(), 10), DisplayUtils.dpToPx(getActivity(), 9));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            textView.setGravity(Gravity.CENTER);
            textView.setLines(1);
            textView.setClickable(true);
            textView.setFocusable(true);
        }

        // 0: featured title, 1: featured ads, 2: history title, 3: history entries
        @Override
        public int getItemViewType(int position) {
            // The mapping depends on whether ads exist. With ads, positions 0 to 3 map straight to
            // types 0 to 3; without ads, positions 0 and 1 become the history title and chips (2
            // and 3). The -1 default is reached only past position 3, which getItemCount never
            // allows.
            int result = -1;
            switch (position) {
                case 0:
                    result = ((adList != null && adList.size() > 0) ? 0 : 2);
                    break;
                case 1:
                    result = ((adList != null && adList.size() > 0) ? 1 : 3);
                    break;
                case 2:
                    result = 2;
                    break;
                case 3:
                    result = 3;
                    break;
            }
            return result;
        }

        @Override
        public int getItemCount() {
            // Each non-empty list adds a title row and a chip row: ads only gives 2, history only
            // 2, both 4, and neither 0, leaving the list blank.
            int size = 0;
            if (adList != null && adList.size() > 0) {
                size += 2;
            }
            if (history != null && history.size() > 0) {
                size += 2;
            }
            return size;
        }
    }

}
