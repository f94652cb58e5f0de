package com.zenralix.doubleagent.service.packageinstaller;

parcelable PackageInstallInfo;
