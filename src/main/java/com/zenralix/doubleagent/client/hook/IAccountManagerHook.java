/*
 * Intercepts calls on the "account" binder service and answers those that concern accounts or
 * account types that the LocalAccountService singleton manages, forwarding the rest.
 * registerMethodHooks maps each binder method name to a handler object in mHandlers. For most
 * methods, the handler's beforeInvoke tests the account or type with isManagedAccount; on a match
 * it performs the operation through the local service, stores the answer with setFakedResult and
 * returns true. Unmatched calls fall back to the base handler's beforeInvoke, sometimes after the
 * calling-package argument is rewritten to the host package. Account listings come from the local
 * service filtered through BlackLists, and the authenticator list is filtered after the real call
 * returns.
 */
package com.zenralix.doubleagent.client.hook;

import android.accounts.Account;
import android.accounts.AuthenticatorDescription;
import android.accounts.IAccountManagerResponse;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.IInterface;

import com.zenralix.doubleagent.client.LocalAccountService;
import com.zenralix.doubleagent.client.hook.oem.BlackLists;
import com.zenralix.doubleagent.service.account.AccountWrapper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every handler except getAuthenticatorTypes is a static nested class with a private constructor,
 * so only this outer class can create them. Each handler has a single instance, registered under
 * one or more method names.
 */
public class IAccountManagerHook extends BinderHook {
    /**
     * Binder service name handed to BinderHook. It must match the name under which the system
     * registers the account manager, or the hook attaches to the wrong service.
     */
    public static final String SERVICE_NAME = "account";

    /**
     * Wraps the real binder interface `base`; the superclass keeps it together with the host
     * context for calls that are forwarded.
     */
    protected IAccountManagerHook(Context hostContext, IInterface base) {
        super(hostContext, base, SERVICE_NAME);
    }

    @Override
    protected void registerMethodHooks() {
        mHandlers.put("getPassword", new getPassword());
        mHandlers.put("getUserData", new getUserData());
        mHandlers.put("getAccounts", new getAccounts());
        mHandlers.put("getAccountsAsUser", new getAccountsAsUser());
        mHandlers.put("getAccountsForPackage", new getAccountsForPackage());
        mHandlers.put("getAccountsByTypeForPackage", new getAccountsByTypeForPackage());
        mHandlers.put("hasFeatures", new hasFeatures());
        mHandlers.put("getAccountsByFeatures", new getAccountsByFeatures());
        mHandlers.put("addAccount", new addAccount());
        // The key and class spelled "addAcount" are used exactly as written; this handler only
        // ever takes the six-argument form that begins with the response object.
        mHandlers.put("addAcount", new addAcount());
        // addAccountAsUser reuses addAccount. That handler reads only the leading arguments, so
        // any extra arguments of the AsUser form are simply ignored.
        mHandlers.put("addAccountAsUser", new addAccount());
        mHandlers.put("addAccountExplicitly", new addAccountExplicitly());
        mHandlers.put("removeAccount", new removeAccount());
        // removeAccountAsUser and confirmCredentialsAsUser reuse the plain handlers, which read
        // only args[0] to args[2] or args[3].
        mHandlers.put("removeAccountAsUser", new removeAccount());
        mHandlers.put("removeAccountExplicitly", new removeAccountExplicitly());
        mHandlers.put("invalidateAuthToken", new invalidateAuthToken());
        mHandlers.put("peekAuthToken", new peekAuthToken());
        mHandlers.put("setAuthToken", new setAuthToken());
        mHandlers.put("setPassword", new setPassword());
        mHandlers.put("clearPassword", new clearPassword());
        mHandlers.put("setUserData", new setUserData());
        mHandlers.put("getAuthToken", new getAuthToken());
        mHandlers.put("getAuthTokenLabel", new getAuthTokenLabel());
        mHandlers.put("updateCredentials", new updateCredentials());
        mHandlers.put("editProperties", new editProperties());
        mHandlers.put("confirmCredentials", new confirmCredentials());
        mHandlers.put("confirmCredentialsAsUser", new confirmCredentials());
        mHandlers.put("accountAuthenticated", new accountAuthenticated());
        mHandlers.put("renameAccount", new renameAccount());
        mHandlers.put("getPreviousName", new getPreviousName());
        mHandlers.put("getAuthenticatorTypes", new getAuthenticatorTypes());
        // The visibility methods are registered only on API 26 and later; on earlier releases
        // calls by these names are not routed through this hook's handlers.
        if (Build.VERSION.SDK_INT >= 26) {
            mHandlers.put("addAccountExplicitlyWithVisibility", new addAccountExplicitlyWithVisibility());
            mHandlers.put("getAccountVisibility", new getAccountVisibility());
            mHandlers.put("setAccountVisibility", new setAccountVisibility());
            mHandlers.put("getAccountsAndVisibilityForPackage", new getAccountsAndVisibilityForPackage());
            mHandlers.put("getPackagesAndVisibilityForAccount", new getPackagesAndVisibilityForAccount());
        }
    }

    @Override
    protected boolean shouldRegisterHooks() {
        return true;
    }

    static class getPackagesAndVisibilityForAccount extends HookedMethodHandler {
        private getPackagesAndVisibilityForAccount() {}

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            LocalAccountService service = LocalAccountService.getInstance();
            Account account = (Account) args[0];
            boolean hooked = true;
            if (service.isManagedAccount(account)) {
                setFakedResult(service.getPackagesAndVisibilityForAccount(account));
            } else {
                hooked = super.beforeInvoke(who, method, args, context);
            }
            return hooked;
        }
    }

    static class getAccountsAndVisibilityForPackage extends HookedMethodHandler {
        private getAccountsAndVisibilityForPackage() {}

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            // Unlike the account-based handlers, this one decides by the account type in args[1],
            // so every account of a managed type is answered locally for the package in args[0].
            LocalAccountService service = LocalAccountService.getInstance();
            String packageName = (String) args[0];
            String accountType = (String) args[1];
            boolean hooked = true;
            if (service.isManagedAccount(accountType)) {
                setFakedResult(service.getAccountsAndVisibilityForPackage(packageName, accountType));
            } else {
                hooked = super.beforeInvoke(who, method, args, context);
            }
            return hooked;
        }
    }

    static class setAccountVisibility extends HookedMethodHandler {
        private setAccountVisibility() {}

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            LocalAccountService service = LocalAccountService.getInstance();
            Account account = (Account) args[0];
            String packageName = (String) args[1];
            // The boxed Integer in args[2] is unboxed here, before the managed check, so unboxing
            // runs for unmanaged accounts too.
            int visibility = (int) args[2];
            boolean hooked = true;
            if (service.isManagedAccount(account)) {
                // The local service's return value becomes the call's result, so the caller sees
                // whatever the local store reports for the change.
                setFakedResult(service.setAccountVisibility(account, packageName, visibility));
            } else {
                hooked = super.beforeInvoke(who, method, args, context);
            }
            return hooked;
        }
    }

    static class getAccountVisibility extends HookedMethodHandler {
        private getAccountVisibility() {}

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            LocalAccountService service = LocalAccountService.getInstance();
            Account account = (Account) args[0];
            String packageName = (String) args[1];
            boolean hooked = true;
            if (service.isManagedAccount(account)) {
                setFakedResult(service.getAccountVisibility(account, packageName));
            } else {
                hooked = super.beforeInvoke(who, method, args, context);
            }
            return hooked;
        }
    }

    static class addAccountExplicitlyWithVisibility extends HookedMethodHandler {
        private addAccountExplicitlyWithVisibility() {}

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            LocalAccountService service = LocalAccountService.getInstance();
            Account account = (Account) args[0];
            String password = (String) args[1];
            Bundle extras = (Bundle) args[2];
            // The visibility map is passed on as a raw Map; its contents are not checked here and
            // go straight to the local service.
            Map visibility = (Map) args[3];
            boolean hooked = true;
            if (service.isManagedAccount(account)) {
                // Creation and visibility setup are delegated to the local service as one call,
                // and its return value is the faked result.
                setFakedResult(service.addAccountExplicitlyWithVisibility(account, password, extras, visibility));
            } else {
                hooked = super.beforeInvoke(who, method, args, context);
            }
            return hooked;
        }
    }

    /**
     * A non-static inner class, unlike the other handlers, so each instance keeps a reference to
     * the enclosing hook.
     */
    class getAuthenticatorTypes extends HookedMethodHandler {
        private getAuthenticatorTypes() {}

        @Override
        protected Object afterInvoke(Object who, Method method, Object[] args, Object result, Context context) {
            // Any result that is not an AuthenticatorDescription array, including null, skips the
            // filtering and is passed on unchanged.
            if (result instanceof AuthenticatorDescription[]) {
                Set<AuthenticatorDescription> authenticatorDescriptionSet = new HashSet<>();
                // The managed types are gathered into a set so that each real description can be
                // tested with one lookup.
                AuthenticatorDescription[] managedAuthenticatorTypes = LocalAccountService.getInstance().getManagedAuthenticatorTypes();
                Set<String> managedAuthTypes = new HashSet<>();
                for (AuthenticatorDescription description : managedAuthenticatorTypes) {
                    managedAuthTypes.add(description.type);
                }
                for (AuthenticatorDescription description : (AuthenticatorDescription[]) result) {
                    // The second argument is true when the type is not one the local service
                    // manages. For example, with managed types {"a"}, a real description of type
                    // "b" is checked with true and one of type "a" with false.
                    boolean shouldBlock = BlackLists.shouldBlockAccount(description.type, !managedAuthTypes.contains(description.type));
                    if (!shouldBlock) {
                        // Survivors go into a HashSet, so descriptions that compare equal collapse
                        // into one, and the order the system returned is not kept.
                        authenticatorDescriptionSet.add(description);
                    }
                }
                // The new array replaces the result, so the caller sees the filtered set rather
                // than the real list.
                result = authenticatorDescriptionSet.toArray(new AuthenticatorDescription[0]);
            }
            // The filtered array still goes through the base class's afterInvoke, so any shared
            // post-processing there also applies.
            return super.afterInvoke(who, method, args, result, context);
        }
    }

    static class getPreviousName extends HookedMethodHandler {
        private getPreviousName() {}

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            // For a managed account, the previous name is read from the local store; otherwise the
            // base handler decides.
            LocalAccountService service = LocalAccountService.getInstance();
            Account account = (Account) args[0];
            boolean hooked = true;
            if (service.isManagedAccount(account)) {
                setFakedResult(service.getPreviousName(account));
            } else {
                hooked = super.beforeInvoke(who, method, args, context);
            }
            return hooked;
        }
    }

    static class renameAccount extends HookedMethodHandler {
        private renameAccount() {}

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            LocalAccountService service = LocalAccountService.getInstance();
            // args[0] is the caller's response callback. It is passed on to the local service,
            // which receives everything needed to report the outcome through it.
            IAccountManagerResponse response = (IAccountManagerResponse) args[0];
            Account account = (Account) args[1];
            String newName = (String) args[2];
            boolean hooked = true;
            if (service.isManagedAccount(account)) {
                service.renameAccount(response, account, newName);
                // The binder call's direct return value is faked as null because the local service
                // has been given the response object instead.
                setFakedResult(null);
            } else {
                hooked = super.beforeInvoke(who, method, args, context);
            }
            return hooked;
        }
    }

    static class accountAuthenticated extends HookedMethodHandler {
        private accountAuthenticated() {}

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            LocalAccountService service = LocalAccountService.getInstance();
            Account account = (Account) args[0];
            boolean hooked = true;
            if (service.isManagedAccount(account)) {
                // The local service records the authentication, and null is faked as the direct
                // result.
                service.accountAuthenticated(account);
                setFakedResult(null);
            } else {
                hooked = super.beforeInvoke(who, method, args, context);
            }
            return hooked;
        }
    }

    static class confirmCredentials extends HookedMethodHandler {
        private confirmCredentials() {}

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            LocalAccountService service = LocalAccountService.getInstance();
            IAccountManagerResponse response = (IAccountManagerResponse) args[0];
            Account account = (Account) args[1];
            Bundle options = (Bundle) args[2];
            // args[3] is unboxed before the managed check, so it must hold a Boolean in every call
            // this handler receives, including confirmCredentialsAsUser.
            boolean expectActivity = (boolean) args[3];
            boolean hooked = true;
            if (service.isManagedAccount(account)) {
                // Both the plain and AsUser method names end up calling the service's AsUser
                // variant with the same four arguments.
                service.confirmCredentialsAsUser(response, account, options, expectActivity);
                setFakedResult(null);
            } else {
                hooked = super.beforeInvoke(who, method, args, context);
            }
            return hooked;
        }
    }

    static class editProperties extends HookedMethodHandler {
        private editProperties() {}

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            LocalAccountService service = LocalAccountService.getInstance();
            IAccountManagerResponse response = (IAccountManagerResponse) args[0];
            String accountType = (String) args[1];
            boolean expectActivity = (boolean) args[2];
            boolean hooked = true;
            // The decision is made by account type, since this method names no single account.
            if (service.isManagedAccount(accountType)) {
                service.editProperties(response, accountType, expectActivity);
                setFakedResult(null);
            } else {
                hooked = super.beforeInvoke(who, method, args, context);
            }
            return hooked;
        }
    }

    static class updateCredentials extends HookedMethodHandler {
        private updateCredentials() {}

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            LocalAccountService service = LocalAccountService.getInstance();
            IAccountManagerResponse response = (IAccountManagerResponse) args[0];
            Account account = (Account) args[1];
            String authTokenType = (String) args[2];
            boolean expectActivity = (boolean) args[3];
            Bundle options = (Bundle) args[4];
            boolean hooked = true;
            if (service.isManagedAccount(account)) {
                // Argument order differs from the binder call: expectActivity is passed before
                // options, matching the service method's parameter list.
                service.updateCredentials(response, account, authTokenType, expectActivity, options);
                setFakedResult(null);
            } else {
                hooked = super.beforeInvoke(who, method, args, context);
            }
            return hooked;
        }
    }

    static class getAuthTokenLabel extends HookedMethodHandler {
        private getAuthTokenLabel() {}

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            LocalAccountService service = LocalAccountService.getInstance();
            IAccountManagerResponse response = (IAccountManagerResponse) args[0];
            String accountType = (String) args[1];
            String authTokenType = (String) args[2];
            boolean hooked = true;
            // Decided by account type. The label request, together with the response callback,
            // goes to the local service, and null is faked as the return value.
            if (service.isManagedAccount(accountType)) {
                service.getAuthTokenLabel(response, accountType, authTokenType);
                setFakedResult(null);
            } else {
                hooked = super.beforeInvoke(who, method, args, context);
            }
            return hooked;
        }
    }

    static class getAuthToken extends HookedMethodHandler {
        private getAuthToken() {}

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            LocalAccountService service = LocalAccountService.getInstance();
            IAccountManagerResponse response = (IAccountManagerResponse) args[0];
            Account account = (Account) args[1];
            String authTokenType = (String) args[2];
            // Both flags are unboxed from args[3] and args[4] up front, before the account is
            // checked.
            boolean notifyOnAuthFailure = (boolean) args[3];
            boolean expectActivity = (boolean) args[4];
            Bundle options = (Bundle) args[5];
            boolean hooked = true;
            if (service.isManagedAccount(account)) {
                // All six binder arguments are passed to the local service unchanged, and the
                // token is expected to reach the caller through the response object rather than
                // through the faked null.
                service.getAuthToken(response, account, authTokenType, notifyOnAuthFailure, expectActivity, options);
                setFakedResult(null);
            } else {
                hooked = super.beforeInvoke(who, method, args, context);
            }
            return hooked;
        }
    }

    static class setUserData extends HookedMethodHandler {
        private setUserData() {}

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            LocalAccountService service = LocalAccountService.getInstance();
            Account account = (Account) args[0];
            String key = (String) args[1];
            String value = (String) args[2];
            boolean hooked = true;
            if (service.isManagedAccount(account)) {
                // Writes to the local store only; the real account manager never sees data for a
                // managed account.
                service.setUserData(account, key, value);
                setFakedResult(null);
            } else {
                hooked = super.beforeInvoke(who, method, args, context);
            }
            return hooked;
        }
    }

    static class clearPassword extends HookedMethodHandler {
        private clearPassword() {}

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            LocalAccountService service = LocalAccountService.getInstance();
            Account account = (Account) args[0];
            boolean hooked = true;
            if (service.isManagedAccount(account)) {
                // Clears the password in the local store and fakes null as the return value.
                service.clearPassword(account);
                setFakedResult(null);
            } else {
                hooked = super.beforeInvoke(who, method, args, context);
            }
            return hooked;
        }
    }

    static class setPassword extends HookedMethodHandler {
        private setPassword() {}

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            LocalAccountService service = LocalAccountService.getInstance();
            Account account = (Account) args[0];
            String password = (String) args[1];
            boolean hooked = true;
            if (service.isManagedAccount(account)) {
                // Stores the new password locally; null is faked as the return value.
                service.setPassword(account, password);
                setFakedResult(null);
            } else {
                hooked = super.beforeInvoke(who, method, args, context);
            }
            return hooked;
        }
    }

    static class setAuthToken extends HookedMethodHandler {
        private setAuthToken() {}

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            LocalAccountService service = LocalAccountService.getInstance();
            Account account = (Account) args[0];
            String authTokenType = (String) args[1];
            String authToken = (String) args[2];
            boolean hooked = true;
            if (service.isManagedAccount(account)) {
                // The token is cached under its type in the local store for a managed account.
                service.setAuthToken(account, authTokenType, authToken);
                setFakedResult(null);
            } else {
                hooked = super.beforeInvoke(who, method, args, context);
            }
            return hooked;
        }
    }

    static class peekAuthToken extends HookedMethodHandler {
        private peekAuthToken() {}

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            LocalAccountService service = LocalAccountService.getInstance();
            Account account = (Account) args[0];
            String authTokenType = (String) args[1];
            boolean hooked = true;
            if (service.isManagedAccount(account)) {
                // Returns the locally cached token, or whatever the service reports when none is
                // stored, as the call's result.
                setFakedResult(service.peekAuthToken(account, authTokenType));
            } else {
                hooked = super.beforeInvoke(who, method, args, context);
            }
            return hooked;
        }
    }

    static class invalidateAuthToken extends HookedMethodHandler {
        private invalidateAuthToken() {}

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            LocalAccountService service = LocalAccountService.getInstance();
            String accountType = (String) args[0];
            String authToken = (String) args[1];
            boolean hooked = true;
            // Decided by account type, because the binder call passes a type and a token rather
            // than an account.
            if (service.isManagedAccount(accountType)) {
                service.invalidateAuthToken(accountType, authToken);
                setFakedResult(null);
            } else {
                hooked = super.beforeInvoke(who, method, args, context);
            }
            return hooked;
        }
    }

    static class removeAccountExplicitly extends HookedMethodHandler {
        private removeAccountExplicitly() {}

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            LocalAccountService service = LocalAccountService.getInstance();
            Account account = (Account) args[0];
            boolean hooked = true;
            if (service.isManagedAccount(account)) {
                // The service's result for the explicit removal is returned directly to the
                // caller.
                setFakedResult(service.removeAccountExplicitly(account));
            } else {
                hooked = super.beforeInvoke(who, method, args, context);
            }
            return hooked;
        }
    }

    static class removeAccount extends HookedMethodHandler {
        private removeAccount() {}

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            LocalAccountService service = LocalAccountService.getInstance();
            IAccountManagerResponse response = (IAccountManagerResponse) args[0];
            Account account = (Account) args[1];
            // Defaults to true for releases before API 22, where args[2] is not read.
            boolean expectActivity = true;
            // From API 22 the flag is read from args[2] as a boxed Boolean; this handler also
            // serves removeAccountAsUser.
            if (Build.VERSION.SDK_INT >= 22) {
                expectActivity = (Boolean) args[2];
            }
            boolean hooked = true;
            if (service.isManagedAccount(account)) {
                // Both removeAccount and removeAccountAsUser end in the service's AsUser variant.
                service.removeAccountAsUser(response, account, expectActivity);
                setFakedResult(null);
            } else {
                hooked = super.beforeInvoke(who, method, args, context);
            }
            return hooked;
        }
    }

    static class addAccountExplicitly extends HookedMethodHandler {
        private addAccountExplicitly() {}

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            LocalAccountService service = LocalAccountService.getInstance();
            Account account = (Account) args[0];
            String password = (String) args[1];
            Bundle extras = (Bundle) args[2];
            boolean hooked = true;
            // The local service adds the account with its password and extras, and its return
            // value becomes the result.
            if (service.isManagedAccount(account)) {
                setFakedResult(service.addAccountExplicitly(account, password, extras));
            } else {
                hooked = super.beforeInvoke(who, method, args, context);
            }
            return hooked;
        }
    }

    static class addAcount extends HookedMethodHandler {
        private addAcount() {}

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            LocalAccountService service = LocalAccountService.getInstance();
            IAccountManagerResponse response = (IAccountManagerResponse) args[0];
            String accountType = (String) args[1];
            String authTokenType = (String) args[2];
            String[] requiredFeatures = (String[]) args[3];
            boolean expectActivity = (boolean) args[4];
            Bundle options = (Bundle) args[5];
            boolean hooked = true;
            // Decided by account type, because the account does not exist yet; a managed type
            // sends the whole request to the local service.
            if (service.isManagedAccount(accountType)) {
                service.addAccount(response, accountType, authTokenType, requiredFeatures, expectActivity, options);
                setFakedResult(null);
            } else {
                hooked = super.beforeInvoke(who, method, args, context);
            }
            return hooked;
        }
    }

    static class addAccount extends HookedMethodHandler {
        private addAccount() {}

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            boolean hooked = true;
            // Below API 18, the arguments for a call with this name are read as (Account,
            // password, Bundle) and the call is treated as an explicit add; from API 18 they are
            // read as the six-argument request form.
            if (Build.VERSION.SDK_INT < 18) {
                LocalAccountService service = LocalAccountService.getInstance();
                Account account = (Account) args[0];
                String password = (String) args[1];
                Bundle extras = (Bundle) args[2];
                if (service.isManagedAccount(account)) {
                    setFakedResult(service.addAccountExplicitly(account, password, extras));
                    // The early returns in both branches skip the shared fallback at the end, so
                    // only unmanaged accounts or types reach the base handler.
                    return hooked;
                }
            } else {
                LocalAccountService service = LocalAccountService.getInstance();
                IAccountManagerResponse response = (IAccountManagerResponse) args[0];
                String accountType = (String) args[1];
                String authTokenType = (String) args[2];
                String[] requiredFeatures = (String[]) args[3];
                boolean expectActivity = (boolean) args[4];
                Bundle options = (Bundle) args[5];
                if (service.isManagedAccount(accountType)) {
                    service.addAccount(response, accountType, authTokenType, requiredFeatures, expectActivity, options);
                    setFakedResult(null);
                    return hooked;
                }
            }
            // Reached when the account or type is not managed in either branch.
            return super.beforeInvoke(who, method, args, context);
        }
    }

    static class getAccountsByFeatures extends HookedMethodHandler {
        private getAccountsByFeatures() {}

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            // The instanceof guards mean that an argument layout that does not match this shape is
            // forwarded without any local handling or rewriting.
            if (args != null && args.length > 2
                    && args[0] instanceof IAccountManagerResponse
                    && args[1] instanceof String
                    && args[2] instanceof String[]) {
                LocalAccountService service = LocalAccountService.getInstance();
                IAccountManagerResponse response = (IAccountManagerResponse) args[0];
                String type = (String) args[1];
                String[] features = (String[]) args[2];
                if (service.isManagedAccount(type)) {
                    // A managed type is answered through the response object by the local service;
                    // the direct result is faked as null and true is returned at once.
                    service.getAccountsByFeatures(response, type, features);
                    setFakedResult(null);
                    return true;
                } else {
                    // Replace the calling package name with the host package
                    if (Build.VERSION.SDK_INT >= 23
                            && args.length > 3 && args[3] instanceof String) {
                        // The change writes into the caller's args array, so the base handler and
                        // anything after it see the host package name in place of the original
                        // string.
                        args[3] = context.getPackageName();
                    }
                }
            }
            return super.beforeInvoke(who, method, args, context);
        }
    }

    static class hasFeatures extends HookedMethodHandler {
        private hasFeatures() {}

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            // Same guard pattern as getAccountsByFeatures, but args[1] must be an Account rather
            // than a type string.
            if (args != null && args.length > 2
                    && args[0] instanceof IAccountManagerResponse
                    && args[1] instanceof Account
                    && args[2] instanceof String[]) {
                LocalAccountService service = LocalAccountService.getInstance();
                IAccountManagerResponse response = (IAccountManagerResponse) args[0];
                Account account = (Account) args[1];
                String[] features = (String[]) args[2];
                if (service.isManagedAccount(account)) {
                    service.hasFeatures(response, account, features);
                    setFakedResult(null);
                    return true;
                } else {
                    // Replace the calling package name with the host package
                    if (Build.VERSION.SDK_INT >= 23
                            && args.length > 3 && args[3] instanceof String) {
                        // Only done from API 23 and only when a fourth argument exists and is a
                        // String; other layouts are forwarded untouched.
                        args[3] = context.getPackageName();
                    }
                }
            }
            return super.beforeInvoke(who, method, args, context);
        }
    }

    static class getAccountsByTypeForPackage extends HookedMethodHandler {
        private getAccountsByTypeForPackage() {}

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            // With fewer than two arguments, the call is forwarded without any local lookup.
            if (args == null || args.length <= 1) return super.beforeInvoke(who, method, args, context);
            LocalAccountService service = LocalAccountService.getInstance();
            String type = (String) args[0];
            // A null type is treated like a managed one and answered from the local service. For
            // example, type null asks getAccounts(null); a managed type "x" asks getAccounts("x").
            if (type == null || service.isManagedAccount(type)) {
                setFakedResult(service.getAccounts(type));
                return true;
            } else if (Build.VERSION.SDK_INT <  23) {
                setFakedResult(new Account[0]);
                return true;
            } else if (args.length > 2 && args[2] instanceof String) {
                args[2] = context.getPackageName();
            }
            return super.beforeInvoke(who, method, args, context);
        }
    }

    static class getAccountsForPackage extends HookedMethodHandler {
        private getAccountsForPackage() {}

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            // Every call is answered from the local service with accounts of all types (null
            // type), whatever the arguments; the base handler is never consulted.
            setFakedResult(LocalAccountService.getInstance().getAccounts(null));
            return true;
        }
    }

    static class getAccountsAsUser extends HookedMethodHandler {
        private getAccountsAsUser() {}

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            boolean hooked = true;
            if (args != null && args.length > 0) {
                // A type is taken from args[0] only when it is a String; any other value,
                // including null, leaves the type null, which is used as an all-types query.
                String type = null;
                if (args[0] instanceof String) {
                    type = (String) args[0];
                }
                // Account details come only from the local service. Each detail carries a name, a
                // type and an isSystem flag used for filtering.
                AccountWrapper[] accountDetails = LocalAccountService.getInstance().getAccountsDetail(type);
                List<Account> accounts = new ArrayList<>();
                for (AccountWrapper details: accountDetails) {
                    // Unlike getAuthenticatorTypes, the second argument here is the detail's own
                    // isSystem flag rather than a managed-type test.
                    boolean shouldBlock = BlackLists.shouldBlockAccount(details.type, details.isSystem);
                    if (!shouldBlock) {
                        accounts.add(new Account(details.name, details.type));
                    }
                }
                // The result is a fresh Account array built from the name and type of each detail
                // that survived the filter, in the order the service returned them.
                setFakedResult(accounts.toArray(new Account[accounts.size()]));
            } else {
                // Only a call with no arguments, or a null args array, falls back to the base
                // handler.
                hooked = super.beforeInvoke(who, method, args, context);
            }
            return hooked;
        }
    }

    static class getAccounts extends HookedMethodHandler {
        private getAccounts() {}

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            boolean hooked = true;
            // Same logic as getAccountsAsUser. A non-empty argument list is always answered
            // locally, with args[0] used as the type only when it is a String.
            if (args != null && args.length > 0) {
                String type = null;
                if (args[0] instanceof String) {
                    type = (String) args[0];
                }
                // Every listed account comes from the local service's details; real accounts never
                // appear in this result.
                AccountWrapper[] accountDetails = LocalAccountService.getInstance().getAccountsDetail(type);
                List<Account> accounts = new ArrayList<>();
                for (AccountWrapper details: accountDetails) {
                    boolean shouldBlock = BlackLists.shouldBlockAccount(details.type, details.isSystem);
                    if (!shouldBlock) {
                        accounts.add(new Account(details.name, details.type));
                    }
                }
                setFakedResult(accounts.toArray(new Account[accounts.size()]));
            } else {
                hooked = super.beforeInvoke(who, method, args, context);
            }
            return hooked;
        }
    }

    static class getUserData extends HookedMethodHandler {
        private getUserData() {}

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            // Requires an Account in args[0] and a String key in args[1]; any other shape skips
            // the local lookup.
            if (args != null && args.length > 1
                    && args[0] instanceof Account
                    && args[1] instanceof String) {
                LocalAccountService service = LocalAccountService.getInstance();
                Account account = (Account) args[0];
                String key = (String) args[1];
                if (service.isManagedAccount(account)) {
                    // For a managed account, the value for the key is read from the local store
                    // and returned as the result.
                    setFakedResult(service.getUserData(account, key));
                    return true;
                }
            }

            return super.beforeInvoke(who, method, args, context);
        }
    }

    static class getPassword extends HookedMethodHandler {
        private getPassword() {}

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            // Only an Account in args[0] is checked; a null or differently shaped argument list
            // goes straight to the base handler.
            if (args != null && args.length > 0 && args[0] instanceof Account) {
                LocalAccountService service = LocalAccountService.getInstance();
                Account account = (Account) args[0];
                if (service.isManagedAccount(account)) {
                    // The password of a managed account comes from the local store; unmanaged
                    // accounts fall through to the base handler below.
                    setFakedResult(service.getPassword(account));
                    return true;
                }
            }

            return super.beforeInvoke(who, method, args, context);
        }
    }
}
