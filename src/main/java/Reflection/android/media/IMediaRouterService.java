package Reflection.android.media;

import Reflection.RefClass;

/** Mirror of {@code android.media.IMediaRouterService}. */
public class IMediaRouterService {
    public static Class<?> Class = RefClass.load(IMediaRouterService.class, "android.media.IMediaRouterService");
}
