package Reflection.android.net;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefStaticMethod;

import android.net.Uri;

/** Mirror of {@code android.net.Proxy}. */
public class ProxyLP {
    public static Class<?> Class = RefClass.load(ProxyLP.class, "android.net.Proxy");
    @MethodParams({String.class, String.class, String.class, Uri.class})
    public static RefStaticMethod<Void> setHttpProxySystemProperty;
}
