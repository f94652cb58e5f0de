package Reflection.android.app.job;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefStaticMethod;

import android.os.IBinder;
import android.os.IInterface;

/** Mirror of {@code android.app.job.IJobScheduler}. */
public class IJobScheduler {
    public static Class<?> Class = RefClass.load(IJobScheduler.class, "android.app.job.IJobScheduler");

    public static class Stub {
        public static Class<?> Class = RefClass.load(Stub.class, "android.app.job.IJobScheduler$Stub");
        @MethodParams({IBinder.class})
        public static RefStaticMethod<IInterface> asInterface;
    }
}
