package Reflection.android.media.session;

import Reflection.RefClass;

/** Mirror of {@code android.media.session.ISessionController}. */
public class ISessionController {
    public static Class<?> Class = RefClass.load(ISessionController.class, "android.media.session.ISessionController");
}
