package com.zenralix.doubleagent.client.badger;

import android.content.Intent;

/**
 * Parses a launcher badge broadcast into a BadgerModel.
 */
public interface IShortcutBadger {
    /**
     * The exact intent action this parser handles.
     */
    String getAction();

    BadgerModel getBadgeInfo(Intent intent);
}
