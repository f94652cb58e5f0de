package com.zenralix.mdremote.common;

import com.zenralix.mdremote.common.IBadgeCallback;

interface IOtherObserverManager {
    void registerBadgeObserver(IBadgeCallback callback);
    void unregisterBadgeObserver(IBadgeCallback callback);
}
