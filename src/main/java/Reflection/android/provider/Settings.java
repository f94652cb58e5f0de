package Reflection.android.provider;

import Reflection.RefClass;
import Reflection.RefObject;
import Reflection.RefStaticObject;

/** Mirror of {@code android.provider.Settings}. */
public class Settings {
    public static Class<?> Class = RefClass.load(Settings.class, "android.provider.Settings");

    /**
     * Sets the content provider a settings cache holds: kept on the cache itself on older platforms,
     * in the cache's provider holder on newer ones.
     */
    public static void setNameValueCacheContentProvider(Object cache, Object provider) {
        if (NameValueCache.mContentProvider != null) {
            NameValueCache.mContentProvider.set(cache, provider);
        } else if (NameValueCache.mProviderHolder != null && ContentProviderHolder.mContentProvider != null) {
            ContentProviderHolder.mContentProvider.set(NameValueCache.mProviderHolder.get(cache), provider);
        }
    }

    /** Mirror of {@code android.provider.Settings.Global}. */
    public static class Global {
        public static Class<?> Class = RefClass.load(Global.class, "android.provider.Settings$Global");
        public static RefStaticObject<Object> sNameValueCache;
    }

    /** Mirror of {@code android.provider.Settings.Secure}. */
    public static class Secure {
        public static Class<?> Class = RefClass.load(Secure.class, "android.provider.Settings$Secure");
        public static RefStaticObject<Object> sNameValueCache;
    }

    /** Mirror of {@code android.provider.Settings.System}. */
    public static class System {
        public static Class<?> Class = RefClass.load(System.class, "android.provider.Settings$System");
        public static RefStaticObject<Object> sNameValueCache;
    }

    /** Mirror of {@code android.provider.Settings.NameValueCache}. */
    public static class NameValueCache {
        public static Class<?> Class = RefClass.load(NameValueCache.class, "android.provider.Settings$NameValueCache");
        public static RefObject<Object> mContentProvider;
        public static RefObject<Object> mProviderHolder;
    }

    /** Mirror of {@code android.provider.Settings.ContentProviderHolder}. */
    public static class ContentProviderHolder {
        public static Class<?> Class = RefClass.load(ContentProviderHolder.class, "android.provider.Settings$ContentProviderHolder");
        public static RefObject<Object> mContentProvider;
    }
}
