package com.zenralix.mdremote.common;

interface IBadgeManager {
    void setVuid(int vuid);
    int getBadgeSumCount();
    boolean isQQLauncher();
    int getBadgeCount(String lcname);
    boolean isLenovoLauncher();
    void setPkgBadgeCount(String launcherClassName, int badgeCount);
}
