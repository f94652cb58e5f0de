package com.zenralix.doubleagent.service;

parcelable DAParceledListSlice;
