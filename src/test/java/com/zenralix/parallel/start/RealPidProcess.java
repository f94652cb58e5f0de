package com.zenralix.parallel.start;

import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

/**
 * The host's answer to Process.myPid(): the pid of the JVM the app runs in, as on a device, so
 * /proc/<myPid()>/cmdline holds the name the process was started under (src/test/host/bin/java).
 */
@Implements(Process.class)
public class RealPidProcess extends ShadowProcess {
    @Implementation
    protected static int myPid() {
        return (int) ProcessHandle.current().pid();
    }
}
