package com.zenralix.doubleagent.service.statusbar;

parcelable DALockScreenStatusBarNotification;
