package com.zenralix.doubleagent.client.hook;

import android.accounts.Account;
import android.content.Context;
import android.content.ISyncStatusObserver;
import android.content.SyncRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.IInterface;

import com.zenralix.doubleagent.client.LocalAccountService;
import com.zenralix.doubleagent.client.LocalContentService;

import java.lang.reflect.Method;

/**
 * Routes calls on the "content" binder service. Sync calls whose Account type LocalAccountService
 * reports as managed are answered by LocalContentService, and other accounts fall through to the
 * base handler. Listener, master-sync, current-sync and adapter-package calls go to
 * LocalContentService for every caller, whatever the account.
 */
public class IContentServiceHook extends BinderHook {
    public static final String SERVICE_NAME = "content";

    protected IContentServiceHook(Context host, IInterface hookedInterface) {
        super(host, hookedInterface, SERVICE_NAME);
    }

    @Override
    protected void registerMethodHooks() {
        // Each AsUser variant reuses the plain handler, which reads only the leading arguments.
        // Both forms must therefore keep Account and authority, or the SyncRequest, in the same
        // leading positions.
        mHandlers.put("requestSync", new requestSync());
        mHandlers.put("sync", new sync());
        mHandlers.put("syncAsUser", new sync());
        mHandlers.put("cancelSync", new cancelSync());
        mHandlers.put("cancelSyncAsUser", new cancelSync());
        mHandlers.put("cancelRequest", new cancelRequest());
        mHandlers.put("getSyncAutomatically", new getSyncAutomatically());
        mHandlers.put("getSyncAutomaticallyAsUser", new getSyncAutomatically());
        mHandlers.put("setSyncAutomatically", new setSyncAutomatically());
        mHandlers.put("setSyncAutomaticallyAsUser", new setSyncAutomatically());
        mHandlers.put("getPeriodicSyncs", new getPeriodicSyncs());
        mHandlers.put("addPeriodicSync", new addPeriodicSync());
        mHandlers.put("removePeriodicSync", new removePeriodicSync());
        mHandlers.put("getIsSyncable", new getIsSyncable());
        mHandlers.put("getIsSyncableAsUser", new getIsSyncable());
        mHandlers.put("setIsSyncable", new setIsSyncable());
        mHandlers.put("isSyncActive", new isSyncActive());
        mHandlers.put("getCurrentSyncs", new getCurrentSyncs());
        mHandlers.put("getCurrentSyncsAsUser", new getCurrentSyncs());
        mHandlers.put("isSyncPending", new isSyncPending());
        mHandlers.put("isSyncPendingAsUser", new isSyncPending());
        mHandlers.put("addStatusChangeListener", new addStatusChangeListener());
        mHandlers.put("removeStatusChangeListener", new removeStatusChangeListener());
        mHandlers.put("setMasterSyncAutomatically", new setMasterSyncAutomatically());
        mHandlers.put("setMasterSyncAutomaticallyAsUser", new setMasterSyncAutomatically());
        mHandlers.put("getMasterSyncAutomatically", new getMasterSyncAutomatically());
        mHandlers.put("getMasterSyncAutomaticallyAsUser", new getMasterSyncAutomatically());
        mHandlers.put("getSyncAdapterPackagesForAuthorityAsUser", new getSyncAdapterPackagesForAuthority());
        mHandlers.put("notifyChange", new notifyChange());
        mHandlers.put("registerContentObserver", new registerContentObserver());
        mHandlers.put("unregisterContentObserver", new unregisterContentObserver());
    }

    /**
     * Expects (Account, String authority, Bundle extras) as the first three arguments. Any other
     * shape goes to the base handler unchanged.
     */
    static class requestSync extends HookedMethodHandler {
        private requestSync() {
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context host) {

            if (args != null && args.length > 2 && args[0] instanceof Account && args[1] instanceof String && args[2] instanceof Bundle) {
                Account account = (Account) args[0];
                String authority = (String) args[1];
                Bundle extras = (Bundle) args[2];
                if (LocalAccountService.getInstance().isManagedAccount(account.type)) {
                    LocalContentService.getInstance().requestSync(account, authority, extras);
                    // A null faked result stands in for the void return. Returning true marks the
                    // call as handled here.
                    setFakedResult(null);
                    return true;
                }
            }

            return super.beforeInvoke(who, method, args, host);
        }
    }

    static class sync extends HookedMethodHandler {
        private sync() {
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context host) {

            if (args != null && args.length > 0 && args[0] instanceof SyncRequest) {
                // The account is read from SyncRequest by reflection on mAccountToSync. A request
                // with a null account is never treated as managed and goes to the base handler.
                Account account = (Account) Reflection.android.content.SyncRequest.mAccountToSync.get(args[0]);
                if (account != null && LocalAccountService.getInstance().isManagedAccount(account.type)) {
                    LocalContentService.getInstance().sync((SyncRequest) args[0]);
                    setFakedResult(null);
                    return true;
                }
            }

            return super.beforeInvoke(who, method, args, host);
        }
    }

    static class cancelSync extends HookedMethodHandler {
        private cancelSync() {
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context host) {

            // Needs at least Account and authority. A null Account fails the instanceof check and
            // falls through.
            if (args != null && args.length > 1 && args[0] instanceof Account && args[1] instanceof String) {
                Account account = (Account) args[0];
                String authority = (String) args[1];
                if (LocalAccountService.getInstance().isManagedAccount(account.type)) {
                    LocalContentService.getInstance().cancelSync(account, authority);
                    setFakedResult(null);
                    return true;
                }
            }

            return super.beforeInvoke(who, method, args, host);
        }
    }

    static class cancelRequest extends HookedMethodHandler {
        private cancelRequest() {
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context host) {

            if (args != null && args.length > 0 && args[0] instanceof SyncRequest) {
                // Uses the same reflective account lookup as sync. Only requests with a non-null,
                // managed account are cancelled locally.
                Account account = (Account) Reflection.android.content.SyncRequest.mAccountToSync.get(args[0]);
                if (account != null && LocalAccountService.getInstance().isManagedAccount(account.type)) {
                    LocalContentService.getInstance().cancelRequest((SyncRequest) args[0]);
                    setFakedResult(null);
                    return true;
                }
            }

            return super.beforeInvoke(who, method, args, host);
        }
    }

    static class getSyncAutomatically extends HookedMethodHandler {
        private getSyncAutomatically() {
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context host) {

            if (args != null && args.length > 1 && args[0] instanceof Account && args[1] instanceof String) {
                Account account = (Account) args[0];
                String authority = (String) args[1];
                if (LocalAccountService.getInstance().isManagedAccount(account.type)) {
                    // The local value becomes the call's result, so its type must match what
                    // callers of getSyncAutomatically unbox.
                    setFakedResult(LocalContentService.getInstance().getSyncAutomatically(account, authority));
                    return true;
                }
            }

            return super.beforeInvoke(who, method, args, host);
        }
    }

    static class setSyncAutomatically extends HookedMethodHandler {
        private setSyncAutomatically() {
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context host) {

            if (args != null && args.length > 2 && args[0] instanceof Account && args[1] instanceof String && args[2] instanceof Boolean) {
                Account account = (Account) args[0];
                String authority = (String) args[1];
                // Unboxing cannot meet null here, because the instanceof Boolean check above
                // rejects it.
                boolean sync = (boolean) args[2];
                if (LocalAccountService.getInstance().isManagedAccount(account.type)) {
                    LocalContentService.getInstance().setSyncAutomatically(account, authority, sync);
                    setFakedResult(null);
                    return true;
                }
            }

            return super.beforeInvoke(who, method, args, host);
        }
    }

    static class getPeriodicSyncs extends HookedMethodHandler {
        private getPeriodicSyncs() {
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context host) {

            if (args != null && args.length > 1 && args[0] instanceof Account && args[1] instanceof String) {
                Account account = (Account) args[0];
                String authority = (String) args[1];
                if (LocalAccountService.getInstance().isManagedAccount(account.type)) {
                    setFakedResult(LocalContentService.getInstance().getPeriodicSyncs(account, authority));
                    return true;
                }
            }

            return super.beforeInvoke(who, method, args, host);
        }
    }

    static class addPeriodicSync extends HookedMethodHandler {
        private addPeriodicSync() {
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context host) {

            // The expected order is Account, authority, extras, then the poll frequency as a Long.
            if (args != null && args[0] instanceof Account && args[1] instanceof String && args[2] instanceof Bundle && args[3] instanceof Long) {
                Account account = (Account) args[0];
                String authority = (String) args[1];
                Bundle extras = (Bundle) args[2];
                long pollFrequency = (long) args[3];
                if (LocalAccountService.getInstance().isManagedAccount(account.type)) {
                    LocalContentService.getInstance().addPeriodicSync(account, authority, extras, pollFrequency);
                    setFakedResult(null);
                    return true;
                }
            }

            return super.beforeInvoke(who, method, args, host);
        }
    }

    static class removePeriodicSync extends HookedMethodHandler {
        private removePeriodicSync() {
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context host) {

            if (args != null && args.length > 2 && args[0] instanceof Account && args[1] instanceof String && args[2] instanceof Bundle) {
                Account account = (Account) args[0];
                String authority = (String) args[1];
                Bundle extras = (Bundle) args[2];
                if (LocalAccountService.getInstance().isManagedAccount(account.type)) {
                    LocalContentService.getInstance().removePeriodicSync(account, authority, extras);
                    setFakedResult(null);
                    return true;
                }
            }

            return super.beforeInvoke(who, method, args, host);
        }
    }

    static class getIsSyncable extends HookedMethodHandler {
        private getIsSyncable() {
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context host) {

            if (args != null && args.length > 1 && args[0] instanceof Account && args[1] instanceof String) {
                Account account = (Account) args[0];
                String authority = (String) args[1];
                if (LocalAccountService.getInstance().isManagedAccount(account.type)) {
                    setFakedResult(LocalContentService.getInstance().getIsSyncable(account, authority));
                    return true;
                }
            }

            return super.beforeInvoke(who, method, args, host);
        }
    }

    static class setIsSyncable extends HookedMethodHandler {
        private setIsSyncable() {
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context host) {

            if (args != null && args.length > 2 && args[0] instanceof Account && args[1] instanceof String && args[2] instanceof Integer) {
                Account account = (Account) args[0];
                String authority = (String) args[1];
                // The instanceof Integer check above guards this unboxing against null.
                int syncable = (int) args[2];
                if (LocalAccountService.getInstance().isManagedAccount(account.type)) {
                    LocalContentService.getInstance().setIsSyncable(account, authority, syncable);
                    setFakedResult(null);
                    return true;
                }
            }

            return super.beforeInvoke(who, method, args, host);
        }
    }

    static class isSyncActive extends HookedMethodHandler {
        private isSyncActive() {
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context host) {

            if (args != null && args.length > 1 && args[0] instanceof Account && args[1] instanceof String) {
                Account account = (Account) args[0];
                String authority = (String) args[1];
                if (LocalAccountService.getInstance().isManagedAccount(account.type)) {
                    setFakedResult(LocalContentService.getInstance().isSyncActive(account, authority));
                    return true;
                }
            }

            return super.beforeInvoke(who, method, args, host);
        }
    }

    static class getCurrentSyncs extends HookedMethodHandler {
        private getCurrentSyncs() {
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context host) {
            // There is no argument or account check here. Every caller, whatever its accounts,
            // gets LocalContentService's list.
            setFakedResult(LocalContentService.getInstance().getCurrentSyncs());
            return true;
        }
    }

    static class isSyncPending extends HookedMethodHandler {
        private isSyncPending() {
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context host) {

            if (args != null && args.length > 1 && args[0] instanceof Account && args[1] instanceof String) {
                Account account = (Account) args[0];
                String authority = (String) args[1];
                if (LocalAccountService.getInstance().isManagedAccount(account.type)) {
                    setFakedResult(LocalContentService.getInstance().isSyncPending(account, authority));
                    return true;
                }
            }

            return super.beforeInvoke(who, method, args, host);
        }
    }

    static class addStatusChangeListener extends HookedMethodHandler {
        private addStatusChangeListener() {
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context host) {

            // The mask comes first and the observer second. The listener is kept by
            // LocalContentService for all callers, not only those with managed accounts.
            if (args != null && args.length > 1 && args[0] instanceof Integer && args[1] instanceof ISyncStatusObserver) {
                int mask = (int) args[0];
                ISyncStatusObserver callback = (ISyncStatusObserver) args[1];
                LocalContentService.getInstance().addStatusChangeListener(mask, callback);
                setFakedResult(null);
                return true;
            }

            return super.beforeInvoke(who, method, args, host);
        }
    }

    static class removeStatusChangeListener extends HookedMethodHandler {
        private removeStatusChangeListener() {
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context host) {

            if (args != null && args.length > 0 && args[0] instanceof ISyncStatusObserver) {
                ISyncStatusObserver callback = (ISyncStatusObserver) args[0];
                // Removal is expected to pass the same ISyncStatusObserver object that was given
                // to addStatusChangeListener.
                LocalContentService.getInstance().removeStatusChangeListener(callback);
                setFakedResult(null);
                return true;
            }

            return super.beforeInvoke(who, method, args, host);
        }
    }

    static class setMasterSyncAutomatically extends HookedMethodHandler {
        private setMasterSyncAutomatically() {
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context host) {

            // The flag sets LocalContentService's state for every caller, with no account check.
            if (args != null && args.length > 0) {
                boolean flag = (boolean) args[0];

                LocalContentService.getInstance().setMasterSyncAutomatically(flag);
                setFakedResult(null);
                return true;
            }

            return super.beforeInvoke(who, method, args, host);
        }
    }

    static class getMasterSyncAutomatically extends HookedMethodHandler {
        private getMasterSyncAutomatically() {
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context host) {
            // Answered from local state unconditionally, for every caller.
            setFakedResult(LocalContentService.getInstance().getMasterSyncAutomatically());
            return true;
        }
    }

    static class getSyncAdapterPackagesForAuthority extends HookedMethodHandler {
        private getSyncAdapterPackagesForAuthority() {
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context host) {

            // Only the authority is read. Any further argument of the AsUser form is ignored.
            if (args != null && args.length > 0 && args[0] instanceof String) {
                String authority = (String) args[0];
                setFakedResult(LocalContentService.getInstance().getSyncAdapterPackagesForAuthority(authority));
                return true;
            }

            return super.beforeInvoke(who, method, args, host);
        }
    }

    static class notifyChange extends HookedMethodHandler {
        private notifyChange() {
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context host) {

            // From N on, with at least five arguments, the whole argument array goes to
            // LocalContentService and the call is handled here. A sixth argument, when present, is
            // overwritten with 22 first, so the local service never sees the caller's value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && args != null && args.length >= 5) {
                if (args.length >= 6)
                    args[5] = 22;

                LocalContentService.getInstance().notifyChange(args);
                setFakedResult(null);
                return true;
            }

            // Otherwise any call with arguments returns false. Only an argument-less call reaches
            // the base handler.
            if (args != null && args.length > 0)
                return false;

            return super.beforeInvoke(who, method, args, host);
        }
    }

    static class registerContentObserver extends HookedMethodHandler {
        private registerContentObserver() {
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context host) {

            // From N on, with four or more arguments, the observer is also registered with
            // LocalContentService. A fifth argument is set to 22 before both the local
            // registration and the base handler see the array.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && args != null && args.length >= 4) {
                if (args.length >= 5)
                    args[4] = 22;
                LocalContentService.getInstance().registerContentObserver(args);
            }

            // Unlike notifyChange, the call always continues to the base handler.
            return super.beforeInvoke(who, method, args, host);
        }
    }

    static class unregisterContentObserver extends HookedMethodHandler {
        private unregisterContentObserver() {
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context host) {

            // This mirrors registerContentObserver. On N and later the local registration is
            // dropped as well, and the call still continues to the base handler.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && args != null && args.length > 0)
                LocalContentService.getInstance().unregisterContentObserver(args);

            return super.beforeInvoke(who, method, args, host);
        }
    }

    /**
     * Always true, so these handlers are always registered.
     */
    @Override
    protected boolean shouldRegisterHooks() {
        return true;
    }
}
