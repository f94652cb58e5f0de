package com.zenralix.parallel.model;

import android.app.ActivityThread;

import com.zenralix.doubleagent.service.DALogManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The crash logs the engine saved for one cloned package, to be sent as a feedback report.
 */
public class FeedbackPkgItem {
    private final String packageName;
    private final File logFolder;

    public FeedbackPkgItem(String packageName) {
        this.packageName = packageName;
        this.logFolder = DALogManager.getCrashLogDir(ActivityThread.currentApplication(), packageName);
    }

    public String getPackageName() {
        return this.packageName;
    }

    public File getLogFolder() {
        return this.logFolder;
    }

    /**
     * The folder's files zipped into one archive, each under its own name; an empty array when
     * the folder has no files or a file cannot be read.
     */
    public byte[] readZipFileToBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        File[] files = this.logFolder.listFiles();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            if (files == null || files.length == 0) {
                return new byte[0];
            }
            byte[] buffer = new byte[8192];
            for (File file : files) {
                if (!file.isFile()) {
                    continue;
                }
                zip.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        zip.write(buffer, 0, n);
                    }
                }
                zip.closeEntry();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return new byte[0];
        }
        return bytes.toByteArray();
    }

    public void deleteLogFiles() {
        File[] files = this.logFolder.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
