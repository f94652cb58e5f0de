package Reflection.android.net;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefStaticMethod;

/** Mirror of {@code android.net.Proxy}. */
public class ProxyJB {
    public static Class<?> Class = RefClass.load(ProxyJB.class, "android.net.Proxy");
    @MethodParams({String.class, String.class, String.class})
    public static RefStaticMethod<Void> setHttpProxySystemProperty;
}
