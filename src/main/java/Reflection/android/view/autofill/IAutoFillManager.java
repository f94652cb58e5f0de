package Reflection.android.view.autofill;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefStaticMethod;

import android.os.IBinder;
import android.os.IInterface;

/** Mirror of {@code android.view.autofill.IAutoFillManager}. */
public class IAutoFillManager {
    public static Class<?> Class = RefClass.load(IAutoFillManager.class, "android.view.autofill.IAutoFillManager");

    public static class Stub {
        public static Class<?> Class = RefClass.load(Stub.class, "android.view.autofill.IAutoFillManager$Stub");
        @MethodParams({IBinder.class})
        public static RefStaticMethod<IInterface> asInterface;
    }
}
