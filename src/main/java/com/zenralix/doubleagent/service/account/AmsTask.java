package com.zenralix.doubleagent.service.account;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountManagerResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * An account request of a virtual user, as the framework's AccountManager runs one: doWork sends
 * it with mResponse, whose answer completes this future; the callback then runs on the handler
 * (the main thread when none is given). An answer that carries an intent is started from the
 * activity when one was given.
 */
public abstract class AmsTask extends FutureTask<Bundle> implements AccountManagerFuture<Bundle> {
    protected final int mUid;
    protected final IAccountManagerResponse mResponse;
    private final Activity mActivity;
    private final Handler mHandler;
    private final AccountManagerCallback<Bundle> mCallback;

    public AmsTask(int uid, Activity activity, Handler handler, AccountManagerCallback<Bundle> callback) {
        super(new Callable<Bundle>() {
            @Override
            public Bundle call() {
                throw new IllegalStateException("this should never be called");
            }
        });
        mUid = uid;
        mActivity = activity;
        mHandler = handler;
        mCallback = callback;
        mResponse = new Response();
    }

    public final AccountManagerFuture<Bundle> start() {
        try {
            doWork();
        } catch (RemoteException e) {
            setException(e);
        }
        return this;
    }

    public abstract void doWork() throws RemoteException;

    @Override
    protected void done() {
        if (mCallback != null) {
            Handler handler = mHandler == null ? new Handler(Looper.getMainLooper()) : mHandler;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.run(AmsTask.this);
                }
            });
        }
    }

    private Bundle internalGetResult(Long timeout, TimeUnit unit)
            throws OperationCanceledException, IOException, AuthenticatorException {
        try {
            return timeout == null ? get() : get(timeout, unit);
        } catch (CancellationException | TimeoutException | InterruptedException e) {
            throw new OperationCanceledException();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            } else if (cause instanceof OperationCanceledException) {
                throw (OperationCanceledException) cause;
            } else if (cause instanceof AuthenticatorException) {
                throw (AuthenticatorException) cause;
            } else if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        } finally {
            cancel(true);
        }
    }

    @Override
    public Bundle getResult() throws OperationCanceledException, IOException, AuthenticatorException {
        return internalGetResult(null, null);
    }

    @Override
    public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException, IOException, AuthenticatorException {
        return internalGetResult(timeout, unit);
    }

    private Exception convertError(int code, String message) {
        if (code == AccountManager.ERROR_CODE_CANCELED) {
            return new OperationCanceledException(message);
        } else if (code == AccountManager.ERROR_CODE_NETWORK_ERROR) {
            return new IOException(message);
        } else if (code == AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION) {
            return new UnsupportedOperationException(message);
        } else if (code == AccountManager.ERROR_CODE_BAD_ARGUMENTS) {
            return new IllegalArgumentException(message);
        }
        return new AuthenticatorException(message);
    }

    private class Response extends IAccountManagerResponse.Stub {
        @Override
        public void onResult(Bundle bundle) {
            Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
            if (intent != null && mActivity != null) {
                mActivity.startActivity(intent);
            } else {
                set(bundle);
            }
        }

        @Override
        public void onError(int code, String message) {
            setException(convertError(code, message));
        }
    }
}
