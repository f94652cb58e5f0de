package Reflection.com.android.internal.util;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefStaticMethod;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/** Mirror of {@code com.android.internal.util.XmlUtils}. */
public class XmlUtils {
    public static Class<?> Class = RefClass.load(XmlUtils.class, "com.android.internal.util.XmlUtils");
    @MethodParams({InputStream.class})
    public static RefStaticMethod<Object> readMapXml;
    @MethodParams({Map.class, OutputStream.class})
    public static RefStaticMethod<Void> writeMapXml;
}
