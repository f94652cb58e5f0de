package com.zenralix.mdremote.common;

parcelable DAProcessRecord;
