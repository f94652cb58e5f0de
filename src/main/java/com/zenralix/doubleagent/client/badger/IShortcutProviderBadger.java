package com.zenralix.doubleagent.client.badger;

import android.content.ContentValues;

/**
 * Receives the values of a launcher content-provider badge write.
 */
public interface IShortcutProviderBadger {
    void updateBadgerInfo(ContentValues values);
}
