package com.zenralix.doubleagent.service.plugin;

parcelable ThemeConfig;
