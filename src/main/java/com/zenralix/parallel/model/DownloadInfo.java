package com.zenralix.parallel.model;

/**
 * State of one system download: its id, DownloadManager status and progress from 0 to 1.
 */
public class DownloadInfo {
    private long downloadId;
    private int status;
    private float progress;

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public float getProgress() {
        return this.progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }
}
