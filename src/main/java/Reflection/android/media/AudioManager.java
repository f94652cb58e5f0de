package Reflection.android.media;

import Reflection.RefClass;
import Reflection.RefStaticMethod;
import Reflection.RefStaticObject;

import android.os.IInterface;

/** Mirror of {@code android.media.AudioManager}. */
public class AudioManager {
    public static Class<?> Class = RefClass.load(AudioManager.class, "android.media.AudioManager");
    public static RefStaticMethod<IInterface> getService;
    public static RefStaticObject<IInterface> sService;
}
