package com.zenralix.parallel.ui.msgcenter;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.zenralix.parallel.ads.placement.PlacementManager;
import com.zenralix.parallel.ui.operatingcenter.OperatingMessage;
import com.zenralix.parallel.ui.operatingcenter.OperatingMessageStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Files the in-app messages of the current ad policy into the message store, each message once
 * (by its mid); the message center and the floating icon read them from there.
 */
public class MessageCenterService extends IntentService {
    public MessageCenterService() {
        super("MessageCenterService");
    }

    public static void start(Context context) {
        try {
            context.startService(new Intent(context, MessageCenterService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PlacementManager.AdPolicy policy = PlacementManager.getInstance(this).getPolicy2();
        if (policy == null || policy.getInAppInfos() == null) {
            return;
        }
        OperatingMessageStore store = new OperatingMessageStore(this);
        Set<Long> stored = new HashSet<Long>();
        // The store answers null, not an empty list, while it holds no message (a fresh install).
        List<OperatingMessage> messages = store.getOperatingMessages();
        if (messages != null) {
            for (OperatingMessage message : messages) {
                stored.add(message.getInAppInfo().getMid());
            }
        }
        List<OperatingMessage> fresh = new ArrayList<OperatingMessage>();
        for (PlacementManager.InAppInfo info : policy.getInAppInfos()) {
            if (stored.add(info.getMid())) {
                fresh.add(new OperatingMessage(info));
            }
        }
        store.insertMessages(fresh);
    }
}
