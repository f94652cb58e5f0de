/*
 * Collects crash logs for packages running inside the app and stores them under the external files
 * directory as log/<pkg>, keeping at most five per package. Requests from saveLog and
 * requestSaveLog are packed into CrashData and posted to a HandlerThread. That thread is created
 * on demand and quits 5 s after its queue empties. Its handler writes the file and reports each
 * result to weakly held callbacks. A local server-socket thread, started in the constructor,
 * accepts connections from crashing processes, runs a native debugger on them and then requests a
 * log. initService must supply the DAActivityManager before logs are written or connections are
 * handled.
 */
package com.zenralix.doubleagent.service;

import android.content.Context;
import android.net.Credentials;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.zenralix.doubleagent.client.IOUtils;
import com.zenralix.doubleagent.config.Configuration;
import com.zenralix.doubleagent.service.arm64.DAARM64Helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DALogManager {
    /**
     * Result codes passed to SaveLogCallBack; 0 is success, and each negative value names the step
     * at which saveLog(CrashData) stopped.
     */
    public static final int ERRO_SUCC                    = 0;
    public static final int ERRO_PKG_EMPYT               = -1;
    public static final int ERRO_SDCARD_UNVALIABLE       = -2;
    public static final int ERRO_UNKNOW_EXCEPTION        = -3;
    public static final int ERRO_CREATE_LOGFILE_FAILED   = -4;

    /**
     * Per-package cap: when the directory already holds this many entries, one is deleted before
     * the new log is added, so the count stays at five after a save.
     */
    private static final int MAX_CRASH_LOG_FILE_COUNT    = 5;

    private static final int MSG_SAVE_CRASH_LOG          = 1;
    private static final int MSG_SAVE_CRASH_SHUTDOWN     = 2;

    /**
     * Milliseconds; a non-forced save for a package within 10 s of its last successful save is
     * dropped, e.g. a second crash 4000 ms later is skipped.
     */
    private static final int CRASH_TIME_INTEVAL          = 10000;

    /**
     * Singleton created by getInstance; constructing it also starts the socket listener.
     */
    private static DALogManager mLogManager              = null;

    private DAActivityManager   mDAActivityManager;
    private Context             mContext;
    private HandlerThread       mCrashHandlerThread;
    private Handler             mCrashHander;
    private ServerSocketThread  mServerSocketThread;
    /**
     * Time of each package's last successful save; written on the crash thread and read by saveLog
     * callers.
     */
    private Map<String, Long>   mPackageCrashTime;
    /**
     * Weak references, so registering a callback does not keep its owner alive; cleared entries
     * are pruned in removeCallBack and notifySaveLogResult.
     */
    private Set<WeakReference<SaveLogCallBack>> mCallbacks;

    private DALogManager(Context context) {
        mContext = context;
        mPackageCrashTime = new HashMap<String, Long>();
        mServerSocketThread = new ServerSocketThread();
        mCallbacks = new HashSet<WeakReference<SaveLogCallBack>>();
        // The listener starts here, before initService has had a chance to set mDAActivityManager.
        mServerSocketThread.start();
    }

    public void initService(DAActivityManager manager) {
        mDAActivityManager = manager;
    }

    /**
     * Synchronized so that concurrent first calls build a single instance; the application context
     * is stored, so no Activity is retained.
     */
    public static synchronized DALogManager getInstance(Context context) {
        if (mLogManager == null) {
            mLogManager = new DALogManager(context.getApplicationContext());
        }
        return mLogManager;
    }

    /**
     * Forced save: passes ignoreInteval true so the 10 s throttle does not apply, with no wait and
     * hasActivity false. The callback stays registered and receives later results for every
     * package until it is removed.
     */
    public void requestSaveLog(int vuid, String pkg, String crashLog, SaveLogCallBack callBack) {
        if (callBack != null) {
            synchronized (mCallbacks) {
                mCallbacks.add(new WeakReference<SaveLogCallBack>(callBack));
            }
        }
        saveLog(vuid, pkg, crashLog, 0, false, true);
    }

    /**
     * Removes every reference to this callback along with any already cleared; a null callback is
     * ignored.
     */
    public void removeCallBack(SaveLogCallBack callBack) {
        if (callBack != null) {
            synchronized (mCallbacks) {
                Iterator<WeakReference<SaveLogCallBack>> iterator = mCallbacks.iterator();
                while (iterator.hasNext()) {
                    WeakReference<SaveLogCallBack> reference = iterator.next();
                    SaveLogCallBack saveLogCallBack = reference.get();
                    if (saveLogCallBack == null || saveLogCallBack == callBack) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    private void notifySaveLogResult(String pkg, int getLastResult) {
        // The size is read without the lock as a quick exit; callbacks are then invoked while the
        // lock is held, on the caller's thread, which is the crash thread for queued saves.
        if (mCallbacks.size() > 0) {
            synchronized (mCallbacks) {
                Iterator<WeakReference<SaveLogCallBack>> iterator = mCallbacks.iterator();
                while (iterator.hasNext()) {
                    WeakReference<SaveLogCallBack> reference = iterator.next();
                    SaveLogCallBack saveLogCallBack = reference.get();
                    if (saveLogCallBack != null) {
                        saveLogCallBack.saveLogCallBack(pkg, getLastResult);
                    } else {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Runs on the crash thread. Builds the whole log in a temp file, then renames it into the
     * package directory, returning one of the ERRO_ codes.
     */
    private int saveLog(CrashData data) {
        if (TextUtils.isEmpty(data.pkg)) {
            return ERRO_PKG_EMPYT;
        }
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return ERRO_SDCARD_UNVALIABLE;
        }
        // The package directory is created on the first save; the temp file is made in the parent
        // log directory, so rotation below does not count it.
        File packageLogPath = getCrashLogDir(mContext, data.pkg);
        if (!packageLogPath.exists()) {
            packageLogPath.mkdirs();
        }
        File tempLogFile = getCrashLogTempFile(mContext);
        boolean unknownException = false;
        if (tempLogFile == null || !tempLogFile.exists()) {
            return ERRO_CREATE_LOGFILE_FAILED;
        }
        OutputStream os = null;
        try {
            // Taken before the optional sleep, so the recorded crash time is when this work began
            // rather than waitTime ms later.
            long currentTime = System.currentTimeMillis();
            if (data.waitTime > 0) {
                Thread.sleep(data.waitTime);
            }

            // Dumps the last 1000 lines of the main buffer, with thread-time stamps, straight into
            // the temp file. waitFor ensures logcat has finished before the stream below reopens
            // the file in append mode.
            Runtime.getRuntime()
                    .exec("logcat -v threadtime -d -b main -t 1000 -f " + tempLogFile.getAbsolutePath()).waitFor();
            os = new FileOutputStream(tempLogFile, true);

            if (Configuration.NATIVE_64BIT_SUPPORT) {
                os.write("\n\n--------64 bit crash log start---------\n".getBytes());
                // The helper returns the path of a separate log file or null; the contents are
                // copied between the markers, and the file is deleted whether or not the copy
                // succeeded.
                String logPath = DAARM64Helper.collect64BitLogs(mContext);
                if (logPath != null) {
                    File logFile = new File(logPath);
                    InputStream is = null;
                    try {
                        byte[] buffer = new byte[4096];
                        is = new FileInputStream(logFile);
                        int read = 0;
                        while ((read = is.read(buffer)) > 0) {
                            os.write(buffer, 0, read);
                        }
                        is.close();
                    } catch (Exception e) {
                        // Ignore all file exception
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                // ignore
                            }
                        }
                        logFile.delete();
                        os.flush();
                    }
                }
                os.write("--------64 bit crash log end--------\n".getBytes());
            }

            PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(os));
            printWriter.write("\n\n--------process info start-------\n");
            try {
                Process ps;
                // From Android O, ps needs -A to list every process rather than just the caller's.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ps = Runtime.getRuntime().exec("ps -A");
                } else {
                    ps = Runtime.getRuntime().exec("ps");
                }
                BufferedReader br = new BufferedReader(new InputStreamReader(ps.getInputStream()));
                String line = null;
                while ((line = br.readLine()) != null) {
                    printWriter.write(line);
                    printWriter.write("\n");
                }
                br.close();
            } catch (Exception e) {
                // ignore exception
            } finally {
                // The closing marker is written even when ps fails, so the section markers stay
                // paired.
                printWriter.write("--------process info end-------\n");
            }

            printWriter.write("\n\n--------crash info start-------\n");
            printWriter.write("crash vuid=" + data.vuid + "\n");
            // Needs mDAActivityManager from initService; if it is unset, the exception path below
            // returns ERRO_UNKNOW_EXCEPTION.
            printWriter.write("crash did=" + mDAActivityManager.getDeviceId() + "\n");
            printWriter.write("crash hasactivity=" + data.hasActivity + "\n");
            printWriter.write("crash time=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(
                    new Date(currentTime)) + "\n");
            if (data.crashLog != null) {
                printWriter.append(data.crashLog);
            }
            printWriter.write("--------crash info end-------\n");

            if (data.activityStack != null) {
                printWriter.write("\n--------activity stack start-------\n");
                printWriter.write(data.activityStack);
                printWriter.write("--------activity stack end-------\n");
            }

            printWriter.flush();
            printWriter.close();
            os.close();

            // Rotation picks the lexicographically smallest name, which for the fixed-width log_
            // timestamps below is the earliest. With five files present, that one is removed and
            // the new file makes five again.
            File[] listFiles = packageLogPath.listFiles();
            if (listFiles != null && listFiles.length >= MAX_CRASH_LOG_FILE_COUNT) {
                File maxTimeFile = null;
                for (File file : listFiles) {
                    if (maxTimeFile == null) {
                        maxTimeFile = file;
                    } else {
                        if (maxTimeFile.getName().compareTo(file.getName()) > 0) {
                            maxTimeFile = file;
                        }
                    }
                }
                if (maxTimeFile != null) {
                    maxTimeFile.delete();
                }
            }

            // The name carries the save time to the millisecond, so name order follows age.
            File logFile = new File(packageLogPath, "log_"
                    + new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss.SSS").format(new Date()));
            if (!logFile.exists()) {
                logFile.createNewFile();
            }
            // Moves the finished temp file into the package directory, in place of the empty file
            // just created.
            tempLogFile.renameTo(logFile);
            // Recorded only after a complete save, so the 10 s throttle counts from here and
            // failed saves do not throttle later ones.
            mPackageCrashTime.put(data.pkg, System.currentTimeMillis());
        } catch (Throwable e) {
            // Any failure, including an interrupted sleep, discards the temp file and yields
            // ERRO_UNKNOW_EXCEPTION.
            unknownException = true;
            e.printStackTrace();
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ioe) {
                    // ignore
                }
            }
        }
        if (unknownException) {
            tempLogFile.delete();
            return ERRO_UNKNOW_EXCEPTION;
        }

        return ERRO_SUCC;
    }

    /**
     * Throttled variant, used by the socket thread for the crashes it detects.
     */
    public void saveLog(int vuid, String pkg, String crashLog, int waitTime, boolean hasActivity) {
        saveLog(vuid, pkg, crashLog, waitTime, hasActivity, false);
    }

    /**
     * Runs on the caller's thread: rejects an empty package at once through the callbacks, applies
     * the throttle, then queues a CrashData to the crash thread, creating that thread if the
     * previous one has shut down.
     */
    public void saveLog(int vuid, String pkg, String crashLog, int waitTime, boolean hasActivity,
            boolean ignoreInteval) {
        if (TextUtils.isEmpty(pkg)) {
            notifySaveLogResult(pkg, ERRO_PKG_EMPYT);
            return;
        }

        Long time = mPackageCrashTime.get(pkg);
        if (!ignoreInteval && time != null && System.currentTimeMillis() - time < CRASH_TIME_INTEVAL) {
            return;
        }
        // Uses the same class lock as the shutdown branch in CrashHandler, so either the thread is
        // recreated here or this message is seen before shutdown quits it.
        synchronized (DALogManager.class) {
            if (mCrashHandlerThread == null) {
                mCrashHandlerThread = new HandlerThread("crashthread");
                mCrashHandlerThread.start();
                mCrashHander = new CrashHandler(mCrashHandlerThread.getLooper());
            }
            // Cancels any pending idle shutdown, since new work is arriving.
            mCrashHander.removeMessages(MSG_SAVE_CRASH_SHUTDOWN);

            Message msg = Message.obtain();
            CrashData data = new CrashData();
            data.vuid = vuid;
            data.waitTime = waitTime;
            data.pkg = pkg;
            data.crashLog = crashLog;
            // The activity stack is captured now, on the caller's thread, rather than when the
            // handler runs after waitTime.
            data.activityStack = dumpCurrentStack();
            data.hasActivity = hasActivity;
            msg.what = MSG_SAVE_CRASH_LOG;
            msg.obj = data;
            mCrashHander.sendMessage(msg);
        }
    }

    /**
     * Returns <external files>/log/<pkg>; nothing is created here.
     */
    public static File getCrashLogDir(Context context, String pkg) {
        File externalFilesDir = context.getExternalFilesDir("log");
        return new File(externalFilesDir, pkg);
    }

    /**
     * Creates a file with the .applog prefix and a generated suffix in the log directory; returns
     * null if creation fails, which saveLog reports as ERRO_CREATE_LOGFILE_FAILED.
     */
    public static File getCrashLogTempFile(Context context) {
        File tempFile = null;
        try {
            File externalDir = context.getExternalFilesDir("log");
            tempFile = File.createTempFile(".applog", "", externalDir);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return tempFile;
    }

    /**
     * Null when initService has not run; saveLog then omits the activity stack section.
     */
    private String dumpCurrentStack() {
        String stack = null;
        DAActivityManager activityManager = mDAActivityManager;
        if (activityManager != null) {
            stack = activityManager.dumpActivityStack();
        }
        return stack;
    }

    /**
     * Snapshot of one save request, carried to CrashHandler as Message.obj.
     */
    class CrashData {
        public int    vuid;
        public int    waitTime = 0;
        public String pkg;
        public String crashLog;
        public boolean hasActivity;
        public String activityStack;

        private CrashData() {
        }
    }

    public interface SaveLogCallBack {
        public void saveLogCallBack(String pkg, int result);
    }

    /**
     * Processes save requests one at a time on the crash thread's looper.
     */
    class CrashHandler extends Handler {

        public CrashHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_SAVE_CRASH_LOG: {
                    notifySaveLogResult(((CrashData )msg.obj).pkg, saveLog(((CrashData )msg.obj)));
                    // After the last queued save, a shutdown is scheduled 5000 ms later; any
                    // saveLog call in between removes it.
                    if (!hasMessages(MSG_SAVE_CRASH_LOG)) {
                        removeMessages(MSG_SAVE_CRASH_SHUTDOWN);
                        sendEmptyMessageDelayed(MSG_SAVE_CRASH_SHUTDOWN, 5000);
                    }
                }
                    break;
                case MSG_SAVE_CRASH_SHUTDOWN: {
                    synchronized (DALogManager.class) {
                        // Rechecked under the class lock because a save may have been queued after
                        // the shutdown was scheduled; clearing the fields makes the next saveLog
                        // start a new thread.
                        if (!hasMessages(MSG_SAVE_CRASH_LOG)) {
                            removeMessages(MSG_SAVE_CRASH_SHUTDOWN);
                            mCrashHandlerThread.quit();
                            mCrashHandlerThread = null;
                            mCrashHander = null;
                        }
                    }
                }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Implementation whose method does nothing.
     */
    public static class SaveLogCallBackImpl implements SaveLogCallBack {
        @Override
        public void saveLogCallBack(String pkg, int result) {

        }
    }

    /**
     * Listens on the local socket "da_debuggerd". For each connection from a process known to
     * DAActivityManager, it reads a thread id, passes the connection to a native debugger and
     * saves a crash log once the debugger finishes.
     */
    public class ServerSocketThread extends Thread {
        private boolean keepRunning = true;
        private LocalServerSocket serverSocket;
        public ServerSocketThread() {
            setName("da_debuggerd");
        }

        public void stopRun() {
            keepRunning = false;
        }

        @Override
        public void run() {
            super.run();
            try {
                // If the socket cannot be bound, keepRunning is cleared and the thread ends
                // without serving.
                serverSocket = new LocalServerSocket("da_debuggerd");
            } catch (IOException e) {
                e.printStackTrace();
                keepRunning = false;
            }
            while (keepRunning) {
                LocalSocket socket = null;
                ParcelFileDescriptor pfd = null;
                try {
                    // accept blocks, so stopRun takes effect only after the next connection has
                    // been handled.
                    socket = serverSocket.accept();
                    // The peer pid comes from the socket credentials, not from the data sent; a
                    // pid without a process record gets no debugger, and its socket is closed in
                    // finally.
                    Credentials credentials = socket.getPeerCredentials();
                    int pid = credentials.getPid();
                    DAActivityManager.DAProcessRecord record = mDAActivityManager.findProcessRecordByPid(pid);
                    if (record != null) {
                        // The peer sends its thread id as 4 bytes in native byte order, taken with
                        // a single read call.
                        byte [] tid = new byte[4];
                        socket.getInputStream().read(tid);
                        ByteBuffer buffer = ByteBuffer.wrap(tid);
                        buffer.order(ByteOrder.nativeOrder());
                        int threadId = buffer.getInt();
                        final String debuggerName;
                        final String unwindName;
                        // Virtual pids from 50 upwards belong to 64-bit processes
                        if (record.vpid >= 50) {
                            debuggerName = "libdadebugger_64.so";
                            unwindName = "libdaunwind_64.so";
                        } else {
                            debuggerName = Build.VERSION.SDK_INT == 15 ? "libdadebugger_ics.so" : "libdadebugger.so";
                            unwindName = "libdaunwind.so";
                        }

                        // Duplicated descriptor whose number is passed to the debugger as its last
                        // argument.
                        pfd = ParcelFileDescriptor.dup(socket.getFileDescriptor());
                        int requestID = IOUtils.invokeDebugger(new String[]{
                                String.format("%s/%s", mContext.getApplicationInfo().nativeLibraryDir, debuggerName),
                                String.format("%s/%s", mContext.getApplicationInfo().nativeLibraryDir, unwindName),
                                Integer.toString(pid),
                                Integer.toString(threadId),
                                Integer.toString(pfd.getFd())
                        });
                        // A negative requestID means the debugger was not started; the socket and
                        // descriptor are then closed in finally, and no log is saved.
                        if (requestID >= 0) {
                            // Local copies are released before waiting, so this thread does not
                            // hold the connection open while the debugger runs.
                            socket.close();
                            socket = null;
                            pfd.close();
                            pfd = null;
                            IOUtils.waitForDebugger(requestID);
                            boolean hasActivity = mDAActivityManager.currentOnTop(pid);
                            // Uses the throttled saveLog, so repeated crashes of one package
                            // within 10 s give one log, while the UI callback below is still told
                            // about each crash.
                            DALogManager.this.saveLog(record.vuid, record.initPackage, null, 0, hasActivity);
                            IUICallBack uiCallBack = DAActivityManager.getUICallBack();
                            if (uiCallBack != null) {
                                uiCallBack.reportThirdAppCrash(record.initPackage, hasActivity);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (pfd != null) {
                        try {
                            pfd.close();
                        } catch (Exception e) {

                        }
                    }
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (Exception e) {

                        }
                    }
                }
            }

            // serverSocket is null when binding failed.
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
