package com.zenralix.mdremote.common;

interface IUserObserver {
    void onUserAdded(int userId);
    void onUserRemoved(int userId);
}
