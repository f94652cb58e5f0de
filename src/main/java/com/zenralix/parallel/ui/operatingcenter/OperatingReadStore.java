package com.zenralix.parallel.ui.operatingcenter;

import android.content.Context;
import android.graphics.Rect;

import com.zenralix.parallel.utility.DisplayUtils;

import java.util.List;

/**
 * What the floating icon opens: an ad card when one can be loaded (the device is online), else the
 * stored operating message read least often whose call to action was not yet taken, priority
 * messages first. Keeps the message fetched until it is consumed.
 */
public final class OperatingReadStore {
    private static OperatingReadStore instance;
    private final Context context;
    private final OperatingMessageStore messageStore;
    private OperatingMessage pending;
    private Rect bounds;

    private OperatingReadStore(Context context) {
        this.context = context.getApplicationContext();
        this.messageStore = new OperatingMessageStore(this.context);
    }

    public static synchronized OperatingReadStore getInstance(Context context) {
        if (instance == null) {
            instance = new OperatingReadStore(context);
        }
        return instance;
    }

    public boolean isAdReady() {
        return DisplayUtils.isNetworkAvailable(context);
    }

    /**
     * The message to show, or null. With priorityFirst a priority message wins; with countRead the
     * message's read count goes up by one.
     */
    public synchronized OperatingMessage fetchMessage(boolean priorityFirst, boolean countRead) {
        if (pending == null) {
            pending = pick(priorityFirst ? messageStore.getPriorityMessages() : null);
            if (pending == null) {
                pending = pick(messageStore.getOperatingMessages());
            }
            if (pending != null && countRead) {
                messageStore.incrementReadCount(pending.getInAppInfo().getMid());
            }
        }
        return pending;
    }

    private static OperatingMessage pick(List<OperatingMessage> messages) {
        OperatingMessage result = null;
        if (messages != null) {
            for (OperatingMessage message : messages) {
                if (!message.isCtaClicked() && (result == null || message.getReadCount() < result.getReadCount())) {
                    result = message;
                }
            }
        }
        return result;
    }

    /**
     * The fetched message was shown (or none was found): the next fetch picks again.
     */
    public synchronized void consume() {
        pending = null;
    }

    /**
     * The message's call to action was taken; it is not offered again.
     */
    public void markRead(long mid) {
        messageStore.markCtaClicked(mid);
    }

    /**
     * The icon's bounds for a card reopened after a rotation; none are recorded yet, so the card
     * keeps the bounds it was launched with.
     */
    public synchronized Rect getBounds() {
        return bounds;
    }
}
