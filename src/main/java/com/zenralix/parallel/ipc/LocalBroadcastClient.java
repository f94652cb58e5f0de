/*
 * Process-wide singleton that forwards each LocalBroadcastApi call to a delegate. The delegate is
 * chosen once, when the instance is built: LocalBroadcastServer in the process for which
 * DAApp.isMdServerProcess is true, and LocalBroadcastClient2 in any other process.
 */
package com.zenralix.parallel.ipc;

import android.content.BroadcastReceiver;
import android.content.Intent;

import com.zenralix.parallel.DAApp;

public final class LocalBroadcastClient implements LocalBroadcastApi {
	private static LocalBroadcastClient instance;
	private LocalBroadcastApi delegate;

	public static LocalBroadcastClient getInstance() {
		if (instance == null) {
			instance = new LocalBroadcastClient();
		}
		return instance;
	}

	private LocalBroadcastClient() {
		// The choice is fixed for the life of the instance.
		if (DAApp.isMdServerProcess()) {
			delegate = LocalBroadcastServer.getInstance();
		} else {
			delegate = LocalBroadcastClient2.getInstance();
		}
	}

	@Override
	public final boolean sendBroadcast(Intent intent) {
		return delegate.sendBroadcast(intent);
	}

	@Override
	public final Intent registerReceiver(BroadcastReceiver receiver, String filter) {
		return delegate.registerReceiver(receiver, filter);
	}

	@Override
	public final void unregisterReceiver(BroadcastReceiver receiver) {
		delegate.unregisterReceiver(receiver);
	}
}
