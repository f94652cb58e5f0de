package com.zenralix.mdremote.common;

interface ISaveLogCallback {
    void saveLogCallBack(String srcPath, int logType);
}
