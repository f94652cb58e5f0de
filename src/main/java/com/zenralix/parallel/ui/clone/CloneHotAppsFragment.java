/*
 * Shows a three-column grid of installed and offered apps, grouped into sections, for the user to
 * pick which ones to clone. The host activity supplies a ClonePresenter through ControllerFactory;
 * the presenter loads the data and calls back through the CloneView methods to hide the spinner,
 * show the sections or the empty hint, and hand over the selected set. Taps in CloneAppsAdapter
 * toggle AppDataModel.isChecked and the shared selectedApps set, capped at 8, and refresh the add
 * button label. Pressing add sorts the selection by type, records an install for each package,
 * reports offers, and closes the activity.
 */
package com.zenralix.parallel.ui.clone;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.PackageClient;
import com.zenralix.parallel.ImageLoader2;
import com.zenralix.parallel.Analytics;
import com.zenralix.parallel.R;
import com.zenralix.parallel.ads.AdLoadCache;
import com.zenralix.parallel.base.BaseFragment;
import com.zenralix.parallel.install.AppInstallManager;
import com.zenralix.parallel.model.AppDataModel;
import com.zenralix.parallel.AdManager.AdPolicy;
import com.zenralix.parallel.sdkui.AppHelper;
import com.zenralix.parallel.ui.CloneAndIncognitoInstallActivity;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.DisplayUtils;
import com.zenralix.parallel.utility.OfferAppsStore;
import com.zenralix.parallel.utility.Pair2;
import com.zenralix.parallel.utility.ViewUtils;
import com.zenralix.parallel.widgets.SectionedRecycleBaseAdapter;
import com.zenralix.parallel.widgets.drawable.FixedSizeDrawable;
import com.zenralix.parallel.widgets.smoothprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public final class CloneHotAppsFragment extends BaseFragment implements View.OnClickListener, CloneView {
	/**
	 * Created once, on the first showCategories call; the span lookup and SpacingDecoration both
	 * read it, so neither works before it is attached.
	 */
	CloneAppsAdapter adapter;
	GridLayoutManager layoutManager;
	private RecyclerView recyclerView;
	private CircularProgressBar progressBar;
	/**
	 * Holds the same AppDataModel objects the adapter toggles; setCheckedApps may swap it for the
	 * presenter's set, after which grid taps change that set directly.
	 */
	private Set<AppDataModel> selectedApps;
	private TextView hintText;
	private TextView addButton;
	private ControllerFactory listener;
	private ClonePresenter controller;

	/**
	 * Read from the activity intent's "extra_has_dual_app" extra; it hides offer-only headers,
	 * picks offerSource, and decides the back-press result.
	 */
	private boolean hasDualApp;
	/**
	 * Width of one grid cell in pixels, also used as the cell height so app cells come out square.
	 */
	private int itemWidth;
	/**
	 * Packages whose offer impression has already been reported, so scrolling a cell back into
	 * view does not report it again.
	 */
	private List<String> offerPackages;
	/**
	 * Source code passed with every offer report: 24 when hasDualApp is set, otherwise 23.
	 */
	private int offerSource;
	/**
	 * Set in onCreateView from ViewUtils.isRtl; it picks the check-mark drawables and whether a
	 * tap redraws the whole list or one cell.
	 */
	private boolean isDarkMode = false;

	@Override
	public final void showCategories(Object object) {
		List<Pair2<CloneContract.Category, List<AppDataModel>>> categories = (List<Pair2<CloneContract.Category,
				List<AppDataModel>>>) object;
		// Stores true under this key when sections arrive; showEmpty stores false under the same
		// key.
		ConfigPreferences.getInstance().putBoolean2("has_have_no_apps_to_add", true);
		if (!getActivity().isFinishing()) {
			// The first call builds the adapter and attaches it; later calls only swap its
			// sections, keeping the same adapter and view holders.
			if (adapter == null) {
				adapter = new CloneAppsAdapter(getActivity(), categories, hasDualApp);
			}
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(adapter);
			} else
				adapter.setSections(categories);

			// Each call fades the list in from fully transparent over 400 ms, including reloads.
			recyclerView.setAlpha(0);
			recyclerView.animate().alpha(1).setDuration(400).start();
		}

	}

	/**
	 * The caller's page source travels in the arguments bundle under "extra_page_source" and is
	 * read back in onCreateView for the page-shown report.
	 */
	public static CloneHotAppsFragment newInstance(String mFromPageParam) {
		Bundle bundle = new Bundle();
		bundle.putString("extra_page_source", mFromPageParam);
		CloneHotAppsFragment fragment = new CloneHotAppsFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public final void onAttach(Context context) {
		super.onAttach(context);
		// The host must implement ControllerFactory, otherwise this cast throws as soon as the
		// fragment attaches.
		listener = (ControllerFactory) context;
	}

	@Nullable
	@Override
	public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
			savedInstanceState) {
		View root = LayoutInflater.from(getContext()).inflate(R.layout
				.fragment_clone_hot_apps, null);
		recyclerView = (RecyclerView) root.findViewById(R.id.recyclerView);

		View contentLayout = root.findViewById(R.id.layout_content);
		addButton = (TextView) contentLayout.findViewById(R.id.btn_add);
		hintText = (TextView) contentLayout.findViewById(R.id.txt_hint);
		progressBar = (CircularProgressBar) contentLayout.findViewById(R.id.progressBar);
		addButton.setOnClickListener(this);

		recyclerView.setHasFixedSize(true);
		layoutManager = new GridLayoutManager(getActivity(), 3, GridLayoutManager.VERTICAL, false);
		// Because a header spans all 3 columns, each section's apps start on a fresh row, which
		// SpacingDecoration relies on when it treats itemPosition % 3 == 0 as the first column.
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// Section headers take the whole row.
				return CloneHotAppsFragment.this.adapter.isHeader(position)
						? CloneHotAppsFragment.this.layoutManager.getSpanCount() : 1;
			}
		});
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		SpacingDecoration spacingDecoration = new SpacingDecoration(DisplayUtils.dpToPx(getActivity(), 3), ViewUtils
				.isRtl(getActivity()));
		recyclerView.addItemDecoration(spacingDecoration);
		recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
			}
		});

		selectedApps = new HashSet<>();
		offerPackages = new ArrayList<>();

		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// Screen width minus 6 dp of spacing, split into 3 columns; for example 1080 px wide at
		// density 3 gives (1080 - 18) / 3 = 354 px per cell.
		itemWidth = (displayMetrics.widthPixels - DisplayUtils.dpToPx(getActivity(), 6)) / 3;

		hasDualApp = getActivity().getIntent().getBooleanExtra("extra_has_dual_app", false);
		offerSource = hasDualApp ? 24 : 23;
		isDarkMode = ViewUtils.isRtl(getActivity());

		Bundle bundle = getArguments();
		String mFromPageParam = "";
		if (bundle != null) {
			// When arguments exist but lack the key, the source defaults to "fromHomePage"; with
			// no arguments at all it stays empty.
			mFromPageParam = bundle.getString("extra_page_source", "fromHomePage");
		}
		Analytics.reportClonePageShown(!hasDualApp, mFromPageParam);
		return contentLayout;
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The controller is created only once even if the activity is recreated around a retained
		// instance, while loadData runs on every call.
		if (controller == null) {
			controller = this.listener.createController(this);
		}
		controller.loadData();
	}

	@Override
	public final void setCheckedApps(Set set) {
		// Keeps the caller's set object itself rather than a copy, then relabels the button with
		// its size.
		selectedApps = set;
		updateAddButton();
	}

	public interface ControllerFactory {
		public ClonePresenter createController(CloneView centralView);
	}

	/**
	 * Orders apps by ascending appType alone, so with the values set in onClick plain apps (0)
	 * come before checked-offer apps (1) and then offer apps (2); equal types compare as 0, which
	 * keeps their order under Collections.sort.
	 */
	static final class AppTypeComparator implements Comparator {
		private AppTypeComparator() {
		}

		@Override
		public int compare(Object obj1, Object obj2) {
			int i = 0;
			AppDataModel appDataModel = (AppDataModel) obj1;
			AppDataModel appDataModel2 = (AppDataModel) obj2;
			if (appDataModel.appType != appDataModel2.appType) {
				if (appDataModel.appType < appDataModel2.appType) {
					i = -1;
				} else if (appDataModel.appType > appDataModel2.appType) {
					i = 1;
				}
			}
			return i;
		}
	}

	@Override
	public final boolean handleBackPress() {
		// The result depends only on hasDualApp: true when the intent lacked the dual app flag.
		return !hasDualApp;
	}

	@Override
	public final void hideLoading() {
		// The fade only runs while the spinner is visible; afterwards it is set to GONE so it no
		// longer takes layout space.
		if (progressBar.getVisibility() == View.VISIBLE) {
			final CloneHotAppsFragment circularView = this;
			progressBar.animate().alpha(0).setDuration(400).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					circularView.progressBar.setVisibility(View.GONE);
				}
			}).start();
		}
	}

	@Override
	public final void showContent() {
		if (addButton.getVisibility() != View.VISIBLE) {
			addButton.setVisibility(View.VISIBLE);
			// The height is 0 until the button has been laid out, so the start offset is computed
			// only after layout: the button starts its own height plus 20 dp below its place and
			// slides up after a 100 ms delay.
			ViewUtils.runAfterLayout(addButton, new Runnable() {
				public void run() {
					addButton.setTranslationY(addButton.getHeight() + DisplayUtils.dpToPx(getActivity(), 20));
					addButton.animate().translationY(0.0f).setDuration(400).setInterpolator(new DecelerateInterpolator
							()).setStartDelay(100);
				}
			});
		}
	}

	@Override
	public final void showEmpty() {
		ConfigPreferences.getInstance().putBoolean2("has_have_no_apps_to_add", false);
		// The cast to CloneAndIncognitoInstallActivity runs only while the activity exists and is
		// not finishing.
		if (!(getActivity() == null || getActivity().isFinishing())) {
			((CloneAndIncognitoInstallActivity) getActivity()).markPendingReady();
		}
		hintText.setVisibility(View.VISIBLE);
	}

	private void updateAddButton() {
		// An empty or missing selection shows the green background and the bare label; otherwise
		// the label gets the count, e.g. 3 selected gives "label (3)" unless the localized count
		// string is used.
		if (selectedApps == null || selectedApps.size() == 0) {
			addButton.setBackgroundResource(R.drawable.btn_add_green_selector);
			addButton.setText(getResources().getString(R.string.bottom_sheet_ok_button_label));
			return;
		}
		addButton.setBackgroundResource(R.drawable.btn_mainbtn_selector);
		if (DisplayUtils.useLocalizedCountFormat()) {
			addButton.setText(getResources().getString(R.string.bottom_sheet_ok_button_label) + getResources()
					.getString(R.string.add_apps_bottom_sheet_selected, new StringBuilder().append("").append
							(selectedApps.size()).toString()));
			return;
		}
		addButton.setText(getResources().getString(R.string.bottom_sheet_ok_button_label) + " (" + selectedApps.size
				() + ")");
	}

	@Override
	public final void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.btn_add:
				// appType is recomputed for each selected app: 0 with no offer, 2 for an offer
				// app, 1 for a checked offer; an offer that is neither keeps its previous appType.
				if (selectedApps == null || selectedApps.size() > 0) {
					List<AppDataModel> appList = new ArrayList();
					for (AppDataModel appData : selectedApps) {
						if (appData.offer == null) {
							appData.appType = 0;
						} else if (appData.isOffer) {
							appData.appType = 2;
						} else if (appData.offer.checked) {
							appData.appType = 1;
						}
						appList.add(appData);
					}

					// Sorting puts offer apps last, so recommendPkg ends as the last offer package
					// in that order.
					Collections.sort(appList, new AppTypeComparator());

					boolean justifyTag = !hasDualApp;
					Analytics.reportEvent("event_add_app_from_clone_hot_app_page", justifyTag);

					String recommendPkg = "";
					boolean hasFb = false;
					// A TreeSet keeps each successfully recorded package once, in name order, for
					// the final addAllInstalledNotOpened call.
					Set<String> installedPkgname = new TreeSet<>();
					for (AppDataModel app : appList) {
						PackageInfo packageInfo = app.packageData.packageInfo;

						String packageName = packageInfo.packageName;
						JSONObject offerRecord = new JSONObject();
						// Offer apps get an offer report, click-URL preload and an offer record
						// built with "2", and their tips are stored; other apps get a plain
						// install record tagged "fromLocalAppPage".
						if (app.isOffer) {
							recommendPkg = packageName;
							Analytics.reportOfferAdded(app.offer, offerSource);
							AdLoadCache.preloadClickUrls(DAApp.getInstance(), app.offer);
							offerRecord.put("recordInfo", Analytics.buildOfferRecord(app.offer, offerSource, "2"));

							OfferAppsStore.getInstance().addOfferApp(packageName, app.offer.tips);
						} else {
							offerRecord = Analytics.buildInstallRecord(packageInfo, "fromLocalAppPage", "");
						}

						ConfigPreferences.getInstance().putString2("last_added_package", packageName);

						boolean b = AppInstallManager.getInstance().addInstallRecord(DAApp.getInstance()
								.getMdServerFlag(), packageName, offerRecord);

						// Only packages whose install record was accepted are passed to AdPolicy,
						// collected, and checked against the hard-coded package.
						if (b) {
							AdPolicy.onAppCloned(packageName);
							installedPkgname.add(packageName);
							if (TextUtils.equals("com.facebook.katana", packageName)) {
								hasFb = true;
							}
						}

						ConfigPreferences.getInstance().putString2("last_added_package", packageName);
					}

					// After adding an offer app, also clone Facebook when it is available.
					if (!TextUtils.isEmpty(recommendPkg)) {
						// The extra clone is tried only if no offer batch entry already recorded
						// that package, and not on variants 4 or 1; the package must be installed
						// on the device or already present among the clone user's packages.
						if (!hasFb && !AppHelper.isVariant4() && !AppHelper.isVariant1()) {
							String[] installedPackages = PackageClient.getInstance(getContext()).getUserPackages
									(DAApp.getInstance().getMdServerFlag());
							boolean clonedFb = ViewUtils.contains(installedPackages, "com.facebook.katana");
							boolean existsFb = ViewUtils.isPackageInstalled(getActivity(), "com.facebook.katana");

							if ((existsFb || clonedFb) && AppInstallManager.getInstance().addInstallRecord(DAApp
									.getInstance().getMdServerFlag(), "com.facebook.katana", (JSONObject) null)) {
								CharSequence appName = ViewUtils.getAppLabel(recommendPkg);
								Spanned message = Html.fromHtml(getResources().getString(R.string
										.download_recommend_message, "Facebook", appName));

								// The record is still added on variant 94; only the toast naming
								// the recommended app is skipped.
								if (!AppHelper.isVariant94()) {
									Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
								}
							}
						}
					}

					OfferAppsStore.getInstance().addAllInstalledNotOpened(installedPkgname);
					// The activity closes after a non-empty add; an empty selection does nothing
					// and the switch falls through to the return.
					getActivity().finish();
				}
			default:
				return;
		}
	}

	/**
	 * Holds a section header row; onBindHeaderViewHolder chooses which of its four views are
	 * visible.
	 */
	static final class CategoryViewHolder extends RecyclerView.ViewHolder {
		public TextView titleView;
		public TextView subtitleView;
		public TextView descView;
		public ImageView iconView;

		public CategoryViewHolder(View itemView) {
			super(itemView);
			titleView = (TextView) itemView.findViewById(R.id.txt_title);
			descView = (TextView) itemView.findViewById(R.id.txt_desc);
			subtitleView = (TextView) itemView.findViewById(R.id.txt_category);
			iconView = (ImageView) itemView.findViewById(R.id.icon_category);
		}
	}

	static final class AppViewHolder extends RecyclerView.ViewHolder {

		public TextView nameView;
		public ImageView iconView;
		public ImageView checkView;
		public FrameLayout container;

		public AppViewHolder(View itemView) {
			super(itemView);
			nameView = (TextView) itemView.findViewById(R.id.txt_app_name);
			iconView = (ImageView) itemView.findViewById(R.id.img_app_icon);
			checkView = (ImageView) itemView.findViewById(R.id.img_app_check);
			container = (FrameLayout) itemView.findViewById(R.id.container);
		}
	}

	/**
	 * Adds a bottom gap under every cell and an inner gap on each cell that is not the first in
	 * its row, on the right when the flag passed in is true, otherwise on the left.
	 */
	static final class SpacingDecoration extends RecyclerView.ItemDecoration {
		private int spacing;
		private boolean isRightSide = false;

		public SpacingDecoration(int spacing, boolean isNightMode) {
			this.spacing = spacing;
			isRightSide = isNightMode;
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			super.getItemOffsets(outRect, view, parent, state);
			CloneAppsAdapter adapter = (CloneAppsAdapter) parent.getAdapter();
			int position = parent.getChildAdapterPosition(view);
			// A header adds no side gaps; only a header that is the final row gets the large
			// bottom gap.
			if (adapter.isHeader(position)) {
				if (position == state.getItemCount() - 1) {
					outRect.bottom = spacing * 25;
				}
				return;
			}
			int section = adapter.getSectionForPosition(position);
			int sectionItemCount = adapter.getItemCountInSection(section);
			int sectionCount = adapter.getSectionCount();
			int itemPosition = adapter.getPositionInSection(position);
			outRect.bottom = spacing;
			if (itemPosition % 3 == 0) {
				if (isRightSide) {
					outRect.right = 0;
				} else {
					outRect.left = 0;
				}
			} else if (isRightSide) {
				outRect.right = spacing;
			} else {
				outRect.left = spacing;
			}
			// Only cells in the last section can be on the final row, so earlier sections stop
			// here.
			if (section < sectionCount - 1) {
				return;
			}
			// The final row holds sectionItemCount % 3 cells, or 3 when that is 0; for example 7
			// apps leave 1 cell on the last row and 8 leave 2, and those cells get a bottom gap of
			// 25 times the spacing.
			int spanCount = 3;
			if (sectionItemCount % 3 != 0) {
				spanCount = sectionItemCount % 3;
			}
			if (position >= state.getItemCount() - spanCount) {
				outRect.bottom = spacing * 25;
			}
		}
	}

	/**
	 * Maps the section list onto flat RecyclerView positions through SectionedRecycleBaseAdapter,
	 * which calls the header and item binders with section-relative indexes.
	 */
	final class CloneAppsAdapter extends SectionedRecycleBaseAdapter<RecyclerView.ViewHolder> {

		/**
		 * View type of headers; app cells use 102, and onCreateViewHolder switches on these two
		 * values.
		 */
		private static final int TYPE_TITLE = 101;

		private PackageManager packageManager = null;
		private int iconSize = 0;
		private List<Pair2<CloneContract.Category, List<AppDataModel>>> sections;
		private Drawable placeholderIcon;
		private ImageLoader2 imageLoader;
		private boolean hideOffers;
		private int textColor;
		private int dimColor;

		public CloneAppsAdapter(Context context, List<Pair2<CloneContract.Category, List<AppDataModel>>>
				categories, boolean hasDualApps) {
			sections = categories;
			hideOffers = hasDualApps;
			// Checked cells sit on opaque white and unchecked cells on half-transparent white.
			textColor = Color.parseColor("#FFFFFFFF");
			dimColor = Color.parseColor("#80FFFFFF");
			imageLoader = ImageLoader2.getInstance(context);
			packageManager = CloneHotAppsFragment.this.getActivity().getPackageManager();
			// Icons are loaded at 58 dp; the placeholder is wrapped to the same size so cells keep
			// their layout while an icon loads.
			iconSize = DisplayUtils.dpToPx(getActivity(), 58);
			placeholderIcon = new FixedSizeDrawable(context.getResources().getDrawable(R.drawable.default_app_icon),
					iconSize, iconSize);
		}

		public final void setSections(List<Pair2<CloneContract.Category, List<AppDataModel>>> categories) {
			sections = categories;
			// Changing the list requires this notify so the base adapter rebuilds its position
			// mapping.
			notifySectionsChanged();
		}

		public final void resume() {
			imageLoader.resume();
		}

		public final void stop() {
			imageLoader.pause();
		}

		private Pair2<CloneContract.Category, List<AppDataModel>> getSection(int position) {
			// Returns null for a section index past the end, so callers must check before using
			// the pair.
			if (sections != null && position < sections.size()) {
				return sections.get(position);
			}
			return null;
		}

		@Override
		public long getSectionId(int position) {
			return (long) position;
		}

		@Override
		public int getSectionCount() {
			return sections == null ? 0 : sections.size();
		}

		@Override
		public int getItemCountInSection(int section) {
			if (sections != null && section < sections.size()) {
				return sections.get(section).second.size();
			}
			return 0;
		}

		@Override
		public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int section) {
			if (holder instanceof CategoryViewHolder) {
				CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;
				Pair2<CloneContract.Category, List<AppDataModel>> categories = getSection(section);
				String categoryTitle = categories.first.category;
				String desc = categories.first.desc;
				if (TextUtils.isEmpty(categoryTitle)) {
					// A section past the first with no title and no items, shown only when offers
					// are not hidden, becomes an icon-only row whose tap cancels the presenter's
					// loading.
					if (!hideOffers && section > 0 && getItemCountInSection(section) == 0) {
						categoryViewHolder.iconView.setVisibility(View.VISIBLE);
						categoryViewHolder.subtitleView.setVisibility(View.GONE);
						categoryViewHolder.descView.setVisibility(View.GONE);
						categoryViewHolder.titleView.setVisibility(View.GONE);
						categoryViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								getFragment().controller.cancelLoading();
							}
						});
					} else {
						categoryViewHolder.subtitleView.setText(desc);
						categoryViewHolder.subtitleView.setVisibility(View.VISIBLE);
						categoryViewHolder.descView.setVisibility(View.GONE);
						categoryViewHolder.titleView.setVisibility(View.GONE);
						categoryViewHolder.iconView.setVisibility(View.GONE);
						categoryViewHolder.itemView.setOnClickListener(null);
					}
				} else {
					categoryViewHolder.titleView.setText(categoryTitle);
					categoryViewHolder.descView.setText(desc);
					categoryViewHolder.titleView.setVisibility(View.VISIBLE);
					categoryViewHolder.descView.setVisibility(View.VISIBLE);
					categoryViewHolder.subtitleView.setVisibility(View.GONE);
					categoryViewHolder.iconView.setVisibility(View.GONE);
					categoryViewHolder.itemView.setOnClickListener(null);
				}
			}
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int section, final int position) {
			if (holder instanceof AppViewHolder) {
				AppViewHolder appHolder = (AppViewHolder) holder;
				final AppDataModel app = getSection(section) != null && position < getSection(section).second.size
						() ? (AppDataModel) getSection(section).second.get(position) : null;
				PackageInfo packageInfo = app.packageData.packageInfo;
				// The flat adapter position is captured now so the click handler can refresh just
				// this cell.
				final int itemId = getFlatPosition(section, position);
				// Name and icon are set only when the package has application info, so a recycled
				// cell keeps its previous label otherwise.
				if (packageInfo.applicationInfo != null) {
					appHolder.nameView.setText(packageInfo.applicationInfo.loadLabel(packageManager));
					imageLoader.loadIcon(appHolder.iconView, packageInfo, placeholderIcon);
				}
				if (app.isChecked) {
					appHolder.checkView.setImageResource(isDarkMode ? R.drawable.app_checked_and_green_circle : R
							.drawable.app_checked_and_lightgreen_circle);
					// Checked cells clear the dark tint that unchecked cells apply with
					// translucent black.
					appHolder.iconView.setColorFilter(null);
					appHolder.container.setBackgroundColor(textColor);
				} else {
					appHolder.checkView.setImageResource(isDarkMode ? R.drawable.app_unchecked_and_dull_circle : R
							.drawable.app_unchecked_and_transparent_circle);
					appHolder.container.setBackgroundColor(dimColor);
					appHolder.iconView.setColorFilter(Color.parseColor("#30000000"));
				}
				// The impression for an offer is reported and its impression URLs sent only the
				// first time its package is bound in this fragment.
				if (app.isOffer && !offerPackages.contains(app.getPackageName())) {
					offerPackages.add(app.getPackageName());
					Analytics.reportOfferShown(app.offer, offerSource, 1);
					AdLoadCache.sendImpressionUrls(DAApp.getInstance(), app.offer);
				}

				final AppDataModel checkedModel = app;

				final CloneAppsAdapter adapter = CloneAppsAdapter.this;

				holder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// With 8 apps already selected, tapping an unchecked app shows the limit
						// toast and leaves the selection unchanged; unchecking always works.
						if (adapter.getFragment().selectedApps != null && adapter
								.getFragment().selectedApps.size() >= 8 && !checkedModel.isChecked) {
							Toast.makeText(adapter.getFragment().getActivity(), adapter.getFragment().getString(R
									.string.number_of_app_limit2), Toast.LENGTH_SHORT).show();
							if (adapter.getFragment().selectedApps.size() >= 8) {
								return;
							}
						}
						checkedModel.isChecked = !checkedModel.isChecked;
						if (checkedModel.isChecked) {
							adapter.getFragment().selectedApps.add(checkedModel);
						} else {
							adapter.getFragment().selectedApps.remove(checkedModel);
						}
						// The same flag that chose the drawables decides whether the tap redraws
						// the whole list or only the tapped cell.
						if (adapter.getFragment().isDarkMode) {
							adapter.notifyDataSetChanged();
						} else {
							adapter.notifyItemChanged(itemId);
						}
						adapter.getFragment().updateAddButton();
					}
				});
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = null;
			RecyclerView.ViewHolder viewHolder = null;
			// Width matches the parent (-1) and height wraps content (-2); app cells then override
			// the height with itemWidth to stay square.
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(-1, -2);
			switch (viewType) {
				case TYPE_TITLE:
					view = LayoutInflater.from(parent.getContext()).inflate(R.layout
							.list_item_overlay_section, null);
					viewHolder = new CategoryViewHolder(view);
					break;
				case 102:
					view = LayoutInflater.from(parent.getContext()).inflate(R.layout
							.grid_item_clone_app, null);
					params.height = itemWidth;
					viewHolder = new AppViewHolder(view);
					break;
			}
			view.setLayoutParams(params);
			return viewHolder;
		}

		final CloneHotAppsFragment getFragment() {
			return CloneHotAppsFragment.this;
		}

		@Override
		public int getItemCount() {
			// The count covers headers and app cells together, as flattened by the base adapter.
			return getTotalItemCount();
		}

		@Override
		public int getHeaderViewType(int section) {
			return TYPE_TITLE;
		}

		@Override
		public int getItemViewType(int section, int position) {
			// Every non-header cell uses type 102.
			return 102;
		}
	}

}
