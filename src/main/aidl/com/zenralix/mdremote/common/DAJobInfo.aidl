package com.zenralix.mdremote.common;

parcelable DAJobInfo;
