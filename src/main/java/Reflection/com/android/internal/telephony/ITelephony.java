package Reflection.com.android.internal.telephony;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefStaticMethod;

import android.os.IBinder;
import android.os.IInterface;

/** Mirror of {@code com.android.internal.telephony.ITelephony}. */
public class ITelephony {
    public static Class<?> Class = RefClass.load(ITelephony.class, "com.android.internal.telephony.ITelephony");

    public static class Stub {
        public static Class<?> Class = RefClass.load(Stub.class, "com.android.internal.telephony.ITelephony$Stub");
        @MethodParams({IBinder.class})
        public static RefStaticMethod<IInterface> asInterface;
    }
}
