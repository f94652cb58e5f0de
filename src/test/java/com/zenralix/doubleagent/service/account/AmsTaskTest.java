package com.zenralix.doubleagent.service.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.os.Bundle;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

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
}
