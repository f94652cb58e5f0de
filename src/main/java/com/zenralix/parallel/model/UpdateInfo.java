package com.zenralix.parallel.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

/**
 * The app's own update as the upgrade check last saw it, kept as JSON under "self_update_info":
 * what the server offers, the download that fetches it and whether the user is still to be told.
 */
public class UpdateInfo {
    @JSONField(name = "serverInfo")
    public ServerInfo serverInfo;
    @JSONField(name = "downloadId")
    public long downloadId = -1;
    @JSONField(name = "notifyUpdate")
    public boolean notifyUpdate;

    /**
     * The version the server offers (the serverInfo of an update response).
     */
    public static class ServerInfo {
        @JSONField(name = "versionCode")
        public int versionCode;
        @JSONField(name = "title")
        public String title;
        @JSONField(name = "description")
        public String description;
        @JSONField(name = "downloadSize")
        public long downloadSize;
        @JSONField(name = "forceUpgrade")
        public boolean forceUpgrade;
        @JSONField(name = "downloadUrl")
        public String downloadUrl;

        public int getVersionCode() {
            return this.versionCode;
        }

        public String getTitle() {
            return this.title;
        }

        public String getDescription() {
            return this.description;
        }

        public long getDownloadSize() {
            return this.downloadSize;
        }

        public boolean isForceUpgrade() {
            return this.forceUpgrade;
        }
    }

    /**
     * A row of the system download manager for the update's apk; status is a DownloadManager
     * STATUS_ value and failReason its reason column.
     */
    public static class DownloadInfo {
        public int status;
        public int failReason;
        public String filePath;

        public int getStatus() {
            return this.status;
        }

        public String getFilePath() {
            return this.filePath;
        }
    }

    public ServerInfo getServerInfo() {
        return this.serverInfo;
    }

    public long getDownloadId() {
        return this.downloadId;
    }

    public void setNotifyUpdate(boolean notifyUpdate) {
        this.notifyUpdate = notifyUpdate;
    }

    public void setSelfUpdate(ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
    }

    /**
     * Null for null, empty or unreadable text.
     */
    public static UpdateInfo parseJsonString(String json) {
        if (json == null || json.length() == 0) {
            return null;
        }
        try {
            return JSON.parseObject(json, UpdateInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String toJsonString(UpdateInfo updateInfo) {
        return JSON.toJSONString(updateInfo);
    }
}
