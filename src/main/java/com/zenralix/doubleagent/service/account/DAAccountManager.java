/*
 * Keeps accounts for virtual users, each keyed by a vuid, in an in-memory store persisted to
 * accounts.ini, and answers the account-manager binder interface against that store. Authenticator
 * descriptions come from host packages and plugin packages into two maps, and
 * getAuthenticatorConfiguration picks the one that applies to a given vuid. A request that needs
 * an authenticator creates a Session, which registers in mSessions, binds to the authenticator
 * service through the activity manager, calls run() once connected and sends the authenticator's
 * reply back to the caller's response. The package and user observer callbacks prune
 * authenticators and accounts whenever packages change. systemReady must run before use: it loads
 * authenticators before accounts, because loading accounts drops any whose type has no
 * authenticator.
 */
package com.zenralix.doubleagent.service.account;

import Reflection.com.android.internal.R_DA;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorDescription;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.IAccountManagerResponse;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.util.Xml;

import com.zenralix.doubleagent.client.IBindServiceProxy;
import com.zenralix.doubleagent.client.LocalPackageService;
import com.zenralix.doubleagent.config.Configuration;
import com.zenralix.doubleagent.config.IntentMaker;
import com.zenralix.doubleagent.service.DAActivityManager;
import com.zenralix.doubleagent.service.DANotificationManager;
import com.zenralix.doubleagent.service.DAPackage;
import com.zenralix.doubleagent.service.DAPackageManager;
import com.zenralix.doubleagent.service.DAPackageObserver;
import com.zenralix.doubleagent.service.DAUserObserver;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The binder stub receives account calls that are already tagged with a vuid; the two observer
 * interfaces let the package manager push package and user changes, which prune authenticators and
 * stored accounts.
 */
public class DAAccountManager extends IDAAccountManager.Stub implements
		DAPackageObserver, DAUserObserver {
	private static final String TAG = "LBE-Sec";
	private static final int SIGNIN_NOTIFICATION_ID = 0x100;
	private static final String KEY_NOTIFY_ON_FAILURE = "notifyOnAuthFailure";
	private static final String KEY_ANDROID_PACKAGE_NAME = "androidPackageName";
	/**
	 * 12 * 60 * 60 * 1000 = 43,200,000 ms; checkInGooglePlayLocked compares this against the time
	 * since mLastCheckIn whenever it is not forced.
	 */
	private static final long GOOGLE_CHECKIN_INTERVAL = 12 * 60 * 60 * 1000L;
	/**
	 * Written as the first int of the saved file; loadAccounts reads it and discards it without
	 * checking it.
	 */
	static final public int ACCOUNT_CONFIG_VERSION = 1;
	/**
	 * Resolved to a file through LocalPackageService.getConfigPath on every load and save.
	 */
	private static final String ACCOUNT_CONFIG = "accounts.ini";

	private Context mContext;
	private DAActivityManager mActivityManager;
	private DAPackageManager mPackageManager;
	private DANotificationManager mDANotificationManager;
    private AccountManager mAccountManager;
    private NotificationManager mNotificationManager;

	private AuthenticatorConfigModel mAuthenticators;
	/**
	 * Maps a vuid to that user's accounts. The removal paths delete a vuid's entry once its list
	 * is empty. Synchronizing on this object guards all account state, and every method whose name
	 * ends in Locked expects the caller to hold it.
	 */
	private SparseArray<List<DAAccount>> mAccounts;
	/**
	 * Open sessions, keyed by Session.toString(). An entry is present only while a session is
	 * open, and close() relies on removing it to run just once.
	 */
	private LinkedHashMap<String, Session> mSessions;
	/**
	 * Tokens from authenticators that declare customTokens. They live only in memory:
	 * saveAccountsLocked never writes them and loadAccounts clears them.
	 */
	private LinkedList<CustomAuthToken> mCachedAuthTokens;
	/**
	 * Wall-clock time in ms of the last check-in broadcast; it is saved as the final long of the
	 * accounts file.
	 */
	private long mLastCheckIn;

	/**
	 * Only builds empty state and registers interest in the accounts-changed broadcast; nothing is
	 * loaded until systemReady.
	 */
	public DAAccountManager(Context context, DAActivityManager activityManager,
			DAPackageManager packageManager) {
		mContext = context;
		mActivityManager = activityManager;
		mPackageManager = packageManager;
		mAccountManager = (AccountManager) context
				.getSystemService(Context.ACCOUNT_SERVICE);
		mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mDANotificationManager = mActivityManager.getNotificationManager();

		mAuthenticators = new AuthenticatorConfigModel();
		mAccounts = new SparseArray<List<DAAccount>>();
		mSessions = new LinkedHashMap<String, Session>();
		mCachedAuthTokens = new LinkedList<CustomAuthToken>();
		mLastCheckIn = 0;
		mPackageManager.addInterestedBroadcasts("android.accounts.LOGIN_ACCOUNTS_CHANGED");
	}

	/**
	 * Authenticators load first because loadAccounts keeps only accounts whose type resolves to a
	 * loaded authenticator; the observers are registered after loading, so their callbacks act on
	 * the loaded state.
	 */
	public void systemReady() {
		loadAuthenticators();
		loadAccounts();
		mPackageManager.registerPackageObserver(this);
		mPackageManager.registerUserObserver(this);
	}

	public void checkInGooglePlay(int vuid) {
		synchronized (mAccounts) {
			// Passing force true sends the check-in broadcast no matter how recently the last one
			// went out.
			checkInGooglePlayLocked(vuid, true);
		}
	}

	/*
	 * / Package observer
	 */
	@Override
	public void onUserAdded(int vuid) {

	}

	/**
	 * Drops every account of the removed user and always rewrites the file, even when the user had
	 * none.
	 */
	@Override
	public void onUserRemoved(int vuid) {
		synchronized (mAccounts) {
			mAccounts.remove(vuid);
			saveAccountsLocked();
		}
	}

	@Override
	public void onVirtualPackageAdded(int vuid, String packageName) {

	}

	@Override
	public void onVirtualPackageRemoved(int vuid, String packageName) {
		synchronized (mAccounts) {
			// isPlugin false means only a package that is not custom-installed for this vuid is
			// pruned; onlyForReplace false also removes accounts whose authenticator lives in the
			// removed package.
			if (removeAccountsByUidLocked(vuid, packageName, false, false)) {
				saveAccountsLocked();
			}
		}
	}

	@Override
	public void onSystemPackageAdded(String packageName) {
		loadSystemAuthenticators(packageName);
	}

	@Override
	public void onSystemPackageRemoved(String packageName) {
		// The package's authenticators are dropped first, so removeAccountsByUidLocked finds no
		// config for their account types and removes those accounts.
		removeAuthenticatorsForPackageInSystem(packageName);
		synchronized (mAccounts) {
			boolean changed = false;
			// Walks the keys backwards because removeAccountsByUidLocked can delete the current
			// vuid key from mAccounts once its list empties; a forward index would then skip the
			// next key.
			for (int i = mAccounts.size() - 1; i >= 0; --i) {
				changed |= removeAccountsByUidLocked(mAccounts.keyAt(i),
						packageName, false, false);
			}
			if (changed) {
				saveAccountsLocked();
			}
		}
	}

	@Override
	public void onSystemPackageReplaced(String packageName) {
		// Reloads the package's authenticators; onlyForReplace true below removes only accounts
		// whose type no longer has any authenticator after the reload.
		removeAuthenticatorsForPackageInSystem(packageName);
		loadSystemAuthenticators(packageName);
		synchronized (mAccounts) {
			boolean changed = false;
			for (int i = mAccounts.size() - 1; i >= 0; --i) {
				changed |= removeAccountsByUidLocked(mAccounts.keyAt(i),
						packageName, false, true);
			}
			if (changed) {
				saveAccountsLocked();
			}
		}
	}

	@Override
	public void onPluginPackageAdded(int vuid, String packageName, boolean updateAuthenticators) {
		// The caller decides whether the authenticator map must be refreshed for this plugin
		// package.
		if (updateAuthenticators) {
			loadPluginAuthenticators(packageName);
		}
	}

	@Override
	public void onPluginPackageRemoved(int vuid, String packageName,
			boolean updateAuthenticators) {
		if (updateAuthenticators) {
			// Removes plugin-side authenticators first, so accounts of types they served find no
			// config and are pruned below.
			removeAuthenticatorsForPackageInPlugin(packageName);
		}
		synchronized (mAccounts) {
			if (removeAccountsByUidLocked(vuid, packageName, true, false)) {
				saveAccountsLocked();
			}
		}
	}

	@Override
	public void onPluginPackageReplaced(String packageName) {
		// Same reload-then-prune order as onSystemPackageReplaced, but on the plugin map with
		// isPlugin true.
		removeAuthenticatorsForPackageInPlugin(packageName);
		loadPluginAuthenticators(packageName);
		synchronized (mAccounts) {
			boolean changed = false;
			for (int i = mAccounts.size() - 1; i >= 0; --i) {
				changed |= removeAccountsByUidLocked(mAccounts.keyAt(i),
						packageName, true, true);
			}
			if (changed) {
				saveAccountsLocked();
			}
		}
	}

	@Override
	public void onPluginAutoUpgradeSystemPackage(String packageName,
			boolean replaced) {
		// The plugin copy's authenticators always go. Accounts are pruned only when the package
		// was not replaced, and then against the system map with onlyForReplace true.
		removeAuthenticatorsForPackageInPlugin(packageName);
		if (!replaced) {
			synchronized (mAccounts) {
				boolean changed = false;
				for (int i = mAccounts.size() - 1; i >= 0; --i) {
					changed |= removeAccountsByUidLocked(mAccounts.keyAt(i),
							packageName, false, true);
				}
				if (changed) {
					saveAccountsLocked();
				}
			}
		}
	}

	/*
	 * / AccountManagerService Implementation
	 */
	@Override
	public void addAccount(int vuid, IAccountManagerResponse response,
			String accountType, String authTokenType, String[] requiredFeatures,
			boolean expectActivityLaunch, Bundle optionsIn) {

		if (response == null) {
			throw new IllegalArgumentException("response is null");
		}
		if (accountType == null) {
			throw new IllegalArgumentException("accountType is null");
		}

		// The caller's uid and pid are written into the caller's own bundle before it goes to the
		// authenticator; optionsIn must not be null here.
		optionsIn.putInt("callerUid", Binder.getCallingUid());
		optionsIn.putInt("callerPid", Binder.getCallingPid());

		AuthenticatorConfiguration config = getAuthenticatorConfiguration(vuid, accountType);

		// An account type with no authenticator for this vuid is reported through the response as
		// a bad argument instead of throwing.
		if (config == null) {
			try {
				response.onError(AccountManager.ERROR_CODE_BAD_ARGUMENTS,
						"account.type does not exist");
			} catch (RemoteException e) {
			}
			return;
		}
		
		// Arguments: the auth token is stripped from the result, there is no account name, no auth
		// details are added, and the last-authenticated time is updated. bind() starts the
		// connection, and run() executes once the service is connected.
		new Session(response, vuid, config, expectActivityLaunch, true,
				null, false, true) {
			@Override
			public void run() throws RemoteException {
				// run() can be reached after a disconnect has cleared mAuthenticator; in that case
				// nothing is sent and the disconnect path has already replied.
				if (mAuthenticator != null) {
					mAuthenticator.addAccount(this, mConfiguration.description.type,
							authTokenType, requiredFeatures, optionsIn);
				}
			}

			@Override
			protected String toDebugString(long now) {
				return super.toDebugString(now) + ", addAccount"
						+ ", accountType " + mConfiguration.description.type 
						+ ", requiredFeatures " 
						+ (requiredFeatures != null? TextUtils.join(",", requiredFeatures) : null);
			}
			
		}.bind();
	}

	@Override
	public boolean addAccountExplicitly(int vuid, Account account, String password,
			Bundle extras) {
		
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			StringBuilder sb = new StringBuilder();
			sb.append("addAccountExplicitly: ").append(account)
					.append(", caller's uid ").append(Binder.getCallingUid())
					.append(", pid ").append(Binder.getCallingPid());
		}
		if (account == null) {
			throw new IllegalArgumentException("account is null");
		}

		// Throws SecurityException unless the caller passes checkAuthenticateAccountsPermission
		// for this account's type.
		checkAuthenticateAccountsPermission(vuid, account);

		return addAccountInternal(vuid, account, password, extras,
				false);
	}

	@Override
	public void getAuthToken(final int vuid, final IAccountManagerResponse response,
			final Account account, final String authTokenType,
			final boolean notifyOnAuthFailure, final boolean expectActivityLaunch,
			final Bundle loginOptions) {
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			StringBuilder sb = new StringBuilder();
			sb.append("getAuthToken: ").append(account)
					.append(", response ").append(response)
					.append(", authTokenType ").append(authTokenType)
					.append(", notifyOnAuthFailure ").append(notifyOnAuthFailure)
					.append(", expectActivityLaunch ").append(expectActivityLaunch)
					.append(", caller's uid ").append(Binder.getCallingUid())
					.append(", pid ").append(Binder.getCallingPid());
		}
		// The try catches only RemoteException from replying to the caller; the
		// IllegalArgumentException for a null response propagates to the binder caller.
		try {
			if (response == null) {
				throw new IllegalArgumentException("response is null");
			}
			if (account == null) {
				response.onError(AccountManager.ERROR_CODE_BAD_ARGUMENTS,
						"account is null");
				return;
			}
			if (authTokenType == null) {
				response.onError(AccountManager.ERROR_CODE_BAD_ARGUMENTS,
						"authTokenType is null");
				return;
			}
			final AuthenticatorConfiguration config = getAuthenticatorConfiguration(
					vuid, account.type);
			if (config == null) {
				try {
					response.onError(AccountManager.ERROR_CODE_BAD_ARGUMENTS,
							"account.type does not exist");
				} catch (RemoteException e) {
				}
				return;
			}
			
			// customTokens decides which store answers: authenticators without custom tokens use
			// tokens saved on the account, those with custom tokens use the in-memory cache keyed
			// by caller package.
			final boolean customTokens = config.description.customTokens;
			final int callingUid = Binder.getCallingUid();
			// loginOptions must not be null. The caller package read here becomes part of the
			// custom-token cache key, so two packages asking for the same account and token type
			// get separate cache entries.
			final String callerPkg = loginOptions.getString(KEY_ANDROID_PACKAGE_NAME);
			loginOptions.putInt("callerUid", callingUid);
			loginOptions.putInt("callerPid", Binder.getCallingPid());
			if (notifyOnAuthFailure) {
				loginOptions.putBoolean(KEY_NOTIFY_ON_FAILURE, true);
			}
			if (!customTokens) {
				final String authToken;
				synchronized (mAccounts) {
					DAAccount daAccount = getAccountForCallerLocked(vuid,
							account.name, account.type);
					// A stored token answers immediately without binding; an unknown account or a
					// missing token falls through to the authenticator.
					authToken = daAccount != null? daAccount.authTokens
							.get(authTokenType) : null;
				}

				if (authToken != null) {
					Bundle result = new Bundle();
					result.putString(
							AccountManager.KEY_AUTHTOKEN, authToken);
					result.putString(AccountManager.KEY_ACCOUNT_NAME,
							account.name);
					result.putString(AccountManager.KEY_ACCOUNT_TYPE,
							account.type);
					onResult(response, result);
					return;
				}
			}
			
			if (customTokens) {
				// readCachedToken also prunes expired entries as it scans, so a stale token is
				// never returned.
				String authToken = readCachedToken(vuid, account, authTokenType, callerPkg);
				if (authToken != null) {
					Bundle result = new Bundle();
					result.putString(
							AccountManager.KEY_AUTHTOKEN, authToken);
					result.putString(AccountManager.KEY_ACCOUNT_NAME,
							account.name);
					result.putString(AccountManager.KEY_ACCOUNT_TYPE,
							account.type);
					onResult(response, result);
					return;
				}
			}

			// stripAuthTokenFromResult is false here, so the token the authenticator returns
			// reaches the caller.
			new Session(response, vuid, config, expectActivityLaunch, false,
					account.name, false) {
				@Override
				protected String toDebugString(long now) {
					if (loginOptions != null) {
						loginOptions.keySet();
					}
					return super.toDebugString(now) + ", getAuthToken"
							+ ", " + account
							+ ", authTokenType " + authTokenType
							+ ", loginOptions " + loginOptions
							+ ", notifyOnAuthFailure " + notifyOnAuthFailure;
				}

				@Override
				public void run() throws RemoteException {
					if (mAuthenticator != null) {
						mAuthenticator.getAuthToken(this, account,
								authTokenType, loginOptions);
					}
				}

				@Override
				public void onResult(Bundle result) {
					if (result != null) {
						String authToken = result
								.getString(AccountManager.KEY_AUTHTOKEN);
						if (authToken != null) {
							String name = result
									.getString(AccountManager.KEY_ACCOUNT_NAME);
							String type = result
									.getString(AccountManager.KEY_ACCOUNT_TYPE);
							// Any token result must name the account, because the token is stored
							// or cached under that name and type.
							if (TextUtils.isEmpty(type)
									|| TextUtils.isEmpty(name)) {
								onError(AccountManager.ERROR_CODE_INVALID_RESPONSE,
										"the type and name should not be empty");
								return;
							}
							
							// For stored tokens, an account the authenticator reports but this
							// store lacks is created under mUid, so later calls can find the
							// token.
							if (!customTokens) {
								synchronized (mAccounts) {
									DAAccount daAccount = getAccountForCallerLocked(
											vuid, name, type);
									if (daAccount == null) {
										List<DAAccount> accounts = mAccounts
												.get(vuid);
										if (accounts == null) {
											accounts = new ArrayList<DAAccount>();
											mAccounts.put(vuid, accounts);
										}
										daAccount = new DAAccount(mUid,
												new Account(name, type));
										accounts.add(daAccount);
									}
									daAccount.authTokens.put(authTokenType, authToken);
									saveAccountsLocked();
								}
							}
							
							// A missing expiry reads as 0, which is never later than now, so only
							// custom tokens with a future expiry are cached; for example, expiry =
							// now + 60000 caches the token for one minute.
							long expiry = result.getLong(AbstractAccountAuthenticator.KEY_CUSTOM_TOKEN_EXPIRY, 0);
							if (customTokens && expiry > System.currentTimeMillis()) {
								cancelNotification(mUid, account);
								writeCachedToken(vuid, account, authTokenType, callerPkg, authToken, expiry);
							}
						}

						Intent intent = result
								.getParcelable(AccountManager.KEY_INTENT);
						// An intent in the result means the authenticator needs user action; a
						// sign-in notification is posted only for stored-token authenticators and
						// only if the caller asked for it.
						if (intent != null && notifyOnAuthFailure) {
							if (!customTokens) 
								doNotification(
										mUid,
										account,
										result.getString(AccountManager.KEY_AUTH_FAILED_MESSAGE),
										intent, config.serviceInfo.packageName);
						}
					}
					// Session.onResult does the final delivery, closing the session or keeping it
					// open when an activity launch is expected.
					super.onResult(result);
				}
			}.bind();
		} catch (RemoteException e) {
			StringBuilder sb = new StringBuilder();
			sb.append("Failed to report error back to the client.").append(e);
		}
	}

	@Override
	public boolean isManagedAccount(int vuid, String accountType) {
		// A type counts as managed only when getAuthenticatorConfiguration finds an authenticator
		// that applies to this vuid.
		AuthenticatorConfiguration config = getAuthenticatorConfiguration(vuid,
				accountType);
		return config != null;
	}

	@Override
	public String getPassword(int vuid, Account account) {
		String result = null;
		synchronized (mAccounts) {
			// Reads only the virtual store; a host account is never found here, so null is
			// returned.
			DAAccount daAccount = getAccountForCallerLocked(vuid, account);
			if (daAccount != null) {
				result = daAccount.password;
			}
		}
		return result;
	}

	@Override
	public String getUserData(int vuid, Account account, String key) {
		String result = null;
		synchronized (mAccounts) {
			DAAccount daAccount = getAccountForCallerLocked(vuid, account);
			if (daAccount != null) {
				result = daAccount.extras.get(key);
			}
		}
		return result;
	}

	@Override
	public void setPassword(int vuid, Account account, String password) {
		final int callingUid = Binder.getCallingUid();
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			StringBuilder sb = new StringBuilder();
			sb.append("setAuthToken: ").append(account)
					.append(", caller's uid ").append(callingUid)
					.append(", pid ").append(Binder.getCallingPid());
		}
		if (account == null) {
			throw new IllegalArgumentException("account is null");
		}
		// setPasswordInternal also clears the account's stored tokens and its cached custom
		// tokens.
		setPasswordInternal(vuid, account, password);
	}

	@Override
	public void clearPassword(int vuid, Account account) {
		final int callingUid = Binder.getCallingUid();
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			StringBuilder sb = new StringBuilder();
			sb.append("clearPassword: ").append(account)
					.append(", caller's uid ").append(callingUid)
					.append(", pid ").append(Binder.getCallingPid());
		}
		if (account == null) {
			throw new IllegalArgumentException("account is null");
		}
		// Clearing means storing a null password, which takes the same path as setPassword and
		// also drops every token.
		setPasswordInternal(vuid, account, null);
	}

	@Override
	public void confirmCredentialsAsUser(int vuid, IAccountManagerResponse response,
			final Account account, final Bundle options,
			boolean expectActivityLaunch) {
		final int callingUid = Binder.getCallingUid();
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			StringBuilder sb = new StringBuilder();
			sb.append("confirmCredentials: ")
					.append(account).append(", response ")
					.append(response).append(", expectActivityLaunch ")
					.append(expectActivityLaunch).append(", caller's uid ")
					.append(callingUid).append(", pid ")
					.append(Binder.getCallingPid());
		}
		if (response == null) {
			throw new IllegalArgumentException("response is null");
		}
		if (account == null) {
			throw new IllegalArgumentException("account is null");
		}
		AuthenticatorConfiguration config = getAuthenticatorConfiguration(vuid, account.type);
		if (config == null) {
			try {
				response.onError(AccountManager.ERROR_CODE_BAD_ARGUMENTS,
						"account.type does not exist");
			} catch (RemoteException e) {
			}
			return;
		}
		// confirmCredentials both adds the last-authenticated time to the result
		// (authDetailsRequired) and updates it on success.
		new Session(response, vuid, config, expectActivityLaunch, true,
				account.name, true, true) {
			@Override
			public void run() throws RemoteException {
				if (mAuthenticator != null) {
					mAuthenticator.confirmCredentials(this, account, options);
				}
			}

			@Override
			protected String toDebugString(long now) {
				return super.toDebugString(now) + ", confirmCredentials"
						+ ", " + account;
			}
		}.bind();
	}

	@Override
	public void editProperties(int vuid, IAccountManagerResponse response,
			final String accountType, boolean expectActivityLaunch) {
		final int callingUid = Binder.getCallingUid();
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			StringBuilder sb = new StringBuilder();
			sb.append("editProperties: accountType ").append(accountType)
					.append(", response ").append(response)
					.append(", expectActivityLaunch ").append(expectActivityLaunch)
					.append(", caller's uid ").append(callingUid)
					.append(", pid ").append(Binder.getCallingPid());
		}
		if (response == null) {
			throw new IllegalArgumentException("response is null");
		}
		if (accountType == null) {
			throw new IllegalArgumentException("accountType is null");
		}
		AuthenticatorConfiguration config = getAuthenticatorConfiguration(vuid, accountType);
		if (config == null) {
			try {
				response.onError(AccountManager.ERROR_CODE_BAD_ARGUMENTS,
						"account.type does not exist");
			} catch (RemoteException e) {
			}
			return;
		}
		// editProperties neither adds auth details nor updates the last-authenticated time.
		new Session(response, vuid, config, expectActivityLaunch, true,
				null, false) {
			@Override
			public void run() throws RemoteException {
				if (mAuthenticator != null) {
					mAuthenticator.editProperties(this, mConfiguration.description.type);
				}
			}

			@Override
			protected String toDebugString(long now) {
				return super.toDebugString(now) + ", editProperties"
						+ ", accountType " + accountType;
			}
		}.bind();
	}

	@Override
	public AccountWrapper[] getAccountsDetail(int vuid, String type) {
		// Both public lists come from the same merge; returnDetail picks AccountWrapper entries,
		// which mark host accounts with isSystem.
		List<?> result = getAccounts(vuid, type, true);
		return result.toArray(new AccountWrapper[result.size()]);
	}

	@Override
	public Account[] getAccounts(int vuid, String type) {
		List<?> result = getAccounts(vuid, type, false);
		return result.toArray(new Account[result.size()]);
	}

	/**
	 * Host accounts are included only when their type is not managed for this vuid, so a managed
	 * type is answered by the virtual store alone. For example, if type t is managed, host
	 * accounts of type t are hidden and only the virtual ones appear.
	 */
	private List<Object> getAccounts(int vuid, String type, boolean returnDetail) {
		List<Object> result = new ArrayList<Object>();
		
		// load system users
		Account[] accounts = TextUtils.isEmpty(type) ? mAccountManager.getAccounts() : mAccountManager.getAccountsByType(type);
		if (accounts != null) {
			for (Account account : accounts) {
				// The type check is repeated because getAccounts() returns every type when no
				// filter is given.
				if (TextUtils.isEmpty(type) || TextUtils.equals(type, account.type)) {
					if (!isManagedAccount(vuid, account.type)) {
						if (returnDetail) {
							AccountWrapper ad = new AccountWrapper(account.name, account.type);
							ad.isSystem = true;
							result.add(ad);
						} else {
							result.add(account);
						}
					}
				}
			}
		}
		// load plugin app users
		synchronized (mAccounts) {
			List<DAAccount> daAccounts = mAccounts.get(vuid);
			if (daAccounts != null) {
				for (DAAccount daAccount : daAccounts) {
					if (TextUtils.isEmpty(type) || TextUtils.equals(type, daAccount.type)) {
						if (returnDetail) {
							result.add(new AccountWrapper(daAccount.name, daAccount.type));
						} else {
							result.add(new Account(daAccount.name, daAccount.type));
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Asks the authenticator about one account at a time: each hasFeatures reply arrives in
	 * onResult, which records a match, advances mCurrentAccount and calls checkAccount again,
	 * until sendResult runs. With 3 accounts that means 3 calls followed by one reply.
	 */
	class GetAccountsByTypeAndFeatureSession extends Session {
		private volatile Account[] mAccountsOfType = null;
		private volatile ArrayList<Account> mAccountsWithFeatures = null;
		private volatile int mCurrentAccount = 0;
		private final int mCallingUid;
		private final String[] mFeatures;

		public GetAccountsByTypeAndFeatureSession(
				IAccountManagerResponse response, int vuid,
				AuthenticatorConfiguration config, String[] features,
				int callingUid) {
			super(response, vuid, config, false /* expectLaunch */,
					true /* stripAuthTokenFromResult */, null /* accountName */, false);
			mCallingUid = callingUid;
			mFeatures = features;
		}

		@Override
		public void run() throws RemoteException {
			// This session exists only for a managed type, so getAccounts excludes host accounts
			// here and yields the vuid's virtual accounts of this type.
			mAccountsOfType = getAccounts(mUid, mConfiguration.description.type);
			mAccountsWithFeatures = new ArrayList<Account>(
					mAccountsOfType.length);
			mCurrentAccount = 0;

			checkAccount();
		}

		public void checkAccount() {
			if (mCurrentAccount >= mAccountsOfType.length) {
				sendResult();
				return;
			}

			final IAccountAuthenticator accountAuthenticator = mAuthenticator;
			// With the authenticator gone the loop stops without replying; onServiceDisconnected
			// has already sent the error.
			if (accountAuthenticator == null) {
				if (Log.isLoggable(TAG, Log.VERBOSE)) {
					StringBuilder sb = new StringBuilder();
					sb.append("checkAccount: aborting session since we are no longer connected to the authenticator, ")
							.append(toDebugString());
				}
				return;
			}

			try {
				accountAuthenticator.hasFeatures(this,
						mAccountsOfType[mCurrentAccount], mFeatures);
			} catch (RemoteException e) {
				onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION,
						"remote exception");
			}
		}

		@Override
		public void onResult(Bundle result) {
			// Replaces Session.onResult, so no strip or close happens per account; a null bundle
			// ends the whole session through onError.
			mNumResults++;
			if (result == null) {
				onError(AccountManager.ERROR_CODE_INVALID_RESPONSE,
						"null bundle");
				return;
			}
			if (result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT, false)) {
				mAccountsWithFeatures.add(mAccountsOfType[mCurrentAccount]);
			}
			mCurrentAccount++;
			checkAccount();
		}

		public void sendResult() {
			// The session is closed before the reply, so a late callback finds no response and
			// sends nothing.
			IAccountManagerResponse response = getResponseAndClose();
			if (response != null) {
				try {
					Account[] accounts = new Account[mAccountsWithFeatures
							.size()];
					for (int i = 0; i < accounts.length; i++) {
						accounts[i] = mAccountsWithFeatures.get(i);
					}
					if (Log.isLoggable(TAG, Log.VERBOSE)) {
						StringBuilder sb = new StringBuilder();
						sb.append(getClass().getSimpleName())
								.append(" calling onResult() on response ").append(response);
					}
					Bundle result = new Bundle();
					result.putParcelableArray(AccountManager.KEY_ACCOUNTS,
							accounts);
					response.onResult(result);
				} catch (RemoteException e) {
					// if the caller is dead then there is no one to care about
					// remote exceptions
				}
			}
		}

		@Override
		protected String toDebugString(long now) {
			String requiredFeaturesStr = (mFeatures != null) ? TextUtils.join(
					",", mFeatures) : null;
			return super.toDebugString(now)
					+ ", getAccountsByTypeAndFeatures" + ", " + requiredFeaturesStr;
		}
	}

	@Override
	public void getAccountsByFeatures(int vuid, IAccountManagerResponse response,
			String accountType, String[] features) {
		final int callingUid = Binder.getCallingUid();
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			StringBuilder sb = new StringBuilder();
			sb.append("getAccounts: accountType ").append(accountType)
					.append(", response ").append(response)
					.append(", features ").append(stringArrayToString(features))
					.append(", caller's uid ").append(callingUid)
					.append(", pid ").append(Binder.getCallingPid());
		}
		if (response == null) {
			throw new IllegalArgumentException("response is null");
		}
		if (accountType == null) {
			throw new IllegalArgumentException("accountType is null");
		}
		AuthenticatorConfiguration config = getAuthenticatorConfiguration(vuid, accountType);
		// An unmanaged type yields an empty account array instead of an error.
		if (config == null) {
			Bundle result = new Bundle();
			result.putParcelableArray(AccountManager.KEY_ACCOUNTS, new Account[0]);
			try {
				response.onResult(result);
			} catch (RemoteException e) {
				// if the caller is dead then there is no one to care about remote
				// exceptions
			}
			return;
		}
		// With no features to test, every account of the type qualifies and no authenticator is
		// bound.
		if (features == null || features.length == 0) {
			Bundle result = new Bundle();
			result.putParcelableArray(AccountManager.KEY_ACCOUNTS,
					getAccounts(vuid, accountType));
			onResult(response, result);
			return;
		}
		new GetAccountsByTypeAndFeatureSession(response, vuid, config, features,
				callingUid).bind();
	}

	/**
	 * Asks about a single account; only the boolean result is copied into a fresh bundle for the
	 * caller.
	 */
	class TestFeaturesSession extends Session {
		private final String[] mFeatures;
		private final Account mAccount;

		public TestFeaturesSession(IAccountManagerResponse response, int vuid,
				Account account, AuthenticatorConfiguration config, String[] features) {
			super(response, vuid, config, false /* expectActivityLaunch */,
					true /* stripAuthTokenFromResult */, account.name, false);
			mFeatures = features;
			mAccount = account;
		}

		@Override
		public void run() throws RemoteException {
			try {
				if (mAuthenticator != null) {
					mAuthenticator.hasFeatures(this, mAccount, mFeatures);
				}
			} catch (RemoteException e) {
				onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION,
						"remote exception");
			}
		}

		@Override
		public void onResult(Bundle result) {
			// Closes first, so the session replies at most once whichever branch follows.
			IAccountManagerResponse response = getResponseAndClose();
			try {
				if (response != null) {
					if (result == null) {
						response.onError(AccountManager.ERROR_CODE_INVALID_RESPONSE,
								"null bundle");
						return;
					}
					if (Log.isLoggable(TAG, Log.VERBOSE)) {
						StringBuilder sb = new StringBuilder();
						sb.append(getClass().getSimpleName())
								.append(" calling onResult() on response ").append(response);
					}
					Bundle result2 = new Bundle();
					result2.putBoolean(AccountManager.KEY_BOOLEAN_RESULT,
							result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT,
									false));
					response.onResult(result2);
				}
			} catch (RemoteException e) {
				// if the caller is dead then there is no one to care about remote exceptions
			}
		}

		@Override
		protected String toDebugString(long now) {
			String requiredFeaturesStr = (mFeatures != null) ? TextUtils.join(
					",", mFeatures) : null;
			return super.toDebugString(now) + ", hasFeatures"
					+ ", " + mAccount + ", " + requiredFeaturesStr;
		}
	}

	@Override
	public void hasFeatures(int vuid, IAccountManagerResponse response,
			Account account, String[] features) {
		final int callingUid = Binder.getCallingUid();
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			StringBuilder sb = new StringBuilder();
			sb.append("hasFeatures: ").append(account)
					.append(", response ").append(response)
					.append(", features ").append(stringArrayToString(features))
					.append(", caller's uid ").append(callingUid)
					.append(", pid ").append(Binder.getCallingPid());
		}
		if (response == null) {
			throw new IllegalArgumentException("response is null");
		}
		if (account == null) {
			throw new IllegalArgumentException("account is null");
		}
		if (features == null) {
			throw new IllegalArgumentException("features is null");
		}

		AuthenticatorConfiguration config = getAuthenticatorConfiguration(vuid, account.type);
		if (config == null) {
			try {
				response.onError(AccountManager.ERROR_CODE_BAD_ARGUMENTS,
						"account.type does not exist");
			} catch (RemoteException e) {
			}
			return;
		}
		new TestFeaturesSession(response, vuid, account, config, features).bind();
	}

	/**
	 * Asks the authenticator whether removal is allowed and removes the account locally only on a
	 * plain yes.
	 */
	class RemoveAccountSession extends Session {
		final Account mAccount;

		public RemoveAccountSession(IAccountManagerResponse response, int vuid,
				Account account, AuthenticatorConfiguration config,
				boolean expectActivityLaunch) {
			super(response, vuid, config, expectActivityLaunch,
					true /* stripAuthTokenFromResult */, account.name, false);
			mAccount = account;
		}

		@Override
		protected String toDebugString(long now) {
			return super.toDebugString(now) + ", removeAccount"
					+ ", account " + mAccount;
		}

		@Override
		public void run() throws RemoteException {
			if (mAuthenticator != null) {
				mAuthenticator.getAccountRemovalAllowed(this,
						mAccount);
			}
		}

		@Override
		public void onResult(Bundle result) {
			// A boolean answer without an intent is final. If an intent is present, the result
			// goes to super.onResult unchanged so the caller can launch it.
			if (result != null && result.containsKey(AccountManager.KEY_BOOLEAN_RESULT)
					&& !result.containsKey(AccountManager.KEY_INTENT)) {
				final boolean removalAllowed = result
						.getBoolean(AccountManager.KEY_BOOLEAN_RESULT);
				if (removalAllowed) {
					removeAccountInternal(mUid, mAccount);
				}
				IAccountManagerResponse response = getResponseAndClose();
				if (response != null) {
					if (Log.isLoggable(TAG, Log.VERBOSE)) {
						StringBuilder sb = new StringBuilder();
						sb.append(getClass().getSimpleName())
								.append(" calling onResult() on response ").append(response);
					}
					Bundle result2 = new Bundle();
					result2.putBoolean(AccountManager.KEY_BOOLEAN_RESULT,
							removalAllowed);
					try {
						response.onResult(result2);
					} catch (RemoteException e) {
						// ignore
					}
				}
			}
			// When this branch already replied, mResponse is null and super.onResult sends nothing
			// more; otherwise it forwards the intent or error result.
			super.onResult(result);
		}
	}

	@Override
	public void removeAccountAsUser(int vuid, final IAccountManagerResponse response,
			final Account account, boolean expectActivityLaunch) {
		final int callingUid = Binder.getCallingUid();
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			StringBuilder sb = new StringBuilder();
			sb.append("removeAccount: ")
					.append(account).append(", response ")
					.append(response).append(", caller's uid ")
					.append(callingUid).append(", pid ")
					.append(Binder.getCallingPid()).append(", for user id ")
					.append(vuid);
		}
		if (response == null) {
			throw new IllegalArgumentException("response is null");
		}
		if (account == null) {
			throw new IllegalArgumentException("account is null");
		}
		
		AuthenticatorConfiguration config = getAuthenticatorConfiguration(vuid, account.type);
		if (config == null) {
			try {
				response.onError(AccountManager.ERROR_CODE_BAD_ARGUMENTS,
						"account.type does not exist");
			} catch (RemoteException e) {
			}
			return;
		}
		// The sign-in notification is cancelled before the authenticator answers, even if removal
		// is then refused.
		cancelNotification(vuid, account);
		new RemoveAccountSession(response, vuid, account, config, expectActivityLaunch).bind();
	}

	@Override
	public boolean removeAccountExplicitly(int vuid, final Account account) {
		final int callingUid = Binder.getCallingUid();
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			StringBuilder sb = new StringBuilder();
			sb.append("removeAccountExplicitly: ")
					.append(account).append(", caller's uid ")
					.append(callingUid).append(", pid ")
					.append(Binder.getCallingPid());
		}
		// No authenticator is consulted and no caller check is made; a null account returns false.
		return  account != null ? removeAccountInternal(vuid, account) : false;
	}

	@Override
	public void invalidateAuthToken(int vuid, final String accountType,
			final String authToken) {
		final int callingUid = Binder.getCallingUid();
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			StringBuilder sb = new StringBuilder();
			sb.append("invalidateAuthToken: accountType ")
					.append(accountType).append(", caller's uid ")
					.append(callingUid).append(", pid ")
					.append(Binder.getCallingPid());
		}
		if (accountType == null) {
			throw new IllegalArgumentException("accountType is null");
		}
		if (authToken == null) {
			throw new IllegalArgumentException("authToken is null");
		}
		// invalidate all auth token
		synchronized (mAccounts) {
			boolean changed = false;
			List<DAAccount> accounts = mAccounts.get(vuid);
			if (accounts != null) {
				for (DAAccount account : accounts) {
					if (account.type.equals(accountType)) {
						// values().remove drops one entry equal to the token per account, whatever
						// its token type.
						changed |= account.authTokens.values().remove(authToken);
					}
				}
			}
			if (changed) {
				saveAccountsLocked();
			}
		}

		// remove from cached tokens
		synchronized (mCachedAuthTokens) {
			Iterator<CustomAuthToken> i = mCachedAuthTokens.iterator();
			while (i.hasNext()) {
				CustomAuthToken token = i.next();
				// Cached custom tokens are matched by vuid, account type and token value, across
				// every account name and caller package.
				if (token.vuid == vuid && TextUtils.equals(token.account.type, accountType)
						&& TextUtils.equals(token.authToken, authToken)) {
					i.remove();
				}
			}
		}
	}

	@Override
	public String peekAuthToken(int vuid, Account account, String authTokenType) {
		final int callingUid = Binder.getCallingUid();
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			StringBuilder sb = new StringBuilder();
			sb.append("peekAuthToken: ").append(account)
					.append(", authTokenType ").append(authTokenType)
					.append(", caller's uid ").append(callingUid)
					.append(", pid ").append(Binder.getCallingPid());
		}
		if (account == null) {
			throw new IllegalArgumentException("account is null");
		}
		if (authTokenType == null) {
			throw new IllegalArgumentException("authTokenType is null");
		}
		synchronized (mAccounts) {
			DAAccount daAccount = getAccountForCallerLocked(vuid, account);
			// Reads only stored tokens; custom tokens in the in-memory cache are never returned
			// here.
			return daAccount != null ? daAccount.authTokens.get(authTokenType) : null;
		}
	}

	@Override
	public void setAuthToken(int vuid, Account account, String authTokenType,
			String authToken) {
		final int callingUid = Binder.getCallingUid();
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			StringBuilder sb = new StringBuilder();
			sb.append("setAuthToken: ").append(account)
					.append(", authTokenType ").append(authTokenType)
					.append(", caller's uid ").append(callingUid)
					.append(", pid ").append(Binder.getCallingPid());
		}
		if (account == null) {
			throw new IllegalArgumentException("account is null");
		}
		if (authTokenType == null) {
			throw new IllegalArgumentException("authTokenType is null");
		}
		synchronized (mAccounts) {
			DAAccount daAccount = getAccountForCallerLocked(vuid, account);
			if (daAccount != null) {
				// A freshly set token clears any pending sign-in error notification for the
				// account.
				cancelNotification(vuid, account);
				daAccount.authTokens.put(authTokenType, authToken);
				saveAccountsLocked();
			}
		}
	}

	@Override
	public void setUserData(int vuid, Account account, String key, String value) {
		final int callingUid = Binder.getCallingUid();
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			StringBuilder sb = new StringBuilder();
			sb.append("setUserData: ").append(account)
					.append(", key ").append(key)
					.append(", caller's uid ").append(callingUid)
					.append(", pid ").append(Binder.getCallingPid());
		}
		if (key == null) {
			throw new IllegalArgumentException("key is null");
		}
		if (account == null) {
			throw new IllegalArgumentException("account is null");
		}
		synchronized (mAccounts) {
			DAAccount daAccount = getAccountForCallerLocked(vuid, account);
			if (daAccount != null) {
				// Changes only an account that already exists in the virtual store, and saves
				// right away.
				daAccount.extras.put(key, value);
				saveAccountsLocked();
			}
		}
	}

	@Override
	public void updateCredentials(int vuid, IAccountManagerResponse response,
			final Account account, final String authTokenType,
			boolean expectActivityLaunch, final Bundle loginOptions) {
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			StringBuilder sb = new StringBuilder();
			sb.append("updateCredentials: ")
					.append(account).append(", response ")
					.append(response).append(", authTokenType ")
					.append(authTokenType).append(", expectActivityLaunch ")
					.append(expectActivityLaunch).append(", caller's uid ")
					.append(Binder.getCallingUid()).append(", pid ")
					.append(Binder.getCallingPid());
		}
		if (response == null) {
			throw new IllegalArgumentException("response is null");
		}
		if (account == null) {
			throw new IllegalArgumentException("account is null");
		}
		if (authTokenType == null) {
			throw new IllegalArgumentException("authTokenType is null");
		}
		AuthenticatorConfiguration config = getAuthenticatorConfiguration(vuid, account.type);
		if (config == null) {
			try {
				response.onError(AccountManager.ERROR_CODE_BAD_ARGUMENTS,
						"account.type does not exist");
			} catch (RemoteException e) {
			}
			return;
		}
		// updateCredentials keeps the default strip of the token and updates the
		// last-authenticated time when the result names the account.
		new Session(response, vuid, config, expectActivityLaunch,
				true /* stripAuthTokenFromResult */, account.name,
				false /* authDetailsRequired */, true /* updateLastAuthenticatedTime */) {
			@Override
			public void run() throws RemoteException {
				if (mAuthenticator != null) {
					mAuthenticator.updateCredentials(this, account,
							authTokenType, loginOptions);
				}
			}

			@Override
			protected String toDebugString(long now) {
				return super.toDebugString(now) + ", updateCredentials"
						+ ", " + account
						+ ", authTokenType " + authTokenType
						+ ", loginOptions " + loginOptions;
			}
		}.bind();
	}

	@Override
	public boolean accountAuthenticated(int vuid, Account account) {
		final int callingUid = Binder.getCallingUid();
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			String.format("accountAuthenticated( account: %s, callerUid: %s)", account, callingUid);
		}
		if (account == null) {
			throw new IllegalArgumentException("account is null");
		}
		synchronized (mAccounts) {
			final DAAccount daAccount = getAccountForCallerLocked(vuid, account);
			if (daAccount == null) {
				return false;
			}
			// Stores wall-clock time; it returns false, without saving, for an account not in the
			// virtual store.
			daAccount.lastAuthenticated = System.currentTimeMillis();
			saveAccountsLocked();
		}
		return true;
	}

	@Override
	public void getAuthTokenLabel(int vuid, IAccountManagerResponse response,
			final String accountType, final String authTokenType) throws RemoteException {
		if (accountType == null) {
			throw new IllegalArgumentException("accountType is null");
		}
		if (authTokenType == null) {
			throw new IllegalArgumentException("authTokenType is null");
		}
		AuthenticatorConfiguration config = getAuthenticatorConfiguration(vuid, accountType);
		if (config == null) {
			try {
				response.onError(AccountManager.ERROR_CODE_BAD_ARGUMENTS,
						"account.type does not exist");
			} catch (RemoteException e) {
			}
			return;
		}
		new Session(response, vuid, config, false /* expectActivityLaunch */,
				false /* stripAuthTokenFromResult */, null /* accountName */,
				false /* authDetailsRequired */) {
			@Override
			protected String toDebugString(long now) {
				return super.toDebugString(now) + ", getAuthTokenLabel"
						+ ", " + accountType + ", authTokenType " + authTokenType;
			}

			@Override
			public void run() throws RemoteException {
				if (mAuthenticator != null) {
					mAuthenticator.getAuthTokenLabel(this, authTokenType);
				}
			}

			// Passes on only the label, building a fresh bundle so nothing else from the
			// authenticator reaches the caller; a null result goes to super, which reports an
			// error.
			@Override
			public void onResult(Bundle result) {
				if (result != null) {
					String label = result.getString(AccountManager.KEY_AUTH_TOKEN_LABEL);
					Bundle bundle = new Bundle();
					bundle.putString(AccountManager.KEY_AUTH_TOKEN_LABEL, label);
					super.onResult(bundle);
					return;
				}
				super.onResult(result);
			}
		}.bind();
	}

	@Override
	public void renameAccount(int vuid, IAccountManagerResponse response,
			Account accountToRename, String newName) {
		final int callingUid = Binder.getCallingUid();
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			StringBuilder sb = new StringBuilder();
			sb.append("renameAccount: ").append(accountToRename)
					.append(" -> ").append(newName)
					.append(", caller's uid ").append(callingUid)
					.append(", pid ").append(Binder.getCallingPid());
		}
		if (accountToRename == null) {
			throw new IllegalArgumentException("account is null");
		}
		// No authenticator is consulted. renameAccountInternal returns null when the account is
		// not in the virtual store, and that becomes a bad-argument error.
		Account resultAccount = renameAccountInternal(vuid, accountToRename, newName);
		if (resultAccount == null) {
			try {
				response.onError(AccountManager.ERROR_CODE_BAD_ARGUMENTS,
						"account does not exist");
			} catch (RemoteException e) {
			}
			return;
		}
		Bundle result = new Bundle();
		result.putString(AccountManager.KEY_ACCOUNT_NAME, resultAccount.name);
		result.putString(AccountManager.KEY_ACCOUNT_TYPE, resultAccount.type);
		try {
			response.onResult(result);
		} catch (RemoteException e) {
			e.getMessage();
		}
	}

	@Override
	public String getPreviousName(int vuid, Account account) {
		final int callingUid = Binder.getCallingUid();
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			StringBuilder sb = new StringBuilder();
			sb.append("getPreviousName: ").append(account)
					.append(", caller's uid ").append(callingUid)
					.append(", pid ").append(Binder.getCallingPid());
		}
		if (account == null) {
			throw new IllegalArgumentException("account is null");
		}
		synchronized (mAccounts) {
			DAAccount daAccount = getAccountForCallerLocked(vuid, account);
			return daAccount != null ? daAccount.previousName : null;
		}
	}

	/**
	 * Unlike getAccounts, this lists only the virtual store and never adds host accounts.
	 */
	public Account[] getManagedAccountsAsUser(int vuid, String type) {
		List<Account> result = new ArrayList<Account>();
		synchronized (mAccounts) {
			List<DAAccount> dAccounts = mAccounts.get(vuid);
			if (dAccounts != null) {
				for (DAAccount dAccount : dAccounts) {
					if (TextUtils.isEmpty(type) || TextUtils.equals(type, dAccount.type)) {
						result.add(new Account(dAccount.name, dAccount.type));
					}
				}
			}
		}
		return result.toArray(new Account[0]);
	}

	@Override
	public AuthenticatorDescription[] getManagedAuthenticatorTypesAsUser(int vuid) {
		// Starts from the host's authenticator types and keeps only those that are managed for
		// this vuid.
		final AuthenticatorDescription[] types = AccountManager.get(mContext).getAuthenticatorTypes();
		final List<AuthenticatorDescription> result = new ArrayList<AuthenticatorDescription>();
		for (final AuthenticatorDescription type : types) {
			if (isManagedAccount(vuid, type.type)) {
				result.add(type);
			}
		}
		return result.toArray(new AuthenticatorDescription[0]);
	}

    public AccountManagerFuture<Bundle> addAccountAsUser(int vuid,
            final String accountType, final String authTokenType,
            final String[] requiredFeatures, final Bundle optionsIn,
            final Activity activity, AccountManagerCallback<Bundle> callback,
            Handler handler) {
		if (accountType == null) {
			throw new IllegalArgumentException("accountType is null");
		}
		if (handler == null) {
			throw new IllegalArgumentException("handler is null");
		}
		
		// Copies the options so the caller's bundle is left as it was, and adds this context's
		// package name, which addAccount then sees in its options.
		final Bundle optionsIn2 = new Bundle();
        if (optionsIn != null) {
        	optionsIn2.putAll(optionsIn);
        }
        optionsIn2.putString(KEY_ANDROID_PACKAGE_NAME, mContext.getPackageName());
		
		return new AmsTask(vuid, activity, handler, callback) {
			@Override
			public void doWork() throws RemoteException {
				// expectActivityLaunch is true exactly when an activity was supplied to launch any
				// intent the authenticator returns.
				DAAccountManager.this.addAccount(mUid, mResponse, accountType, authTokenType,
						requiredFeatures, (activity != null), optionsIn2);
			}
		}.start();
    }
	
	/**
	 * The probe holds only the key fields; CustomAuthToken.equals compares vuid, account, token
	 * type and caller package.
	 */
	private String readCachedToken(int vuid, Account account, String authTokenType, String callerPkg) {
		CustomAuthToken authToken = new CustomAuthToken(vuid, account, authTokenType, callerPkg);
		CustomAuthToken result = null;
		LinkedList<CustomAuthToken> customAuthTokens = mCachedAuthTokens;
		final long now = System.currentTimeMillis();
		synchronized (customAuthTokens) {
			for (int i = 0; i < customAuthTokens.size(); i++) {
				CustomAuthToken token = customAuthTokens.get(i);
				// Expired entries are removed during the scan, and i-- re-examines the index the
				// following entry shifted into. For example, with now = 1000 an entry with expiry
				// 900 is dropped; expiry 0 never counts as expired.
				if (token.expiry > 0 && token.expiry < now) {
					customAuthTokens.remove(i--);
					continue;
				}
				if (token.equals(authToken)) {
					result = token;
				}
			}
		}		
		return result != null ? result.authToken : null;
	}
	
	private void writeCachedToken(int vuid, Account account,
			String authTokenType, String callerPkg, String authToken, long expiry) {
		CustomAuthToken customAuthToken = new CustomAuthToken(vuid, account, authTokenType, callerPkg, authToken, expiry);
		synchronized (mCachedAuthTokens) {
			// Removing by key before adding keeps at most one entry per key, with the newest at
			// the end.
			mCachedAuthTokens.remove(customAuthToken);
			mCachedAuthTokens.add(customAuthToken);
		}
	}
	
	private Account renameAccountInternal(int vuid, Account accountToRename, String newName) {
		Account resultAccount = null;
		// The notification is cancelled under the old name, because its tag is built from the
		// account name.
		cancelNotification(vuid, accountToRename);
		synchronized (mAccounts) {
			DAAccount daAccount = getAccountForCallerLocked(vuid, accountToRename);
			if (daAccount != null) {
				// The old name is kept as previousName, so getPreviousName reports only the most
				// recent rename.
				daAccount.previousName = daAccount.name;
				daAccount.name = newName;
				saveAccountsLocked();
				resultAccount = new Account(daAccount.name, daAccount.type);
				// update cache auth token
				synchronized (mCachedAuthTokens) {
					// Cached custom tokens are re-pointed to the renamed Account so that lookups
					// under the new name still hit.
					for (CustomAuthToken cachedToken : mCachedAuthTokens) {
						if (cachedToken.vuid == vuid) {
							if (cachedToken.account.equals(accountToRename)) {
								cachedToken.account = resultAccount;
							}
						}
					}
				}
				sendAccountsChangedBroadcastLocked(vuid);
			}
		}
		return resultAccount;
	}

	private void setPasswordInternal(int vuid, Account account, String password) {
		if (account != null) {
			DAAccount daAccount;
			synchronized (mAccounts) {
				daAccount = getAccountForCallerLocked(vuid, account.name, account.type);
				if (daAccount != null) {
					// A password change invalidates every stored token of the account.
					daAccount.authTokens.clear();
					daAccount.password = password;
					saveAccountsLocked();
				}
			}
			// update cache auth token
			if (daAccount != null) {
				// The cache is pruned under its own lock after mAccounts is released; i-- keeps
				// the scan correct after each removal.
				synchronized (mCachedAuthTokens) {
					for (int i = 0; i < mCachedAuthTokens.size(); i++) {
						CustomAuthToken cachedToken = mCachedAuthTokens.get(i);
						if (cachedToken.vuid == vuid) {
							if (account.equals(cachedToken.account)) {
								mCachedAuthTokens.remove(i--);
							}
						}
					}
				}
				// mAccounts is taken again because the broadcast helper triggers a check-in that
				// writes mLastCheckIn and saves.
				synchronized (mAccounts) {
					sendAccountsChangedBroadcastLocked(vuid);
				}
			}
		}
	}

	/*
	 * / Private logic
	 */
	private void onResult(IAccountManagerResponse response, Bundle result) {
		if (result == null) {
			new Exception();
		}
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			StringBuilder sb = new StringBuilder();
			sb.append(getClass().getSimpleName())
					.append(" calling onResult() on response ").append(response);
		}
		// A dead caller cannot be told anything, so RemoteException is swallowed.
		try {
			response.onResult(result);
		} catch (RemoteException e) {
			// if the caller is dead then there is no one to care about remote
			// exceptions
		}
	}
	
	/**
	 * Clones all run under the host's uid, so the calling clone is told by its process: only a
	 * process of the user's package whose authenticator declares account.type may go on. Callers
	 * of the host's uid outside any clone process are the engine and the app themselves.
	 */
	private void checkAuthenticateAccountsPermission(int vuid, Account account) {
		DAActivityManager.DAProcessRecord record = mActivityManager.findProcessRecordByPid(Binder.getCallingPid());
		if (record == null && Binder.getCallingUid() == android.os.Process.myUid()) {
			return;
		}
		AuthenticatorConfiguration config = getAuthenticatorConfiguration(vuid, account.type);
		// Every condition must pass; for example, a clone process recorded under vuid 2 that calls
		// with vuid 3 gets a SecurityException, as does one whose packages lack the
		// authenticator's package.
		if (record == null || record.vuid != vuid || config == null
				|| !record.packages.contains(config.description.packageName)) {
			throw new SecurityException("caller pid " + Binder.getCallingPid()
					+ " cannot manage accounts of type: " + account.type);
		}
	}

	private boolean addAccountInternal(int vuid, Account account,
			String password, Bundle extras, boolean silent) {
		if (account == null) {
			return false;
		}
		boolean result = false;
		synchronized (mAccounts) {
			// check already added
			DAAccount daAccount = getAccountForCallerLocked(vuid, account.name, account.type);
			// Name and type together identify an account within a vuid, so a duplicate is refused
			// with false and nothing changes.
			if (daAccount != null) {
				StringBuilder sb = new StringBuilder();
				sb.append("insertAccountIntoDatabase: ").append(account)
						.append(", skipping since the account already exists");
				return false;
			}
			daAccount = new DAAccount(vuid, account);
			daAccount.password = password;
			// Only String extras are kept; for example, extras {a:"x", b:5} store just a.
			if (extras != null) {
				for (String key : extras.keySet()) {
					Object value = extras.get(key);
					if (value instanceof String) {
						daAccount.extras.put(key, (String) value);
					}
				}
			}
			
			List<DAAccount> accounts = mAccounts.get(vuid);
			if (accounts == null) {
				accounts = new ArrayList<DAAccount>();
				mAccounts.put(vuid, accounts);
			}
			accounts.add(daAccount);
			// Saves before the broadcast; the broadcast's forced check-in saves again with the new
			// check-in time.
			saveAccountsLocked();
			sendAccountsChangedBroadcastLocked(vuid);

			mActivityManager.onNewAccountAdded(daAccount.type);

			result = true;
		}

		return result;
	}

	private void sendAccountsChangedBroadcastLocked(int vuid) {
		final Intent intent = new Intent(
				AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION);
		// Every account change also forces a check-in broadcast for the same vuid.
		mActivityManager.sendBroadcastAsUser(vuid, intent);
		
		checkInGooglePlayLocked(vuid, true);
	}

	private void removeAuthenticatorsForPackageInSystem(String packageName) {
		synchronized (mAuthenticators) {
			// Explicit iterator so entries can be removed during the walk; the map key is the
			// account type, and matching uses the serving package.
			for (Iterator<Map.Entry<String, AuthenticatorConfiguration>> itor = mAuthenticators.mSystemAuthenticators
					.entrySet().iterator(); itor.hasNext();) {
				Map.Entry<String, AuthenticatorConfiguration> entry = itor
						.next();
				if (entry.getValue().serviceInfo.packageName.equals(packageName)) {
					itor.remove();
				}
			}
		}
	}

	private void removeAuthenticatorsForPackageInPlugin(String packageName) {
		synchronized (mAuthenticators) {
			for (Iterator<Map.Entry<String, AuthenticatorConfiguration>> itor = mAuthenticators.mPluginAuthenticators
					.entrySet().iterator(); itor.hasNext();) {
				Map.Entry<String, AuthenticatorConfiguration> entry = itor
						.next();
				if (entry.getValue().serviceInfo.packageName.equals(packageName)) {
					itor.remove();
				}
			}
		}
	}

	/**
	 * Removes accounts of one vuid whose authenticator is gone, or, unless onlyForReplace, whose
	 * authenticator lives in packageName. Which map is checked depends on isPlugin, and that flag
	 * must match whether packageName is custom-installed for this vuid. It returns whether
	 * anything was removed.
	 */
	private boolean removeAccountsByUidLocked(int vuid, String packageName, boolean isPlugin,
			boolean onlyForReplace) {
		List<DAAccount> accounts = mAccounts.get(vuid);
		if (accounts != null) {
			boolean changed = false;
			for (int i = 0; i < accounts.size(); ++i) {
				DAAccount account = accounts.get(i);
				// This test does not depend on the account, so for a given call it either checks
				// every account or none.
				if (isPlugin == mPackageManager.isCustomInstallPluginPackage(vuid, packageName)) {
					AuthenticatorConfiguration config = null;
					synchronized (mAuthenticators) {
						config = isPlugin ? mAuthenticators.mPluginAuthenticators
								.get(account.type)
								: mAuthenticators.mSystemAuthenticators
										.get(account.type);
					}
					if (config == null) {
						// authenticator has been removed, should remove this
						// account
						accounts.remove(i--);
						changed = true;
					} else if (!onlyForReplace && config.serviceInfo.packageName.equals(packageName)) {
						// authenticator belongs to the removed package
						accounts.remove(i--);
						changed = true;
					}
				}
				// An emptied list is removed from mAccounts; the local list then has size 0 and
				// the loop ends.
				if (accounts.size() == 0) {
					mAccounts.remove(vuid);
				}
			}
			return changed;
		}
		return false;
	}

	private void loadAuthenticators() {
		// Holding the model lock across both reloads means no reader sees a half-filled pair of
		// maps.
		synchronized (mAuthenticators) {
			mAuthenticators.mSystemAuthenticators.clear();
			mAuthenticators.mPluginAuthenticators.clear();
			loadSystemAuthenticators(null);
			loadPluginAuthenticators(null);
		}
	}

	private void loadSystemAuthenticators(String packageName) {
		Intent intent =  new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT);
		// A null or empty package name queries every authenticator service on the host; otherwise
		// the query is limited to that package.
		if (!TextUtils.isEmpty(packageName)) {
			intent.setPackage(packageName);
		}
		try {
			List<ResolveInfo> authenticators = mContext.getPackageManager()
					.queryIntentServices(intent, PackageManager.GET_META_DATA);
			// Any failure in the query or parse is swallowed and leaves the map with whatever was
			// loaded.
			loadAuthenticators(authenticators, mAuthenticators.mSystemAuthenticators, new IAccountParserHost());
		} catch (Exception e) {
		}
	}

	private void loadPluginAuthenticators(String packageName) {
		Intent intent =  new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT);
		if (!TextUtils.isEmpty(packageName)) {
			// Phantom packages never contribute plugin authenticators.
			if (mPackageManager.isPhantomPackage(packageName)) {
				return;
			}
			intent.setPackage(packageName);
		}
		try {
			List<ResolveInfo> authenticators = mPackageManager.queryPluginIntentServices(
					-1, null, intent, null, PackageManager.GET_META_DATA);
			loadAuthenticators(authenticators, mAuthenticators.mPluginAuthenticators, new IAccountParserPlugin());
		} catch (Exception ex) {
		}
	}

	private void loadAuthenticators(List<ResolveInfo> resolveInfoList,
			Map<String, AuthenticatorConfiguration> authenticators, IAccountParser parser) {
		if (resolveInfoList != null) {
			for (ResolveInfo info : resolveInfoList) {
				// Phantom packages are skipped here too, covering full scans that were not limited
				// to one package.
				if (info.serviceInfo != null && mPackageManager.isPhantomPackage(info.serviceInfo.packageName)) {
					continue;
				}
				try {
					XmlResourceParser parserXml = parser.loadXmlMetaData(mContext,
							info.serviceInfo, AccountManager.AUTHENTICATOR_META_DATA_NAME);

					if (parserXml != null) {
						AttributeSet attributeSet = Xml.asAttributeSet(parserXml);
						int type;
						// Skips forward to the first start tag, which must be the authenticator
						// element; any other root is ignored.
						while ((type = parserXml.next()) != XmlPullParser.END_DOCUMENT
								&& type != XmlPullParser.START_TAG) {
						}

						final String nodeName = parserXml.getName();
						if (AccountManager.AUTHENTICATOR_ATTRIBUTES_NAME.equals(nodeName)) {
							Resources res = parser.getResourcesForApplication(mContext,
									info.serviceInfo.applicationInfo);
							AuthenticatorDescription description = parseAuthenticatorAttributes(
									res, info.serviceInfo.packageName, attributeSet);

							if (description != null) {
								synchronized (mAuthenticators) {
									// Keyed by account type, so a later service that declares the
									// same type replaces an earlier one.
									authenticators.put(description.type,
											new AuthenticatorConfiguration(description, info.serviceInfo));
								}
							}
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * The styleable ids come from R_DA through get(). Missing resource ids default to 0, and a
	 * missing or empty account type rejects the declaration with null.
	 */
	private AuthenticatorDescription parseAuthenticatorAttributes(
			Resources res, String packageName, AttributeSet attrs) {
		TypedArray sa = res.obtainAttributes(attrs,
				R_DA.styleable.AccountAuthenticator.get());
		try {
			final String accountType = sa
					.getString(R_DA.styleable.AccountAuthenticator_accountType.get());
			final int labelId = sa.getResourceId(
					R_DA.styleable.AccountAuthenticator_label.get(), 0);
			final int iconId = sa.getResourceId(
					R_DA.styleable.AccountAuthenticator_icon.get(), 0);
			final int smallIconId = sa
					.getResourceId(
							R_DA.styleable.AccountAuthenticator_smallIcon.get(),
							0);
			final int prefId = sa
					.getResourceId(
							R_DA.styleable.AccountAuthenticator_accountPreferences.get(),
							0);
			final boolean customTokens = sa
					.getBoolean(
							R_DA.styleable.AccountAuthenticator_customTokens.get(),
							false);
			if (TextUtils.isEmpty(accountType)) {
				return null;
			}
			return new AuthenticatorDescription(accountType, packageName,
					labelId, iconId, smallIconId, prefId, customTokens);
		} finally {
			// The TypedArray is recycled even when parsing throws.
			sa.recycle();
		}
	}

	/**
	 * A plugin authenticator wins when its package is custom-installed for this vuid; otherwise a
	 * host authenticator applies only if its package counts as a plugin package for this vuid. For
	 * example, if type t exists only in the host map and its package is not a plugin of vuid 3,
	 * then t is unmanaged for vuid 3.
	 */
	private AuthenticatorConfiguration getAuthenticatorConfiguration(
			int vuid, String accountType) {
		AuthenticatorConfiguration result = null;
		AuthenticatorConfiguration system = null;
		AuthenticatorConfiguration plugin = null;
		synchronized (mAuthenticators) {
			system = mAuthenticators.mSystemAuthenticators.get(accountType);
			plugin = mAuthenticators.mPluginAuthenticators.get(accountType);
		}
		if (plugin != null && mPackageManager.isCustomInstallPluginPackage(vuid, plugin.description.packageName)) {
			result = plugin;
		} else if (system != null && mPackageManager.isPluginPackage(vuid, system.description.packageName)){
			result = system;
		}
		return result;
	}

	/**
	 * The caller must hold mAccounts. TextUtils.equals lets null names or types match each other,
	 * and the first match is returned.
	 */
	private DAAccount getAccountForCallerLocked(int vuid, String name, String type) {
		List<DAAccount> accounts = mAccounts.get(vuid);
		if (accounts != null) {
			for (DAAccount account : accounts) {
				if (TextUtils.equals(account.name, name)
						&& TextUtils.equals(account.type, type)) {
					return account;
				}
			}
		}
		return null;
	}
	
	private DAAccount getAccountForCallerLocked(int vuid, Account account) {
		return getAccountForCallerLocked(vuid, account.name, account.type);
	}

	private boolean removeAccountInternal(int vuid, Account account) {
		boolean result = false;
		synchronized (mAccounts) {
			DAAccount daAccount = getAccountForCallerLocked(vuid, account);
			if (daAccount != null) {
				List<DAAccount> accounts = mAccounts.get(vuid);
				// Removes the same instance that was found, and drops the vuid key once the list
				// is empty, keeping the invariant on mAccounts.
				accounts.remove(daAccount);
				if (accounts.isEmpty()) {
					mAccounts.remove(vuid);
				}
				result = true;
				sendAccountsChangedBroadcastLocked(vuid);
				saveAccountsLocked();
			}
		}
		return result;
	}

	/**
	 * A missing file leaves the current state untouched. Otherwise the layout read is an int
	 * version, an int count, that many DAAccount records, and a final long check-in time.
	 */
	private void loadAccounts() {
		File configFile = LocalPackageService.getConfigPath(ACCOUNT_CONFIG);
		if (!configFile.exists()) {
			return;
		}
		mAccounts.clear();
		mCachedAuthTokens.clear();

		Parcel parcel = Parcel.obtain();
		try {
			FileInputStream fis = new FileInputStream(configFile);
			byte[] data = new byte[(int) configFile.length()];
			int size;
			try {
				size = fis.read(data);
			} finally {
				fis.close();
			}
			// A short read aborts the load, leaving the maps cleared; the parcel is still recycled
			// in finally.
			if (size != data.length) {
				return;
			}
			parcel.unmarshall(data, 0, data.length);
			parcel.setDataPosition(0);

			// skip the config version
			parcel.readInt();
			int accountsCount = parcel.readInt();
			boolean shouldSave = false;
			DAAccount account = null;
			for (int i = 0; i < accountsCount; ++i) {
				account = new DAAccount(parcel);
				// This checks the host map before the plugin map, and then requires the package to
				// be a plugin package for the account's own vuid.
				AuthenticatorConfiguration config = mAuthenticators.mSystemAuthenticators
						.get(account.type);
				if (config == null) {
					config = mAuthenticators.mPluginAuthenticators.get(account.type);
				}
				// Dropped accounts mark the file for rewriting so they are not read back next
				// time.
				if (config == null || !mPackageManager.isPluginPackage(account.vuid, config.serviceInfo.packageName)) {
					shouldSave = true;
					continue;
				}
				List<DAAccount> accounts = mAccounts.get(account.vuid);
				if (accounts == null) {
					accounts = new ArrayList<DAAccount>();
					mAccounts.put(account.vuid, accounts);
				}
				accounts.add(account);
			}
			
			// The check-in time follows the account records, so it can be read only after all of
			// them.
			mLastCheckIn = parcel.readLong();
			
			if (shouldSave) {
				saveAccountsLocked();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			parcel.recycle();
		}
	}

	/**
	 * Flattens every vuid's list in key order; each DAAccount writes its own vuid, which
	 * loadAccounts uses to regroup. The whole file is overwritten, and write failures are only
	 * printed.
	 */
	private void saveAccountsLocked() {
		File configFile = LocalPackageService.getConfigPath(ACCOUNT_CONFIG);
		Parcel parcel = Parcel.obtain();
		try {
			parcel.writeInt(ACCOUNT_CONFIG_VERSION);
			List<DAAccount> allAccounts = new ArrayList<DAAccount>();
			for (int i = 0, n = mAccounts.size(); i < n; ++i) {
				List<DAAccount> accounts = mAccounts.valueAt(i);
				if (accounts != null) {
					allAccounts.addAll(accounts);
				}
			}
			parcel.writeInt(allAccounts.size());
			for (int i = 0; i < allAccounts.size(); ++i) {
				allAccounts.get(i).writeToParcel(parcel, 0);
			}
			parcel.writeLong(mLastCheckIn);
			
			FileOutputStream fos = new FileOutputStream(configFile);
			try {
				fos.write(parcel.marshall());
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			parcel.recycle();
		}
	}

	private void doNotification(int uid, Account account,
			CharSequence message, Intent intent, String packageName) {
		final String tag = getSignInNotificationTag(uid, account);
		// Adding the tag as a category makes intents for different accounts differ, so the
		// FLAG_CANCEL_CURRENT PendingIntent for one account does not cancel another's.
		intent.addCategory(tag);
		CharSequence title = String.format(
				"Signin error for %1$s",
				account.name);
		final PendingIntent pendingIntent = PendingIntent.getActivity(
				mContext, 0,
				createIntentProxy(uid, intent, packageName),
				PendingIntent.FLAG_CANCEL_CURRENT);
		final Notification n = new Notification(
				android.R.drawable.stat_sys_warning, null,
				0);
		// The notification text and intent are set through the Reflection helper on the
		// Notification built above.
		Reflection.android.app.Notification.setLatestEventInfo.invoke(n, mContext, 
				title, message, pendingIntent);
		// With managed notifications on, the post goes through the virtual notification manager
		// under the authenticator's package; otherwise the host NotificationManager posts it
		// directly with the same tag and id.
		if (Configuration.MANAGE_NOTIFICATIONS) {
			String authenticatorPkg = getAuthenticatorPackage(account);
			mDANotificationManager.handleNotify(uid, authenticatorPkg, SIGNIN_NOTIFICATION_ID, tag, n, null, null);
		} else {
			mNotificationManager.notify(tag, SIGNIN_NOTIFICATION_ID, n);
		}
	}

	/**
	 * Uses the same tag and id as doNotification so the matching notification is cancelled on
	 * either route.
	 */
	private void cancelNotification(int vuid, Account account) {
		final String tag = getSignInNotificationTag(vuid, account);
		if (Configuration.MANAGE_NOTIFICATIONS) {
			String authenticatorPkg = getAuthenticatorPackage(account);
			mDANotificationManager.handleCancel(vuid, authenticatorPkg, SIGNIN_NOTIFICATION_ID, tag);
		} else {
			mNotificationManager.cancel(tag, SIGNIN_NOTIFICATION_ID);
		}

	}

	/**
	 * Host map first, then plugin map; with neither, the host application's own package name is
	 * used.
	 */
	private String getAuthenticatorPackage(Account account) {
		AuthenticatorConfiguration config = mAuthenticators.mSystemAuthenticators
				.get(account.type);
		if (config == null) {
			config = mAuthenticators.mPluginAuthenticators.get(account.type);
		}
		return config != null ? config.serviceInfo.packageName : mContext
				.getPackageName();
	}

	private Intent createIntentProxy(int vuid, Intent originalIntent, String targetPackage) {
		Intent targetIntent = IntentMaker.createPendingIntentProxyIntent(vuid,
				2, originalIntent, targetPackage);
		return targetIntent;
	}

	private static final String stringArrayToString(String[] value) {
		return value != null ? "[" + TextUtils.join(",", value) + "]" : null;
	}

	/**
	 * For example, vuid 3, name a and type t give the tag 3_a_t.
	 */
	private static final String getSignInNotificationTag(int vuid, Account account) {
		return String.format("%1$d_%2$s_%3$s", vuid, account.name, account.type);
	}
	
	private void checkInGooglePlayLocked(int vuid, boolean force) {
		long now = System.currentTimeMillis();
		// Math.abs also triggers when the clock has moved back more than the interval.
		// mLastCheckIn is updated and saved before the broadcast is sent.
		if (force || Math.abs(now - mLastCheckIn) > GOOGLE_CHECKIN_INTERVAL) {
			Intent intent = new Intent("android.server.checkin.CHECKIN_NOW");
			mLastCheckIn = now;
			saveAccountsLocked();
			mActivityManager.sendBroadcastAsUser(vuid, intent);
		}
	}

	/**
	 * Pairs a parsed authenticator declaration with the service that declares it; description.type
	 * is its map key.
	 */
	static class AuthenticatorConfiguration {
		public AuthenticatorDescription description;
		public ServiceInfo serviceInfo;

		public AuthenticatorConfiguration(AuthenticatorDescription description,
				ServiceInfo serviceInfo) {
			this.description = description;
			this.serviceInfo = serviceInfo;
		}
	}

	/**
	 * Two maps, each keyed by account type; code synchronizes on the model object before touching
	 * either.
	 */
	static class AuthenticatorConfigModel {
		Map<String, AuthenticatorConfiguration> mSystemAuthenticators;
		Map<String, AuthenticatorConfiguration> mPluginAuthenticators;

		private AuthenticatorConfigModel() {
			mSystemAuthenticators = new HashMap<String, AuthenticatorConfiguration>();
			mPluginAuthenticators = new HashMap<String, AuthenticatorConfiguration>();
		}
	}

	/**
	 * One authenticator request. The constructor registers it and watches the caller's binder;
	 * bind() connects to the service; onServiceConnected calls run(); onResult and onError reply
	 * through getResponseAndClose, which hands over the response only once and then unbinds.
	 */
	abstract class Session extends IAccountAuthenticatorResponse.Stub
			implements ServiceConnection, IBinder.DeathRecipient {
		IAccountManagerResponse mResponse;
		final int mUid;
		final AuthenticatorConfiguration mConfiguration;
		final boolean mExpectActivityLaunch;
		final long mCreationTime;
		final String mAccountName;
		public int mNumResults = 0;
		private final boolean mStripAuthTokenFromResult;
		final boolean mUpdateLastAuthenticatedTime;
		private int mNumRequestContinued = 0;
		private int mNumErrors = 0;
		IAccountAuthenticator mAuthenticator = null;
		final boolean mAuthDetailsRequired;

		public Session(IAccountManagerResponse response, int uid,
				AuthenticatorConfiguration configuration,
				boolean expectActivityLaunch, boolean stripAuthTokenFromResult,
				String accountName, boolean authDetailsRequired) {
			this(response, uid, configuration, expectActivityLaunch,
					stripAuthTokenFromResult, accountName, authDetailsRequired, false);
		}

		public Session(IAccountManagerResponse response, int uid,
				AuthenticatorConfiguration configuration,
				boolean expectActivityLaunch, boolean stripAuthTokenFromResult,
				String accountName, boolean authDetailsRequired,
				boolean updateLastAuthenticatedTime) {
			if (configuration == null) {
				throw new IllegalArgumentException("accountType is null");
			}
			mStripAuthTokenFromResult = stripAuthTokenFromResult;
			mResponse = response;
			mUid = uid;
			mConfiguration = configuration;
			mExpectActivityLaunch = expectActivityLaunch;
			mCreationTime = SystemClock.elapsedRealtime();
			mAccountName = accountName;
			mAuthDetailsRequired = authDetailsRequired;
			mUpdateLastAuthenticatedTime = updateLastAuthenticatedTime;

			// Registered before linkToDeath, so a binderDied during construction finds the entry
			// to remove.
			synchronized (mSessions) {
				mSessions.put(toString(), this);
			}
			if (response != null) {
				try {
					response.asBinder().linkToDeath(this, 0 /* flags */);
				} catch (RemoteException e) {
					// linkToDeath fails when the caller is already dead, so the session closes at
					// once with no response to answer.
					mResponse = null;
					binderDied();
				}
			}
		}

		IAccountManagerResponse getResponseAndClose() {
			if (mResponse == null) {
				return null;
			}
			IAccountManagerResponse response = mResponse;
			close();
			return response;
		}

		/**
		 * Only the call that actually removes the entry from mSessions continues, so repeated
		 * closes do nothing.
		 */
		private void close() {
			synchronized (mSessions) {
				if (mSessions.remove(toString()) == null) {
					return;
				}
			}
			if (mResponse != null) {
				mResponse.asBinder().unlinkToDeath(this, 0 /* flags */);
				mResponse = null;
			}
			unbind();
		}

		@Override
		public void binderDied() {
			mResponse = null;
			close();
		}

		protected String toDebugString() {
			return toDebugString(SystemClock.elapsedRealtime());
		}

		/**
		 * Stats are results/continued/errors; lifetime is in seconds, so 1500 ms prints 1.5.
		 */
		protected String toDebugString(long now) {
			return "Session: expectLaunch " + mExpectActivityLaunch
					+ ", connected " + (mAuthenticator != null)
					+ ", stats (" + mNumResults + "/" + mNumRequestContinued
					+ "/" + mNumErrors + ")" + ", lifetime " + ((now - mCreationTime) / 1000.0);
		}

		void bind() {
			if (Log.isLoggable(TAG, Log.VERBOSE)) {
				StringBuilder sb = new StringBuilder();
				sb.append("initiating bind to authenticator description ").append(mConfiguration.description.type);
			}
			// A failed bind is reported to the caller as a remote-exception error, which also
			// closes the session.
			if (!bindToAuthenticator()) {
				StringBuilder sb = new StringBuilder();
				sb.append("bind attempt failed for ").append(toDebugString());
				onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION,
						"bind failure");
			}
		}

		private void unbind() {
			// mAuthenticator is non-null only after a connection, and it is cleared before
			// unbinding so run paths see the disconnect.
			if (mAuthenticator != null) {
				mAuthenticator = null;
				mContext.unbindService(this);
			}
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				// The bound binder wraps the real service; getServiceInterface yields the
				// authenticator binder.
				IBindServiceProxy bindService = IBindServiceProxy.Stub.asInterface(service);
				mAuthenticator = IAccountAuthenticator.Stub.asInterface(bindService.getServiceInterface());
				run();
			} catch (RemoteException e) {
				onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION,
						"remote exception");
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cleared first so a checkAccount still in progress stops; the caller then gets a
			// disconnected error.
			mAuthenticator = null;
			IAccountManagerResponse response = getResponseAndClose();
			if (response != null) {
				try {
					response.onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION,
							"disconnected");
				} catch (RemoteException e) {

				}
			}
		}

		public void onTimedOut() {
			IAccountManagerResponse response = getResponseAndClose();
			if (response != null) {
				try {
					response.onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION,
							"timeout");
				} catch (RemoteException e) {
				}
			}
		}

		@Override
		public void onResult(Bundle result) {
			mNumResults++;
			Intent intent = null;
			if (result != null) {
				boolean isSuccessfulConfirmCreds = result
						.getBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
				boolean isSuccessfulUpdateCredsOrAddAccount =
						result.containsKey(AccountManager.KEY_ACCOUNT_NAME)
						&& result.containsKey(AccountManager.KEY_ACCOUNT_TYPE);
				// The last-authenticated time is updated only on success, meaning a true boolean
				// result or a result naming both the account and its type.
				boolean mShouldUpdateLastAuthenticated = (mUpdateLastAuthenticatedTime
						&& (isSuccessfulConfirmCreds || isSuccessfulUpdateCredsOrAddAccount));
				if (mShouldUpdateLastAuthenticated || mAuthDetailsRequired) {
					synchronized (mAccounts) {
						DAAccount daAccount = getAccountForCallerLocked(mUid, mAccountName, mConfiguration.description.type);
						if (mShouldUpdateLastAuthenticated && daAccount != null) {
							daAccount.lastAuthenticated = System.currentTimeMillis();
							saveAccountsLocked();
						}
						if (mAuthDetailsRequired) {
							// -1 tells the caller the account is unknown to the virtual store.
							long lastAuthenticatedTime = daAccount != null? daAccount.lastAuthenticated : -1;
							result.putLong(AccountManager.KEY_LAST_AUTHENTICATED_TIME, lastAuthenticatedTime);
						}
					}
				}
				intent = result.getParcelable(AccountManager.KEY_INTENT);
			}
			if (result != null
					&& !TextUtils.isEmpty(result.getString(AccountManager.KEY_AUTHTOKEN))) {
				String accountName = result.getString(AccountManager.KEY_ACCOUNT_NAME);
				String accountType = result.getString(AccountManager.KEY_ACCOUNT_TYPE);
			}
			IAccountManagerResponse response;
			// When an activity launch is expected and the result holds an intent, the session
			// stays open so the authenticator's later result, after the user acts, reaches the
			// same response.
			if (mExpectActivityLaunch && result != null && result.containsKey(AccountManager.KEY_INTENT)) {
				response = mResponse;
			} else {
				response = getResponseAndClose();
			}
			if (response != null) {
				try {
					if (result == null) {
						if (Log.isLoggable(TAG, Log.VERBOSE)) {
							StringBuilder sb = new StringBuilder();
							sb.append(getClass().getSimpleName())
									.append(" calling onError() on response ").append(response);
						}
						response.onError(AccountManager.ERROR_CODE_INVALID_RESPONSE,
								"null bundle returned");
					} else {
						if (mStripAuthTokenFromResult) {
							result.remove(AccountManager.KEY_AUTHTOKEN);
						}
						if (Log.isLoggable(TAG, Log.VERBOSE)) {
							StringBuilder sb = new StringBuilder();
							sb.append(getClass().getSimpleName())
									.append(" calling onResult() on response ").append(response);
						}
						// A positive error code without an intent becomes onError; for example, a
						// result carrying code 7 and no intent is reported as error 7 with its
						// message.
						if ((result.getInt(AccountManager.KEY_ERROR_CODE, -1) > 0)
								&& (intent == null)) {
							// All AccountManager error codes are greater
							// than 0
							response.onError(
									result.getInt(AccountManager.KEY_ERROR_CODE),
									result.getString(AccountManager.KEY_ERROR_MESSAGE));
						} else {
							response.onResult(result);
						}
					}
				} catch (RemoteException e) {
					// if the caller is dead then there is no one to care about
					// remote exceptions
				}
			}
		}

		@Override
		public void onRequestContinued() {
			mNumRequestContinued++;
		}

		@Override
		public void onError(int errorCode, String errorMessage) {
			mNumErrors++;
			IAccountManagerResponse response = getResponseAndClose();
			if (response != null) {
				if (Log.isLoggable(TAG, Log.VERBOSE)) {
					StringBuilder sb = new StringBuilder();
					sb.append(getClass().getSimpleName())
							.append(" calling onError() on response ").append(response);
				}
				try {
					response.onError(errorCode, errorMessage);
				} catch (RemoteException e) {
				}
			}
		}
		
		private boolean bindToAuthenticator() {
	        final Intent intent = new Intent();
	        intent.setAction(AccountManager.ACTION_AUTHENTICATOR_INTENT);
	        // The explicit component targets the exact service that declared the authenticator.
	        intent.setComponent(new ComponentName(mConfiguration.serviceInfo.packageName, 
	        		mConfiguration.serviceInfo.name));
	        if (Log.isLoggable(TAG, Log.VERBOSE)) {
	            StringBuilder sb = new StringBuilder();
	            sb.append("performing bindService to ").append(intent.getComponent());
	        }
	        
	        DAPackage daPackage = mActivityManager.getPackageManager().getPackage(mUid, mConfiguration.serviceInfo.packageName);
	        // A copy of the stored ServiceInfo has its application info adjusted for mUid and the
	        // virtual package, and that copy is what gets bound.
	        ServiceInfo newServiceInfo = new ServiceInfo(mConfiguration.serviceInfo);
	        LocalPackageService.fixApplicationInfo(mUid, newServiceInfo.applicationInfo, daPackage);
	        
	        if (!mActivityManager.bindServiceAsUser(mUid, newServiceInfo, intent, this, Context.BIND_AUTO_CREATE)) {
	            if (Log.isLoggable(TAG, Log.VERBOSE)) {
	                StringBuilder sb = new StringBuilder();
	                sb.append("bindService to ").append(intent.getComponent()).append(" failed");
	            }
	            return false;
	        }
	        return true;
	    }

		public abstract void run() throws RemoteException;
	}
	
	/**
	 * A cached custom token. Identity is vuid, account, token type and caller package; the token
	 * and expiry are left out so a new write replaces the old entry. equals and hashCode use the
	 * same fields, so all of them must be non-null.
	 */
	static class CustomAuthToken {
		public int vuid;
		public Account account;
		public String authTokenType;
		public String callerPkg;
		public String authToken;
		public long expiry;
		
		public CustomAuthToken(int vuid, Account account, String authTokenType,
				String callerPkg, String authToken, long expiry) {
			this.vuid = vuid;
			this.account = account;
			this.authTokenType = authTokenType;
			this.callerPkg = callerPkg;
			this.authToken = authToken;
			this.expiry = expiry;
		}

		/**
		 * A lookup key only: authToken stays null and expiry stays 0.
		 */
		public CustomAuthToken(int vuid, Account account, String authTokenType, String callerPkg) {
			this.vuid = vuid;
			this.account = account;
			this.authTokenType = authTokenType;
			this.callerPkg = callerPkg;
		}

		@Override
		public boolean equals(Object that) {
			if (this == that) {
				return true;
			}
			if (that == null || getClass() != that.getClass()) {
				return false;
			}
			CustomAuthToken thatOne = (CustomAuthToken) that;
			return (vuid == thatOne.vuid 
					&& account.equals(thatOne.account)
					&& authTokenType.equals(thatOne.authTokenType) 
					&& callerPkg.equals(thatOne.callerPkg));
		}
		
		@Override
		public int hashCode() {
			// Combines the same four fields that equals compares, using multiplier 31.
			int result = vuid;
			result *= 31;
			result += account.hashCode();
			result *= 31;
			result += authTokenType.hashCode();
			result *= 31;
			result += callerPkg.hashCode();
			return result;
		}
	}

	@Override
	public boolean addAccountExplicitlyWithVisibility(int vuid, Account account, String password, Bundle extras,
			Map extraPackagesVisibility) {
		if (account == null) {
			throw new IllegalArgumentException("account is null");
		}
        // Same caller check as addAccountExplicitly; the visibility map is then filtered by
        // replacePackageToVisibility.
        checkAuthenticateAccountsPermission(vuid, account);
		return addAccountInternalWithVisibility(vuid, account, password, extras,
				false /* insertSync */,
				extraPackagesVisibility);
	}

	@Override
	public boolean setAccountVisibility(int vuid, Account a,
			String packageName, int newVisibility) throws RemoteException {
		if (a == null) {
            throw new NullPointerException("account cannot be null");
        }
        if (packageName == null) {
            throw new NullPointerException("packageName cannot be null");
        }
		// Throws SecurityException unless the caller's process serves this account type for this
		// vuid.
		checkAuthenticateAccountsPermission(vuid, a);
		return setAccountVisibilityInternal(vuid, a, packageName, newVisibility);
	}

	@Override
	public int getAccountVisibility(int vuid, Account a,
			String packageName) throws RemoteException {
		if (a == null) {
            throw new NullPointerException("account cannot be null");
        }
        if (packageName == null) {
            throw new NullPointerException("packageName cannot be null");
        }
        checkAuthenticateAccountsPermission(vuid, a);
		int result = AccountManager.VISIBILITY_UNDEFINED;
		// Packages outside the virtual space always see NOT_VISIBLE. An unknown account, or one
		// with no visibility map, stays UNDEFINED, and a map without an entry for the package
		// means VISIBLE.
		if (!mPackageManager.isPluginPackage(vuid, packageName) && !mPackageManager.isCustomInstallPluginPackage(vuid, packageName)) {
			// packages outside the virtual space don't see managed accounts
			result = AccountManager.VISIBILITY_NOT_VISIBLE;
		} else {
			synchronized (mAccounts) {
				DAAccount daAccount = getAccountForCallerLocked(vuid, a);
				Map<String, Integer> packageVisibility = daAccount != null ? daAccount.packageVisibility : null;
				if (packageVisibility != null) {
					Integer ret = packageVisibility.get(packageName);
					if (ret != null) {
						result = ret.intValue();
					} else {
						result = AccountManager.VISIBILITY_VISIBLE;
					}
				}
			}
		}
		return result;
	}

	@Override
	public Map getAccountsAndVisibilityForPackage(int vuid, String packageName, String accountType)
			throws RemoteException {
		if (packageName == null) {
            throw new NullPointerException("packageName cannot be null");
        }
        if (accountType == null) {
            throw new NullPointerException("accountType cannot be null");
        }
		// Insertion order follows getAccounts. Host accounts have no DAAccount, so they are left
		// out, as are virtual accounts with no visibility map.
		Map result =  new LinkedHashMap<Account, Integer>();
		Account[] accounts = getAccounts(vuid, accountType);
		if (accounts != null && accounts.length > 0) {
			synchronized (mAccounts) {
				for (Account account : accounts) {
					DAAccount daAccount = getAccountForCallerLocked(vuid, account);
					Map<String, Integer> visibilities = daAccount != null ? daAccount.packageVisibility : null;
					if (visibilities != null) {
						Integer visibility = visibilities.get(packageName);
						if (visibility != null) {
							 result.put(account, visibility);
						} else {
							result.put(account, AccountManager.VISIBILITY_VISIBLE);
						}
					}
				}
			}
		}
		return result;
	}

	@Override
	public Map getPackagesAndVisibilityForAccount(int vuid, Account a)
			throws RemoteException {
		if (a == null) {
            throw new NullPointerException("account cannot be null");
        }
        // An unknown account, or one without a visibility map, yields an empty map.
        checkAuthenticateAccountsPermission(vuid, a);
        synchronized (mAccounts) {
        	DAAccount daAccount = getAccountForCallerLocked(vuid, a);
            if (daAccount == null) {
            	return new HashMap();
            } else {
            	return daAccount.packageVisibility != null? daAccount.packageVisibility : new HashMap();
            }
        }
	}
	
	private boolean setAccountVisibilityInternal(int vuid, Account account, String packageName,
			int newVisibility) {
		// Visibility can only be set for packages of the virtual space; any other package returns
		// false.
		if (!mPackageManager.isPluginPackage(vuid, packageName) && !mPackageManager.isCustomInstallPluginPackage(vuid, packageName)) {
			return false;
		}
		synchronized (mAccounts) {
			DAAccount daAccount = getAccountForCallerLocked(vuid, account);
			if (daAccount == null) {
				return false;
			}
			Map<String, Integer> packageVisibility = daAccount.packageVisibility;
			if (packageVisibility == null) {
				packageVisibility = new HashMap<String, Integer>();
			}
			Integer currentVisibility = packageVisibility.get(packageName);
			// Setting the same value again reports success without saving or broadcasting.
			if (currentVisibility != null && currentVisibility.intValue() == newVisibility) {
				return true;
			}
			packageVisibility.put(packageName, newVisibility);
			daAccount.packageVisibility = packageVisibility;
			saveAccountsLocked();
			sendAccountsChangedBroadcastLocked(vuid);
			return true;
		}
	}
	
	private boolean addAccountInternalWithVisibility(int vuid, Account account,
			String password, Bundle extras,
			boolean insertSync,
			Map<String, Integer> packageVisibility) {
		if (account == null) {
			return false;
		}
		boolean result = false;
		synchronized (mAccounts) {
			// check already added
			DAAccount daAccount = getAccountForCallerLocked(vuid, account.name, account.type);
			if (daAccount != null) {
				StringBuilder sb = new StringBuilder();
				sb.append("insertAccountIntoDatabase: ").append(account)
						.append(", skipping since the account already exists");
				return false;
			}
			daAccount = new DAAccount(vuid, account);
			daAccount.password = password;
			if (extras != null) {
				for (String key : extras.keySet()) {
					Object value = extras.get(key);
					if (value instanceof String) {
						daAccount.extras.put(key, (String) value);
					}
				}
			}
			
			List<DAAccount> accounts = mAccounts.get(vuid);
			if (accounts == null) {
				accounts = new ArrayList<DAAccount>();
				mAccounts.put(vuid, accounts);
			}
			
			// begin add package visibilities
			replacePackageToVisibility(vuid, daAccount, packageVisibility);
			
			accounts.add(daAccount);
			saveAccountsLocked();
			sendAccountsChangedBroadcastLocked(vuid);

			mActivityManager.onNewAccountAdded(daAccount.type);

			result = true;
		}
		
		return result;
	}
	
	/**
	 * Copies entries whose keys are non-empty and are either a legacy special key or a package of
	 * the virtual space; null values are skipped. For example, {p:1} where p is not a plugin is
	 * ignored. It returns whether any value was added or changed.
	 */
	private boolean replacePackageToVisibility(int vuid, DAAccount account,
			Map<String, Integer> packageVisibility) {
		boolean changed = false;
		// update the package visibility values
		if (packageVisibility != null) {
			// An existing non-empty map is updated in place; a null or empty one is replaced with
			// a fresh map.
			if (account.packageVisibility == null || account.packageVisibility.size() <= 0) {
				account.packageVisibility = new HashMap<String, Integer>();
			}
			for (Map.Entry<String, Integer> entry : packageVisibility.entrySet()) {
				// check the key value
				if (entry.getKey() != null && entry.getKey().length() != 0) {
					if (isSpecialPackageKey(entry.getKey()) || mPackageManager.isPluginPackage(vuid, entry.getKey()) || mPackageManager.isCustomInstallPluginPackage(vuid, entry.getKey())) {
						Integer value = entry.getValue();
						Integer ov = account.packageVisibility.get(entry.getKey());
						if (value != null) {
							if (ov != null) {
								if (value.intValue() != ov.intValue()) {
									account.packageVisibility.put(entry.getKey(), value);
									changed = true;
								}
							} else {
								account.packageVisibility.put(entry.getKey(), value);
								changed = true;
							}
							
						}
					}
				} 
			}
		}
		return changed;
	}
	
	/**
	 * These two legacy keys are accepted as visibility keys even though they are not package
	 * names.
	 */
	private boolean isSpecialPackageKey(String packageName) {
        return ("android:accounts:key_legacy_visible".equals(packageName) ||
                "android:accounts:key_legacy_not_visible".equals(packageName));
    }
}
