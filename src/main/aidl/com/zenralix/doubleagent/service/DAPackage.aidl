package com.zenralix.doubleagent.service;

parcelable DAPackage;
