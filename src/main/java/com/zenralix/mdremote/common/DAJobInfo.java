package com.zenralix.mdremote.common;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.zenralix.doubleagent.service.DAJobManager;

/**
 * A scheduled job of a clone as it goes over the binder: who scheduled it (user, package, job id)
 * and how it runs (real job id, service class, extras).
 */
public class DAJobInfo implements Parcelable {

    public static final Creator<DAJobInfo> CREATOR = new Creator<DAJobInfo>() {
        @Override
        public DAJobInfo createFromParcel(Parcel in) {
            return new DAJobInfo(DAJobManager.JobId.CREATOR.createFromParcel(in),
                    DAJobManager.JobConfig.CREATOR.createFromParcel(in));
        }

        @Override
        public DAJobInfo[] newArray(int size) {
            return new DAJobInfo[size];
        }
    };

    public final DAJobManager.JobId id;
    public final DAJobManager.JobConfig config;

    private DAJobInfo(DAJobManager.JobId id, DAJobManager.JobConfig config) {
        this.id = id;
        this.config = config;
    }

    /**
     * Null in gives null out: a job the engine does not know has no record.
     */
    public static DAJobInfo wrap(Pair<DAJobManager.JobId, DAJobManager.JobConfig> job) {
        return job == null ? null : new DAJobInfo(job.first, job.second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        id.writeToParcel(dest, flags);
        config.writeToParcel(dest, flags);
    }
}
