package com.zenralix.parallel.ui;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenralix.parallel.R;
import com.zenralix.parallel.base.BaseFragment;
import com.zenralix.parallel.ui.manager.CloneListAdapter;
import com.zenralix.parallel.utility.ConfigPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The cleaner's white list: the clones switched on here keep running when the cleaner runs
 * (preference "clean_parallel_space_white_list").
 */
public final class OptimizerWhiteFragments extends BaseFragment {
    private static final String KEY_WHITE_LIST = "clean_parallel_space_white_list";

    public static OptimizerWhiteFragments newInstance() {
        return new OptimizerWhiteFragments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_app_list, container, false);
        view.findViewById(R.id.toolbar).setVisibility(View.GONE);
        TextView empty = (TextView) view.findViewById(R.id.empty);
        ListView list = (ListView) view.findViewById(R.id.list);
        list.setEmptyView(empty);
        View header = inflater.inflate(R.layout.list_item_app_toggle, list, false);
        ((TextView) header.findViewById(R.id.title)).setText(R.string.white_list_protect_desc);
        list.addHeaderView(header, null, false);
        final CloneListAdapter adapter = new CloneListAdapter(getActivity()) {
            @Override
            protected void onBind(View row, String packageName) {
                SwitchCompat toggle = (SwitchCompat) row.findViewById(R.id.toggle);
                toggle.setVisibility(View.VISIBLE);
                toggle.setClickable(false);
                toggle.setChecked(ConfigPreferences.getInstance().getStringSetWithDefault(KEY_WHITE_LIST).contains(packageName));
            }
        };
        adapter.loadClones();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                String packageName = (String) parent.getItemAtPosition(position);
                Set<String> whiteList = new HashSet<String>(ConfigPreferences.getInstance().getStringSetWithDefault(KEY_WHITE_LIST));
                if (!whiteList.remove(packageName)) {
                    whiteList.add(packageName);
                }
                ConfigPreferences.getInstance().putStringSet2(KEY_WHITE_LIST, whiteList);
                adapter.notifyDataSetChanged();
            }
        });
        return view;
    }
}
