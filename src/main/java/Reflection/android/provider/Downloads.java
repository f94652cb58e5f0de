package Reflection.android.provider;

import Reflection.RefClass;
import Reflection.RefStaticInt;
import Reflection.RefStaticObject;

import android.net.Uri;

/** Mirror of {@code android.provider.Downloads}. */
public class Downloads {
    public static Class<?> Class = RefClass.load(Downloads.class, "android.provider.Downloads");

    /** Mirror of {@code android.provider.Downloads.Impl}. */
    public static class Impl {
        public static Class<?> Class = RefClass.load(Impl.class, "android.provider.Downloads$Impl");
        public static RefStaticObject<String> COLUMN_ALLOWED_NETWORK_TYPES;
        public static RefStaticObject<String> COLUMN_ALLOW_ROAMING;
        public static RefStaticObject<String> COLUMN_DELETED;
        public static RefStaticObject<String> COLUMN_DESCRIPTION;
        public static RefStaticObject<String> COLUMN_DESTINATION;
        public static RefStaticObject<String> COLUMN_FILE_NAME_HINT;
        public static RefStaticObject<String> COLUMN_IS_PUBLIC_API;
        public static RefStaticObject<String> COLUMN_IS_VISIBLE_IN_DOWNLOADS_UI;
        public static RefStaticObject<String> COLUMN_MEDIA_SCANNED;
        public static RefStaticObject<String> COLUMN_MIME_TYPE;
        public static RefStaticObject<String> COLUMN_NOTIFICATION_PACKAGE;
        public static RefStaticObject<String> COLUMN_TITLE;
        public static RefStaticObject<String> COLUMN_URI;
        public static RefStaticObject<String> COLUMN_VISIBILITY;
        public static RefStaticObject<Uri> CONTENT_URI;
        public static RefStaticInt DESTINATION_CACHE_PARTITION_PURGEABLE;
        public static RefStaticInt DESTINATION_FILE_URI;

        /** Mirror of {@code android.provider.Downloads.Impl.RequestHeaders}. */
        public static class RequestHeaders {
            public static Class<?> Class = RefClass.load(RequestHeaders.class, "android.provider.Downloads$Impl$RequestHeaders");
            public static RefStaticObject<String> INSERT_KEY_PREFIX;
        }
    }
}
