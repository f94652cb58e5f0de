/*
 * Forwards content-provider calls to providers of cloned packages. getWrappedUri encodes a virtual
 * user id, the real authority and the original uri as path segments under the proxy authority, and
 * every ContentProvider method decodes that path back into a DecodedUri. Decoding first looks the
 * authority up among the user's plugin providers, then among host-installed providers that belong
 * to a plugin package of that user. The activity manager then supplies the provider's binder,
 * which is wrapped into a ContentProviderClient through reflected constructors and called with the
 * inner uri. A failed decode, a missing client or a RemoteException makes a call return null or 0
 * instead of throwing.
 */
package com.zenralix.doubleagent.service.proxy;

import Reflection.android.content.ContentProviderClientICS;
import Reflection.android.content.ContentProviderClientJB;
import Reflection.android.content.ContentProviderNative;

import android.annotation.TargetApi;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.IBinder;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.zenralix.doubleagent.config.Configuration;
import com.zenralix.doubleagent.service.DAActivityManager;
import com.zenralix.doubleagent.service.DAPackageManager;

import java.io.FileNotFoundException;
import java.util.List;

/**
 * 把provider信息编码到uri中 再使用provider的接口转到对应进程
 */
public class ContentProviderProxy extends ContentProvider {
	/**
	 * Holds the result of decoding: the virtual user id, the resolved provider, and the inner uri
	 * to pass on to that provider.
	 */
	static class DecodedUri {
		public int vuid;
		public ProviderInfo info;
		public Uri uri;

		public DecodedUri(int vuid, ProviderInfo info, Uri uri) {
			this.vuid = vuid;
			this.info = info;
			this.uri = uri;
		}
	}
	public static Uri getWrappedUri(int vuid, String authority, Uri uri) {
		Uri baseUri = Uri.parse(String.format("content://%1$s.provider_proxy/%2$d/%3$s", Configuration.PROVIDER_PROXY_AUTHORITY_PREFIX, vuid, authority));
		return Uri.withAppendedPath(baseUri, uri.toString());
	}

	/**
	 * Both managers are filled in by initManagerIfNeed and are refetched together if either is
	 * null.
	 */
	private DAActivityManager activityManager;
	private DAPackageManager packageManager;

	@Override
	public boolean onCreate() {
		return true;
	}

	private void initManagerIfNeed() {
		if (activityManager == null || packageManager == null) {
			activityManager = DAActivityManager.getInstance(getContext());
			packageManager = activityManager.getPackageManager();
		}
	}

	/**
	 * Returns null when there are fewer than three path segments, the first segment is not an
	 * integer, or no matching provider is found.
	 */
	private DecodedUri decodeWrappedUri(Uri uri) {
		initManagerIfNeed();
		// Empty segments are skipped, so for the example above the segments are "3",
		// "com.example.data", "content:", "com.example.data", "items", "7".
		List<String> pathSegments = uri.getPathSegments();
		if (pathSegments == null || pathSegments.size() < 3)
			return null;
		int vuid = 0;
		try {
			vuid = Integer.parseInt(pathSegments.get(0));
		} catch (Exception e) {
			return null;
		}
		ProviderInfo providerInfo = packageManager.resolvePluginContentProvider(vuid, null, pathSegments.get(1), 0);
		if (providerInfo == null) {
			// This fallback resolves against the host package manager. The result is kept only if
			// its package is a plugin package for this vuid.
			providerInfo = getContext().getPackageManager().resolveContentProvider(pathSegments.get(1), 0);
			if (providerInfo != null && !packageManager.isPluginPackage(vuid, providerInfo.packageName))
				providerInfo = null;
		}
		if (providerInfo == null)
			return null;
		try {
			String uriStr = uri.toString();
			int index = uri.toString().indexOf(pathSegments.get(1), 1) + 1;
			Uri subUri = Uri.parse(uriStr.substring(index + pathSegments.get(1).length()));
			return new DecodedUri(vuid, providerInfo, subUri);
		} catch (Exception e) {
		}
		return null;
	}

	private ContentProviderClient getContentProviderClient(DecodedUri decodedUri) {
		initManagerIfNeed();
		// The activity manager returns the provider's binder for this virtual user. A null binder
		// ends the call with no client.
		IBinder providerBinder = activityManager.getContentProvider(decodedUri.vuid, decodedUri.info);
		if (providerBinder == null)
			return null;

		// The raw binder is turned into an IContentProvider through reflection on
		// ContentProviderNative.asInterface.
		IInterface IContentProviderObj = ContentProviderNative.asInterface.invoke(providerBinder);
		if (IContentProviderObj == null)
			return null;

		// From SDK 16 the reflected constructor takes a third boolean, which is passed as true.
		// Older releases use the two-argument form.
		if (Build.VERSION.SDK_INT >= 16) {
			return ContentProviderClientJB.ctor.newInstance(getContext().getContentResolver(), IContentProviderObj, true);
		} else {
			return ContentProviderClientICS.ctor.newInstance(getContext().getContentResolver(), IContentProviderObj);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// An undecodable uri returns a null cursor. A RemoteException is printed and also leads to
		// null.
		DecodedUri decodedUri = decodeWrappedUri(uri);
		if (decodedUri == null)
			return null;
		Cursor cursor = null;
		ContentProviderClient client = getContentProviderClient(decodedUri);
		try {
			if (client != null)
				cursor = client.query(decodedUri.uri, projection, selection, selectionArgs, sortOrder);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		String ret = null;
		// getType, insert, delete, update, bulkInsert and the canonicalize pair all follow one
		// pattern: decode, get a client, forward with the inner uri, and return the default (null
		// or 0) on any of those failures.
		DecodedUri decodedUri = decodeWrappedUri(uri);
		if (decodedUri != null) {
			ContentProviderClient client = getContentProviderClient(decodedUri);
			try {
				if (client != null)
					ret = client.getType(decodedUri.uri);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri ret = null;
		DecodedUri decodedUri = decodeWrappedUri(uri);
		if (decodedUri != null) {
			ContentProviderClient client = getContentProviderClient(decodedUri);
			try {
				if (client != null)
					ret = client.insert(decodedUri.uri, values);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	@Override
	public int delete(Uri uri, String s, String[] selectionArgs) {
		// 0 rows is returned both when nothing was deleted and when forwarding failed. Callers
		// cannot tell the two apart.
		int ret = 0;
		DecodedUri decodedUri = decodeWrappedUri(uri);
		if (decodedUri != null) {
			ContentProviderClient client = getContentProviderClient(decodedUri);
			try {
				if (client != null)
					ret = client.delete(decodedUri.uri, s, selectionArgs);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	@Override
	public int update(Uri uri, ContentValues values, String s, String[] selectionArgs) {
		int ret = 0;
		DecodedUri decodedUri = decodeWrappedUri(uri);
		if (decodedUri != null) {
			ContentProviderClient client = getContentProviderClient(decodedUri);
			try {
				if (client != null)
					ret = client.update(decodedUri.uri, values, s, selectionArgs);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public Uri canonicalize(Uri uri) {
		Uri ret = null;
		DecodedUri decodedUri = decodeWrappedUri(uri);
		if (decodedUri != null) {
			ContentProviderClient client = getContentProviderClient(decodedUri);
			try {
				if (client != null)
					ret = client.canonicalize(decodedUri.uri);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public Uri uncanonicalize(Uri uri) {
		Uri ret = null;
		DecodedUri decodedUri = decodeWrappedUri(uri);
		if (decodedUri != null) {
			ContentProviderClient client = getContentProviderClient(decodedUri);
			try {
				if (client != null)
					ret = client.uncanonicalize(decodedUri.uri);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int ret = 0;
		DecodedUri decodedUri = decodeWrappedUri(uri);
		if (decodedUri != null) {
			ContentProviderClient client = getContentProviderClient(decodedUri);
			try {
				if (client != null)
					ret = client.bulkInsert(decodedUri.uri, values);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String s) throws FileNotFoundException {
		ParcelFileDescriptor ret = null;
		// A FileNotFoundException thrown by the target provider is not caught. It propagates to
		// the caller, while RemoteException still gives null.
		DecodedUri decodedUri = decodeWrappedUri(uri);
		if (decodedUri != null) {
			ContentProviderClient client = getContentProviderClient(decodedUri);
			try {
				if (client != null)
					ret = client.openFile(decodedUri.uri, s);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode, CancellationSignal signal) throws FileNotFoundException {
		ParcelFileDescriptor ret = null;
		DecodedUri decodedUri = decodeWrappedUri(uri);
		if (decodedUri != null) {
			ContentProviderClient client = getContentProviderClient(decodedUri);
			try {
				if (client != null)
					ret = client.openFile(decodedUri.uri, mode, signal);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		AssetFileDescriptor ret = null;
		DecodedUri decodedUri = decodeWrappedUri(uri);
		if (decodedUri != null) {
			ContentProviderClient client = getContentProviderClient(decodedUri);
			try {
				if (client != null)
					ret = client.openAssetFile(decodedUri.uri, mode);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode, CancellationSignal signal) throws FileNotFoundException {
		AssetFileDescriptor ret = null;
		DecodedUri decodedUri = decodeWrappedUri(uri);
		if (decodedUri != null) {
			ContentProviderClient client = getContentProviderClient(decodedUri);
			try {
				if (client != null)
					ret = client.openAssetFile(decodedUri.uri, mode, signal);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	@Override
	public String[] getStreamTypes(Uri uri, String mimeTypeFilter) {
		String[] ret = null;
		DecodedUri decodedUri = decodeWrappedUri(uri);
		if (decodedUri != null) {
			ContentProviderClient client = getContentProviderClient(decodedUri);
			try {
				if (client != null)
					ret = client.getStreamTypes(decodedUri.uri, mimeTypeFilter);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
		AssetFileDescriptor ret = null;
		DecodedUri decodedUri = decodeWrappedUri(uri);
		if (decodedUri != null) {
			ContentProviderClient client = getContentProviderClient(decodedUri);
			try {
				if (client != null)
					ret = client.openTypedAssetFileDescriptor(decodedUri.uri, mimeTypeFilter, opts);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts, CancellationSignal signal) throws FileNotFoundException {
		AssetFileDescriptor ret = null;
		DecodedUri decodedUri = decodeWrappedUri(uri);
		if (decodedUri != null) {
			ContentProviderClient client = getContentProviderClient(decodedUri);
			try {
				if (client != null)
					ret = client.openTypedAssetFileDescriptor(decodedUri.uri, mimeTypeFilter, opts, signal);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	@Override
	public <T> ParcelFileDescriptor openPipeHelper(Uri uri, String mimeType, Bundle opts, T args, PipeDataWriter<T> func) throws FileNotFoundException {
		// Unlike the other overrides, this delegates to ContentProvider with the wrapped uri and
		// does not decode it.
		return super.openPipeHelper(uri, mimeType, opts, args, func);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, CancellationSignal cancellationSignal) {
		// This is the cancellable variant of query. The signal is passed through to the target
		// provider.
		DecodedUri decodedUri = decodeWrappedUri(uri);
		if (decodedUri == null)
			return null;
		Cursor cursor = null;
		ContentProviderClient client = getContentProviderClient(decodedUri);
		try {
			if (client != null)
				cursor = client.query(decodedUri.uri, projection, selection, selectionArgs, sortOrder, cancellationSignal);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return cursor;
	}

}
