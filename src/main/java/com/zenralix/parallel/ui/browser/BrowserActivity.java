package com.zenralix.parallel.ui.browser;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.zenralix.parallel.Analytics;
import com.zenralix.parallel.BookmarkManager;
import com.zenralix.parallel.R;
import com.zenralix.parallel.utility.ConfigPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * The private browser of the ":browser" process: pages open in one WebView, an empty page shows
 * the home grid (bookmarks and the sites WebSiteProvider gives), and the tab switcher shrinks the
 * page into a row of cards. Links that apps in the virtual space open come in as the intent's data.
 */
public class BrowserActivity extends AppCompatActivity implements WebSiteCallback<List<BrowserContract$WebSiteData>> {
    private static final int MENU_TABS = 1;
    private static final int MENU_NEW_TAB = 2;
    private static final int MENU_BOOKMARK = 3;
    private static final int MENU_SETTINGS = 4;
    private static final int MENU_EXIT = 5;

    final Handler handler = new Handler();
    final PageViewModel viewModel = new PageViewModel();
    final float targetScale = 0.6f;
    boolean exitPending;
    FrameLayout contentView;
    View overlayView;
    TabRecyclerView recyclerView;
    CenterLayoutManager centerLayout;
    SiteAdapter siteAdapter;
    ItemAdapter itemAdapter;
    WebView webView;
    private RecyclerView homeView;
    private EditText addressView;
    private ImageButton menuButton;
    private List<BrowserContract$WebSiteData> sites = new ArrayList<>();

    public static void start(Context context, String openMethod, boolean vpnAccess) {
        Intent intent = new Intent(context, BrowserActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("EXTRA_OPEN_METHOD", openMethod);
        intent.putExtra("EXTRA_VPN_ACCESS", vpnAccess);
        context.startActivity(intent);
    }

    /**
     * History, cookies, form data and web storage of every page the browser opened.
     */
    static void clearBrowsingData() {
        WebStorage.getInstance().deleteAllData();
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(buildViews());
        Uri data = getIntent().getData();
        viewModel.addPage(data == null ? null : data.toString());
        showCurrentPage();
        new WebSiteLoader(this, new WebSiteProvider(getApplicationContext()), getSupportLoaderManager()).reset();
        handler.post(new Runnable() {
            @Override
            public final void run() {
                // Skipped while finishing or exiting. The flag is cleared after opening, so the menu opens
                // this way at most once until it is set again.
                if (!isFinishing() && !exitPending && ConfigPreferences.getInstance().getBooleanWithDefault("browser_menu_exit")) {
                    viewModel.openMenu();
                    showMenu();
                    ConfigPreferences.getInstance().putBoolean2("browser_menu_exit", false);
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getData() != null) {
            viewModel.addPage(intent.getData().toString());
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    showCurrentPage();
                }
            });
        }
    }

    private View buildViews() {
        float density = getResources().getDisplayMetrics().density;
        int barHeight = (int) (48 * density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        addressView = new EditText(this);
        addressView.setSingleLine(true);
        addressView.setImeOptions(EditorInfo.IME_ACTION_GO);
        addressView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    openUrl(view.getText().toString());
                }
                return true;
            }
        });
        bar.addView(addressView, new LinearLayout.LayoutParams(0, barHeight, 1));
        menuButton = new ImageButton(this);
        menuButton.setImageResource(android.R.drawable.ic_menu_more);
        menuButton.setBackgroundColor(Color.TRANSPARENT);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewModel.openMenu();
                showMenu();
            }
        });
        bar.addView(menuButton, barHeight, barHeight);
        root.addView(bar, ViewGroup.LayoutParams.MATCH_PARENT, barHeight);

        FrameLayout stage = new FrameLayout(this);
        overlayView = new FrameLayout(this);
        overlayView.setBackgroundColor(0xff424242);
        overlayView.setVisibility(View.GONE);
        recyclerView = new TabRecyclerView(this);
        centerLayout = new CenterLayoutManager(this);
        recyclerView.setLayoutManager(centerLayout);
        siteAdapter = new SiteAdapter(this);
        recyclerView.setAdapter(siteAdapter);
        ((FrameLayout) overlayView).addView(recyclerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        stage.addView(overlayView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        contentView = new FrameLayout(this);
        contentView.setBackgroundColor(Color.WHITE);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (viewModel.getCurrentPage().isHome()) {
                    return;
                }
                viewModel.getCurrentPage().url = url;
                viewModel.getCurrentPage().title = view.getTitle();
                addressView.setText(url);
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
        contentView.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        homeView = new RecyclerView(this);
        GridLayoutManager grid = new GridLayoutManager(this, 4);
        itemAdapter = new ItemAdapter();
        grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            /**
             * View types 1 and 3 occupy 4 spans each; every other type occupies one span.
             */
            @Override
            public final int getSpanSize(int i) {
                return (itemAdapter.getItemViewType(i) == 1 || itemAdapter.getItemViewType(i) == 3) ? 4 : 1;
            }
        });
        homeView.setLayoutManager(grid);
        homeView.setAdapter(itemAdapter);
        contentView.addView(homeView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        stage.addView(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        root.addView(stage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }

    @Override
    public void onResult(WebSiteLoader loader) {
    }

    @Override
    public void onSitesLoaded(List<BrowserContract$WebSiteData> sites) {
        this.sites = sites;
        itemAdapter.refresh();
    }

    /**
     * Text without a scheme is taken as an http address.
     */
    final void openUrl(String text) {
        String input = text == null ? "" : text.trim();
        if (TextUtils.isEmpty(input)) {
            return;
        }
        viewModel.getCurrentPage().url = input.contains("://") ? input : "http://" + input;
        showCurrentPage();
    }

    final void showCurrentPage() {
        Page page = viewModel.getCurrentPage();
        contentView.setVisibility(View.VISIBLE);
        if (page.isHome()) {
            webView.setVisibility(View.GONE);
            homeView.setVisibility(View.VISIBLE);
            addressView.setText(null);
            itemAdapter.refresh();
        } else {
            homeView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            addressView.setText(page.url);
            webView.loadUrl(page.url);
        }
        viewModel.loaded = true;
    }

    final void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    private void showMenu() {
        PopupMenu menu = new PopupMenu(this, menuButton);
        menu.getMenu().add(0, MENU_TABS, 0, getString(R.string.browser_tabs, viewModel.getPages().size()));
        menu.getMenu().add(0, MENU_NEW_TAB, 0, R.string.browser_new_tab);
        if (!viewModel.getCurrentPage().isHome()) {
            menu.getMenu().add(0, MENU_BOOKMARK, 0, R.string.browser_add_bookmark);
        }
        menu.getMenu().add(0, MENU_SETTINGS, 0, R.string.pref_browser_title);
        menu.getMenu().add(0, MENU_EXIT, 0, R.string.browser_exit);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(android.view.MenuItem item) {
                switch (item.getItemId()) {
                    case MENU_TABS:
                        showTabs();
                        break;
                    case MENU_NEW_TAB:
                        viewModel.addPage(null);
                        showCurrentPage();
                        break;
                    case MENU_BOOKMARK:
                        showBookmarkDialog(viewModel.getCurrentPage().title, viewModel.getCurrentPage().url);
                        break;
                    case MENU_SETTINGS:
                        startActivity(new Intent(BrowserActivity.this, BrowserSettingActivity.class));
                        break;
                    default:
                        exit();
                        break;
                }
                return true;
            }
        });
        menu.show();
    }

    private void showBookmarkDialog(final String title, final String url) {
        final Dialog dialog = new Dialog(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText(TextUtils.isEmpty(title) ? url : title + "\n" + url);
        layout.addView(text);
        Button add = new Button(this);
        add.setText(android.R.string.ok);
        add.setOnClickListener(new View.OnClickListener() {
            /**
             * Title and url are captured when the dialog is built, so the bookmark stored is that page even if
             * navigation continues afterwards.
             */
            @Override
            public final void onClick(View view) {
                showToast(getResources().getString(R.string.bookmark_added));
                BookmarkManager.getInstance(BrowserActivity.this).addBookmark(title, url);
                Analytics.logBookmarkAdded(title, url);
                // The dialog closes only after the bookmark is stored and logged.
                dialog.dismiss();
            }
        });
        layout.addView(add);
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            /**
             * Only dismisses the dialog; nothing is saved or logged.
             */
            @Override
            public final void onClick(View view) {
                dialog.dismiss();
            }
        });
        layout.addView(cancel);
        dialog.setContentView(layout);
        dialog.show();
    }

    /**
     * With browser_confirm on, asks first (and whether to clear the history); otherwise the history
     * is cleared when browser_clear is on, and the browser closes.
     */
    final void exit() {
        if (!ConfigPreferences.getInstance().getBooleanWithDefault("browser_confirm")) {
            if (ConfigPreferences.getInstance().getBooleanWithDefault("browser_clear")) {
                clearBrowsingData();
            }
            finish();
            return;
        }
        exitPending = true;
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final CheckBox checkBox = new CheckBox(this);
        checkBox.setText(R.string.browser_clear_title);
        checkBox.setChecked(ConfigPreferences.getInstance().getBooleanWithDefault("browser_clear"));
        layout.addView(checkBox);
        final CheckBox checkBox2 = new CheckBox(this);
        checkBox2.setText(R.string.browser_never_ask);
        layout.addView(checkBox2);
        Button exitButton = new Button(this);
        exitButton.setText(android.R.string.ok);
        layout.addView(exitButton);
        Button cancelButton = new Button(this);
        cancelButton.setText(android.R.string.cancel);
        layout.addView(cancelButton);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(layout).create();
        dialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(android.content.DialogInterface d) {
                exitPending = false;
            }
        });
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Both choices are saved before finishing. browser_confirm stores the inverse of the
                // never-ask box, so checking that box turns the exit prompt off.
                ConfigPreferences.getInstance().putBoolean2("browser_clear", checkBox.isChecked());
                ConfigPreferences.getInstance().putBoolean2("browser_confirm", !checkBox2.isChecked());
                // Browsing data is cleared only when the clear box is checked.
                if (checkBox.isChecked()) {
                    BrowserActivity.clearBrowsingData();
                }
                dialog.dismiss();
                Analytics.logExitConfirm(checkBox.isChecked(), checkBox2.isChecked());
                finish();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            /**
             * Dismisses only; no preferences are saved and the activity stays open.
             */
            @Override
            public final void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        if (overlayView.getVisibility() == View.VISIBLE && contentView.getVisibility() != View.VISIBLE) {
            selectPage(viewModel.getCurrentIndex());
        } else if (!viewModel.getCurrentPage().isHome() && webView.canGoBack()) {
            webView.goBack();
        } else if (!viewModel.getCurrentPage().isHome()) {
            viewModel.getCurrentPage().url = null;
            showCurrentPage();
        } else {
            exit();
        }
    }

    /**
     * Shrinks the page into the tab switcher, centred on the current tab.
     */
    final void showTabs() {
        siteAdapter.setData(viewModel.getPages());
        handler.post(new Runnable() {
            @Override
            public final void run() {
                // Layout and scroll position are synced to the current page before the scale animation
                // starts from the content view's present scale.
                centerLayout.resetLocation(viewModel.getPages().size(), viewModel.getCurrentIndex());
                recyclerView.scrollToFixPosition(viewModel.getCurrentIndex());
                animateScale(contentView, contentView.getScaleX(), targetScale, new Runnable() {
                    @Override
                    public final void run() {
                        // The content view is hidden once the cards are shown.
                        contentView.setVisibility(View.GONE);
                        siteAdapter.notifyDataSetChanged();
                    }
                }, new Runnable() {
                    @Override
                    public final void run() {
                        // 0 is View.VISIBLE: the overlay is shown but fully transparent.
                        overlayView.setVisibility(View.VISIBLE);
                        overlayView.setAlpha(0.0f);
                        overlayView.animate().alpha(1.0f).start();
                    }
                });
            }
        });
        handler.post(new Runnable() {
            @Override
            public final void run() {
                recyclerView.performCenterViewChanged();
            }
        });
    }

    /**
     * The tab card's click: that tab becomes current and grows back to the full page.
     */
    final void selectPage(int index) {
        viewModel.setCurrentIndex(index);
        contentView.setScaleX(targetScale);
        contentView.setScaleY(targetScale);
        // A home page that has already loaded is not reloaded.
        if (!viewModel.getCurrentPage().isHome() || !viewModel.isLoaded()) {
            showCurrentPage();
        }
        contentView.setVisibility(View.VISIBLE);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(contentView, View.SCALE_X, targetScale, 1.0f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(contentView, View.SCALE_Y, targetScale, 1.0f);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(scaleX, scaleY);
        final View view = contentView;
        set.addListener(new AnimatorListenerAdapter() {
            /**
             * Restores the view to full scale (1.0 on both axes) whether the animation ends or is cancelled,
             * so it never stays shrunk.
             */
            @Override
            public final void onAnimationCancel(Animator animator) {
                super.onAnimationCancel(animator);
                view.setScaleY(1.0f);
                view.setScaleX(1.0f);
            }

            @Override
            public final void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                view.setScaleY(1.0f);
                view.setScaleX(1.0f);
                overlayView.setVisibility(View.GONE);
            }
        });
        set.start();
    }

    /**
     * The tab card's close button: the tab slides away; closing the last one leaves a new empty tab.
     */
    final void closePage(int index, View card) {
        if (viewModel.getPages().size() == 1) {
            final List<View> items = new ArrayList<>();
            items.add(card);
            viewModel.getPages().get(0).closed = true;
            card.animate().translationX(card.getWidth()).setListener(new AnimatorListenerAdapter() {
                /**
                 * Order matters: the pages are updated here before the delayed runnable reads them, 200 ms
                 * later on the activity handler.
                 */
                @Override
                public final void onAnimationEnd(Animator animator) {
                    super.onAnimationEnd(animator);
                    contentView.setScaleX(0.1f);
                    viewModel.update();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            for (View view : items) {
                                view.setTranslationX(0.0f);
                            }
                            siteAdapter.setData(viewModel.getPages());
                            selectPage(viewModel.getCurrentIndex());
                        }
                    }, 200);
                }
            }).start();
            return;
        }
        viewModel.getPages().get(index).closed = true;
        viewModel.update();
        siteAdapter.setData(viewModel.getPages());
        handler.post(new Runnable() {
            @Override
            public final void run() {
                recyclerView.performCenterViewChanged();
            }
        });
    }

    /**
     * Scales the view on both axes; startAction runs when the animation starts and endAction when it
     * ends; either may be null.
     */
    private static void animateScale(View view, float from, float to, final Runnable endAction, final Runnable startAction) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(view, View.SCALE_X, from, to), ObjectAnimator.ofFloat(view, View.SCALE_Y, from, to));
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                if (endAction != null) {
                    endAction.run();
                }
            }

            @Override
            public final void onAnimationStart(Animator animator) {
                super.onAnimationStart(animator);
                if (startAction != null) {
                    startAction.run();
                }
            }
        });
        set.start();
    }

    /**
     * One tab: its url (null for the home grid) and title.
     */
    static final class Page {
        String url;
        String title;
        boolean closed;

        final boolean isHome() {
            return TextUtils.isEmpty(url);
        }
    }

    /**
     * The open tabs and which one shows.
     */
    static final class PageViewModel {
        private final List<Page> pages = new ArrayList<>();
        private int currentIndex;
        boolean loaded;
        boolean menuOpen;

        final List<Page> getPages() {
            return pages;
        }

        final int getCurrentIndex() {
            return currentIndex;
        }

        final void setCurrentIndex(int index) {
            currentIndex = Math.max(0, Math.min(index, pages.size() - 1));
            loaded = false;
        }

        final Page getCurrentPage() {
            return pages.get(currentIndex);
        }

        final boolean isLoaded() {
            return loaded;
        }

        final void addPage(String url) {
            Page page = new Page();
            page.url = url;
            pages.add(page);
            setCurrentIndex(pages.size() - 1);
        }

        final void openMenu() {
            menuOpen = true;
        }

        /**
         * Drops the closed tabs; with none left a new home tab opens.
         */
        final void update() {
            Page current = pages.isEmpty() ? null : getCurrentPage();
            for (int i = pages.size() - 1; i >= 0; i--) {
                if (pages.get(i).closed) {
                    pages.remove(i);
                }
            }
            if (pages.isEmpty()) {
                addPage(null);
            } else {
                int index = pages.indexOf(current);
                setCurrentIndex(index < 0 ? Math.min(currentIndex, pages.size() - 1) : index);
            }
        }
    }

    /**
     * The row of tab cards; keeps a card centred.
     */
    static final class TabRecyclerView extends RecyclerView {
        TabRecyclerView(Context context) {
            super(context);
        }

        final void scrollToFixPosition(int position) {
            ((CenterLayoutManager) getLayoutManager()).resetLocation(getAdapter().getItemCount(), position);
        }

        /**
         * Scales the cards by their distance from the centre: the centred card is the largest.
         */
        final void performCenterViewChanged() {
            float center = getWidth() / 2f;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                float distance = Math.abs(child.getLeft() + child.getWidth() / 2f - center);
                float scale = 1.0f - Math.min(distance / Math.max(getWidth(), 1), 1.0f) * 0.2f;
                child.setScaleX(scale);
                child.setScaleY(scale);
            }
        }

        @Override
        public void onScrolled(int dx, int dy) {
            super.onScrolled(dx, dy);
            performCenterViewChanged();
        }
    }

    static final class CenterLayoutManager extends LinearLayoutManager {
        CenterLayoutManager(Context context) {
            super(context, HORIZONTAL, false);
        }

        /**
         * Puts the card at index in the middle of the row of count cards.
         */
        final void resetLocation(int count, int index) {
            if (count > 0) {
                scrollToPositionWithOffset(Math.max(0, Math.min(index, count - 1)), getWidth() / 5);
            }
        }
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final ImageButton closeView;

        ViewHolder(View itemView, TextView titleView, ImageButton closeView) {
            super(itemView);
            this.titleView = titleView;
            this.closeView = closeView;
        }
    }

    /**
     * The tab cards.
     */
    static final class SiteAdapter extends RecyclerView.Adapter<ViewHolder> {
        final BrowserActivity browser;
        private final List<Page> data = new ArrayList<>();

        SiteAdapter(BrowserActivity browser) {
            this.browser = browser;
        }

        final void setData(List<Page> pages) {
            data.clear();
            data.addAll(pages);
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            float density = parent.getResources().getDisplayMetrics().density;
            FrameLayout card = new FrameLayout(parent.getContext());
            card.setBackgroundColor(Color.WHITE);
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams((int) (parent.getWidth() * 0.6f), ViewGroup.LayoutParams.MATCH_PARENT);
            params.setMargins((int) (8 * density), (int) (24 * density), (int) (8 * density), (int) (24 * density));
            card.setLayoutParams(params);
            TextView title = new TextView(parent.getContext());
            title.setPadding((int) (12 * density), (int) (12 * density), (int) (48 * density), 0);
            card.addView(title);
            ImageButton close = new ImageButton(parent.getContext());
            close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
            close.setBackgroundColor(Color.TRANSPARENT);
            card.addView(close, new FrameLayout.LayoutParams((int) (48 * density), (int) (48 * density), Gravity.END));
            return new ViewHolder(card, title, close);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            Page page = data.get(position);
            holder.titleView.setText(page.isHome() ? browser.getString(R.string.browser) : (TextUtils.isEmpty(page.title) ? page.url : page.title));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                /**
                 * Passes the holder's whole item view, not the clicked child.
                 */
                @Override
                public final void onClick(View view) {
                    browser.selectPage(holder.getAdapterPosition());
                }
            });
            holder.closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    browser.closePage(holder.getAdapterPosition(), holder.itemView);
                }
            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }

    /**
     * The home grid: the bookmarks under a title (type 3, full row), then the sites (type 2).
     */
    final class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<String[]> bookmarks = new ArrayList<>();

        /**
         * Reads the bookmarks again and redraws the grid.
         */
        final void refresh() {
            bookmarks = BookmarkManager.getInstance(BrowserActivity.this).getBookmarks();
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            if (!bookmarks.isEmpty() && position == 0) {
                return 3;
            }
            return 2;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            int padding = (int) (12 * parent.getResources().getDisplayMetrics().density);
            view.setPadding(padding, padding, padding, padding);
            view.setGravity(viewType == 3 ? Gravity.START : Gravity.CENTER);
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            TextView view = (TextView) holder.itemView;
            int headers = bookmarks.isEmpty() ? 0 : 1;
            if (getItemViewType(position) == 3) {
                view.setText(R.string.browser_bookmarks);
                view.setOnClickListener(null);
                return;
            }
            final String title;
            final String url;
            if (position - headers < bookmarks.size()) {
                title = bookmarks.get(position - headers)[0];
                url = bookmarks.get(position - headers)[1];
            } else {
                BrowserContract$WebSiteData site = sites.get(position - headers - bookmarks.size());
                title = site.getTitle();
                url = site.url;
            }
            view.setText(title);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUrl(url);
                }
            });
        }

        @Override
        public int getItemCount() {
            return (bookmarks.isEmpty() ? 0 : 1) + bookmarks.size() + sites.size();
        }
    }
}
