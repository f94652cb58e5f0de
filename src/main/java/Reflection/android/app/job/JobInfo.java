package Reflection.android.app.job;

import Reflection.RefClass;
import Reflection.RefInt;
import Reflection.RefObject;

import android.content.ComponentName;

/** Mirror of {@code android.app.job.JobInfo}. */
public class JobInfo {
    public static Class<?> Class = RefClass.load(JobInfo.class, "android.app.job.JobInfo");
    public static RefInt jobId;
    public static RefObject<ComponentName> service;
}
