package android.content;

parcelable SyncInfo;
