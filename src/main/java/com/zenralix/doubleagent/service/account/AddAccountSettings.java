/*
 * Handles an add-account request made through Settings.ACTION_ADD_ACCOUNT on behalf of a
 * redirected caller whose identity is decoded from the launching intent. It first starts
 * ChooseAccountTypeActivity, then passes the chosen type to DAAccountManager.addAccountAsUser
 * under the caller's uid. If the authenticator answers with an intent, mCallback launches it
 * through DAActivityManager as that caller, and onActivityResult forwards the final result code.
 * mPendingIntent serves as the caller identity handed to the authenticator; each path that ends
 * the flow cancels it before finishing.
 */
package com.zenralix.doubleagent.service.account;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Toast;

import com.zenralix.doubleagent.config.IntentMaker;
import com.zenralix.doubleagent.service.DAActivityManager;

import java.io.IOException;

public class AddAccountSettings extends Activity {
    private static final String TAG = "AccountSettings";

    private static final String KEY_ADD_CALLED = "AddAccountCalled";
    private static final String KEY_CALLER_IDENTITY = "pendingIntent";
    /**
     * Used as component, action and category of the intent wrapped in the identity PendingIntent
     * built in addAccount; in this class that PendingIntent is only placed in bundles and later
     * cancelled.
     */
    private static final String SHOULD_NOT_RESOLVE = "SHOULDN'T RESOLVE!";

    /**
     * Request codes that onActivityResult uses to tell the type chooser's result from the
     * authenticator activity's result.
     */
    private static final int CHOOSE_ACCOUNT_REQUEST = 1;
    private static final int ADD_ACCOUNT_REQUEST = 2;

    private DAAccountManager mAccountManager;

    private DAActivityManager mActivityManager;

    private IntentMaker.DecodedRedirection mRedirection;

    private PendingIntent mPendingIntent;
    /**
     * Set once addAccount has run; it is saved in onSaveInstanceState and restored in onCreate, so
     * a recreated instance finishes instead of opening the chooser a second time.
     */
    private boolean mAddAccountCalled = false;

    public static boolean isAddAccountSettings(Intent intent) {
        // TextUtils.equals gives false for a null action, so an intent with no action is never
        // treated as an add-account request.
        return TextUtils.equals(Settings.ACTION_ADD_ACCOUNT, intent.getAction());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mActivityManager = DAActivityManager.getInstance(this);
        mAccountManager = this.mActivityManager.getAccountManager();

        if (savedInstanceState != null) {
            mAddAccountCalled = savedInstanceState.getBoolean(KEY_ADD_CALLED);
        }

        // Any decoding failure leaves mRedirection null, which the branch below turns into a
        // cancelled result.
        try {
            mRedirection = IntentMaker.decodeActivityRedirection(getIntent());
        }catch (Exception e){
            // a missing caller identity is handled below
        }

        // With no caller identity there is no uid to add the account under, so the request is
        // cancelled at once.
        if (mRedirection != null) {
            if (mAddAccountCalled) {
                this.finish();
            } else {
                requestChooseAccount();
            }
        } else {
            // send canceled result if identity is null
            sendCanceled();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The chooser can return an "errorMessage" extra, which is shown as a toast and ends the
        // activity; otherwise the "accountType" extra holds the chosen type, and if that is also
        // missing the activity finishes without setting a result.
        if (requestCode == CHOOSE_ACCOUNT_REQUEST) {
            if (resultCode != RESULT_CANCELED && data != null) {
                String selectedAccountName = data.getStringExtra("errorMessage");
                if (selectedAccountName != null) {
                    Toast.makeText(this, selectedAccountName, Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    selectedAccountName = data.getStringExtra("accountType");
                    if (selectedAccountName == null) {
                        finish();
                    } else {
                        addAccount(selectedAccountName);
                    }
                }
            } else { // canceled
                // Passes the chooser's own result code back to our caller, e.g. RESULT_CANCELED
                // when the user backs out of the chooser.
                setResult(resultCode);
                this.finish();
            }
        } else if (requestCode == ADD_ACCOUNT_REQUEST) {
            // The authenticator's UI has finished, so its result code becomes ours and the
            // identity PendingIntent is no longer needed.
            setResult(resultCode);

            if (this.mPendingIntent != null) {
                this.mPendingIntent.cancel();
                this.mPendingIntent = null;
            }
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_ADD_CALLED, mAddAccountCalled);
    }

    private void requestChooseAccount() {
        getIntent().getStringArrayExtra(Settings.EXTRA_AUTHORITIES);
        // The types list is only forwarded when the caller supplied one, so the chooser receives
        // no "allowableAccountTypes" extra otherwise.
        String[] accountTypes = getIntent().getStringArrayExtra(Settings.EXTRA_ACCOUNT_TYPES);

        Intent intent = new Intent(this, ChooseAccountTypeActivity.class);
        if (accountTypes != null) {
            intent.putExtra("allowableAccountTypes",
                    accountTypes);
        }

        // pass the original caller's uid to the chooser
        intent.putExtra("uid", this.mRedirection.uid);
        startActivityForResult(intent, CHOOSE_ACCOUNT_REQUEST);
    }

    private void addAccount(String type) {
        Bundle addAccountOptions = new Bundle();

        Intent intent = new Intent();
        // Request code 0 and flags 0 are passed to getBroadcast, so the PendingIntent is keyed by
        // this intent alone.
        intent.setComponent(new ComponentName(SHOULD_NOT_RESOLVE, SHOULD_NOT_RESOLVE));
        intent.setAction(SHOULD_NOT_RESOLVE);
        intent.addCategory(SHOULD_NOT_RESOLVE);
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, 0);
        addAccountOptions.putParcelable(KEY_CALLER_IDENTITY, pi);
        this.mPendingIntent = pi;

        // The callback is posted through a main-looper Handler, so setResult, finish and the
        // activity launch in mCallback happen on the UI thread.
        mAccountManager.addAccountAsUser(mRedirection.uid,type, null, null,
                addAccountOptions, null, this.mCallback, new Handler(Looper.getMainLooper()));

        // Marked after the request is issued so a recreation from now on finishes rather than
        // restarting the flow.
        mAddAccountCalled = true;
    }

    /**
     * Receives the addAccountAsUser outcome and either launches the authenticator's own UI or ends
     * the flow.
     */
    private final AccountManagerCallback<Bundle> mCallback = new AccountManagerCallback<Bundle>() {
        public void run(AccountManagerFuture<Bundle> future) {
            // Stays true unless the authenticator asks for UI; only then does the finally block
            // skip cancelling the PendingIntent and finishing, leaving both to onActivityResult.
            boolean done = true;
            try {
                Bundle accountInfo = future.getResult();
                // A KEY_INTENT entry means the authenticator needs user interaction before the
                // account exists.
                Intent intent = (Intent)accountInfo.get(AccountManager.KEY_INTENT);
                if (intent != null) {
                    done = false; // not done yet.

                    Bundle redirectBundle = new Bundle();
                    // The launched activity gets the same identity PendingIntent under the same
                    // key used in the add-account options.
                    redirectBundle.putParcelable(KEY_CALLER_IDENTITY, mPendingIntent);
                    intent.putExtras(redirectBundle);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Started as the redirected caller's uid, process and activity, with
                    // ADD_ACCOUNT_REQUEST, the request code onActivityResult checks.
                    AddAccountSettings.this.mActivityManager.startActivityAsUser(AddAccountSettings.this,
                            mRedirection.uid,mRedirection.callerProcess,mRedirection.callerActivity,null,
                            intent,null,ADD_ACCOUNT_REQUEST);
                } else {
                    // No intent means the account was added without further UI, so the result is
                    // success.
                    setResult(RESULT_OK);
                    if (mPendingIntent != null) {
                        mPendingIntent.cancel();
                        mPendingIntent = null;
                    }
                }
            } catch (OperationCanceledException e) {
                // Cancellation, I/O and authenticator errors all report RESULT_CANCELED; done
                // stays true, so finally still cancels the PendingIntent and finishes.
                setResult(RESULT_CANCELED);
            } catch (IOException e) {
                setResult(RESULT_CANCELED);
            } catch (AuthenticatorException e) {
                setResult(RESULT_CANCELED);
            } finally {
                if (done) {
                    if (mPendingIntent != null) {
                        mPendingIntent.cancel();
                        mPendingIntent = null;
                    }
                    finish();
                }
            }
        }
    };

    /**
     * Only reached when the launching intent carried no decodable caller identity.
     */
    private void sendCanceled() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
