package com.zenralix.mdremote.service;

import com.zenralix.doubleagent.service.DABadgeManager;
import com.zenralix.mdremote.common.IBadgeManager;

final class BadgeStub extends IBadgeManager.Stub {
    private DABadgeManager badgeManager;

    BadgeStub(DABadgeManager manager) {
        badgeManager = manager;
    }

    @Override
    public final void setVuid(int vuid) {
        badgeManager.setVuid(vuid);
    }

    @Override
    public final int getBadgeSumCount() {
        return badgeManager.getBadgeSumCount();
    }

    @Override
    public final boolean isQQLauncher() {
        return badgeManager.isQQLanucher();
    }

    @Override
    public final int getBadgeCount(String lcname) {
        return badgeManager.getBadgeCount(lcname);
    }


    @Override
    public final boolean isLenovoLauncher() {
        return badgeManager.islenovoLauncher();
    }

    @Override
    public final void setPkgBadgeCount(String launcherClassName, int badgeCount) {
        badgeManager.setPkgBadgeCount(launcherClassName, badgeCount);
    }

}
