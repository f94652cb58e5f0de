package Reflection.android.media.session;

import Reflection.RefClass;

/** Mirror of {@code android.media.session.ISession}. */
public class ISession {
    public static Class<?> Class = RefClass.load(ISession.class, "android.media.session.ISession");
}
