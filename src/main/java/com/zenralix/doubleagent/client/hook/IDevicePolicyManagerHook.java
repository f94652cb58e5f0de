package com.zenralix.doubleagent.client.hook;

import android.content.Context;
import android.os.Build;
import android.os.IInterface;

import com.zenralix.doubleagent.client.MachineUtils;

import java.lang.reflect.Method;

/**
 * Handlers are chosen by API level when hooks are registered. Methods not listed here pass through
 * unchanged.
 */
public class IDevicePolicyManagerHook extends BinderHook {
    public static final String SERVICE_NAME = "device_policy";

    protected IDevicePolicyManagerHook(Context host, IInterface hookedInterface) {
        super(host, hookedInterface, SERVICE_NAME);
    }

    @Override
    protected void registerMethodHooks() {

        // The isAdminActive handler also answers getCameraDisabled, so both report false.
        mHandlers.put("isAdminActive", new isAdminActive());
        mHandlers.put("removeActiveAdmin", new removeActiveAdmin());

        // These calls get null. getTrustAgentConfiguration is hooked only from LOLLIPOP_MR1 on.
        mHandlers.put("lockNow", new doNothing());
        mHandlers.put("setPasswordQuality", new doNothing());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            mHandlers.put("getTrustAgentConfiguration", new doNothing());
        }

        mHandlers.put("getPasswordQuality", new getPasswordQuality());
        mHandlers.put("getCameraDisabled", new isAdminActive());

        // These two entries are added only on N and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mHandlers.put("getStorageEncryptionStatus", new HookedMethodHandler.PackageNameSwapMethodHandler(0));
            mHandlers.put("getDeviceOwnerComponent", new getDeviceOwnerComponent());
        }

        // This block is added only when MachineUtils reports Android O.
        if (MachineUtils.isAndroid_O()) {
            mHandlers.put("isCallerApplicationRestrictionsManagingPackage", new HookedMethodHandler.PackageNameSwapMethodHandler(0));
            mHandlers.put("enableSystemApp", new HookedMethodHandler.PackageNameSwapMethodHandler(1));
            mHandlers.put("enableSystemAppWithIntent", new HookedMethodHandler.PackageNameSwapMethodHandler(1));
            mHandlers.put("enforceCanManageCaCerts", new HookedMethodHandler.PackageNameSwapMethodHandler(1));
            mHandlers.put("getKeepUninstalledPackages", new HookedMethodHandler.PackageNameSwapMethodHandler(1));
            mHandlers.put("getPermissionGrantState", new HookedMethodHandler.PackageNameSwapMethodHandler(1));
            mHandlers.put("installCaCert", new HookedMethodHandler.PackageNameSwapMethodHandler(1));
            mHandlers.put("installKeyPair", new HookedMethodHandler.PackageNameSwapMethodHandler(1));
            mHandlers.put("isApplicationHidden", new HookedMethodHandler.PackageNameSwapMethodHandler(1));
            mHandlers.put("isPackageSuspended", new HookedMethodHandler.PackageNameSwapMethodHandler(1));
            mHandlers.put("removeKeyPair", new HookedMethodHandler.PackageNameSwapMethodHandler(1));
            mHandlers.put("setApplicationHidden", new HookedMethodHandler.PackageNameSwapMethodHandler(1));
            mHandlers.put("setApplicationRestrictions", new HookedMethodHandler.PackageNameSwapMethodHandler(1));
            mHandlers.put("setKeepUninstalledPackages", new HookedMethodHandler.PackageNameSwapMethodHandler(1));
            mHandlers.put("setPackagesSuspended", new HookedMethodHandler.PackageNameSwapMethodHandler(1));
            mHandlers.put("setPermissionGrantState", new HookedMethodHandler.PackageNameSwapMethodHandler(1));
            mHandlers.put("setPermissionPolicy", new HookedMethodHandler.PackageNameSwapMethodHandler(1));
            mHandlers.put("setUninstallBlocked", new HookedMethodHandler.PackageNameSwapMethodHandler(1));
            mHandlers.put("uninstallCaCerts", new HookedMethodHandler.PackageNameSwapMethodHandler(1));
        }
    }

    @Override
    protected boolean shouldRegisterHooks() {
        return true;
    }

    class getDeviceOwnerComponent extends HookedMethodHandler {

        private getDeviceOwnerComponent() {

        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context host) {
            // Forces a Boolean first argument to true before the call continues. A first argument
            // of any other type is left as it is.
            if (args != null && args.length != 0 && args[0] instanceof Boolean)
                args[0] = true;
            return super.beforeInvoke(who, method, args, host);
        }
    }

    class getPasswordQuality extends HookedMethodHandler {

        private getPasswordQuality() {

        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context host) {
            // Every caller sees a password quality of 0.
            setFakedResult(0);
            return true;
        }
    }

    class doNothing extends HookedMethodHandler {
        private doNothing() {

        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context host) {
            setFakedResult(null);
            return true;
        }
    }

    class isAdminActive extends HookedMethodHandler {

        private isAdminActive() {
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context host) {
            // Always reports false, whatever the arguments.
            setFakedResult(false);
            return true;
        }
    }

    static class removeActiveAdmin extends HookedMethodHandler {

        private removeActiveAdmin() {
        }

        /**
         * Answered with null. afterInvoke below only delegates to the base class.
         */
        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context host) {
            setFakedResult(null);
            return true;
        }

        @Override
        protected Object afterInvoke(Object who, Method method, Object[] args, Object result, Context host) {
            return super.afterInvoke(who, method, args, result, host);
        }
    }
}
