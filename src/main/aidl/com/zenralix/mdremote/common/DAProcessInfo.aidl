package com.zenralix.mdremote.common;

parcelable DAProcessInfo;
