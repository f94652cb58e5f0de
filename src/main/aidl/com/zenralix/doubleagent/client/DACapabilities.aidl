package com.zenralix.doubleagent.client;

parcelable DACapabilities;
