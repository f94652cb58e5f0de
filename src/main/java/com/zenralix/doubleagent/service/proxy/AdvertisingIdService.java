/*
 * Answers advertising-ID queries from a bound interface, giving each caller the values stored for
 * the virtual user that its process belongs to. onBind wraps the shared DAActivityManager in an
 * Impl. Each query maps the Binder calling pid to a process record, takes that record's vuid and
 * looks up the user's DAUser through the package manager. Requests to generate an ID or to change
 * the tracking flag are refused with a SecurityException.
 */
package com.zenralix.doubleagent.service.proxy;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.zenralix.doubleagent.service.DAActivityManager;
import com.zenralix.doubleagent.service.DAPackageManager;
import com.zenralix.doubleagent.service.DAUser;
import com.zenralix.parallel.AdvertisingIdService2;

public class AdvertisingIdService extends Service {
	static class Impl extends AdvertisingIdService2.Stub {

		private DAActivityManager activityManager;
		private DAPackageManager packageManager;

		public Impl(DAActivityManager activityManager) {
			this.activityManager = activityManager;
			this.packageManager = activityManager.getPackageManager();
		}

		@Override
		public String getAdvertisingId() {
			// A caller with no process record is treated as vuid 0. A null DAUser yields a null
			// ID.
			DAUser daUser = packageManager.getDAUser(getCallerVUid());
			return daUser != null ? daUser.adid : null;
		}

		@Override
		public boolean isAdTrackingLimited(boolean paramBoolean) {
			// paramBoolean is ignored. A missing DAUser reports tracking as not limited.
			DAUser daUser = packageManager.getDAUser(getCallerVUid());
			return daUser != null ? daUser.limitAdTracking : false;
		}

		//这两个接口不允许调用
		@Override
		public String generateAdvertisingId(String paramString) {
			throw new SecurityException("Permission Denied");
		}

		@Override
		public void setAdTrackingLimited(String packageName, boolean lat) {
			throw new SecurityException("Permission Denied");
		}

		private int getCallerVUid() {
			// Binder.getCallingPid only identifies the caller while an incoming transaction is
			// being handled, so this must run inside the interface methods.
			int callingPid = Binder.getCallingPid();
			DAActivityManager.DAProcessRecord pRecord = activityManager.findProcessRecordByPid(callingPid);
			return pRecord != null ? pRecord.vuid : 0;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new Impl(DAActivityManager.getInstance(this));
	}
}
