package com.zenralix.doubleagent.service;

parcelable DANotificationRecord;
