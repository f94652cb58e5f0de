/*
 * Runs scheduled jobs on behalf of other packages. The platform scheduler binds here and calls the
 * IJobService binder from onBind. startJob looks the platform job id up in DAActivityManager to
 * find the owning package, vuid, service class and inner job id, and then binds that service. A
 * JobServiceDelegate per running job is both the ServiceConnection and the IJobCallback handed to
 * the bound service, so each callback reaches the platform's real callback with the platform job
 * id. mConnectedServices maps platform ids to delegates and is locked on itself; a delegate leaves
 * the map when it unbinds.
 */
package com.zenralix.doubleagent.service.proxy;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Pair;

import com.zenralix.doubleagent.client.IBindServiceProxy;
import com.zenralix.doubleagent.config.IntentMaker;
import com.zenralix.doubleagent.service.DAActivityManager;
import com.zenralix.doubleagent.service.DAJobManager;

import java.util.HashMap;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class JobProxy extends Service {
    /**
     * Keyed by the platform's job id, not the inner id. Every access locks the map itself because
     * stub methods run on binder threads.
     */
    private Map<Integer, JobServiceDelegate> mConnectedServices;
    private JobScheduler mJobScheduler;
    private DAActivityManager mActivityManager;
    private IJobService mJobDispatcher = new IJobService.Stub() {
        @Override
        public void startJob(JobParameters params) {
            int jobId = params.getJobId();
            // The platform's callback binder is read from a hidden field of the parameters,
            // because it is needed both to discard the job and to forward the delegate's calls.
            IJobCallback callback = IJobCallback.Stub.asInterface(Reflection.android.app.job.JobParameters.callback.get(params));
            Pair<DAJobManager.JobId, DAJobManager.JobConfig> result = mActivityManager.getJobId(jobId);
            // No mapping exists for this platform id, so the job is reported finished without
            // reschedule and also cancelled in the scheduler so it stops firing.
            if (result == null) {
                discardJob(callback, jobId);
                mJobScheduler.cancel(jobId);
                return;
            }
            // The owner isn't running under its vuid, so this run is dropped. Unlike the unmapped
            // case, the scheduled job is not cancelled here.
            if (!mActivityManager.isPackageRunning(result.first.vuid, result.first.packageName)) {
                discardJob(callback, jobId);
                return;
            }
            synchronized (mConnectedServices) {
                JobServiceDelegate delegate = mConnectedServices.get(jobId);
                // Only one run per platform id at a time: a second startJob while a delegate is
                // still in the map is discarded at once.
                if (delegate == null) {
                    delegate = new JobServiceDelegate(jobId, callback, params);
                    // The same parameters object is rewritten in place before binding. The bound
                    // service sees the inner id and the delegate as its callback, while the
                    // delegate keeps the platform id for calls going back. For example, platform
                    // id 1001 mapped to inner id 7 makes the service see 7, and its jobFinished(7,
                    // ...) reaches the platform as jobFinished(1001, ...).
                    Reflection.android.app.job.JobParameters.jobId.set(params, result.first.jobId);
                    Reflection.android.app.job.JobParameters.callback.set(params, delegate.asBinder());
                    // The delegate is stored only after the bind is accepted. On failure the job
                    // is discarded and cancelled both in the scheduler and in the manager's record
                    // of the inner job.
                    if (bindJobService(result.first, result.second, delegate)) {
                        mConnectedServices.put(jobId, delegate);
                    } else {
                        discardJob(callback, jobId);
                        mJobScheduler.cancel(jobId);
                        mActivityManager.cancelJob(result.first.vuid, result.first.packageName, result.first.jobId);
                    }
                } else {
                    discardJob(callback, jobId);
                    return;
                }
            }
        }

        @Override
        public void stopJob(JobParameters params) {
            // A stop for a job with no delegate is ignored; otherwise the bound service is told to
            // stop and the delegate is unbound.
            int jobId = params.getJobId();
            JobServiceDelegate delegate;
            synchronized (mConnectedServices) {
                delegate = mConnectedServices.get(jobId);
            }
            if (delegate != null) {
                delegate.forceStopJob();
            }
        }

        /**
         * The calls that platforms from Android 14 on make to a running job go to the hosted
         * service with its own parameters; a job not running here is ignored.
         */
        @Override
        public void onNetworkChanged(JobParameters params) throws RemoteException {
            JobServiceDelegate delegate = runningDelegate(params);
            if (delegate != null) {
                delegate.mJobService.onNetworkChanged(delegate.mParameters);
            }
        }

        @Override
        public void getTransferredDownloadBytes(JobParameters params, JobWorkItem item) throws RemoteException {
            JobServiceDelegate delegate = runningDelegate(params);
            if (delegate != null) {
                delegate.mJobService.getTransferredDownloadBytes(delegate.mParameters, item);
            }
        }

        @Override
        public void getTransferredUploadBytes(JobParameters params, JobWorkItem item) throws RemoteException {
            JobServiceDelegate delegate = runningDelegate(params);
            if (delegate != null) {
                delegate.mJobService.getTransferredUploadBytes(delegate.mParameters, item);
            }
        }
    };

    /**
     * Returns the delegate only once its service is connected. Before onServiceConnected sets
     * mJobService, or after a disconnect clears it, this returns null and the call is dropped.
     */
    private JobServiceDelegate runningDelegate(JobParameters params) {
        synchronized (mConnectedServices) {
            JobServiceDelegate delegate = mConnectedServices.get(params.getJobId());
            return delegate != null && delegate.mJobService != null ? delegate : null;
        }
    }

    public JobProxy() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All three fields the binder uses are set here. The lifecycle runs onCreate before
        // onBind, so no binder call can see them unset.
        mActivityManager = DAActivityManager.getInstance(getApplicationContext());
        mJobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        mConnectedServices = new HashMap<>();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mJobDispatcher.asBinder();
    }

    private boolean bindJobService(DAJobManager.JobId jobId, DAJobManager.JobConfig config, JobServiceDelegate delegate) {
        // The package comes from the job id and the class from the stored config. The bind goes
        // through the manager under the job's vuid, and the boolean result says whether it was
        // accepted.
        Intent intent = new Intent().setComponent(new ComponentName(jobId.packageName, config.className));
        return mActivityManager.bindServiceAsUser(jobId.vuid, intent, delegate, Context.BIND_AUTO_CREATE);
    }

    /**
     * Removes the map entry by platform id and unbinds through the manager's context. Any
     * exception from unbindService, such as unbinding a connection twice, is only logged, so
     * repeated calls don't throw.
     */
    private void unbindJobService(JobServiceDelegate delegate) {
        synchronized (mConnectedServices) {
            mConnectedServices.remove(delegate.mRealJobId);
            try {
                mActivityManager.getContext().unbindService(delegate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tells the platform the job started and, straight after, finished without reschedule, so the
     * platform releases it at once; a remote failure is only logged.
     */
    private void discardJob(IJobCallback callback, int jodId) {
        try {
            callback.acknowledgeStartMessage(jodId, false);
            callback.jobFinished(jodId, false);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * One per running job. As a stub it is the callback the bound service calls, and it forwards
     * each call to mRealCallback with the jobId argument replaced by mRealJobId.
     */
    class JobServiceDelegate extends IJobCallback.Stub implements ServiceConnection {
        private IJobCallback mRealCallback;
        private JobParameters mParameters;
        private IJobService mJobService;
        private int mRealJobId;
        private boolean mCanceled;

        public JobServiceDelegate(int realJobId, IJobCallback callback, JobParameters params) {
            mRealJobId = realJobId;
            mRealCallback = callback;
            mParameters = params;
        }

        /**
         * Asks the connected service, if any, to stop with its rewritten parameters, then unbinds,
         * which also drops the map entry. It does not report the job finished.
         */
        public void forceStopJob() {
            if (!mCanceled) {
                mCanceled = true;
            }
            if (mJobService != null) {
                try {
                    mJobService.stopJob(mParameters);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            unbindJobService(this);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // For a package served through the proxy binder, the real IJobService is fetched from
            // it. If that call fails, service stays as the proxy binder itself.
            if (IntentMaker.isHostedPackage(name.getPackageName()) && service != null) {
                IBindServiceProxy proxy = IBindServiceProxy.Stub.asInterface(service);
                try {
                    service = proxy.getServiceInterface();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            mJobService = IJobService.Stub.asInterface(service);
            // A null binder gives no service, so the delegate unbinds and reports the job finished
            // without reschedule.
            if (mJobService == null) {
                forceStopJob();
                jobFinished();
                return;
            }
            // If startJob can't be delivered, the platform is told the job finished and the
            // connection is dropped.
            try {
                mJobService.startJob(mParameters);
            } catch (RemoteException e) {
                jobFinished();
                unbindJobService(this);
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared first so that forceStopJob doesn't call into the lost service. The job is
            // then reported finished without reschedule.
            mJobService = null;
            try {
                forceStopJob();
                jobFinished();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void acknowledgeStartMessage(int jobId, boolean ongoing) throws RemoteException {
            mRealCallback.acknowledgeStartMessage(mRealJobId, ongoing);
        }

        @Override
        public void acknowledgeStopMessage(int jobId, boolean reschedule) throws RemoteException {
            mRealCallback.acknowledgeStopMessage(mRealJobId, reschedule);
        }

        @Override
        public void jobFinished(int jobId, boolean reschedule) throws RemoteException {
            // The delegate is unbound even if the real callback throws, so a finished job never
            // leaves its map entry behind.
            try {
                mRealCallback.jobFinished(mRealJobId, reschedule);
            } finally {
                unbindJobService(this);
            }
        }

        @Override
        public JobWorkItem dequeueWork(int jobId) throws RemoteException {
            // A null from the real callback means no work is left, so the job is finished. A
            // failure also finishes the job and returns null to the service.
            JobWorkItem next = null;

            try {
                next = mRealCallback.dequeueWork(mRealJobId);
                if (next == null) {
                    jobFinished();
                }
            } catch (Exception e) {
                e.printStackTrace();
                jobFinished();
            }
            return next;
        }

        @Override
        public boolean completeWork(int jobId, int workId) throws RemoteException {
            return mRealCallback.completeWork(mRealJobId, workId);
        }

        @Override
        public void acknowledgeGetTransferredDownloadBytesMessage(int jobId, int workId, long transferredBytes) throws RemoteException {
            mRealCallback.acknowledgeGetTransferredDownloadBytesMessage(mRealJobId, workId, transferredBytes);
        }

        @Override
        public void acknowledgeGetTransferredUploadBytesMessage(int jobId, int workId, long transferredBytes) throws RemoteException {
            mRealCallback.acknowledgeGetTransferredUploadBytesMessage(mRealJobId, workId, transferredBytes);
        }

        @Override
        public void updateEstimatedNetworkBytes(int jobId, JobWorkItem item, long downloadBytes, long uploadBytes) throws RemoteException {
            mRealCallback.updateEstimatedNetworkBytes(mRealJobId, item, downloadBytes, uploadBytes);
        }

        @Override
        public void updateTransferredNetworkBytes(int jobId, JobWorkItem item, long downloadBytes, long uploadBytes) throws RemoteException {
            mRealCallback.updateTransferredNetworkBytes(mRealJobId, item, downloadBytes, uploadBytes);
        }

        @Override
        public void setNotification(int jobId, int notificationId, Notification notification, int jobEndNotificationPolicy) throws RemoteException {
            mRealCallback.setNotification(mRealJobId, notificationId, notification, jobEndNotificationPolicy);
        }

        /**
         * Finish used by the connection paths: it always reports without reschedule, logs a remote
         * failure and unbinds either way.
         */
        private void jobFinished() {
            try {
                mRealCallback.jobFinished(mRealJobId, false);
            } catch (RemoteException e) {
                e.printStackTrace();
            } finally {
                unbindJobService(this);
            }
        }
    }
}
