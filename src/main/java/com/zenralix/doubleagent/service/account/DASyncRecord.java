/*
 * Stores per-uid sync state for one account and authority pair: a syncable value, an auto-sync
 * flag, the last sync time, periodic syncs keyed by their extras, and a list of pending manual
 * sync extras. Three nested Parcelables support it. SyncRecordKey gives the account/authority pair
 * value equality; SyncExtras compares bundles through syncExtrasEquals while ignoring sync-control
 * keys; PeriodicSyncConfig holds a frequency in seconds and the next due time in milliseconds.
 * writeToParcel and the Parcel constructor must keep the same field order, with nested objects
 * written inline through their own writeToParcel.
 */
package com.zenralix.doubleagent.service.account;

import android.accounts.Account;
import android.content.ContentResolver;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class DASyncRecord implements Parcelable{

    public static final String SYNC_EXTRAS_DISALLOW_METERED = "allow_metered";
    public static final String SYNC_EXTRAS_EXPECTED_UPLOAD = "expected_upload";
    public static final String SYNC_EXTRAS_EXPECTED_DOWNLOAD = "expected_download";
    public static final String SYNC_EXTRAS_PRIORITY = "sync_priority";

    public int uid;
    public int syncable;
    public boolean autoSync;

    public long lastSync;

    public SyncRecordKey key;

    /**
     * Keys compare with sync-control entries ignored, so two periodic syncs whose extras differ
     * only in such keys share one entry.
     */
    public Map<SyncExtras,PeriodicSyncConfig> periodSyncs = new HashMap<>();
    public List<SyncExtras> manualSyncs = new ArrayList<>();

    public DASyncRecord(int uid, Account account, String authority) {
        this.uid = uid;
        this.key = new SyncRecordKey(account,authority);
        // A new record starts with syncable at -1 and auto-sync off until callers set them.
        this.syncable = -1;
        this.autoSync = false;
    }

    protected DASyncRecord(Parcel in) {
        uid = in.readInt();
        // The key is read inline through its CREATOR, which matches key.writeToParcel writing it
        // without a class-name header.
        key = SyncRecordKey.CREATOR.createFromParcel(in);
        syncable = in.readInt();
        // autoSync travels as an int, 1 for true and 0 for false; any non-zero value reads back as
        // true.
        autoSync = in.readInt()!=0;
        lastSync = in.readLong();
        int periodSyncCount = in.readInt();
        for (int i=0;i<periodSyncCount;i++){
            SyncExtras extras = SyncExtras.CREATOR.createFromParcel(in);
            PeriodicSyncConfig config = PeriodicSyncConfig.CREATOR.createFromParcel(in);
            periodSyncs.put(extras,config);
        }

        int manualSyncCount = in.readInt();
        for(int i=0;i<manualSyncCount;i++){
            SyncExtras extras = SyncExtras.CREATOR.createFromParcel(in);
            manualSyncs.add(extras);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(uid);
        key.writeToParcel(dest,flags);
        dest.writeInt(syncable);
        dest.writeInt(autoSync?1:0);
        dest.writeLong(lastSync);

        dest.writeInt(periodSyncs.size());
        for (Map.Entry<SyncExtras,PeriodicSyncConfig> config : periodSyncs.entrySet()){
            config.getKey().writeToParcel(dest,flags);
            config.getValue().writeToParcel(dest,flags);
        }

        dest.writeInt(manualSyncs.size());
        for (SyncExtras extras : manualSyncs){
            extras.writeToParcel(dest,flags);
        }
    }

    public static final Creator<DASyncRecord> CREATOR = new Creator<DASyncRecord>() {
        @Override
        public DASyncRecord createFromParcel(Parcel in) {
            return new DASyncRecord(in);
        }

        @Override
        public DASyncRecord[] newArray(int size) {
            return new DASyncRecord[size];
        }
    };

    /**
     * Identical references, including two nulls, are equal. With includeSyncSettings, sizes must
     * match first. Then each key of the larger bundle, skipping sync-control keys when they are
     * excluded, must exist in the smaller one with an Objects.equals value. Example: {a=1,
     * expedited=true} against {a=1} with includeSyncSettings false skips expedited, matches a and
     * returns true; with true, the sizes 2 and 1 return false.
     */
    public static boolean syncExtrasEquals(Bundle b1, Bundle b2, boolean includeSyncSettings) {
        if (b1 == b2) {
            return true;
        }
        // Exit early if we can ...
        if (includeSyncSettings && b1.size() != b2.size()) {
            return false;
        }
        // For equal sizes both choices pick b2 as bigger and b1 as smaller.
        Bundle bigger = b1.size() > b2.size() ? b1 : b2;
        Bundle smaller = b1.size() > b2.size() ? b2 : b1;
        for (String key : bigger.keySet()) {
            if (!includeSyncSettings && isSyncSetting(key)) {
                continue;
            }

            if (!smaller.containsKey(key)) {
                return false;
            }
            if (!Objects.equals(bigger.get(key), smaller.get(key))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True for the ContentResolver sync-control keys plus this class's four extra constants; these
     * keys are ignored when extras are compared without sync settings.
     */
    private static boolean isSyncSetting(String key) {
        return key.equals(ContentResolver.SYNC_EXTRAS_EXPEDITED)
                || key.equals(ContentResolver.SYNC_EXTRAS_IGNORE_SETTINGS)
                || key.equals(ContentResolver.SYNC_EXTRAS_IGNORE_BACKOFF)
                || key.equals(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY)
                || key.equals(ContentResolver.SYNC_EXTRAS_MANUAL)
                || key.equals(ContentResolver.SYNC_EXTRAS_UPLOAD)
                || key.equals(ContentResolver.SYNC_EXTRAS_OVERRIDE_TOO_MANY_DELETIONS)
                || key.equals(ContentResolver.SYNC_EXTRAS_DISCARD_LOCAL_DELETIONS)
                || key.equals(SYNC_EXTRAS_EXPECTED_UPLOAD)
                || key.equals(SYNC_EXTRAS_EXPECTED_DOWNLOAD)
                || key.equals(SYNC_EXTRAS_PRIORITY)
                || key.equals(SYNC_EXTRAS_DISALLOW_METERED)
                || key.equals(ContentResolver.SYNC_EXTRAS_INITIALIZE);
    }

    /**
     * Identifies a record by account and authority; both must be non-null, since equals and
     * hashCode call methods on them directly.
     */
    public static class SyncRecordKey implements Parcelable{
        public Account account;
        public String authority;

        public SyncRecordKey(Account account, String authority) {
            this.account = account;
            this.authority = authority;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SyncRecordKey that = (SyncRecordKey) o;

            if (!account.equals(that.account)) return false;
            return authority.equals(that.authority);

        }

        @Override
        public int hashCode() {
            int result = account.hashCode();
            // Combines the two hashes in the usual 31-multiplier way, so keys that are equal
            // always hash equal.
            result = 31 * result + authority.hashCode();
            return result;
        }


        protected SyncRecordKey(Parcel in) {
            // writeParcelable stores the class name before the Account, so it is read back with
            // readParcelable and Account's class loader.
            account = in.readParcelable(Account.class.getClassLoader());
            authority = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(account,flags);
            dest.writeString(authority);
        }

        public static final Creator<SyncRecordKey> CREATOR = new Creator<SyncRecordKey>() {
            @Override
            public SyncRecordKey createFromParcel(Parcel in) {
                return new SyncRecordKey(in);
            }

            @Override
            public SyncRecordKey[] newArray(int size) {
                return new SyncRecordKey[size];
            }
        };
    }

    /**
     * Wraps a sync extras bundle so it can serve as a map key or list item with sync-control keys
     * ignored in equality.
     */
    public static class SyncExtras implements Parcelable{
        public Bundle extras;

        public SyncExtras(Bundle extras) {
            this.extras = extras;
        }

        protected SyncExtras(Parcel in) {
            extras = in.readBundle();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeBundle(extras);
        }

        public static final Creator<SyncExtras> CREATOR = new Creator<SyncExtras>() {
            @Override
            public SyncExtras createFromParcel(Parcel in) {
                return new SyncExtras(in);
            }

            @Override
            public SyncExtras[] newArray(int size) {
                return new SyncExtras[size];
            }
        };

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SyncExtras that = (SyncExtras) o;

            return syncExtrasEquals(extras,that.extras,false);
        }

        @Override
        public int hashCode() {
            // Every instance hashes to 31 because equals ignores some keys, which keeps equal
            // objects' hashes equal; the cost is that HashMap lookups become a linear scan calling
            // equals.
            return 31;
        }
    }

    /**
     * frequency is in seconds and next is an absolute time in milliseconds.
     */
    public static class PeriodicSyncConfig implements Parcelable{
        public long frequency;
        public long next;

        public PeriodicSyncConfig(long frequency) {
            this.frequency = frequency;
        }

        public void updateNextSync(){
            // The 1000l literal keeps the multiplication in long: frequency 3600 gives next = now
            // + 3,600,000 ms.
            next = frequency*1000l+System.currentTimeMillis();
        }

        /**
         * Fields are read in the order writeToParcel writes them, frequency first and then next.
         */
        protected PeriodicSyncConfig(Parcel in) {
            frequency = in.readLong();
            next = in.readLong();
        }

        public static final Creator<PeriodicSyncConfig> CREATOR = new Creator<PeriodicSyncConfig>() {
            @Override
            public PeriodicSyncConfig createFromParcel(Parcel in) {
                return new PeriodicSyncConfig(in);
            }

            @Override
            public PeriodicSyncConfig[] newArray(int size) {
                return new PeriodicSyncConfig[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(frequency);
            dest.writeLong(next);
        }
    }
}
