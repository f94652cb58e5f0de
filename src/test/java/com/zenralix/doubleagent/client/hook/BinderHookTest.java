package com.zenralix.doubleagent.client.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.android.internal.telephony.ISms;
import com.zenralix.doubleagent.client.adapters.samsung.ISamsungIHealthHook;
import com.zenralix.multidroid.client.hook.ObjectPool;
import com.zenralix.multidroid.client.hook.OverrideMethodHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/** A clone's binder call through an installed hook, as HookManager.registerCommonProxy installs one. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BinderHookTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final IBinder remote = new Binder();
    private Object[] lastArgs;
    private Throwable failure;

    /** The system's SMS service: records what reaches it, answers subscription 5. */
    private ISms service() {
        return (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class[]{ISms.class}, (proxy, method, args) -> {
            if (method.getName().equals("asBinder")) {
                return remote;
            }
            if (failure != null) {
                throw failure;
            }
            lastArgs = args;
            return method.getReturnType() == int.class ? 5 : null;
        });
    }

    private ISms hooked() {
        ISMSHook hook = new ISMSHook(context, service());
        ISms iface = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class[]{ISms.class}, hook);
        hook.attachProxyInterface(iface);
        return iface;
    }

    private void sendText(ISms sms, String callingPackage) throws RemoteException {
        sms.sendTextForSubscriber(1, callingPackage, null, "5554", null, "hi", null, null, false, 0L);
    }

    @Test
    public void cloneSendsUnderTheHostPackageAndLookupsFindTheHook() throws Exception {
        ISms sms = hooked();
        sendText(sms, "com.example.clone");
        assertEquals(context.getPackageName(), lastArgs[1]);
        assertEquals("hi", lastArgs[5]);

        // Code that asks the binder for its local interface gets the hook; calls still reach the service.
        IBinder binder = sms.asBinder();
        assertSame(sms, binder.queryLocalInterface(ISms.class.getName()));
        assertSame(remote, ((BinderProxy) binder).getDelegate());
        assertEquals(5, sms.getPreferredSmsSubscription());
    }

    @Test
    public void theServicesOwnExceptionReachesTheCaller() {
        failure = new RemoteException("dead");
        try {
            sendText(hooked(), "com.example.clone");
            fail();
        } catch (RemoteException e) {
            assertEquals("dead", e.getMessage());
        }
    }

    static class AddOne extends OverrideMethodHandler {
        int seen;

        @Override
        protected boolean shouldInterceptCall(Object receiver, Method method, Object[] args, Context originalContext) {
            return true;
        }

        @Override
        protected Object adjustResult(Object returnVal, Context originalContext) {
            seen++;
            return returnVal instanceof Integer ? (Integer) returnVal + 1 : returnVal;
        }
    }

    @Test
    public void anOverrideForTheContractWrapsEveryHookOfItUntilRemoved() throws Exception {
        AddOne override = new AddOne();
        ObjectPool.registerHookHandler(ISMSHook.SERVICE_NAME, "getPreferredSmsSubscription", override);
        ObjectPool.registerHookHandler(ISMSHook.SERVICE_NAME, "sendTextForSubscriber", override);
        try {
            ISms sms = hooked();
            assertEquals(6, sms.getPreferredSmsSubscription());
            // The hook's own handler still runs inside the override: the package is swapped.
            sendText(sms, "com.example.clone");
            assertEquals(context.getPackageName(), lastArgs[1]);
            assertEquals(2, override.seen);
        } finally {
            BinderHook.unregisterOverrideMethodHandler(ISMSHook.SERVICE_NAME, "getPreferredSmsSubscription", null);
            BinderHook.unregisterOverrideMethodHandler(ISMSHook.SERVICE_NAME, "sendTextForSubscriber", null);
        }
        assertEquals(5, hooked().getPreferredSmsSubscription());
    }

    @Test
    public void aFakedAnswerHoldsForItsOwnCallOnly() throws Exception {
        HookedMethodHandler firstOnly = new HookedMethodHandler() {
            int calls;

            @Override
            protected boolean beforeInvoke(Object thiz, Method method, Object[] args, Context ctx) {
                if (calls++ == 0) {
                    setFakedResult(9);
                }
                return true;
            }
        };
        ISMSHook hook = new ISMSHook(context, service());
        hook.mHandlers.put("getPreferredSmsSubscription", firstOnly);
        ISms sms = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class[]{ISms.class}, hook);
        assertEquals(9, sms.getPreferredSmsSubscription());
        assertEquals(5, sms.getPreferredSmsSubscription());
    }

    /** The shape of a vendor SDK's binder interface that a clone gets from another app. */
    interface IHealth extends IInterface {
        void connect(String packageName, Bundle options) throws RemoteException;
    }

    @Test
    public void aVendorInterfaceHookRenamesTheCloneEverywhereInItsCalls() throws Exception {
        Context clone = new ContextWrapper(context) {
            @Override
            public String getPackageName() {
                return "com.example.clone";
            }
        };
        IHealth target = (IHealth) Proxy.newProxyInstance(IHealth.class.getClassLoader(), new Class[]{IHealth.class},
                (proxy, method, args) -> {
                    lastArgs = args;
                    return null;
                });
        IHealth health = (IHealth) Proxy.newProxyInstance(IHealth.class.getClassLoader(), new Class[]{IHealth.class},
                new ISamsungIHealthHook(context, clone, target));
        Bundle options = new Bundle();
        options.putString("packageName", "com.example.clone");
        health.connect("com.example.clone", options);
        assertEquals(context.getPackageName(), lastArgs[0]);
        assertEquals(context.getPackageName(), ((Bundle) lastArgs[1]).getString("packageName"));
    }
}
