package Reflection.android.app;

import Reflection.RefBoolean;
import Reflection.RefClass;
import Reflection.RefInt;
import Reflection.RefObject;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.IBinder;

/** Mirror of {@code android.app.Activity}. */
public class Activity {
    public static Class<?> Class = RefClass.load(Activity.class, "android.app.Activity");
    public static RefObject<ActivityInfo> mActivityInfo;
    public static RefBoolean mFinished;
    public static RefObject<android.app.Activity> mParent;
    public static RefInt mResultCode;
    public static RefObject<Intent> mResultData;
    public static RefBoolean mResumed;
    public static RefObject<IBinder> mToken;
}
