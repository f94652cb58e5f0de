package com.zenralix.parallel.ui.manager;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zenralix.doubleagent.service.DANotificationManager;
import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.R;
import com.zenralix.parallel.StatisticsClient;
import com.zenralix.parallel.base.LBEActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns each clone's notifications on or off; the engine keeps the state (DANotificationManager's
 * STATE_ENABLED when unset).
 */
public class NotificationManagementActivity extends LBEActivity {
    private final Map<String, Integer> states = new HashMap<String, Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_list);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitleOnly(getString(R.string.notification_management_title));
        final int flag = DAApp.getInstance().getMdServerFlag();
        final StatisticsClient client = StatisticsClient.getInstance(this);
        Map<String, Integer> stored = client != null ? client.getCounters(flag, false) : null;
        if (stored != null) {
            states.putAll(stored);
        }
        ListView list = (ListView) findViewById(R.id.list);
        list.setEmptyView(findViewById(R.id.empty));
        final CloneListAdapter adapter = new CloneListAdapter(this) {
            @Override
            protected void onBind(View row, String packageName) {
                SwitchCompat toggle = (SwitchCompat) row.findViewById(R.id.toggle);
                toggle.setVisibility(View.VISIBLE);
                toggle.setClickable(false);
                toggle.setChecked(isCloneEnabled(packageName));
            }
        };
        adapter.loadClones();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String packageName = adapter.getItem(position);
                int state = isCloneEnabled(packageName) ? DANotificationManager.STATE_DISABLED : DANotificationManager.STATE_ENABLED;
                if (client != null) {
                    client.setCounter(flag, packageName, state);
                }
                states.put(packageName, state);
                adapter.notifyDataSetChanged();
            }
        });
    }

    boolean isCloneEnabled(String packageName) {
        Integer state = states.get(packageName);
        return state == null || state != DANotificationManager.STATE_DISABLED;
    }
}
