/*
 * Forwards user-added and user-removed events from the manager to a remote IUserObserver, printing
 * and swallowing any RemoteException so a failed client call doesn't propagate into the manager.
 */
package com.zenralix.mdremote.service;

import android.os.RemoteException;

import com.zenralix.doubleagent.service.DAUserObserver;
import com.zenralix.mdremote.common.IUserObserver;

final class UserObserverAdapter implements DAUserObserver {
	private IUserObserver observer;
	UserObserverAdapter(IUserObserver userObserver) {
		observer = userObserver;
	}
	@Override
	public void onUserAdded(int userId) {
		try {
			observer.onUserAdded(userId);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUserRemoved(int userId) {
		try {
			observer.onUserRemoved(userId);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
