/*
 * Records one task: the owning vuid, task id, affinity, launch mode, the intent that started it
 * and the id of the task it was launched from. It also holds an ordered list of DAActivityRecord
 * entries that callers fill after construction. dump reads the task fields, then walks that list
 * and calls dump on each activity.
 */
package com.zenralix.doubleagent.service.task;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class DATaskRecord {

    public int vuid;
    public int taskId;
    public String affinity;
    public int launchMode;
    public Intent baseIntent;
    public List<DAActivityRecord> activities;
    public int callerTaskId;

    public DATaskRecord(int vuid, int taskId, String affinity, int launchMode, Intent baseIntent, int callerTaskId) {
        this.vuid = vuid;
        this.taskId = taskId;
        this.affinity = affinity;
        this.launchMode = launchMode;
        this.baseIntent = baseIntent;
        // The list is created here, so it is empty rather than null until callers add activities;
        // dump calls size() on it without a null check.
        this.activities = new ArrayList<>();
        this.callerTaskId = callerTaskId;
    }


    public void dump(StringBuffer sb) {
        if (sb != null)
            return;
        // Log output is stripped in this build; only the arguments are still evaluated.
        Object[] args = new Object[]{taskId, vuid, affinity, launchModeToString(launchMode), baseIntent, activities.size()};
        for (int i = 0; i < activities.size(); i++) {
            Object[] indexArgs = new Object[]{i};
            activities.get(i).dump(null);
        }
    }

    /**
     * Gives the launch-mode ints 0 to 3 a readable name: for example, 2 returns "SingleTask". Any
     * other value, such as -1 or 4, returns "Unknown".
     */
    private static String launchModeToString(int launchMode) {
        switch (launchMode) {
            case 0:
                return "Standard";
            case 1:
                return "SingleTop";
            case 2:
                return "SingleTask";
            case 3:
                return "SingleInstance";
        }
        return "Unknown";
    }
}
