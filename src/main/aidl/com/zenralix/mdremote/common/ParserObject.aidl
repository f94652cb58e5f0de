package com.zenralix.mdremote.common;

parcelable ParserObject;
