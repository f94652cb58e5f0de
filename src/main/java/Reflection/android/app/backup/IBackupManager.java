package Reflection.android.app.backup;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefStaticMethod;

import android.os.IBinder;
import android.os.IInterface;

/** Mirror of {@code android.app.backup.IBackupManager}. */
public class IBackupManager {
    public static Class<?> Class = RefClass.load(IBackupManager.class, "android.app.backup.IBackupManager");

    public static class Stub {
        public static Class<?> Class = RefClass.load(Stub.class, "android.app.backup.IBackupManager$Stub");
        @MethodParams({IBinder.class})
        public static RefStaticMethod<IInterface> asInterface;
    }
}
