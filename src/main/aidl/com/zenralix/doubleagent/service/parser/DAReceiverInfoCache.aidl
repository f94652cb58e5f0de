package com.zenralix.doubleagent.service.parser;

parcelable DAReceiverInfoCache;
