package com.zenralix.doubleagent.service;

parcelable DADexOverride;
