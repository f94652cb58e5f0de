package com.zenralix.doubleagent.client.hook;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.os.IInterface;
import android.os.Parcel;

import com.zenralix.doubleagent.client.DAClient;
import com.zenralix.doubleagent.client.LocalActivityService;
import com.zenralix.doubleagent.config.Configuration;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A clone's jobs are kept by the engine (DAJobManager), which gives each one a real id; the system
 * runs it under that id as the host's job proxy, which hands it back to the clone.
 */
public class IJobSchedulerHook extends CallingPackageHook {
    public static final String SERVICE_NAME = "jobscheduler";

    protected IJobSchedulerHook(Context context, IInterface target) {
        super(context, target, SERVICE_NAME);
    }

    @Override
    protected void registerMethodHooks() {
        mHandlers.put("schedule", new schedule());
        mHandlers.put("enqueue", new schedule());
        mHandlers.put("cancel", new cancel());
        mHandlers.put("cancelAll", new cancelAll());
        mHandlers.put("getAllPendingJobs", new getAllPendingJobs());
        mHandlers.put("getPendingJob", new getPendingJob());
    }

    /**
     * The job as the system gets it: a copy with the engine's real id and the host's proxy
     * service.
     */
    static JobInfo proxyJob(JobInfo job, int realId) {
        Parcel parcel = Parcel.obtain();
        try {
            job.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            JobInfo copy = JobInfo.CREATOR.createFromParcel(parcel);
            Reflection.android.app.job.JobInfo.jobId.set(copy, realId);
            Reflection.android.app.job.JobInfo.service.set(copy,
                    new ComponentName(DAClient.getHostedPackage(), Configuration.JOB_PROXY_CLASSNAME));
            return copy;
        } finally {
            parcel.recycle();
        }
    }

    static class schedule extends HookedMethodHandler {
        @Override
        protected boolean beforeInvoke(Object thiz, Method method, Object[] args, Context ctx) {
            int index = findFirstInArgs(args, JobInfo.class, 0);
            if (index >= 0) {
                JobInfo job = (JobInfo) args[index];
                JobInfo proxy = proxyJob(job, LocalActivityService.getInstance().scheduleJob(job));
                int work = findFirstInArgs(args, JobWorkItem.class, 0);
                if (work >= 0) {
                    setFakedResult(LocalActivityService.getInstance().proxyEnqueue(proxy, (JobWorkItem) args[work]));
                    return true;
                }
                args[index] = proxy;
            }
            return false;
        }
    }

    /**
     * A job the engine doesn't know is nothing to cancel.
     */
    static class cancel extends HookedMethodHandler {
        @Override
        protected boolean beforeInvoke(Object thiz, Method method, Object[] args, Context ctx) {
            int index = findFirstInArgs(args, Integer.class, 0);
            int realId = LocalActivityService.getInstance().cancelJob((Integer) args[index]);
            if (realId < 0) {
                setFakedResult(null);
                return true;
            }
            args[index] = realId;
            return false;
        }
    }

    /**
     * The engine cancels the clone's real jobs itself.
     */
    static class cancelAll extends HookedMethodHandler {
        @Override
        protected boolean beforeInvoke(Object thiz, Method method, Object[] args, Context ctx) {
            LocalActivityService.getInstance().cancelJobs();
            setFakedResult(null);
            return true;
        }
    }

    static class getAllPendingJobs extends HookedMethodHandler {
        @Override
        protected boolean beforeInvoke(Object thiz, Method method, Object[] args, Context ctx) {
            List<JobInfo> jobs = LocalActivityService.getInstance().getAllPendingJobs();
            Class<?> type = method.getReturnType();
            if (type.isAssignableFrom(List.class)) {
                setFakedResult(jobs);
            } else {
                Object slice = Reflection.android.content.ParceledListSliceJellyBeanMR2.ctor.newInstance(jobs);
                // From SDK 34 the jobs come per namespace; the clone's are in the default (null) one.
                setFakedResult(Map.class.isAssignableFrom(type) ? Collections.singletonMap(null, slice) : slice);
            }
            return true;
        }
    }

    static class getPendingJob extends HookedMethodHandler {
        @Override
        protected boolean beforeInvoke(Object thiz, Method method, Object[] args, Context ctx) {
            setFakedResult(LocalActivityService.getInstance().getPendingJob((Integer) args[findFirstInArgs(args, Integer.class, 0)]));
            return true;
        }
    }
}
