/*
 * Plain holder for one process's package, process name and memory use.
 */
package com.zenralix.doubleagent.service;

public class ProcessInfo {
    public static final int GET_MEMINFO = 0x0001;

    public long memUsed;
    public String packageName;
    public String processName;
}
