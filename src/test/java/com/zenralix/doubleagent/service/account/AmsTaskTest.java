package com.zenralix.doubleagent.service.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Application;
import android.os.Bundle;
import android.os.Process;
import android.os.RemoteException;
import android.util.SparseArray;

import com.zenralix.doubleagent.DAApplication;
import com.zenralix.doubleagent.service.DAActivityManager;
import com.zenralix.mdremote.service.UserGate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicReference;

/**
 * An account request of a virtual user (DAAccountManager.addAccountAsUser) ends when the
 * authenticator answers through the task's response: the answer or the error reaches the caller.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AmsTaskTest {

    private static AmsTask answering(final Bundle result, final int errorCode, AccountManagerCallback<Bundle> callback) {
        return new AmsTask(0, null, null, callback) {
            @Override
            public void doWork() throws RemoteException {
                if (result != null) {
                    mResponse.onResult(result);
                } else {
                    mResponse.onError(errorCode, "no");
                }
            }
        };
    }

    @Test
    public void theAnswerReachesTheCallbackOnTheMainThread() throws Exception {
        Bundle answer = new Bundle();
        answer.putString(AccountManager.KEY_ACCOUNT_NAME, "me@example.com");
        final AtomicReference<AccountManagerFuture<Bundle>> called = new AtomicReference<>();
        AccountManagerFuture<Bundle> future = answering(answer, 0, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> f) {
                called.set(f);
            }
        }).start();

        ShadowLooper.idleMainLooper();
        assertSame(future, called.get());
        assertEquals("me@example.com", future.getResult().getString(AccountManager.KEY_ACCOUNT_NAME));
    }

    @Test
    public void aCanceledAnswerIsThrownAsCanceled() throws Exception {
        AccountManagerFuture<Bundle> future = answering(null, AccountManager.ERROR_CODE_CANCELED, null).start();
        try {
            future.getResult();
            fail();
        } catch (OperationCanceledException expected) {
        }
    }

    @Test
    public void aCloneAddsNoAccountOfATypeItsPackageDoesNotAuthenticate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DAApplication.initApplication(app);
        int user = UserGate.ensureUserId(app);
        DAActivityManager am = DAActivityManager.getInstance(app);
        // A running clone of a package that declares no authenticator.
        DAActivityManager.DAProcessRecord clone = new DAActivityManager.DAProcessRecord(Process.myPid() + 1, user, 1);
        clone.packages.add("com.example.reader");
        SparseArray<DAActivityManager.DAProcessRecord> processes = ReflectionHelpers.getField(am, "mPidProcesses");
        processes.put(clone.vpid, clone);
        ShadowBinder.setCallingPid(clone.pid);
        try {
            am.getAccountManager().addAccountExplicitly(user, new Account("me@example.com", "com.example.mail"), null, null);
            fail();
        } catch (SecurityException expected) {
        } finally {
            ShadowBinder.setCallingPid(Process.myPid());
            processes.remove(clone.vpid);
        }
    }
}
