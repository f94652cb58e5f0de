package com.zenralix.doubleagent.service;

parcelable PendingResultInfo;
