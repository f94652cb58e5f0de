package com.zenralix.doubleagent.service;

import android.content.Context;
import android.util.SparseArray;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Keeps, per virtual user, the real pids of the processes that run each shared uid (or package),
 * as they attach; pids whose process is gone are dropped on the next attach of the group.
 */
public class DAProcessController {
    private final SparseArray<Map<String, Set<Integer>>> mGroups = new SparseArray<>();

    public DAProcessController(Context context) {
    }

    public void handleAttach(int vuid, int pid, String shareUid) {
        synchronized (mGroups) {
            Map<String, Set<Integer>> groups = mGroups.get(vuid);
            if (groups == null) {
                groups = new HashMap<>();
                mGroups.put(vuid, groups);
            }
            Set<Integer> pids = groups.get(shareUid);
            if (pids == null) {
                pids = new HashSet<>();
                groups.put(shareUid, pids);
            }
            Iterator<Integer> iterator = pids.iterator();
            while (iterator.hasNext()) {
                if (!new File("/proc/" + iterator.next()).exists()) {
                    iterator.remove();
                }
            }
            pids.add(pid);
        }
    }
}
