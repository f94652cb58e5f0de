package com.zenralix.doubleagent.service.proxy;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenralix.doubleagent.R;
import com.zenralix.doubleagent.config.IntentMaker;
import com.zenralix.doubleagent.service.DAActivityManager;
import com.zenralix.doubleagent.service.DAPackageManager;
import com.zenralix.doubleagent.utility.PackageManagerEx;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user of a virtual app pick the activity, in the app's virtual user, that handles an
 * intent (the initial intents first). A single candidate is started without asking; the
 * redirection the hook put on this activity's intent names the user and the caller.
 * Subclasses hear of the started component through onActivityStarted.
 */
public class ResolverActivity extends Activity {
    private IntentMaker.DecodedRedirection mRedirection;
    private final List<Intent> mIntents = new ArrayList<>();
    private final List<ResolveInfo> mInfos = new ArrayList<>();
    private PackageManager mPackageManager;

    protected void onCreate(Bundle savedInstanceState, Intent intent, CharSequence title, Intent[] initialIntents,
                            List<ResolveInfo> rList, boolean alwaysUseOption) {
        super.onCreate(savedInstanceState);
        mRedirection = IntentMaker.decodeActivityRedirection(getIntent());
        if (mRedirection == null) {
            finish();
            return;
        }
        mPackageManager = new PackageManagerEx(this, mRedirection.uid);
        DAPackageManager packageManager = DAActivityManager.getInstance(this).getPackageManager();
        if (initialIntents != null) {
            for (Intent initial : initialIntents) {
                ResolveInfo info = packageManager.resolveIntent(mRedirection.uid, initial, 0);
                if (info != null) {
                    mIntents.add(initial);
                    mInfos.add(info);
                }
            }
        }
        List<ResolveInfo> list = rList != null ? rList
                : packageManager.queryIntentActivities(mRedirection.uid, intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo info : list) {
            mIntents.add(intent);
            mInfos.add(info);
        }
        if (mInfos.isEmpty()) {
            Toast.makeText(this, R.string.noApplications, Toast.LENGTH_LONG).show();
            finish();
        } else if (mInfos.size() == 1) {
            start(0);
        } else {
            setTitle(title != null ? title : getText(R.string.whichApplication));
            ListView listView = new ListView(this);
            listView.setAdapter(new ResolveAdapter());
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    start(position);
                }
            });
            setContentView(listView);
        }
    }

    protected void onActivityStarted(ComponentName cn) {
    }

    private void start(int position) {
        ActivityInfo activityInfo = mInfos.get(position).activityInfo;
        ComponentName component = new ComponentName(activityInfo.packageName, activityInfo.name);
        Intent target = new Intent(mIntents.get(position)).setComponent(component);
        DAActivityManager.getInstance(this).startActivityAsUser(this, mRedirection.uid, mRedirection.callerProcess,
                mRedirection.callerActivity, activityInfo, target, null, -1);
        onActivityStarted(component);
        finish();
    }

    private class ResolveAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return mInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.engine_resolve_list_item, parent, false);
            ResolveInfo info = mInfos.get(position);
            ((ImageView) row.findViewById(R.id.icon)).setImageDrawable(info.loadIcon(mPackageManager));
            ((TextView) row.findViewById(R.id.text1)).setText(info.loadLabel(mPackageManager));
            ((TextView) row.findViewById(R.id.text2)).setText(info.activityInfo.packageName);
            return row;
        }
    }
}
