/*
 * Builds the settings screen as a sectioned RecyclerView list with a general section and an about
 * section, and launches the screen or action behind each entry when it is tapped. onCreateView
 * assembles the entries, some of them switched on or off by boolean resources or by AdPolicy, and
 * hands them to SettingsAdapter, which binds headers and rows from section and position indices.
 * Each bound row carries its SettingsItem as a view tag, and the shared click listener picks the
 * action by that item's icon resource id. The fragment listens for ConfigPreferences key changes
 * while its view exists, but onKeyChanged does nothing.
 */
package com.zenralix.parallel.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenralix.parallel.R;
import com.zenralix.parallel.Analytics;
import com.zenralix.parallel.base.BaseFragment;
import com.zenralix.parallel.base.LBEActivity;
import com.zenralix.parallel.model.SettingsItem;
import com.zenralix.parallel.AdManager.AdPolicy;
import com.zenralix.parallel.ui.cleaner.CleanAssistantActivity;
import com.zenralix.parallel.ui.manager.StorageManagementActivity;
import com.zenralix.parallel.ui.manager.TaskManagerActivity;
import com.zenralix.parallel.ui.share.ShareActivity;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.Pair2;
import com.zenralix.parallel.utility.ShortcutHelper;
import com.zenralix.parallel.utility.ViewUtils;
import com.zenralix.parallel.widgets.SectionedRecycleBaseAdapter;

import java.util.ArrayList;
import java.util.List;

public final class SettingsFragment extends BaseFragment implements ConfigPreferences.KeyChangeListener {
    private RecyclerView recyclerView;

    private SettingsAdapter adapter;

    public static SettingsFragment newInstance() {
        final SettingsFragment fragment = new SettingsFragment();
        final Bundle args = null;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_settings, null, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        // Vertical and not reversed. Fixed size means changes to the adapter's content do not
        // resize the RecyclerView itself.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setHasFixedSize(true);
        // The adapter is attached before its sections are filled; until setSections runs it
        // reports zero sections.
        adapter = new SettingsAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        Resources resources = getActivity().getResources();
        // Sections appear in the order they are added: general first, then about. The capacities
        // are only initial sizes, and the lists grow as needed.
        List<Pair2<String, List<SettingsItem>>> sections = new ArrayList<Pair2<String, List<SettingsItem>>>(2);

        List<SettingsItem> uiSettings = new ArrayList<SettingsItem>(2);
        uiSettings.add(new SettingsItem(resources.getString(R.string.settings_task_manager), R.drawable.ic_settings_task_manager));
        // The two literals differ, so this condition is always true and the storage entry is
        // always added.
        if (!TextUtils.equals("P1", "P50")) {
            uiSettings.add(new SettingsItem(resources.getString(R.string.settings_storage), R.drawable.ic_settings_storage));
        }
        // With both resource flags true, the general section has six entries; with both false it
        // has three: task manager, storage and the services entry.
        if(getResources().getBoolean(R.bool.enableSwipeGesture)) {
            uiSettings.add(new SettingsItem(resources.getString(R.string.settings_swipe_gesture), R.drawable.ic_settings_gesture));
        }
        // The clean-shortcut and white-list entries are switched on or off together by this one
        // flag.
        if(getResources().getBoolean(R.bool.enableCleanShortcut)) {
            uiSettings.add(new SettingsItem(resources.getString(R.string.settings_clean_shortcut), R.drawable.ic_settings_clean_shortcut));
            uiSettings.add(new SettingsItem(resources.getString(R.string.settings_white_list), R.drawable.ic_settings_white_list));
        }
        uiSettings.add(new SettingsItem(resources.getString(R.string.google_services_title), R.drawable.ic_settings_gms));
        sections.add(new Pair2<String, List<SettingsItem>>(resources.getString(R.string.settings_section_general), uiSettings));

        List<SettingsItem> aboutSettings = new ArrayList<SettingsItem>(4);
        // The about section ends up with five entries when the community entry is hidden, and six
        // otherwise.
        aboutSettings.add(new SettingsItem(resources.getString(R.string.settings_guides), R.drawable.ic_settings_guide));
        aboutSettings.add(new SettingsItem(resources.getString(R.string.feedback), R.drawable.ic_settings_feedback));

        // Skipping this item leaves the section one entry shorter. Nothing else depends on its position.
        if (!AdPolicy.shouldHideGooglePlus()) {
            aboutSettings.add(new SettingsItem(resources.getString(R.string.settings_community), R.drawable.ic_settings_community));
        }

        aboutSettings.add(new SettingsItem(resources.getString(R.string.settings_share), R.drawable.ic_settings_share));
        aboutSettings.add(new SettingsItem(resources.getString(R.string.settings_rate), R.drawable.ic_settings_rate));
        aboutSettings.add(new SettingsItem(resources.getString(R.string.about), R.drawable.ic_settings_about));
        sections.add(new Pair2<String, List<SettingsItem>>(resources.getString(R.string.settings_section_about), aboutSettings));
        // setSections also calls notifyDataSetChanged, so the list is drawn from these sections
        // right away.
        adapter.setSections(sections);
        // Registered each time a view is created and removed in onDestroyView, so each
        // registration is paired with exactly one removal. Moving either call to another lifecycle
        // method breaks that pairing and leaves the fragment registered after its view is gone.
        ConfigPreferences.getInstance().addKeyChangeListener(this);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ConfigPreferences.getInstance().removeKeyChangeListener(this);
    }

    /**
     * Key changes are received but ignored; the entries are built only once per view.
     */
    @Override
    public void onKeyChanged(ConfigPreferences.PreferenceKey<?> key) {
    }

    /**
     * An inner, non-static class, so it can use the fragment's resources and its shared click
     * listener.
     */
    final class SettingsAdapter extends SectionedRecycleBaseAdapter {
        private LayoutInflater inflater;
        private List<Pair2<String, List<SettingsItem>>> sections;
        /**
         * Pixel inset applied to the start of every row except the first one in its section.
         */
        private int itemMargin;

        public SettingsAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            // Reads the fragment's resources, so the adapter must be created while the fragment is
            // attached.
            itemMargin = getResources().getDimensionPixelSize(R.dimen.settings_item_margin);
        }

        public void setSections(List<Pair2<String, List<SettingsItem>>> sections) {
            // Keeps the list it is given and refreshes every row.
            this.sections = sections;
            notifyDataSetChanged();
        }

        /**
         * Returns null when the section index or the position is past the end.
         */
        private SettingsItem getItem(int section, int position) {
            final Pair2<String, List<SettingsItem>> sectionInfo = getSection(section);
            if (sections == null || section >= sections.size()) {
                return null;
            }
            if (position >= sectionInfo.second.size()) {
                return null;
            }
            return sectionInfo.second.get(position);
        }

        private Pair2<String, List<SettingsItem>> getSection(int section) {
            if (sections == null || section >= sections.size()) {
                return null;
            }
            return sections.get(section);
        }

        @Override
        public int getItemCount() {
            // The total comes from the base class, which maps flat positions onto sections,
            // headers and rows.
            return getTotalItemCount();
        }

        @Override
        public long getItemId(int position) {
            // The id is the flat position, so it follows the row's place in the list rather than
            // the item.
            return (long) position;
        }

        @Override
        public SettingsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            // Rows are inflated without a parent, so full-width, wrap-height layout params are set
            // here explicitly.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Type 0 is a plain row, 1 a checkable row and 2 a header. Only the two row types get
            // the click listener; headers cannot be clicked.
            if (viewType == 0) {
                view = inflater.inflate(R.layout.settings_list_item, null);
                view.setOnClickListener(itemClickListener);
            } else if (viewType == 1) {
                view = inflater.inflate(R.layout.settings_list_item_checkable, null);
                view.setOnClickListener(itemClickListener);
            } else if (viewType == 2) {
                view = inflater.inflate(R.layout.settings_list_header, null);
                view.setBackgroundColor(getResources().getColor(R.color.settings_background));
            }
            view.setLayoutParams(params);
            return new SettingsViewHolder(view, viewType);
        }

        @Override
        public int getItemViewType(int section, int position) {
            // Every item built in onCreateView is a plain SettingsItem, so all rows currently get
            // type 0.
            if (getItem(section, position) instanceof SettingsItem.CheckableSettingsItem) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public int getHeaderViewType(int section) {
            return 2;
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, int section) {
            final SettingsViewHolder holder = (SettingsViewHolder) viewHolder;
            final Pair2<String, List<SettingsItem>> sectionInfo = getSection(section);
            // Shows an empty title when the section index is out of range.
            holder.titleView.setText(sectionInfo != null ? sectionInfo.first : "");
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int section, int position) {
            final SettingsViewHolder holder = (SettingsViewHolder) viewHolder;
            final SettingsItem item = getItem(section, position);

            holder.titleView.setText(item.getLabel());
            holder.iconView.setImageResource(item.getIconRes());
            // The tag is read back by itemClickListener to pick the action for this row.
            holder.rootView.setTag(item);

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.contentView.getLayoutParams();
            if (layoutParams != null) {
                // Recycled views keep their old params, so both branches set the margin: position
                // 0 is flush at 0, and position 1 onward is inset by itemMargin.
                if (position != 0) {
                    layoutParams.leftMargin = itemMargin;
                }else {
                    layoutParams.leftMargin = 0;
                }
                // From API 17, the start margin is also set, so right-to-left layouts get the same
                // inset on their leading side.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    layoutParams.setMarginStart(layoutParams.leftMargin);
                }
                holder.contentView.setLayoutParams(layoutParams);
            }

            // Only the last row of a section gets a divider: in a six-entry section, position 5
            // gets it because 5 + 1 == 6.
            if (getItemCountInSection(section) == position + 1) {
                holder.dividerView.setVisibility(View.VISIBLE);
            } else {
                holder.dividerView.setVisibility(View.GONE);
            }
        }

        @Override
        public int getSectionCount() {
            // Zero before setSections is called, so the list starts empty.
            final int count = sections == null ? 0 : sections.size();
            return count;
        }

        @Override
        public int getItemCountInSection(int section) {
            // Zero when no sections are set or the index is out of range.
            return sections != null && section < sections.size() ? sections.get(section).second.size() : 0;
        }
    }

    static final class SettingsViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        public TextView titleView;
        public ImageView iconView;
        public View contentView;
        public View dividerView;

        /**
         * Header views of type 2 only have the label; icon, content and divider stay null for
         * them.
         */
        public SettingsViewHolder(View view, int viewType) {
            super(view);
            rootView = view;
            titleView = (TextView) view.findViewById(R.id.label);
            if (viewType == 0 || viewType == 1) {
                //icon容器
                View iconContainer = view.findViewById(R.id.icon_container);
                iconView = (ImageView) view.findViewById(R.id.icon);
                contentView = view.findViewById(R.id.settings_item_content);
                dividerView = view.findViewById(R.id.divider);
            }
        }
    }

    /**
     * A field initializer, so it is set when the fragment is constructed, before onCreateView
     * creates any view holders.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only rows whose tag is a SettingsItem react; headers carry no tag.
            if (v.getTag() != null && v.getTag() instanceof SettingsItem) {
                SettingsItem item = (SettingsItem) v.getTag();
                // The host activity must be an LBEActivity, or this cast throws.
                LBEActivity activity = ((LBEActivity) SettingsFragment.this.getActivity());
                // Dispatches on the icon resource id, so each entry needs its own icon; two
                // entries sharing one icon would trigger the same action.
                switch (item.getIconRes()) {
                    case R.drawable.ic_settings_task_manager://线程管理
                        activity.launchActivity(TaskManagerActivity.class);
                        break;
                    case R.drawable.ic_settings_storage://存储空间管理
                        activity.launchActivity(StorageManagementActivity.class);
                        break;
                    case R.drawable.ic_settings_gesture://手势设置
                        activity.launchActivity(GestureSettingsActivity.class);
                        Analytics.trackSettingsClick("key_swipe_gesture");
                        break;
                    case R.drawable.ic_settings_help://在线帮助
                        ViewUtils.openUrl(getActivity(), getString(R.string.url_help_center));
                        Analytics.trackSettingsClick("key_bbs");
                        break;
                    case R.drawable.ic_settings_community://Google_Plus
                        ViewUtils.openUrl(getActivity(), "https://community.example/");
                        Analytics.trackEvent("event_click_google_plus");
                        break;
                    case R.drawable.ic_settings_guide: {
                        Intent raiderIntent = new Intent(getActivity(), RaiderActivity.class);
                        // SINGLE_TOP reuses the guide activity if it is already on top instead of
                        // stacking another. The extra names the settings screen as the launch
                        // source.
                        raiderIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        raiderIntent.putExtra("EXTRA_LAUNCH_SOURCE", "settings");
                        getActivity().startActivity(raiderIntent);
                        break;
                    }
                    case R.drawable.ic_settings_about://关于我们
                        activity.launchActivity(AboutActivity.class);
                        Analytics.trackSettingsClick("key_abount");
                        break;
                    case R.drawable.ic_settings_clean_shortcut://清理桌面快捷方式
                        Analytics.trackSettingsClick("create_clean_shortcut");
                        // This label is both the shortcut's name and the key for the existence
                        // check, so the check and the created shortcut must use the same string.
                        String label = (String) getString(R.string.clean_shortcut_label);
                        if (ShortcutHelper.hasShortcut(getActivity(), label)) {
                            Toast.makeText(getActivity(), R.string.toast_clean_shortcut_exists, Toast.LENGTH_SHORT).show();
                        } else {
                            Intent launchCleanAssistant = new Intent();
                            // The intent names the component explicitly and also carries this
                            // custom action, which the launched activity receives.
                            launchCleanAssistant.setAction("com.zenralix.parallel.intl.ACTION_LAUNCH_CLEAN_ASSISTANT");
                            launchCleanAssistant.setComponent(new ComponentName(getActivity(), CleanAssistantActivity.class));
                            Bitmap icon = ViewUtils.decodeBitmap(getResources(), R.drawable.ic_shortcut_clean);
                            ShortcutHelper.addShortcut(getActivity(), icon, label, launchCleanAssistant);
                            Toast.makeText(getActivity(), R.string.toast_clean_shortcut_created, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.drawable.ic_settings_share://分享应用
                        ShareActivity.startShare(getActivity(), null);
                        Analytics.trackSettingsClick("event_settings_key_share");
                        break;
                    case R.drawable.ic_settings_white_list :
                        activity.launchActivity(OptimizerWhiteActivity.class);
                        Analytics.trackSettingsClick("white_list");
                        break;
                    case R.drawable.ic_settings_website:
                        ViewUtils.openUrl(getActivity(), getString(R.string.url_website));
                        Analytics.trackSettingsClick("key_parallel_website");
                        break;
                    case R.drawable.ic_settings_gms://GMS服务
                        activity.launchActivity(GoogleServicesActivity.class);
                        Analytics.trackSettingsClick("key_gms");
                        break;
                    case R.drawable.ic_settings_rate:
                        ViewUtils.rateApp(getActivity());
                        Analytics.trackRateApp();
                        break;
                    case R.drawable.ic_settings_feedback://意见反馈
                        FeedbackActivity.start(getActivity(), "settings");
                        break;
                    default:
                        break;
                }
            }
        }
    };
}
