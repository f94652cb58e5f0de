/*
 * Appends timestamped lines to named files inside a parallel_log folder on external storage. The
 * folder is created once, when the class loads, and any failure there is ignored. Each log call
 * opens the named file in append mode, writes the stamped message and a newline, and closes the
 * file.
 */
package com.zenralix.doubleagent.utility;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Log2File {

    private static File logFolder;
    private static final boolean enbale = true;

    static {
        logFolder = new File(Environment.getExternalStorageDirectory(), "parallel_log");
        try {
            if (!logFolder.exists())
                logFolder.mkdirs();
        } catch (Exception e) {
        }
    }

    /**
     * The method is synchronized on the class, so lines from concurrent callers are written one at
     * a time. An IOException is dropped, so a failed write is silent.
     */
    synchronized public static void log(String file, String msg) {
        try {
            long now = System.currentTimeMillis();
            // The pattern gives month-day, hour:minute and a numeric zone offset such as +0000. A
            // new formatter is built on every call.
            DateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mmZ");
            msg = dateFormat.format(new Date(now)) + " " + msg;
            FileWriter fileWriter = new FileWriter(new File(logFolder, file), true);
            try {
                fileWriter.write(msg);
                fileWriter.write("\n");
            } finally {
                // Closing in finally releases the file even when a write fails.
                fileWriter.close();
            }
        } catch (IOException e) {
        }
    }
}
