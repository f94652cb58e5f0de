package com.zenralix.mdremote.common;

interface ProcessInitializer {
    void onDownLoadStart(int downType, long physicalId, String title, String realUrl);
    void onDownLoadRemove(in long[] physicalId);
    void onDownloadComplete(long physicalId);
}
