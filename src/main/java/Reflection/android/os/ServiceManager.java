package Reflection.android.os;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefStaticMethod;
import Reflection.RefStaticObject;

import android.os.IBinder;

import java.util.Map;

/** Mirror of {@code android.os.ServiceManager}. */
public class ServiceManager {
    public static Class<?> Class = RefClass.load(ServiceManager.class, "android.os.ServiceManager");
    @MethodParams({String.class})
    public static RefStaticMethod<IBinder> checkService;
    public static RefStaticObject<Map<String, IBinder>> sCache;
}
