package Reflection.com.android.internal.telephony;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefStaticMethod;

import android.os.IBinder;
import android.os.IInterface;

/** Mirror of {@code com.android.internal.telephony.IMms}. */
public class IMms {
    public static Class<?> Class = RefClass.load(IMms.class, "com.android.internal.telephony.IMms");

    public static class Stub {
        public static Class<?> Class = RefClass.load(Stub.class, "com.android.internal.telephony.IMms$Stub");
        @MethodParams({IBinder.class})
        public static RefStaticMethod<IInterface> asInterface;
    }
}
