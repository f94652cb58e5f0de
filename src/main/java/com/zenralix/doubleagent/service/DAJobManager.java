/*
 * Keeps a persistent table that maps each (vuid, packageName, jobId) triple to a JobConfig holding
 * a realId, a service class name and extras. Callers register or drop triples through scheduleJob
 * and cancel, and these calls edit only the table. getAllPendingJobs and getPendingJob read the
 * system JobScheduler's pending jobs and rewrite each known realId back into the caller's own id
 * and component. All shared state lives in mJobIds, which is also the lock object. Every change is
 * written back to a Parcel-encoded config file, and the constructor reloads that file first so
 * realIds stay unique across restarts.
 */
package com.zenralix.doubleagent.service;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.Pair;

import com.zenralix.doubleagent.client.LocalPackageService;
import com.zenralix.doubleagent.config.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DAJobManager {

    private static final String JOB_CONFIG = "jobs.ini";
    private static final int JOB_CONFIG_VERSION = 1;

    private Context mContext;
    /**
     * Keys compare by all three fields, so the same jobId under another package or vuid is a
     * separate entry; synchronize on this map before touching it or mNextId.
     */
    private Map<JobId, JobConfig> mJobIds;
    /**
     * Source of new realIds; it only grows, so a cancelled realId is not handed out again in this
     * run, and after loading it sits above every stored realId.
     */
    private int mNextId;
    private JobScheduler mJobScheduler;

    public DAJobManager(Context context) {
        mContext = context;
        mNextId = 1;
        mJobIds = new HashMap<>();
        mJobScheduler = (JobScheduler) mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Must run after mNextId is set to 1, because loading raises it: stored realIds 3 and 7
        // leave it at 8.
        readJobConfiguration();
    }

    /**
     * Returns the realId to schedule under; it does not call the system scheduler itself.
     * Scheduling the same triple again keeps its realId and only replaces the class name and
     * extras.
     */
    public int scheduleJob(int vuid, String packageName, int jobId, String className, PersistableBundle extras) {

        synchronized (mJobIds) {
            JobId jobIdObj = new JobId(vuid, packageName, jobId);
            JobConfig config = mJobIds.get(jobIdObj);
            if (config == null) {
                config = new JobConfig(mNextId++, className, extras);
                mJobIds.put(jobIdObj, config);
            } else {
                config.className = className;
                config.extras = extras;
            }
            // The file is rewritten on every call, updates included, while the lock is still held.
            saveJobConfigurationLocked();
            return config.realId;
        }
    }

    /**
     * Returns the removed entry's realId, or -1 if the triple was unknown; the system job is not
     * cancelled here, unlike in cancelAll.
     */
    public int cancel(int vuid, String packageName, int jobId) {

        synchronized (mJobIds) {
            JobId jobIdObj = new JobId(vuid, packageName, jobId);
            JobConfig config = mJobIds.remove(jobIdObj);
            if (config != null) {
                saveJobConfigurationLocked();
                return config.realId;
            }
            return -1;
        }
    }

    /**
     * Removes every entry of one vuid and package and cancels each one's realId in the system
     * scheduler; the file is saved only if at least one entry matched.
     */
    public void cancelAll(int vuid, String packageName) {
        boolean changed = false;

        synchronized (mJobIds) {
            Iterator<Map.Entry<JobId, JobConfig>> it = mJobIds.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<JobId, JobConfig> entry = it.next();
                JobId jobIdObj = entry.getKey();
                if (jobIdObj.vuid == vuid && TextUtils.equals(packageName, jobIdObj.packageName)) {
                    it.remove();
                    changed |= true;
                    mJobScheduler.cancel(entry.getValue().realId);
                }
            }
            if (changed) {
                saveJobConfigurationLocked();
            }
        }
    }

    /**
     * Linear scan over all entries, returning null when no entry has this realId. It locks mJobIds
     * again, which is fine when callers already hold it because Java monitors are reentrant.
     */
    public Pair<JobId, JobConfig> getJobId(int realId) {
        synchronized (mJobIds) {
            for (Map.Entry<JobId, JobConfig> entry : mJobIds.entrySet()) {
                if (entry.getValue().realId == realId) {
                    return new Pair<>(entry.getKey(), entry.getValue());
                }
            }
            return null;
        }
    }

    public List<JobInfo> getAllPendingJobs(int vuid, String packageName) {
        List<JobInfo> jobs = mJobScheduler.getAllPendingJobs();
        if (jobs != null) {
            synchronized (mJobIds) {
                for (int i = 0; i < jobs.size(); ++i) {
                    JobInfo job = jobs.get(i);
                    // Jobs whose service class is the proxy class name are left out of the result.
                    if (job.getService().getClassName().equals(Configuration.JOB_PROXY_CLASSNAME)) {
                        // Decrementing i after removal makes the loop visit the element that
                        // shifted into slot i.
                        jobs.remove(i--);
                        continue;
                    }
                    Pair<JobId, JobConfig> result = getJobId(job.getId());
                    if (result == null) {
                        jobs.remove(i--);
                        // A pending job with no table entry is both hidden and cancelled in the
                        // system scheduler.
                        mJobScheduler.cancel(job.getId());
                        continue;
                    }
                    if (result.first.vuid != vuid
                            || !result.first.packageName.equals(packageName)) {
                        // Jobs owned by another vuid or package are hidden but stay scheduled.
                        jobs.remove(i--);
                        continue;
                    }
                    // Present the job with the caller's own id and service component
                    Reflection.android.app.job.JobInfo.jobId.set(job, result.first.jobId);
                    Reflection.android.app.job.JobInfo.service.set(job,
                            new ComponentName(result.first.packageName, result.second.className));
                }
            }
        }
        return jobs;
    }

    /**
     * Same filtering as getAllPendingJobs, but returns the first job matching all three fields, or
     * null. Unknown jobs met before the match are cancelled along the way.
     */
    public JobInfo getPendingJob(int vuid, String packageName, int jobId) {
        List<JobInfo> jobs = mJobScheduler.getAllPendingJobs();
        if (jobs != null) {
            synchronized (mJobIds) {
                for (int i = 0; i < jobs.size(); ++i) {
                    JobInfo job = jobs.get(i);
                    if (job.getService().getClassName().equals(Configuration.JOB_PROXY_CLASSNAME)) {
                        jobs.remove(i--);
                        continue;
                    }
                    Pair<JobId, JobConfig> result = getJobId(job.getId());
                    if (result == null) {
                        jobs.remove(i--);
                        mJobScheduler.cancel(job.getId());
                        continue;
                    }
                    if (result.first.vuid == vuid
                            && result.first.packageName.equals(packageName)
                            && result.first.jobId == jobId) {
                        Reflection.android.app.job.JobInfo.jobId.set(job, result.first.jobId);
                        Reflection.android.app.job.JobInfo.service.set(job,
                                new ComponentName(result.first.packageName, result.second.className));
                        return job;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Pass-throughs to the system scheduler with no table lookup or change; the caller must
     * already use realIds.
     */
    public int proxyEnqueue(JobInfo job, JobWorkItem work) {
        return mJobScheduler.enqueue(job, work);
    }

    public void proxySchedule(JobInfo job) {
        mJobScheduler.schedule(job);
    }

    public void proxyCancelJob(int jobId) {
        mJobScheduler.cancel(jobId);
    }

    /**
     * Cancels every job this app holds in the system scheduler, while mJobIds and the file keep
     * their entries.
     */
    public void proxyCancelJobs() {
        mJobScheduler.cancelAll();
    }

    /**
     * Loads the whole file into one buffer and decodes it as a Parcel. A short read returns with
     * the table empty. An exception after some entries were read keeps those entries and leaves
     * mNextId raised only for them.
     */
    private void readJobConfiguration() {
        File configPath = LocalPackageService.getConfigPath(JOB_CONFIG);
        if (configPath.exists()) {
            Parcel mParcel = Parcel.obtain();
            try {
                FileInputStream inputStream = new FileInputStream(configPath);
                // The buffer is sized from the file length cast to int.
                byte[] buffer = new byte[(int) configPath.length()];
                int len = inputStream.read(buffer);
                inputStream.close();
                if (len != buffer.length)
                    return;
                mParcel.unmarshall(buffer, 0, buffer.length);
                mParcel.setDataPosition(0);
                // File format version; entries are read regardless of its value
                mParcel.readInt();
                int configCount = mParcel.readInt();
                // Each entry is a JobId followed by its JobConfig, the same order
                // saveJobConfigurationLocked writes.
                for (int i = 0; i < configCount; ++i) {
                    JobId jobId = new JobId(mParcel);
                    JobConfig config = new JobConfig(mParcel);
                    mJobIds.put(jobId, config);
                    // Keeps new realIds above every loaded one.
                    mNextId = Math.max(mNextId, config.realId + 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mParcel.recycle();
            }
        }
    }

    /**
     * The caller must hold the mJobIds lock. Writes the version, the entry count, then each key
     * and value pair, replacing the whole file; write errors are only printed.
     */
    private void saveJobConfigurationLocked() {
        File configPath = LocalPackageService.getConfigPath(JOB_CONFIG);
        Parcel mParcel = Parcel.obtain();
        try {
            mParcel.writeInt(JOB_CONFIG_VERSION);
            mParcel.writeInt(mJobIds.size());
            for (Map.Entry<JobId, JobConfig> entry : mJobIds.entrySet()) {
                entry.getKey().writeToParcel(mParcel, 0);
                entry.getValue().writeToParcel(mParcel, 0);
            }
            FileOutputStream output = new FileOutputStream(configPath);
            output.write(mParcel.marshall());
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mParcel.recycle();
        }
    }

    /**
     * Map key. Its parcel layout is vuid, packageName, jobId, and the Parcel constructor must read
     * the fields in the order writeToParcel writes them.
     */
    public static class JobId implements Parcelable {
        public int vuid;
        public String packageName;
        public int jobId;

        public JobId(int vuid, String packageName, int jobId) {
            this.vuid = vuid;
            this.packageName = packageName;
            this.jobId = jobId;
        }

        public JobId(Parcel parcel) {
            this.vuid = parcel.readInt();
            this.packageName = parcel.readString();
            this.jobId = parcel.readInt();
        }

        public static final Parcelable.Creator<JobId> CREATOR = new Parcelable.Creator<JobId>() {
            public final JobId createFromParcel(Parcel in) {
                return new JobId(in);
            }

            public final JobId[] newArray(int size) {
                return new JobId[size];
            }
        };

        @Override
        public boolean equals(Object o) {
            if (o instanceof JobId) {
                JobId jobId = (JobId) o;
                return (jobId.vuid == this.vuid && jobId.jobId == this.jobId && TextUtils.equals(packageName, jobId.packageName));
            }
            return false;
        }

        /**
         * Matches equals: equal triples give equal sums, e.g. vuid 2 and jobId 5 contribute 7 plus
         * the package name's hash.
         */
        @Override
        public int hashCode() {
            return vuid + jobId + packageName.hashCode();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(vuid);
            dest.writeString(packageName);
            dest.writeInt(jobId);
        }
    }

    /**
     * Map value: realId is the id used with the system scheduler, and className is the service
     * component restored for the caller.
     */
    public static class JobConfig implements Parcelable {
        public int realId;
        public String className;
        public PersistableBundle extras;

        public JobConfig(int realId, String className, PersistableBundle extras) {
            this.realId = realId;
            this.className = className;
            this.extras = extras;
        }

        public JobConfig(Parcel parcel) {
            this.realId = parcel.readInt();
            this.className = parcel.readString();
            // A 1 or 0 flag precedes the bundle, so null extras are saved as 0 and read back as
            // null.
            if (parcel.readInt() != 0) {
                this.extras = parcel.readPersistableBundle();
            }
        }

        public static final Parcelable.Creator<JobConfig> CREATOR = new Parcelable.Creator<JobConfig>() {
            public final JobConfig createFromParcel(Parcel in) {
                return new JobConfig(in);
            }

            public final JobConfig[] newArray(int size) {
                return new JobConfig[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(realId);
            dest.writeString(className);
            // The flag written here must stay in step with the read in the Parcel constructor, or
            // every later entry in the file is misread.
            if (extras != null) {
                dest.writeInt(1);
                dest.writePersistableBundle(extras);
            } else {
                dest.writeInt(0);
            }
        }
    }
}
