package Reflection.android.media;

import Reflection.RefClass;

/** Mirror of {@code android.media.IAudioService}. */
public class IAudioService {
    public static Class<?> Class = RefClass.load(IAudioService.class, "android.media.IAudioService");
}
