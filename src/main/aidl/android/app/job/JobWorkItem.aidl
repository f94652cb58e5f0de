package android.app.job;

parcelable JobWorkItem;
