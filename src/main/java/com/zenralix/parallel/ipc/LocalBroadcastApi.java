/*
 * Broadcast API shared by the server-side and client-side implementations, which
 * LocalBroadcastClient chooses between. LocalReceiverStub wraps an ordinary BroadcastReceiver in
 * an ILocalBroadcastReceiver binder. Its onReceive, called on a binder thread, posts the Intent to
 * a main-thread Handler, which calls the wrapped receiver with the DAApp instance as Context.
 */
package com.zenralix.parallel.ipc;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Pair;

import com.zenralix.parallel.DAApp;

import java.util.HashSet;

public interface LocalBroadcastApi {
	boolean sendBroadcast(Intent intent);

	Intent registerReceiver(BroadcastReceiver receiver, String action);

	void unregisterReceiver(BroadcastReceiver receiver);

	final class LocalReceiverStub extends ILocalBroadcastReceiver.Stub {
		public BroadcastReceiver receiver;
		/**
		 * Action strings for this receiver. The stub only stores them and does not check incoming
		 * Intents against them.
		 */
		public HashSet<String> filters;
		/**
		 * Created once and shared by every LocalReceiverStub.
		 */
		private static Handler mHandler;

		public LocalReceiverStub(BroadcastReceiver receiver, String filter) {
			this.receiver = receiver;
			filters = new HashSet<>(1);
			filters.add(filter);
		}

		public final void addFilter(String filter) {
			filters.add(filter);
		}

		@Override
		public final void onReceive(Intent intent) throws RemoteException {
			// Message code 1 carries the receiver and Intent as a Pair, which handleMessage
			// unpacks on the main thread.
			getHandler().obtainMessage(1, new Pair<>(receiver, intent)).sendToTarget();
		}

		// Delivers received broadcasts on the main thread
		private synchronized Handler getHandler() {
			if (mHandler == null) {
				mHandler = new Handler(Looper.getMainLooper()) {
					@Override
					public final void handleMessage(Message msg) {
						switch (msg.what) {
							case 1: {
								Pair<BroadcastReceiver, Intent> pair = (Pair<BroadcastReceiver, Intent>) msg
										.obj;
								pair.first.onReceive(DAApp.getInstance(), pair.second);
								break;
							}
						}
					}
				};
			}
			return mHandler;
		}
	}
}
