package com.zenralix.mdremote.common;

import com.zenralix.mdremote.common.ISaveLogCallback;

interface ILogManager {
    void requestSaveLog(int logType, String srcPath, String outLogPath, ISaveLogCallback callback);
    void unregisterCallback(ISaveLogCallback callback);
    void saveLog(int logType, String buffer, String outLogPath, int entriesNum, boolean compress, boolean clear);
    String getCrashLogPath(String logFileName);
}
