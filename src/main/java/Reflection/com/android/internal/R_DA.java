package Reflection.com.android.internal;

import Reflection.RefClass;
import Reflection.RefStaticInt;
import Reflection.RefStaticObject;

/** Mirror of {@code com.android.internal.R}. */
public class R_DA {
    public static Class<?> Class = RefClass.load(R_DA.class, "com.android.internal.R");

    /** Mirror of {@code com.android.internal.R.styleable}. */
    public static class styleable {
        public static Class<?> Class = RefClass.load(styleable.class, "com.android.internal.R$styleable");
        public static RefStaticObject<int[]> AccountAuthenticator;
        public static RefStaticInt AccountAuthenticator_accountPreferences;
        public static RefStaticInt AccountAuthenticator_accountType;
        public static RefStaticInt AccountAuthenticator_customTokens;
        public static RefStaticInt AccountAuthenticator_icon;
        public static RefStaticInt AccountAuthenticator_label;
        public static RefStaticInt AccountAuthenticator_smallIcon;
        public static RefStaticObject<int[]> SyncAdapter;
        public static RefStaticInt SyncAdapter_accountType;
        public static RefStaticInt SyncAdapter_allowParallelSyncs;
        public static RefStaticInt SyncAdapter_contentAuthority;
        public static RefStaticInt SyncAdapter_isAlwaysSyncable;
        public static RefStaticInt SyncAdapter_settingsActivity;
        public static RefStaticInt SyncAdapter_supportsUploading;
        public static RefStaticInt SyncAdapter_userVisible;
        public static RefStaticObject<int[]> Window;
        public static RefStaticInt Window_windowFullscreen;
        public static RefStaticInt Window_windowIsFloating;
        public static RefStaticInt Window_windowIsTranslucent;
        public static RefStaticInt Window_windowShowWallpaper;
    }
}
