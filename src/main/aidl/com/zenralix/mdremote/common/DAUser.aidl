package com.zenralix.mdremote.common;

parcelable DAUser;
