package android.content.pm;

parcelable PermissionGroupInfo;
