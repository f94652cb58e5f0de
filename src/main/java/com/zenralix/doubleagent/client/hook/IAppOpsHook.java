/*
 * Hooks the app-ops service so that queries about plugin packages are answered for the host uid
 * and package. Most of these answers are faked. Each handler knows where the uid, the package and
 * the op code sit in its method's arguments. getAppOpsCode reads op constants from AppOpsManager
 * by reflection.
 */
package com.zenralix.doubleagent.client.hook;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;
import android.os.IInterface;
import android.text.TextUtils;

import com.zenralix.doubleagent.client.DAClient;
import com.zenralix.doubleagent.client.LocalPackageService;
import com.zenralix.doubleagent.client.hook.oem.WhiteLists;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class IAppOpsHook extends BinderHook {
    public static final String APP_OPS_SERVICE = "appops";

    protected IAppOpsHook(Context context, IInterface target) {
        super(context, target, APP_OPS_SERVICE);
    }

    @Override
    protected void registerMethodHooks() {
        // Arguments are (startIndex, codeIndex): the uid sits at startIndex, the package at
        // startIndex + 1, and the op code at codeIndex, where -1 means there is none.
        mHandlers.put("checkOperation", new modifyUidAndPackage(1, 0));
        mHandlers.put("noteOperation", new modifyUidAndPackage(1, 0));
        mHandlers.put("getOpsForPackage", new modifyUidAndPackage(0, -1));
        mHandlers.put("setMode", new modifyUidAndPackage(1, -1));
        // SDK 18 puts the uid first after the op code for start and finish; later levels shift
        // both by one and add more hooked methods.
        if (Build.VERSION.SDK_INT == 18) {
            mHandlers.put("startOperation", new modifyUidAndPackage(1, 0));
            mHandlers.put("finishOperation", new modifyUidAndPackage(1, 0));
        } else {
            mHandlers.put("startOperation", new modifyUidAndPackage(2, 1));
            mHandlers.put("finishOperation", new modifyUidAndPackage(2, 1));
            mHandlers.put("checkPackage", new modifyUidAndPackage(0, -1));
            mHandlers.put("checkAudioOperation", new modifyUidAndPackage(2, 0));
            mHandlers.put("noteProxyOperation", new noteProxyOperation());
        }
    }

    @Override
    protected boolean shouldRegisterHooks() {
        return true;
    }

    /**
     * Reads a static int field reflectively and returns defVal on any failure, such as a missing
     * field.
     */
    public static int getAppOpsCode(Class<?> clazz, String field, int defVal) {
        int opCode = defVal;
        try {
            Field declaredField = clazz.getDeclaredField(field);
            declaredField.setAccessible(true);
            opCode = Integer.valueOf(declaredField.getInt(null));
        } catch (Exception e) {

        }
        return opCode;
    }

    class noteProxyOperation extends HookedMethodHandler {
        @Override
        protected boolean beforeInvoke(Object thiz, Method method, Object[] args, Context ctx) {
            // Always reports 0, the value of MODE_ALLOWED, without calling the service.
            setFakedResult(0);
            return true;
        }
    }

    class modifyUidAndPackage extends HookedMethodHandler {
        private int startIndex;
        private int codeIndex = -1;

        public modifyUidAndPackage(int startIndex, int codeIndex) {
            this.startIndex = startIndex;
            this.codeIndex = codeIndex;
        }

        @Override
        protected boolean beforeInvoke(Object thiz, Method method, Object[] args, Context ctx) {
            boolean invoke = true;
            // Requires an Integer at startIndex followed directly by a String; any other layout
            // passes through untouched.
            if (args != null && args.length > startIndex + 1 && args[startIndex] instanceof Integer && args[startIndex + 1] instanceof String) {
                String packageName = (String) args[startIndex + 1];
                // Methods returning a List are treated as queries, and their faked result is null
                // rather than a mode.
                boolean listQuery = List.class.isAssignableFrom(method.getReturnType());
                // Example: checkOperation(code, uid, pkg) uses startIndex 1 and codeIndex 0. For a
                // plugin pkg on SDK 23 or later, with an op other than the window op, the result
                // is MODE_ALLOWED.
                if (LocalPackageService.getInstance().isPluginPackage(packageName)) {
                    // Uid and package are rewritten before any result is faked. Only the window-op
                    // branch and list-returning queries pass these rewritten args to the service.
                    args[startIndex] = android.os.Process.myUid();
                    args[startIndex + 1] = DAClient.getHostedPackage();
                    boolean callerWouldLimit = !WhiteLists.GMS_PKG_LIST.contains(DAClient.getInitPackage());
                    boolean calleeInList = WhiteLists.GMS_PKG_LIST.contains(packageName);
                    // A caller outside GMS_PKG_LIST asking about a package in it gets
                    // MODE_ERRORED, or no ops for a list query.
                    if (callerWouldLimit && calleeInList) {
                        setFakedResult(listQuery ? null : AppOpsManager.MODE_ERRORED);
                    } else if (Build.VERSION.SDK_INT >= 23 && codeIndex >= 0 && args[codeIndex] instanceof Integer) {
                        int op = (Integer) args[codeIndex];
                        // The value is -1 if the field cannot be read.
                        int windowOp = getAppOpsCode(AppOpsManager.class, "OP_SYSTEM_ALERT_WINDOW", -1);
                        if (windowOp == op) {
                            // Only the window op reaches the service, with the rewritten uid and
                            // package.
                            return super.beforeInvoke(thiz, method, args, ctx);
                        } else {
                            setFakedResult(AppOpsManager.MODE_ALLOWED);

                        }
                    } else if (listQuery) {
                        return super.beforeInvoke(thiz, method, args, ctx);
                    } else {
                        setFakedResult(AppOpsManager.MODE_ALLOWED);
                    }
                } else if (!listQuery && (TextUtils.equals(DAClient.getCorePackage(), packageName) || TextUtils.equals(DAClient.getHostedPackage(), packageName))) {
                    setFakedResult(AppOpsManager.MODE_ALLOWED);
                } else {
                    invoke = super.beforeInvoke(thiz, method, args, ctx);
                }
            } else {
                invoke = super.beforeInvoke(thiz, method, args, ctx);
            }

            return invoke;
        }
    }
}
