package com.zenralix.doubleagent.service.proxy;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.zenralix.doubleagent.service.DAActivityManager;

public class NotificationProxyActivity extends Activity {
    private static final String EXTRA_INTENT = "pendingintent";
    private static final String EXTRA_VUID = "notification_vuid";
    private static final String EXTRA_ID = "notification_id";
    private static final String EXTRA_PACKAGER_NAME = "extra_packager_name";
    private static final String EXTRA_TAG = "notification_tag";
    private static final String EXTRA_POSITION = "notification_position";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        String packagerName = intent.getStringExtra(EXTRA_PACKAGER_NAME);
        if (packagerName == null) {
            finish();
            return;
        }
        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_INTENT);
        // A missing vuid or id extra defaults to 0.
        int pid = getIntent().getIntExtra(EXTRA_VUID, 0);
        int id = getIntent().getIntExtra(EXTRA_ID, 0);
        String tag = getIntent().getStringExtra(EXTRA_TAG);
        String position = getIntent().getStringExtra(EXTRA_POSITION);
        // The position chooses the side effect. "_delete" clears the stored notification and
        // "_all" goes to the notification manager's system-cancel handling. Any other value, null
        // included, changes no state, though the wrapped intent is still sent.
        if (TextUtils.equals(position, "_delete")) {
            DAActivityManager.getInstance(getBaseContext()).clearNotification(pid, packagerName, id, tag);
        } else if (TextUtils.equals(position, "_all")) {
            DAActivityManager.getInstance(getBaseContext()).getNotificationManager().handleSystemCancel(pid, packagerName, id, tag);
        }

        if (pendingIntent == null) {
            finish();
            return;
        }
        try {
            pendingIntent.send();
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    public static PendingIntent createNotificationProxy(Context context, int vuid, String packageName, int id, String tag, String position, PendingIntent origin_intent) {
        Intent intent = new Intent().setComponent(new ComponentName(context.getPackageName(), NotificationProxyActivity.class.getName()));
        // The action encodes all identifying values, so proxies for different notifications are
        // distinct intents despite the shared request code 0. For example, vuid 0, package p, id
        // 5, null tag and "_delete" give "0_p_5_null_delete". Repeating the same values reuses one
        // PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras.
        intent.setAction(String.format("%d_%s_%d_%s", vuid, packageName, id, tag + position));
        if (origin_intent != null) {
            intent.putExtra(EXTRA_INTENT, origin_intent);
        }
        intent.putExtra(EXTRA_VUID, vuid);
        intent.putExtra(EXTRA_ID, id);
        if (tag != null) {
            intent.putExtra(EXTRA_TAG, tag);
        }
        intent.putExtra(EXTRA_POSITION, position);
        intent.putExtra(EXTRA_PACKAGER_NAME, packageName);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

}
