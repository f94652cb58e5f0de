package Reflection.android.media;

import Reflection.RefClass;
import Reflection.RefObject;
import Reflection.RefStaticObject;

import android.os.IInterface;

/** Mirror of {@code android.media.MediaRouter}. */
public class MediaRouter {
    public static Class<?> Class = RefClass.load(MediaRouter.class, "android.media.MediaRouter");
    public static RefStaticObject<Object> sStatic;

    /** Mirror of {@code android.media.MediaRouter.Static}. */
    public static class StaticLollipop {
        public static Class<?> Class = RefClass.load(StaticLollipop.class, "android.media.MediaRouter$Static");
        public static RefObject<IInterface> mMediaRouterService;
    }
}
