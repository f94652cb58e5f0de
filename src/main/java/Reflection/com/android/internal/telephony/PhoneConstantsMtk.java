package Reflection.com.android.internal.telephony;

import Reflection.RefClass;
import Reflection.RefStaticInt;

/** Mirror of {@code com.android.internal.telephony.PhoneConstants}. */
public class PhoneConstantsMtk {
    public static Class<?> Class = RefClass.load(PhoneConstantsMtk.class, "com.android.internal.telephony.PhoneConstants");
    public static RefStaticInt GEMINI_SIM_NUM;

    static {
        // Only the platform variant that has GEMINI_SIM_NUM counts as present.
        if (GEMINI_SIM_NUM == null) {
            Class = null;
        }
    }
}
