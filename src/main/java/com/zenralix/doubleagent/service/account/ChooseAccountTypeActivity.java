package com.zenralix.doubleagent.service.account;

import android.accounts.AuthenticatorDescription;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenralix.doubleagent.R;
import com.zenralix.doubleagent.service.DAActivityManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lets the user pick the type of account to add for a virtual user ("uid"), among the types its
 * authenticators serve and, when given, "allowableAccountTypes". One type is taken without
 * asking; none gives an "errorMessage". The pick comes back as "accountType".
 */
public class ChooseAccountTypeActivity extends Activity {
    private final List<AuthenticatorDescription> mTypes = new ArrayList<>();

    /**
     * Rows of an icon and a text (R.layout.engine_choose_account_row's shape).
     */
    static class RowAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;
        private final int mLayout;
        final List<Drawable> icons = new ArrayList<>();
        final List<CharSequence> texts = new ArrayList<>();

        RowAdapter(Activity activity, int layout) {
            mInflater = activity.getLayoutInflater();
            mLayout = layout;
        }

        void add(Drawable icon, CharSequence text) {
            icons.add(icon);
            texts.add(text);
        }

        @Override
        public int getCount() {
            return texts.size();
        }

        @Override
        public Object getItem(int position) {
            return texts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView : mInflater.inflate(mLayout, parent, false);
            ((ImageView) row.findViewById(R.id.account_row_icon)).setImageDrawable(icons.get(position));
            ((TextView) row.findViewById(R.id.account_row_text)).setText(texts.get(position));
            return row;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int uid = getIntent().getIntExtra("uid", 0);
        String[] allowable = getIntent().getStringArrayExtra("allowableAccountTypes");
        DAAccountManager accountManager = DAActivityManager.getInstance(this).getAccountManager();
        for (AuthenticatorDescription description : accountManager.getManagedAuthenticatorTypesAsUser(uid)) {
            if (allowable == null || Arrays.asList(allowable).contains(description.type)) {
                mTypes.add(description);
            }
        }
        if (mTypes.isEmpty()) {
            setResult(RESULT_OK, new Intent().putExtra("errorMessage", "no allowable account types"));
            finish();
        } else if (mTypes.size() == 1) {
            choose(0);
        } else {
            RowAdapter adapter = new RowAdapter(this, R.layout.engine_choose_account_type);
            for (AuthenticatorDescription description : mTypes) {
                try {
                    Resources resources = getPackageManager().getResourcesForApplication(description.packageName);
                    adapter.add(resources.getDrawable(description.iconId), resources.getText(description.labelId));
                } catch (Exception e) {
                    adapter.add(null, description.type);
                }
            }
            ListView list = new ListView(this);
            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    choose(position);
                }
            });
            setContentView(list);
        }
    }

    private void choose(int position) {
        setResult(RESULT_OK, new Intent().putExtra("accountType", mTypes.get(position).type));
        finish();
    }
}
