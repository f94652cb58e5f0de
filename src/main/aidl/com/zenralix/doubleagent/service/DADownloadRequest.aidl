package com.zenralix.doubleagent.service;

parcelable DADownloadRequest;
