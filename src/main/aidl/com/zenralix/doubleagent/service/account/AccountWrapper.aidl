package com.zenralix.doubleagent.service.account;

parcelable AccountWrapper;
