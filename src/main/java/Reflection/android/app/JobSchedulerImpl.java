package Reflection.android.app;

import Reflection.RefClass;
import Reflection.RefObject;

import android.os.IInterface;

/** Mirror of {@code android.app.JobSchedulerImpl}. */
public class JobSchedulerImpl {
    public static Class<?> Class = RefClass.load(JobSchedulerImpl.class, "android.app.JobSchedulerImpl");
    public static RefObject<IInterface> mBinder;
}
