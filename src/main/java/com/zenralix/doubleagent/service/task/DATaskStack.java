/*
 * Keeps a mirror of the activity tasks of guest apps run inside the host, keyed by system task id,
 * and uses it to route activity launches and to filter what the system's task lists report.
 * startActivity and startActivities find the calling activity by token, choose a target task from
 * intent flags, launch mode and affinity, and then do one of three things. They start a proxy
 * intent through the host context, ask an existing activity's process client to start it, or
 * return a proxy intent for the caller to launch. onActivityCreate and onActivityDestroy keep the
 * records in step with real activities, while the clear and reparent rules only mark records, and
 * a sweep posted through scheduleSweepTaskRecord later stops or drops them on the main thread.
 * Public entry points that read or change records take the mTasks monitor, and methods ending in
 * Locked expect their caller to already hold it.
 */
package com.zenralix.doubleagent.service.task;

import Reflection.com.android.internal.R_DA;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseArray;

import com.zenralix.doubleagent.config.IntentMaker;
import com.zenralix.doubleagent.service.AttributeCache;
import com.zenralix.doubleagent.service.DAActivityManager;
import com.zenralix.doubleagent.service.DAActivityManager.DAProcessRecord;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ConstantConditions") public class DATaskStack
{
    // 0x02200000
    private static final int KEEP_FLAGS = Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;
    /**
     * The only message code the handler acts on; scheduleSweepTaskRecord removes any queued copy
     * before posting, so a burst of marks collapses into a single sweep.
     */
    private static final int MSG_SWEEP = 0;
    /**
     * Supplies the host context, the guest process vpid lookup and the per-vuid system mode used
     * when launching.
     */
    private DAActivityManager mDAActivityManager;
    /**
     * System service used for the real running and recent task lists and for moveTaskToFront.
     */
    private ActivityManager mActivityManager;
    /**
     * Maps system task id to its record and is also the monitor guarding every record list; a
     * record is created the first time an activity reports creation under that id and removed once
     * its activity list empties during a destroy or a sweep.
     */
    private SparseArray<DATaskRecord> mTasks;
    private TaskStackHandler mHandler;

    /**
     * How a launch picks its task: the caller's task, the first task of the same vuid with the
     * activity's affinity, the first task whose base intent names the same component, or no lookup
     * at all, which leaves the target null so a fresh task is started.
     */
    enum TargetTask
    {
        CURRENT,
        AFFINITY,
        DOCUMENT,
        MULTIPLE,
    }

    /**
     * What to drop from a task when an activity arrives; the ordinal travels inside the proxy
     * intent and is read back by onActivityCreate through values()[clearTarget], so the order of
     * these constants must stay fixed.
     */
    enum ClearTarget
    {
        NOTHING,
        TASK,
        ACTIVITY,
        TOP,
    }

    public DATaskStack(DAActivityManager relatived)
    {
        mDAActivityManager = relatived;
        mActivityManager = (ActivityManager) mDAActivityManager.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        mTasks = new SparseArray<>();
        // Sweeps run on the main looper, so the stopActivity calls they make happen there rather
        // than on the thread that marked the records.
        mHandler = new TaskStackHandler(Looper.getMainLooper());
    }

    /**
     * Returns null when the launch was already carried out here or when no proxy could be built;
     * otherwise the caller must start the returned proxy intent itself.
     */
    public Intent startActivity(int vuid, DAProcessRecord vuidProcess, IBinder resultTo, Intent intent, ActivityInfo activityInfo,
            Bundle options, int requestCode)
    {
        synchronized (mTasks)
        {
            // resultTo is matched by identity against records of the same vuid; a null or unknown
            // token gives a null caller, so the launch has no current task and falls back to
            // affinity lookup.
            DAActivityRecord fromActivity = findActivity(vuidProcess, resultTo);
            return handleStartActivityRequestLocked(vuid, fromActivity == null ? null : fromActivity.task, fromActivity, intent,
                    activityInfo, options, requestCode);
        }
    }

    /**
     * Returns the proxy array only when the launch stays in the caller's own task; in every other
     * case the activities have already been started and null comes back.
     */
    public Intent[] startActivities(int vuid, DAProcessRecord vuidProcess, IBinder resultTo, Intent[] intents, ActivityInfo[] activityInfos,
            Bundle options)
    {
        synchronized (mTasks)
        {
            DAActivityRecord fromActivity = findActivity(vuidProcess, resultTo);
            return handleStartActivitiesRequestLocked(vuid, fromActivity == null ? null : fromActivity.task, fromActivity, intents,
                    activityInfos, options);
        }
    }

    /**
     * Called once a guest activity has been created in the system task requestTaskId; it creates
     * the task record on first sight, applies the requested clear (a ClearTarget ordinal, zero
     * meaning NOTHING), then appends the new record as the top of the task.
     */
    public void onActivityCreate(DAProcessRecord process, IBinder token, ComponentName component, int vpid, int launchedFrom, String affinity,
            String finalAffinity, int requestTaskId, Intent baseIntent, int clearTarget, int launchMode, int mThemeResource)
    {
        synchronized (mTasks)
        {
            DATaskRecord record = mTasks.get(requestTaskId);
            if (record == null)
            {
                // Without a base intent from the launch, the root is recovered from the system's
                // recent list by decoding that task's proxy base intent, and it stays null if
                // nothing decodes.
                if (baseIntent == null)
                {
                    baseIntent = getTaskRootFromSystem(requestTaskId);
                }
                record = new DATaskRecord(process.vuid, requestTaskId, finalAffinity, launchedFrom, baseIntent, mThemeResource);
                mTasks.put(requestTaskId, record);
            }

            DAActivityRecord activityRecord = new DAActivityRecord(record, process, component, token, affinity, vpid, launchMode);

            // Clearing runs before the append, so TOP and ACTIVITY only ever mark older records
            // with the same component, never the record being added; clearTarget must be a valid
            // ordinal of ClearTarget.
            if (clearTarget != 0)
            {
                handleClearTargetLocked(record, activityRecord, ClearTarget.values()[clearTarget]);
            }
            // Appending keeps the invariant that index size-1 is the newest activity, which
            // getTopActivity and the task list rewrites rely on.
            record.activities.add(activityRecord);
            dumpTaskStackLocked(null);
        }
    }

    /**
     * Only marks the records the new activity replaces; nothing is removed here, and the sweep
     * later asks their processes to stop them. TASK marks every existing record, ACTIVITY marks
     * each record with the same component, and TOP marks the newest matching record and everything
     * above it. Example: for [A, B, C] and a new B, TOP marks B and C, while ACTIVITY marks only
     * B.
     */
    private void handleClearTargetLocked(DATaskRecord record, DAActivityRecord activityRecord, ClearTarget clearTarget)
    {
        boolean taskStackChanged = false;
        if (record != null)
        {
            if (clearTarget == ClearTarget.TASK)
            {
                for (DAActivityRecord replacerActivity : record.activities)
                {
                    replacerActivity.marked = true;
                    taskStackChanged = true;
                }
            }
            else if (clearTarget == ClearTarget.ACTIVITY)
            {
                for (DAActivityRecord replacerActivity : record.activities)
                {
                    if (replacerActivity.component.equals(activityRecord.component))
                    {
                        replacerActivity.marked = true;
                        taskStackChanged = true;
                    }
                }
            }
            else if (clearTarget == ClearTarget.TOP)
            {
                int topIndex = -1;
                // Searching from the top means that with two earlier instances, as in [B, A, B],
                // only the upper B at index 2 and anything above it are marked.
                for (int i = record.activities.size() - 1; i >= 0; --i)
                {
                    if (record.activities.get(i).component.equals(activityRecord.component))
                    {
                        topIndex = i;
                        break;
                    }
                }
                if (topIndex >= 0)
                {
                    for (int i = topIndex; i < record.activities.size(); ++i)
                    {
                        DAActivityRecord replacerActivity = record.activities.get(i);
                        replacerActivity.marked = true;
                        taskStackChanged = true;
                    }
                }
            }
        }
        // An empty task or a component with no match marks nothing, so no sweep is posted.
        if (taskStackChanged)
        {
            scheduleSweepTaskRecord();
        }
    }

    /**
     * Every record holding this token is updated: a finished activity is removed outright, while
     * an unfinished one is only marked so it stops counting as top or live. Any task left with no
     * records is dropped and reported with the component of the most recent token match in this
     * pass, which is null if none matched yet.
     */
    public void onActivityDestroy(IBinder token, boolean finished)
    {
        synchronized (this.mTasks)
        {
            ComponentName finishedActivityName = null;
            for (int i = 0; i < mTasks.size(); ++i)
            {
                DATaskRecord record = mTasks.valueAt(i);
                for (int j = 0; j < record.activities.size(); ++j)
                {
                    DAActivityRecord activityRecord = record.activities.get(j);
                    if (activityRecord.token == token)
                    {
                        finishedActivityName = activityRecord.component;
                        if (finished)
                        {
                            // j-- revisits the slot that the next record shifts into after the
                            // removal.
                            record.activities.remove(j--);
                        }
                        else
                        {
                            activityRecord.marked = true;
                        }
                    }
                }
                if (record.activities.size() == 0)
                {
                    // i-- keeps the loop from skipping the entry that moves into this index once
                    // the emptied task is removed.
                    mTasks.removeAt(i--);
                    if (DAActivityManager.getUICallBack() != null)
                    {
                        DAActivityManager.getUICallBack().reportTaskFinished(finishedActivityName);
                    }
                }
            }
            dumpTaskStackLocked(null);
        }
    }

    /**
     * Safe to call while holding mTasks: the sweep itself is only queued and takes the lock later
     * on the main thread, and removing pending messages first leaves at most one sweep waiting.
     */
    public void scheduleSweepTaskRecord()
    {
        mHandler.removeMessages(MSG_SWEEP);
        mHandler.sendEmptyMessage(MSG_SWEEP);
    }

    /**
     * Finds the task holding token and returns the system's entry for that id as already filtered
     * and rewritten by getRunningTasks. The result is null when the token is unknown, when the
     * task has a non-zero callerTaskId that is still tracked, or when the system no longer lists
     * the task.
     */
    public ActivityManager.RunningTaskInfo getRunningTask(int vuid, IBinder token)
    {
        int taskId = -1;
        synchronized (mTasks)
        {
            for (int i = 0; i < mTasks.size(); ++i)
            {
                DATaskRecord record = mTasks.valueAt(i);
                for (int j = 0; j < record.activities.size(); ++j)
                {
                    DAActivityRecord activityRecord = record.activities.get(j);
                    if (activityRecord.token == token)
                    {
                        taskId = activityRecord.task.taskId;
                        if (activityRecord.task.callerTaskId != 0 && mTasks.get(
                                activityRecord.task.callerTaskId) != null)
                        {
                            return null;
                        }
                        break;
                    }
                }
            }
        }

        // taskId stays -1 when no record holds the token, so the system list is not queried at
        // all.
        if (taskId > 0)
        {
            for (ActivityManager.RunningTaskInfo t : getRunningTasks(vuid, Integer.MAX_VALUE))
            {
                if (t.id == taskId)
                {
                    return t;
                }
            }
        }
        return null;
    }

    /**
     * Starts from the system's full running list and hides or rewrites entries so a vuid sees only
     * its own tasks, shown with guest components. Tracked tasks of another vuid are dropped.
     * Entries whose base or top activity is in the host package are rewritten from the record, or
     * dropped when the record offers nothing to rewrite them with. Untracked tasks without host
     * components pass through unchanged.
     */
    public List<ActivityManager.RunningTaskInfo> getRunningTasks(int vuid, int maxNum)
    {
        // The whole list is fetched and trimmed to maxNum only after filtering, because asking the
        // system for maxNum entries up front could leave fewer than maxNum once entries are
        // dropped.
        List<ActivityManager.RunningTaskInfo> runningTasks = mActivityManager.getRunningTasks(Integer.MAX_VALUE);
        synchronized (mTasks)
        {
            for (int i = 0; i < runningTasks.size(); ++i)
            {
                ActivityManager.RunningTaskInfo runningTaskInfo = runningTasks.get(i);

                DATaskRecord record = mTasks.get(runningTaskInfo.id);
                if (record != null && vuid != record.vuid)
                {
                    runningTasks.remove(i--);
                }
                else
                {
                    if (isPluginActivity(runningTaskInfo.baseActivity))
                    {
                        // A host component with no record or no base component leaves nothing
                        // guest-facing to show, so the entry is hidden rather than exposing the
                        // host activity.
                        if (record == null || record.baseIntent == null || record.baseIntent.getComponent() == null)
                        {
                            runningTasks.remove(i--);
                            continue;
                        }
                        runningTaskInfo.baseActivity = record.baseIntent.getComponent();
                    }

                    if (isPluginActivity(runningTaskInfo.topActivity))
                    {
                        if (record == null || ((record.baseIntent == null || record.baseIntent
                                .getComponent() == null) && record.activities.size() == 0))
                        {
                            runningTasks.remove(i--);
                            continue;
                        }
                        if (record.activities.size() != 0)
                        {
                            // The top is the newest record whether or not it is marked; the base
                            // intent is used only when the list is empty.
                            runningTaskInfo.topActivity = record.activities.get(record.activities.size() - 1).component;
                        }
                        else
                        {
                            runningTaskInfo.topActivity = record.baseIntent.getComponent();
                        }
                    }

                    if (record != null)
                    {
                        // numActivities counts every record, marked ones included, replacing the
                        // system's count.
                        runningTaskInfo.numActivities = record.activities.size();
                    }
                }
            }
        }

        // Each pass removes index maxNum and the i-- holds i there, so with 7 entries and maxNum
        // 5, index 5 is removed twice, leaving 5; a maxNum of 0 empties the list.
        if (runningTasks.size() > maxNum)
        {
            for (int i = maxNum; i < runningTasks.size(); ++i)
            {
                runningTasks.remove(i--);
            }
        }

        return runningTasks;
    }

    /**
     * Works like getRunningTasks on the system's full recent list. Entries that are not running
     * cannot be matched to a record, so they are dropped when they show host components or when
     * their base intent decodes as a proxy intent. Running entries of another vuid are dropped,
     * and the rest get guest components and the decoded guest base intent.
     */
    public List<ActivityManager.RecentTaskInfo> getRecentTasks(int vuid, int maxNum, int flags)
    {
        List<ActivityManager.RecentTaskInfo> recentTaskInfos = mActivityManager.getRecentTasks(Integer.MAX_VALUE, flags);
        synchronized (mTasks)
        {
            for (int i = 0; i < recentTaskInfos.size(); ++i)
            {
                ActivityManager.RecentTaskInfo recentTaskInfo = recentTaskInfos.get(i);
                // Task is not currently running
                if (recentTaskInfo.id == -1)
                {
                    // origActivity is cleared rather than the whole entry dropped when it alone
                    // names a host component.
                    if (isPluginActivity(recentTaskInfo.origActivity))
                    {
                        recentTaskInfo.origActivity = null;
                    }
                    // baseActivity and topActivity on RecentTaskInfo exist only from API 23, so
                    // earlier versions skip these checks.
                    if (Build.VERSION.SDK_INT >= 23)
                    {
                        if (isPluginActivity(recentTaskInfo.baseActivity) || isPluginActivity(recentTaskInfo.topActivity))
                        {
                            recentTaskInfos.remove(i--);
                            continue;
                        }
                    }
                    if (IntentMaker.decodeActivityProxyIntent(recentTaskInfo.baseIntent) != null)
                    {
                        recentTaskInfos.remove(i--);
                        continue;
                    }
                }
                else
                {
                    // Running entries may be tracked, so the same vuid filter and rewrite rules as
                    // getRunningTasks apply.
                    DATaskRecord record = mTasks.get(recentTaskInfo.id);
                    if (record != null && vuid != record.vuid)
                    {
                        recentTaskInfos.remove(i--);
                    }
                    else
                    {
                        if (isPluginActivity(recentTaskInfo.origActivity))
                        {
                            recentTaskInfo.origActivity = null;
                        }

                        if (Build.VERSION.SDK_INT >= 23)
                        {
                            if (isPluginActivity(recentTaskInfo.baseActivity))
                            {
                                if (record == null || record.baseIntent == null || record.baseIntent.getComponent() == null)
                                {
                                    recentTaskInfos.remove(i--);
                                    continue;
                                }
                                recentTaskInfo.baseActivity = record.baseIntent.getComponent();
                            }

                            if (isPluginActivity(recentTaskInfo.topActivity))
                            {
                                if (record == null || ((record.baseIntent == null || record.baseIntent
                                        .getComponent() == null) && record.activities.size() == 0))
                                {
                                    recentTaskInfos.remove(i--);
                                    continue;
                                }
                                if (record.activities.size() != 0)
                                {
                                    recentTaskInfo.topActivity = record.activities.get(record.activities.size() - 1).component;
                                }
                                else
                                {
                                    recentTaskInfo.topActivity = record.baseIntent.getComponent();
                                }
                            }
                        }

                        // Replacing the proxy base intent with the decoded inner intent gives the
                        // caller the guest's own launch intent; intents that do not decode are
                        // left as they are.
                        IntentMaker.DecodedIntent decodedIntent = IntentMaker.decodeActivityProxyIntent(recentTaskInfo.baseIntent);
                        if (decodedIntent != null)
                        {
                            recentTaskInfo.baseIntent = decodedIntent.intent;
                        }
                    }
                }
            }
        }

        // Same trimming as in getRunningTasks: the list is cut down to maxNum after filtering.
        if (recentTaskInfos.size() > maxNum)
        {
            for (int i = maxNum; i < recentTaskInfos.size(); ++i)
            {
                recentTaskInfos.remove(i--);
            }
        }

        return recentTaskInfos;
    }

    /**
     * Scans the recent list, excluded tasks included, for taskId and returns the decoded guest
     * intent inside its proxy base intent; a matching task whose base intent does not decode does
     * not stop the scan, and null comes back if nothing decodes.
     */
    private Intent getTaskRootFromSystem(int taskId)
    {
        List<ActivityManager.RecentTaskInfo> recentTaskInfos = mActivityManager.getRecentTasks(Integer.MAX_VALUE,
                ActivityManager.RECENT_WITH_EXCLUDED | ActivityManager.RECENT_IGNORE_UNAVAILABLE);
        for (int i = 0; i < recentTaskInfos.size(); ++i)
        {
            ActivityManager.RecentTaskInfo recentTaskInfo = recentTaskInfos.get(i);
            if (recentTaskInfo.id == taskId && recentTaskInfo.baseIntent != null)
            {
                IntentMaker.DecodedIntent decodedIntent = IntentMaker.decodeActivityProxyIntent(recentTaskInfo.baseIntent);
                if (decodedIntent != null)
                {
                    return decodedIntent.intent;
                }
            }
        }
        return null;
    }

    /**
     * Works out, flag by flag, which task the launch belongs to and what to clear, then acts in
     * one of three ways. With no target task it starts a new proxy task from the host context. For
     * the caller's own task it brings the task forward and tries single-top delivery. For another
     * existing task it brings that task forward and hands the launch to that task's top activity's
     * process. newTaskCreated true means the launch was handled and null is returned; otherwise a
     * proxy intent is built for the caller to start.
     */
    private Intent handleStartActivityRequestLocked(int vuid, DATaskRecord fromTask, DAActivityRecord fromActivity, Intent intent,
            ActivityInfo activityInfo, Bundle options, int requestCode)
    {
        TargetTask targetTask = TargetTask.CURRENT;
        ClearTarget clearTarget = ClearTarget.NOTHING;
        boolean shouldClearTask = false;
        boolean moveToFront = false;
        boolean addNewIntent = false;
        boolean newTaskCreated = false;
        boolean stackChanged = false;
        // True for a launch that expects a result (requestCode >= 0) and stays in the caller's
        // task, because neither NEW_TASK nor CLEAR_TOP is set. For example, requestCode -1 gives
        // false, and requestCode 0 with NEW_TASK also gives false. It disables the single-top and
        // same-base shortcuts in the caller's-task branch.
        boolean immediately = requestCode >= 0 &&
                !hasFlag(intent, Intent.FLAG_ACTIVITY_NEW_TASK) && !hasFlag(intent, Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // An explicit component is needed because the later top-activity and document matching
        // call equals on intent.getComponent().
        if (intent.getComponent() == null)
        {
            intent.setComponent(new ComponentName(activityInfo.packageName, activityInfo.name));
        }

        // An activity started from a single-instance task must not join it, so NEW_TASK is forced
        // and the affinity lookup below applies.
        if (fromTask != null && fromTask.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE)
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // CLEAR_TOP wins over REORDER_TO_FRONT, and the reorder flag is removed from the intent
        // itself as well as from the decision.
        if (hasFlag(intent, Intent.FLAG_ACTIVITY_CLEAR_TOP))
        {
            removeFlag(intent, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            clearTarget = ClearTarget.TOP;
        }

        // CLEAR_TASK only takes effect together with NEW_TASK; without it the flag is stripped so
        // it does not reach the started activity.
        if (hasFlag(intent, Intent.FLAG_ACTIVITY_CLEAR_TASK))
        {
            if (hasFlag(intent, Intent.FLAG_ACTIVITY_NEW_TASK))
            {
                clearTarget = ClearTarget.TASK;
            }
            else
            {
                removeFlag(intent, Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
        }

        // documentLaunchMode exists only from API 21; INTO_EXISTING reuses a task with the same
        // component and clears it, while ALWAYS leaves the target null so every launch gets a new
        // task.
        if (Build.VERSION.SDK_INT >= 21)
        {
            switch (activityInfo.documentLaunchMode)
            {
                case ActivityInfo.DOCUMENT_LAUNCH_INTO_EXISTING:
                    targetTask = TargetTask.DOCUMENT;
                    clearTarget = ClearTarget.TASK;
                    break;
                case ActivityInfo.DOCUMENT_LAUNCH_ALWAYS:
                    targetTask = TargetTask.MULTIPLE;
                    break;
                default:
                    break;
            }
        }

        // NEW_TASK overrides any document choice above and selects affinity lookup, unless
        // MULTIPLE_TASK asks for a separate task every time.
        if (hasFlag(intent, Intent.FLAG_ACTIVITY_NEW_TASK))
        {
            moveToFront = true;
            targetTask = hasFlag(intent, Intent.FLAG_ACTIVITY_MULTIPLE_TASK) ? TargetTask.MULTIPLE : TargetTask.AFFINITY;
        }

        if (hasFlag(intent, Intent.FLAG_ACTIVITY_SINGLE_TOP))
        {
            addNewIntent = true;
        }

        if (activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP)
        {
            addNewIntent = true;
        }
        else if (activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK)
        {
            // A singleTask activity reuses the task with its affinity, is delivered as a new
            // intent if it is already there, and clears the activities above its existing
            // instance.
            moveToFront = true;
            addNewIntent = true;
            clearTarget = ClearTarget.TOP;
            targetTask = hasFlag(intent, Intent.FLAG_ACTIVITY_MULTIPLE_TASK) ? TargetTask.MULTIPLE : TargetTask.AFFINITY;
        }
        else if (activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE)
        {
            // A singleInstance activity gets a per-activity affinity from getActivityAffinity, so
            // the affinity lookup only finds a task created for this same activity.
            moveToFront = true;
            addNewIntent = true;
            clearTarget = ClearTarget.TOP;
            targetTask = TargetTask.AFFINITY;
        }

        // REORDER_TO_FRONT only turns into ACTIVITY when nothing earlier chose a clear, so
        // CLEAR_TOP, CLEAR_TASK and the single launch modes take precedence.
        if (clearTarget == ClearTarget.NOTHING && hasFlag(intent, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
        {
            clearTarget = ClearTarget.ACTIVITY;
        }

        if (hasFlag(intent, Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED))
        {
            shouldClearTask = true;
        }

        // Without a known caller task, there is no current task to join, so the affinity lookup is
        // used instead.
        if (fromTask == null && targetTask == TargetTask.CURRENT)
        {
            targetTask = TargetTask.AFFINITY;
        }

        String taskAffinity = getActivityAffinity(activityInfo);
        DATaskRecord targetTaskRecord = null;
        // TargetTask.MULTIPLE matches none of these branches, leaving targetTaskRecord null so a
        // new task is always started.
        if (targetTask == TargetTask.AFFINITY)
        {
            targetTaskRecord = findTaskByAffinity(vuid, taskAffinity);
        }
        else if (targetTask == TargetTask.DOCUMENT)
        {
            targetTaskRecord = findTaskByDocument(vuid, intent);
        }
        else if (targetTask == TargetTask.CURRENT)
        {
            targetTaskRecord = fromTask;
        }

        if (shouldClearTask)
        {
            // reparentTasks marks reparentable activities with this affinity in the vuid's other
            // tasks; they are then stopped by the sweep scheduled below.
            stackChanged |= reparentTasks(vuid, targetTaskRecord, taskAffinity);
        }

        // A multiprocess activity started by its own package runs in the caller's process, so
        // processName is overwritten before the proxy lookup picks a process.
        if ((activityInfo.flags & ActivityInfo.FLAG_MULTIPROCESS) != 0)
        {
            if (fromActivity != null && fromActivity.process != null && TextUtils
                    .equals(fromActivity.process.initPackage, activityInfo.packageName))
            {
                activityInfo.processName = fromActivity.process.processName;
            }
        }

        // No matching task: the proxy is started straight away in a new task, so nothing is
        // returned to the caller.
        if (targetTaskRecord == null)
        {
            startActivityFromAMS(vuid, fromActivity, intent, activityInfo, taskAffinity, options);
            newTaskCreated = true;
        }
        else if (targetTaskRecord == fromTask)
        {
            // newTaskCreated is true when a task-switching launch (moveToFront) that expects no
            // result and clears nothing matches the task's base intent while the task still has a
            // live top, so bringing the task forward is enough.
            mActivityManager.moveTaskToFront(targetTaskRecord.taskId, 0);
            newTaskCreated = moveToFront && !immediately && clearTarget != ClearTarget.TOP && targetTaskRecord.baseIntent != null
                    && isIntentEquals(targetTaskRecord.baseIntent, intent) && getTopActivity(targetTaskRecord) != null;
            if (addNewIntent)
            {
                if (clearTarget == ClearTarget.TOP)
                {
                    // With isSingleFlag true, clearTarget keeps the matching instance and marks
                    // only what sits above it, so that instance becomes the top and can receive
                    // the new intent.
                    stackChanged |= clearTarget(targetTaskRecord, clearTarget, intent.getComponent(), addNewIntent);
                }
                if (!immediately)
                {
                    DAActivityRecord topActivity = getTopActivity(targetTaskRecord);
                    if (topActivity != null)
                    {
                        // When the live top is the requested component, it gets the intent as a
                        // new intent. That counts as handled unless the delivery failed and marked
                        // the top, or unless NEW_TASK and CLEAR_TASK are both set, which still
                        // needs a fresh proxy launch.
                        if (intent.getComponent().equals(topActivity.component))
                        {
                            sendNewIntent(fromActivity, topActivity, intent);
                            newTaskCreated = !topActivity.marked && (!hasFlag(intent, Intent.FLAG_ACTIVITY_NEW_TASK) || !hasFlag(intent,
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        }
                        else
                        {
                            newTaskCreated = false;
                        }
                    }
                }
            }
        }
        else
        {
            // A different existing task is brought forward; unlike the caller's-task branch, a
            // pending result does not prevent single-top delivery here.
            mActivityManager.moveTaskToFront(targetTaskRecord.taskId, 0);
            if (addNewIntent)
            {
                if (clearTarget == ClearTarget.TOP)
                {
                    stackChanged |= clearTarget(targetTaskRecord, clearTarget, intent.getComponent(), addNewIntent);
                }
                DAActivityRecord topActivity = getTopActivity(targetTaskRecord);
                if (topActivity != null && intent.getComponent().equals(topActivity.component))
                {
                    sendNewIntent(fromActivity, topActivity, intent);
                    newTaskCreated = !topActivity.marked;
                }
            }
            // If the intent matches the task's base intent and nothing was cleared to top,
            // bringing the task forward counts as the launch; otherwise the task's top activity
            // process is asked to start it.
            if (!newTaskCreated)
            {
                if (clearTarget != ClearTarget.TOP && targetTaskRecord.baseIntent != null && isIntentEquals(
                        targetTaskRecord.baseIntent, intent))
                {
                    newTaskCreated = true;
                }
                else
                {
                    if (!startActivityBy(targetTaskRecord, intent, activityInfo, targetTaskRecord.affinity, options))
                    {
                        Object[] args = {intent, targetTaskRecord.taskId, targetTaskRecord.affinity};
                        // startActivityBy may have marked dead top activities while retrying, so a
                        // sweep is requested, and the launch falls through to building a proxy
                        // intent for the caller.
                        stackChanged |= true;
                    }
                    else
                    {
                        newTaskCreated = true;
                    }
                }
            }
        }

        if (stackChanged)
        {
            scheduleSweepTaskRecord();
        }

        Intent result = null;
        // Reaching here means targetTaskRecord is non-null, because a null target always sets
        // newTaskCreated, so reading its affinity and base intent is valid.
        if (!newTaskCreated)
        {
            DAActivityRecord topActivity = getTopActivity(targetTaskRecord);
            // With no live top the proxy starts the task afresh, so its own intent becomes the
            // base intent and NEW_TASK with MULTIPLE_TASK is added below; otherwise the task's
            // recorded base intent is carried.
            boolean createNewTask = topActivity == null;
            result = makeActivityProxyIntent(vuid, fromActivity, intent, activityInfo, targetTaskRecord.affinity, createNewTask ?
                    intent :
                    targetTaskRecord.baseIntent, clearTarget, immediately);

            if (result != null && createNewTask)
            {
                result.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }

        return result;
    }

    /**
     * Treats a null on either side as a match, then compares action, data, type, effective
     * package, component and categories; extras and flags are not compared. The effective package
     * is the explicit package or, failing that, the component's package. So an intent with
     * setPackage("p") and one with only component p/.A compare equal on package.
     */
    private boolean isIntentEquals(Intent intentA, Intent intentB)
    {
        if (intentA == null || intentB == null)
        {
            return true;
        }
        if (!objectEquals(intentA.getAction(), intentB.getAction()))
        {
            return false;
        }
        if (!objectEquals(intentA.getData(), intentB.getData()))
        {
            return false;
        }
        if (!objectEquals(intentA.getType(), intentB.getType()))
        {
            return false;
        }
        String pkgA = intentA.getPackage();
        if (pkgA == null && intentA.getComponent() != null)
        {
            pkgA = intentA.getComponent().getPackageName();
        }
        String pkgB = intentB.getPackage();
        if (pkgB == null && intentB.getComponent() != null)
        {
            pkgB = intentB.getComponent().getPackageName();
        }
        if (!objectEquals(pkgA, pkgB))
        {
            return false;
        }
        if (!objectEquals(intentA.getComponent(), intentB.getComponent()))
        {
            return false;
        }
        if (!objectEquals(intentA.getCategories(), intentB.getCategories()))
        {
            return false;
        }
        return true;
    }

    /**
     * Null-safe equality: two nulls are equal, and null never equals a non-null value.
     */
    private static boolean objectEquals(Object a, Object b)
    {
        return (a == null) ? (b == null) : a.equals(b);
    }

    /**
     * Decides the task from the first intent and ActivityInfo alone, with simpler rules than a
     * single launch: nothing is cleared and no new intent is delivered. Both arrays are read in
     * parallel and must hold at least one element. Flag changes below are made only to the first
     * intent; the rest keep their flags.
     */
    private Intent[] handleStartActivitiesRequestLocked(int vuid, DATaskRecord fromTask, DAActivityRecord fromActivity, Intent[] intents,
            ActivityInfo[] activityInfos, Bundle options)
    {
        TargetTask targetTask = TargetTask.CURRENT;

        Intent firstIntent = intents[0];
        ActivityInfo activityInfo = activityInfos[0];
        if (firstIntent.getComponent() == null)
        {
            firstIntent.setComponent(new ComponentName(activityInfo.packageName, activityInfo.name));
        }

        if (fromTask != null && fromTask.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE)
        {
            firstIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        if (hasFlag(firstIntent, Intent.FLAG_ACTIVITY_CLEAR_TOP))
        {
            removeFlag(firstIntent, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }

        if (hasFlag(firstIntent, Intent.FLAG_ACTIVITY_CLEAR_TASK))
        {
            if (!hasFlag(firstIntent, Intent.FLAG_ACTIVITY_NEW_TASK))
            {
                removeFlag(firstIntent, Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
        }

        if (Build.VERSION.SDK_INT >= 21)
        {
            switch (activityInfo.documentLaunchMode)
            {
                case ActivityInfo.DOCUMENT_LAUNCH_INTO_EXISTING:
                    targetTask = TargetTask.DOCUMENT;
                    break;
                case ActivityInfo.DOCUMENT_LAUNCH_ALWAYS:
                    targetTask = TargetTask.MULTIPLE;
                    break;
                default:
                    break;
            }
        }

        // NEW_TASK takes precedence, and singleTask alone also selects affinity lookup;
        // singleInstance gets no special handling here.
        if (hasFlag(firstIntent, Intent.FLAG_ACTIVITY_NEW_TASK))
        {
            targetTask = hasFlag(firstIntent, Intent.FLAG_ACTIVITY_MULTIPLE_TASK) ? TargetTask.MULTIPLE : TargetTask.AFFINITY;
        }
        else if (activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK)
        {
            targetTask = hasFlag(firstIntent, Intent.FLAG_ACTIVITY_MULTIPLE_TASK) ? TargetTask.MULTIPLE : TargetTask.AFFINITY;
        }

        if (fromTask == null && targetTask == TargetTask.CURRENT)
        {
            targetTask = TargetTask.AFFINITY;
        }

        String taskAffinity = getActivityAffinity(activityInfo);
        DATaskRecord targetTaskRecord = null;
        if (targetTask == TargetTask.AFFINITY)
        {
            targetTaskRecord = findTaskByAffinity(vuid, taskAffinity);
        }
        else if (targetTask == TargetTask.DOCUMENT)
        {
            targetTaskRecord = findTaskByDocument(vuid, firstIntent);
        }
        else if (targetTask == TargetTask.CURRENT)
        {
            targetTaskRecord = fromTask;
        }

        // The proxies carry the found task's affinity so they join it, or the activity's own
        // affinity when a new task will be created.
        Intent[] srcArray = makeActivityProxyIntents(vuid, fromActivity, intents, activityInfos, targetTaskRecord,
                targetTaskRecord != null ? targetTaskRecord.affinity : taskAffinity);
        Intent[] result = srcArray;
        // No target task: the proxies already carry NEW_TASK and MULTIPLE_TASK from
        // makeActivityProxyIntents, because a null task has no live top, and they are started from
        // the host context.
        if (targetTaskRecord == null)
        {
            // The Bundle overload of startActivities exists only from API 16; earlier versions
            // drop the options.
            if (Build.VERSION.SDK_INT >= 16)
            {
                mDAActivityManager.getContext().startActivities(srcArray, options);
            }
            else
            {
                mDAActivityManager.getContext().startActivities(srcArray);
            }
            result = null;
        }
        else if (targetTaskRecord != fromTask)
        {
            // Another task's top activity process is asked first, and the host context starts the
            // proxies if there is no live top or the call fails.
            if (!startActivitiesBy(targetTaskRecord, srcArray, options))
            {
                if (Build.VERSION.SDK_INT >= 16)
                {
                    mDAActivityManager.getContext().startActivities(srcArray, options);
                }
                else
                {
                    mDAActivityManager.getContext().startActivities(srcArray);
                }
            }
            result = null;
        }

        return result;
    }

    /**
     * Removes records whose process is marked. It asks the process to stop records that are marked
     * but in a live process; those stay in the list until onActivityDestroy reports them. Any
     * emptied task is removed and reported like in onActivityDestroy. A failed stop is only
     * logged, and the record stays marked.
     */
    private void handleSweepTaskRecordsLocked()
    {
        ComponentName finishedActivityName = null;
        for (int i = 0; i < mTasks.size(); ++i)
        {
            DATaskRecord record = mTasks.valueAt(i);
            for (int j = 0; j < record.activities.size(); ++j)
            {
                DAActivityRecord activityRecord = record.activities.get(j);
                // The process mark is checked first, so records of a marked process are dropped
                // without a stop call to that process.
                if (activityRecord.process.marked)
                {
                    finishedActivityName = activityRecord.component;
                    record.activities.remove(j--);
                }
                else if (activityRecord.marked)
                {
                    try
                    {
                        activityRecord.process.client.stopActivity(activityRecord.token);
                    }
                    catch (RemoteException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            if (record.activities.size() == 0)
            {
                mTasks.removeAt(i--);
                if (DAActivityManager.getUICallBack() != null)
                {
                    DAActivityManager.getUICallBack().reportTaskFinished(finishedActivityName);
                }
            }
        }
        dumpTaskStackLocked(null);
    }

    /**
     * True when any record in a task for this vuid and vpid is live, meaning neither it nor its
     * process is marked; records with no process are skipped.
     */
    public boolean hasActivityInProcess(int vuid, int vpid)
    {
        synchronized (mTasks)
        {
            for (int i = 0; i < mTasks.size(); ++i)
            {
                DATaskRecord taskRecord = mTasks.valueAt(i);
                for (int j = 0; j < taskRecord.activities.size(); ++j)
                {
                    DAActivityRecord activityRecord = taskRecord.activities.get(j);
                    if (activityRecord.process != null && activityRecord.process.vuid == vuid && activityRecord.process.vpid == vpid &&
                            !activityRecord.process.marked && !activityRecord.marked)
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Marks, but does not move, activities in the vuid's other tasks that allow task reparenting
     * and share targetAffinity; finalTaskRecord may be null, in which case every task of the vuid
     * is checked. Example: with target affinity "x", a reparentable activity with affinity "x" in
     * another task is marked, while one with affinity "y" is left alone.
     */
    private boolean reparentTasks(int vuid, DATaskRecord finalTaskRecord, String targetAffinity)
    {
        boolean taskStackChanged = false;
        for (int i = 0; i < mTasks.size(); ++i)
        {
            DATaskRecord record = mTasks.valueAt(i);
            if (record == finalTaskRecord || record.vuid != vuid)
            {
                continue;
            }
            for (DAActivityRecord activityRecord : record.activities)
            {
                if ((activityRecord.activityFlags & ActivityInfo.FLAG_ALLOW_TASK_REPARENTING) != 0)
                {
                    if (TextUtils.equals(activityRecord.affinity, targetAffinity))
                    {
                        activityRecord.marked = true;
                        taskStackChanged = true;
                    }
                }
            }
        }
        return taskStackChanged;
    }

    /**
     * Same marking rules as handleClearTargetLocked, except TOP with isSingleFlag starts one above
     * the match. Example: with [A, B, C, D] and B, it marks C and D when isSingleFlag is true, and
     * B, C and D when false. With no match nothing is marked. Both callers here pass TOP with
     * isSingleFlag true.
     */
    private boolean clearTarget(DATaskRecord targetTaskRecord, ClearTarget clearTarget, ComponentName currentActivity,
            boolean isSingleFlag)
    {
        boolean taskStackChanged = false;
        if (clearTarget == ClearTarget.TASK)
        {
            for (DAActivityRecord replacerActivity : targetTaskRecord.activities)
            {
                replacerActivity.marked = true;
                taskStackChanged = true;
            }
        }
        else if (clearTarget == ClearTarget.ACTIVITY)
        {
            for (DAActivityRecord replacerActivity : targetTaskRecord.activities)
            {
                if (replacerActivity.component.equals(currentActivity))
                {
                    replacerActivity.marked = true;
                    taskStackChanged = true;
                }
            }
        }
        else if (clearTarget == ClearTarget.TOP)
        {
            int topIndex = -1;
            for (int i = targetTaskRecord.activities.size() - 1; i >= 0; --i)
            {
                if (targetTaskRecord.activities.get(i).component.equals(currentActivity))
                {
                    topIndex = i;
                    break;
                }
            }
            if (topIndex >= 0)
            {
                int startIndex = isSingleFlag ? topIndex + 1 : topIndex;
                for (int i = startIndex; i < targetTaskRecord.activities.size(); ++i)
                {
                    DAActivityRecord replacerActivity = targetTaskRecord.activities.get(i);
                    replacerActivity.marked = true;
                    taskStackChanged = true;
                }
            }
        }

        return taskStackChanged;
    }

    /**
     * Builds a proxy whose base intent is the launch intent itself and starts it in a separate new
     * task. It silently does nothing when no guest process can be found for the activity.
     */
    private void startActivityFromAMS(int vuid, DAActivityRecord fromActivity, Intent intent, ActivityInfo activityInfo, String taskAffinity,
            Bundle options)
    {
        Intent proxyActivityIntent = makeActivityProxyIntent(vuid, fromActivity, intent, activityInfo, taskAffinity, intent,
                ClearTarget.NOTHING, false);
        if (proxyActivityIntent != null)
        {
            proxyActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            proxyActivityIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            // CLEAR_WHEN_TASK_RESET lets a task reset, such as a RESET_TASK_IF_NEEDED launch,
            // clear this activity out of the task.
            proxyActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

            // Recents exclusion is added only when getSystemMode returns 1 for the vuid.
            if (mDAActivityManager.getSystemMode(vuid) == 1)
            {
                proxyActivityIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            }
            if (Build.VERSION.SDK_INT >= 16)
            {
                mDAActivityManager.getContext().startActivity(proxyActivityIntent, options);
            }
            else
            {
                mDAActivityManager.getContext().startActivity(proxyActivityIntent);
            }
        }
    }

    /**
     * Hands the launch to the task's live top activity and retries downward when a call fails. A
     * dead process marks both the activity and its process; any other RemoteException marks the
     * activity and asks for a stop. Either way, the next getTopActivity skips that activity and
     * tries the one below. The loop ends with the client's result, with false when no live top
     * remains, or with false when a proxy cannot be built.
     */
    private boolean startActivityBy(DATaskRecord targetTaskRecord, Intent intent, ActivityInfo activityInfo, String affinity,
            Bundle options)
    {
        boolean result = false;
        while (true)
        {
            DAActivityRecord topActivity = getTopActivity(targetTaskRecord);
            if (topActivity == null)
            {
                break;
            }
            // The proxy is built as if launched from the top activity, so that activity's vuid and
            // task id go into the proxy.
            Intent proxyActivityIntent = makeActivityProxyIntent(topActivity.process.vuid, topActivity, intent, activityInfo, affinity,
                    targetTaskRecord.baseIntent, ClearTarget.NOTHING, false);
            if (proxyActivityIntent == null)
            {
                break;
            }
            try
            {
                result = topActivity.process.client.startActivity(topActivity.token, proxyActivityIntent, options);
                break;
            }
            catch (DeadObjectException e)
            {
                // The process of Host died, the activity must be dead.
                topActivity.marked = true;
                topActivity.process.marked = true;
                continue;
            }
            catch (RemoteException e)
            {
                topActivity.marked = true;
                e.printStackTrace();
                try
                {
                    topActivity.process.client.stopActivity(topActivity.token);
                }
                catch (RemoteException e2)
                {
                    // ignore.
                }
            }
        }
        return result;
    }

    /**
     * Unlike startActivityBy there is a single attempt with no retry and no marking; it returns
     * false when the task has no live top or the call fails.
     */
    private boolean startActivitiesBy(DATaskRecord targetTaskRecord, Intent[] intents, Bundle options)
    {
        boolean result = false;
        DAActivityRecord topActivity = getTopActivity(targetTaskRecord);
        if (topActivity != null)
        {
            try
            {
                result = topActivity.process.client.startActivities(topActivity.token, intents, options);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * The caller package is the launching activity's package, or the host's own package when the
     * launch had no known caller. A failed delivery marks the target, which makes the launch paths
     * treat the intent as not delivered and build a proxy instead.
     */
    private void sendNewIntent(DAActivityRecord fromActivity, DAActivityRecord activity, Intent intent)
    {
        String caller = fromActivity != null ?
                fromActivity.component.getPackageName() :
                mDAActivityManager.getContext().getPackageName();
        try
        {
            activity.process.client.sendNewIntent(caller, activity.token,
                    intent);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
            activity.marked = true;
        }
    }

    /**
     * Returns the first match in SparseArray order, which is ascending task id, so with two tasks
     * sharing an affinity the lower id wins.
     */
    private DATaskRecord findTaskByAffinity(int vuid, String affinity)
    {
        for (int i = 0; i < mTasks.size(); ++i)
        {
            DATaskRecord taskRecord = mTasks.valueAt(i);
            if (vuid == taskRecord.vuid && affinity.equals(taskRecord.affinity))
            {
                return taskRecord;
            }
        }
        return null;
    }

    /**
     * Returns the theme of the record offset positions away from the token's record in the same
     * task; offset -1, for example, gives the activity just below it. needRefered additionally
     * requires both to be in the same package. The result is -1 when the task, token or index is
     * missing or the packages differ.
     */
    public int getActivityThemeId(int taskId, IBinder token, int offset, boolean needRefered)
    {
        synchronized (mTasks)
        {
            DATaskRecord task = mTasks.get(taskId);
            if (task != null)
            {
                int activityIndex = -1;
                for (int i = task.activities.size() - 1; i >= 0; --i)
                {
                    if (task.activities.get(i).token == token)
                    {
                        activityIndex = i;
                        break;
                    }
                }
                if (activityIndex >= 0)
                {
                    DAActivityRecord current = task.activities.get(activityIndex);
                    int referedActivityIndex = activityIndex + offset;
                    if (referedActivityIndex >= 0 && referedActivityIndex < task.activities.size())
                    {
                        DAActivityRecord referedActivity = task.activities.get(referedActivityIndex);
                        if (!needRefered || (TextUtils.equals(current.component.getPackageName(), referedActivity.component
                                .getPackageName())))
                        {
                            return task.activities.get(referedActivityIndex).themeId;
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Matches only on the base intent's component, not on data or extras, and returns the lowest
     * task id that matches; intent must already have a component.
     */
    private DATaskRecord findTaskByDocument(int vuid, Intent intent)
    {
        for (int i = 0; i < mTasks.size(); ++i)
        {
            DATaskRecord taskRecord = mTasks.valueAt(i);
            if (vuid == taskRecord.vuid && taskRecord.baseIntent != null && intent.getComponent()
                    .equals(taskRecord.baseIntent.getComponent()))
            {
                return taskRecord;
            }
        }
        return null;
    }

    /**
     * The newest record that is not marked and whose process is not marked; the result is null for
     * a null task or when every record is marked.
     */
    private DAActivityRecord getTopActivity(DATaskRecord taskRecord)
    {
        if (taskRecord != null)
        {
            for (int i = taskRecord.activities.size() - 1; i >= 0; --i)
            {
                DAActivityRecord activityRecord = taskRecord.activities.get(i);
                if (!activityRecord.marked && !activityRecord.process.marked)
                {
                    return activityRecord;
                }
            }
        }
        return null;
    }

    /**
     * Newest live record with component cn, applying the same liveness rule as getTopActivity.
     */
    private DAActivityRecord findActivity(DATaskRecord taskRecord, ComponentName cn)
    {
        for (int i = taskRecord.activities.size() - 1; i >= 0; --i)
        {
            DAActivityRecord activityRecord = taskRecord.activities.get(i);
            if (!activityRecord.marked && !activityRecord.process.marked)
            {
                if (cn.equals(activityRecord.component))
                {
                    return activityRecord;
                }
            }
        }
        return null;
    }

    /**
     * Only the bottom record at index 0 is checked, and it must be live and have component cn.
     */
    private DAActivityRecord findBaseActivity(DATaskRecord taskRecord, ComponentName cn)
    {
        if (taskRecord.activities.size() > 0 && cn != null)
        {
            DAActivityRecord activityRecord = taskRecord.activities.get(0);
            if (!activityRecord.marked && !activityRecord.process.marked)
            {
                if (cn.equals(activityRecord.component))
                {
                    return activityRecord;
                }
            }
        }
        return null;
    }

    /**
     * When the launching activity is known, its process vuid replaces the vuid argument and its
     * task id goes into the proxy. A negative vpid from the process lookup yields null, which
     * every caller treats as a launch that cannot be proxied.
     */
    private Intent makeActivityProxyIntent(int vuid, DAActivityRecord fromActivity, Intent intent, ActivityInfo activityInfo,
            String affinity, Intent baseIntent, ClearTarget clearTarget, boolean shouldCallback)
    {
        Intent result = null;
        int currentTaskId = 0;
        if (fromActivity != null)
        {
            vuid = fromActivity.process.vuid;
            currentTaskId = fromActivity.task.taskId;
        }
        int vpid = mDAActivityManager.getProcessVPid(vuid, activityInfo.packageName, activityInfo.processName, true, IntentMaker
                .activityReason(activityInfo, intent));
        if (vpid >= 0)
        {
            result = IntentMaker.createActivityProxyIntent(//
                    vuid, //
                    vpid, //
                    intent, //
                    fromActivity != null ? fromActivity.component.getPackageName() : null, //
                    fromActivity != null ? fromActivity.component.getClassName() : null, //
                    activityInfo, //
                    affinity, //
                    baseIntent, isDialogStyle(activityInfo), clearTarget.ordinal(), currentTaskId);

            // Only the flags in KEEP_FLAGS are copied from the guest intent onto the proxy.
            duplicateFlagsIfNeeded(result, intent);
        }
        return result;
    }

    /**
     * Builds one proxy per intent, every one carrying intents[0] as the base intent and no clear
     * request. Entries whose process lookup gives a negative vpid are skipped, so the result can
     * be shorter than the input.
     */
    private Intent[] makeActivityProxyIntents(int vuid, DAActivityRecord fromActivity, Intent[] intents, ActivityInfo[] activityInfos,
            DATaskRecord srcTaskRecord, String affinity)
    {
        int currentTaskId = 0;
        if (fromActivity != null)
        {
            vuid = fromActivity.process.vuid;
            currentTaskId = fromActivity.task.taskId;
        }
        List<Intent> intentList = new ArrayList<>();
        for (int i = 0; i < intents.length; i++)
        {
            int vpid = mDAActivityManager.getProcessVPid(vuid, activityInfos[i].packageName, activityInfos[i].processName, true, IntentMaker
                    .activityReason(activityInfos[i], intents[i]));
            if (vpid < 0)
            {
                continue;
            }
            Intent proxyActivityIntent = IntentMaker.createActivityProxyIntent(//
                    vuid, //
                    vpid, //
                    intents[i], //
                    fromActivity != null ? fromActivity.component.getPackageName() : null, //
                    fromActivity != null ? fromActivity.component.getClassName() : null, //
                    activityInfos[i], //
                    affinity, //
                    intents[0], //
                    isDialogStyle(activityInfos[i]), ClearTarget.NOTHING.ordinal(), currentTaskId);

            duplicateFlagsIfNeeded(proxyActivityIntent, intents[i]);

            // With no live top in srcTaskRecord, or with a null task, every proxy is flagged to
            // start a new separate task.
            boolean createNewTask = getTopActivity(srcTaskRecord) == null;
            if (proxyActivityIntent != null && createNewTask)
            {
                proxyActivityIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            intentList.add(proxyActivityIntent);
        }
        return intentList.toArray(new Intent[0]);
    }

    /**
     * Limited to tasks of the caller's vuid, so a token from another vuid's task is not found;
     * tokens are compared by identity.
     */
    private DAActivityRecord findActivity(DAProcessRecord vuidProcess, IBinder resultTo)
    {
        if (vuidProcess != null && resultTo != null)
        {
            for (int i = 0; i < mTasks.size(); ++i)
            {
                DATaskRecord taskRecord = mTasks.valueAt(i);
                if (taskRecord.vuid == vuidProcess.vuid)
                {
                    for (int j = 0; j < taskRecord.activities.size(); ++j)
                    {
                        DAActivityRecord activityRecord = taskRecord.activities.get(j);
                        if (activityRecord.token == resultTo)
                        {
                            return activityRecord;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * True when the component belongs to the host's own package; null gives false.
     */
    private boolean isPluginActivity(ComponentName component)
    {
        return component != null && TextUtils.equals(component.getPackageName(), mDAActivityManager.getContext().getPackageName());
    }

    private boolean isDialogStyle(ActivityInfo activityInfo)
    {
        return isDialogStyle(activityInfo.packageName, activityInfo.theme);
    }

    /**
     * Looks up the theme's Window attributes through AttributeCache and reports a dialog style
     * when the window is floating, translucent or shows the wallpaper; a missing cache entry gives
     * false.
     */
    private boolean isDialogStyle(String packageName, int theme)
    {
        AttributeCache.Entry ent = AttributeCache.instance().get(packageName, theme, R_DA.styleable.Window.get());
        if (ent != null && ent.array != null)
        {
            return (ent.array.getBoolean(R_DA.styleable.Window_windowIsFloating.get(), false)) || (ent.array.getBoolean(
                    R_DA.styleable.Window_windowIsTranslucent.get(), false)) || (ent.array
                    .getBoolean(R_DA.styleable.Window_windowShowWallpaper.get(),
                            false));
        }
        return false;
    }

    class TaskStackHandler extends Handler
    {

        public TaskStackHandler(Looper looper)
        {
            super(looper);
        }

        /**
         * Runs the sweep under the mTasks lock; message codes other than MSG_SWEEP are ignored.
         */
        @Override public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_SWEEP:
                {
                    synchronized (mTasks)
                    {
                        handleSweepTaskRecordsLocked();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Returns at once when given a buffer; with null it calls each record's dump with null.
     */
    public void dumpTaskStackLocked(StringBuffer dump)
    {
        if (dump != null)
        {
            return;
        }
        Object[] args = {mTasks.size()};
        for (int i = 0; i < mTasks.size(); ++i)
        {
            mTasks.valueAt(i).dump(dump);
        }
    }

    /**
     * Copies only FORWARD_RESULT and RESET_TASK_IF_NEEDED from the source intent. For example, a
     * source with NEW_TASK and FORWARD_RESULT adds just FORWARD_RESULT to the destination, whose
     * existing flags are kept.
     */
    public static void duplicateFlagsIfNeeded(Intent dst_intent, Intent src_intent)
    {
        // Duplicate flags //
        int TrustedFlags = KEEP_FLAGS & src_intent.getFlags();
        DATaskStack.addFlag(dst_intent, TrustedFlags);
    }

    public static boolean hasFlag(Intent intent, int flag)
    {
        return hasFlag(intent.getFlags(), flag);
    }

    /**
     * True if any bit of flag is set, so a mask of two flags passes when only one of them is
     * present.
     */
    public static boolean hasFlag(int intentFlags, int flag)
    {
        return (intentFlags & flag) != 0;
    }

    public static void removeFlag(Intent intent, int flag)
    {
        intent.setFlags(removeFlag(intent.getFlags(), flag));
    }

    public static void addFlag(Intent intent, int flag)
    {
        intent.setFlags(intent.getFlags() | flag);
    }

    /**
     * Clears only the bits of flag; for example, flags 0x30 with flag 0x10 give 0x20.
     */
    public static int removeFlag(int intentFlags, int flag)
    {
        return (~flag) & intentFlags;
    }

    /**
     * A singleInstance activity gets "SINGLE_INSTANCE_" plus package and class name, so it only
     * ever matches a task made for that activity. Otherwise the activity's own taskAffinity is
     * used, then the application's, then the package name when both are null.
     */
    public static String getActivityAffinity(ActivityInfo activityInfo)
    {
        if (activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE)
        {
            return "SINGLE_INSTANCE_" + activityInfo.packageName + "/" + activityInfo.name;
        }
        else if (activityInfo.taskAffinity == null && activityInfo.applicationInfo.taskAffinity == null)
        {
            return activityInfo.packageName;
        }
        else
        {
            return activityInfo.taskAffinity != null ? activityInfo.taskAffinity : activityInfo.applicationInfo.taskAffinity;
        }
    }

    /**
     * Looks only at the system's top task. It returns null when that task is tracked for another
     * vuid, when its top is not a host component, or when there is no usable record. Otherwise it
     * returns the newest record's component.
     */
    public ComponentName getForegroundApp(int callingUid)
    {
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = mActivityManager.getRunningTasks(1);
        synchronized (mTasks)
        {
            if (runningTaskInfos != null && runningTaskInfos.size() > 0)
            {
                ActivityManager.RunningTaskInfo info = runningTaskInfos.get(0);
                DATaskRecord record = mTasks.get(info.id);
                if (record != null && callingUid != record.vuid)
                {
                    return null;
                }
                if (isPluginActivity(info.topActivity))
                {
                    if (record == null || ((record.baseIntent == null || record.baseIntent
                            .getComponent() == null) && record.activities.size() == 0))
                    {
                        return null;
                    }
                    return record.activities.get(record.activities.size() - 1).component;
                }
            }
        }
        return null;
    }

    /**
     * True when no live records remain in the task and its caller task. When only_self is true,
     * the task's own records are not counted and only the caller task's live records count.
     * Example: if the task has one marked record and its caller task has one live record, the
     * result is false. An untracked taskId gives true.
     */
    public boolean isActivityInTaskExit(int vuid, IBinder token, int taskId, boolean only_self)
    {

        synchronized (mTasks)
        {
            int taskSize = 0;
            DATaskRecord taskRecord = mTasks.get(taskId);
            if (taskRecord != null)
            {
                if (!only_self)
                {
                    taskSize = taskRecord.activities.size();
                    for (int i = 0; i < taskRecord.activities.size(); i++)
                    {
                        DAActivityRecord activityRecord = taskRecord.activities.get(i);
                        // A record counts as gone when it is null, marked, or in a marked process,
                        // so taskSize ends as the number of live records.
                        if (!(activityRecord != null && !(activityRecord.marked || activityRecord.process.marked)))
                        {
                            taskSize--;
                        }
                    }
                    if (taskSize != 0)
                    {
                        return false;
                    }
                }

                // The caller task's live records are added, so the task is not treated as exited
                // while the task that launched it still has activities.
                DATaskRecord taskRecord_caller = mTasks.get(taskRecord.callerTaskId);
                if (taskRecord_caller != null)
                {
                    taskSize += taskRecord_caller.activities.size();
                    for (int i = 0; i < taskRecord_caller.activities.size(); i++)
                    {
                        DAActivityRecord activityRecord = taskRecord_caller.activities.get(i);
                        if (!(activityRecord != null && !(activityRecord.marked || activityRecord.process.marked)))
                        {
                            taskSize--;
                        }
                    }
                }
            }
            return taskSize == 0;
        }
    }
}
