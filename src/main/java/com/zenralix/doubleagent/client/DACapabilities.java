/*
 * Carries a bit set of capability flags, a shared user name and a set of source directories, and
 * answers UID questions from them. It travels between processes as a Parcelable. While the
 * forge-UID bit is clear, every UID check resolves to the current process. Once it is set, only
 * the stored shared user name or a listed source directory counts as same-UID, and every other
 * name maps to REMOTE_UID.
 */
package com.zenralix.doubleagent.client;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashSet;
import java.util.Set;

public class DACapabilities implements Parcelable {
    public static final long CAP_FULL_REDIRECTION = 0x01;
    public static final long CAP_FORGE_UID = 0x02;
    public static final long CAP_RESTRICT_WAKELOCK = 0x04;
    public static final long CAP_PERSISTENT_PROCESS = 0x08;

    public static final long CAP_USE_SYSTEM_IDS = 0x10;

    public static final int REMOTE_UID = 90000;

    private long capabilities;
    private String sharedUserName;
    private Set<String> shareUids;

    /**
     * No flags are set, so forgeUid() is false and every UID query resolves to the caller's own
     * UID.
     */
    public static DACapabilities DEFAULT = new DACapabilities(0, null, null);

    public DACapabilities(long capabilities, String share, Set<String> shares) {
        this.capabilities = capabilities;
        this.sharedUserName = share;
        // A null set becomes an empty one, so shareUids is never null when contains or size is
        // called on it.
        if (shares == null) {
            this.shareUids = new HashSet<>();
        } else {
            this.shareUids = shares;
        }
    }

    protected DACapabilities(Parcel in) {
        capabilities = in.readLong();
        sharedUserName = in.readString();
        shareUids = new HashSet<>();
        int s = in.readInt();
        for (int i = 0; i < s; ++i) {
            shareUids.add(in.readString());
        }
    }

    public long getCapabilities() {
        return capabilities;
    }

    public boolean fullRedirection() {
        return (capabilities & CAP_FULL_REDIRECTION) != 0;
    }

    public boolean restrictWakeLock() {
        return (capabilities & CAP_RESTRICT_WAKELOCK) != 0;
    }

    public boolean persistentProcess() {
        return (capabilities & CAP_PERSISTENT_PROCESS) != 0;
    }

    public boolean forgeUid() {
        return (capabilities & CAP_FORGE_UID) != 0;
    }

    public boolean useSystemIds() {
        return (capabilities & CAP_USE_SYSTEM_IDS) != 0;
    }

    /**
     * Example: with flags 0x02 and shareUids {"/a"}, "/a" gives true and "/b" gives false. With
     * flags 0, any path, even null, gives true.
     */
    public boolean hasSameUid(String sourceDir) {
        return !forgeUid() || shareUids.contains(sourceDir);
    }

    /**
     * Only the first directory is checked. A null or empty array counts as same-UID only when UID
     * forging is off.
     */
    public boolean hasSameUid(String[] sourceDirs) {
        if (sourceDirs == null || sourceDirs.length == 0) {
            return !forgeUid();
        }

        return hasSameUid(sourceDirs[0]);
    }

    /**
     * Example: with forging on and a stored name "x", the name "x" gets myUid(), while "y" or null
     * gets REMOTE_UID.
     */
    public int getUidForSharedUserName(String sharedUserName) {
        if (!forgeUid()) {
            return android.os.Process.myUid();
        }
        if (sharedUserName != null && sharedUserName.equals(this.sharedUserName)) {
            return android.os.Process.myUid();
        }
        return REMOTE_UID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(capabilities);
        dest.writeString(sharedUserName);
        // The write order (long, string, count, then each string) must match the read order in the
        // Parcel constructor, or unparceling misreads the fields.
        int s = shareUids.size();
        dest.writeInt(s);
        if (s > 0) {
            for (String item : shareUids) {
                dest.writeString(item);
            }
        }
    }

    public static final Creator<DACapabilities> CREATOR = new Creator<DACapabilities>() {
        @Override
        public DACapabilities createFromParcel(Parcel in) {
            return new DACapabilities(in);
        }

        @Override
        public DACapabilities[] newArray(int size) {
            return new DACapabilities[size];
        }
    };
}
