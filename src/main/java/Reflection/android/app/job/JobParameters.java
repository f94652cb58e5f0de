package Reflection.android.app.job;

import Reflection.RefClass;
import Reflection.RefInt;
import Reflection.RefObject;

import android.os.IBinder;

/** Mirror of {@code android.app.job.JobParameters}. */
public class JobParameters {
    public static Class<?> Class = RefClass.load(JobParameters.class, "android.app.job.JobParameters");
    public static RefObject<IBinder> callback;
    public static RefInt jobId;
}
