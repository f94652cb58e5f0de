package com.zenralix.parallel.ui.manager;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenralix.mdremote.common.DAProcessInfo;
import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.ProcessClient;
import com.zenralix.parallel.R;
import com.zenralix.parallel.base.LBEActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The clones running now, each with the memory its processes use; a tap stops that clone.
 */
public class TaskManagerActivity extends LBEActivity {
    private final Map<String, Long> memoryByPackage = new LinkedHashMap<String, Long>();
    private CloneListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_list);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitleOnly(getString(R.string.settings_task_manager));
        ListView list = (ListView) findViewById(R.id.list);
        TextView empty = (TextView) findViewById(R.id.empty);
        empty.setText(R.string.task_manager_empty);
        list.setEmptyView(empty);
        adapter = new CloneListAdapter(this) {
            @Override
            protected void onBind(View row, String packageName) {
                TextView summary = (TextView) row.findViewById(R.id.summary);
                summary.setVisibility(View.VISIBLE);
                summary.setText(Formatter.formatFileSize(TaskManagerActivity.this, memoryByPackage.get(packageName)));
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // killPackages stops every clone but the ones it is given.
                List<String> keep = new ArrayList<String>(memoryByPackage.keySet());
                keep.remove(adapter.getItem(position));
                ProcessClient.getInstance(TaskManagerActivity.this).killPackages(DAApp.getInstance().getMdServerFlag(), keep);
                refresh();
            }
        });
        refresh();
    }

    private void refresh() {
        memoryByPackage.clear();
        List<DAProcessInfo> processes = ProcessClient.getInstance(this).getProcessInfoList(DAApp.getInstance().getMdServerFlag(), 1);
        if (processes != null) {
            for (DAProcessInfo info : processes) {
                Long used = memoryByPackage.get(info.getPackageName());
                // getMemUsed is in KiB.
                memoryByPackage.put(info.getPackageName(), (used == null ? 0 : used) + (info.getMemUsed() << 10));
            }
        }
        adapter.setPackages(new ArrayList<String>(memoryByPackage.keySet()));
    }
}
