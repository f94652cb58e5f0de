package com.zenralix.parallel.ui.manager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zenralix.parallel.R;
import com.zenralix.parallel.base.LBEActivity;


/**
 * Storage of the clones: a list of cloned apps; a tap opens the same screen for that app, where
 * AppStorageFragment shows its sizes and clears its data and cache.
 */
public class StorageManagementActivity extends LBEActivity {
    static final String EXTRA_PACKAGE_NAME = "app_package_name";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_list);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitleOnly(getString(R.string.settings_storage));
        String packageName = getIntent().getStringExtra(EXTRA_PACKAGE_NAME);
        if (packageName != null) {
            findViewById(R.id.list).setVisibility(View.GONE);
            findViewById(R.id.empty).setVisibility(View.GONE);
            if (savedInstanceState == null) {
                Bundle args = new Bundle();
                args.putString(EXTRA_PACKAGE_NAME, packageName);
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.main_content, AppStorageFragment.newInstance(args)).commit();
            }
            return;
        }
        ListView list = (ListView) findViewById(R.id.list);
        list.setEmptyView(findViewById(R.id.empty));
        final CloneListAdapter adapter = new CloneListAdapter(this);
        adapter.loadClones();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent(StorageManagementActivity.this, StorageManagementActivity.class)
                        .putExtra(EXTRA_PACKAGE_NAME, adapter.getItem(position)));
            }
        });
    }
}
