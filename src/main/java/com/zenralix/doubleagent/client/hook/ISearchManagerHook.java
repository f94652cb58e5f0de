/*
 * Hooks the "search" service so that getSearchableInfo answers locally, from LocalSearchManager,
 * for components whose package LocalPackageService reports as a custom-installed plugin. Other
 * components, and calls without a ComponentName argument, go on to the real service.
 */
package com.zenralix.doubleagent.client.hook;

import android.content.ComponentName;
import android.content.Context;
import android.os.IInterface;

import com.zenralix.doubleagent.client.LocalPackageService;
import com.zenralix.doubleagent.client.LocalSearchManager;

import java.lang.reflect.Method;

public class ISearchManagerHook extends BinderHook {
    public static final String SERVICE_NAME = "search";

    protected ISearchManagerHook(Context context, IInterface target) {
        super(context, target, SERVICE_NAME);
    }

    @Override
    protected void registerMethodHooks() {
        mHandlers.put("getSearchableInfo", new getSearchableInfo());
    }

    @Override
    protected boolean shouldRegisterHooks() {
        return true;
    }

    class getSearchableInfo extends HookedMethodHandler {
        private getSearchableInfo() {}

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            // Only the first ComponentName argument, searched from index 0, decides the case.
            int componentNamePosition = findFirstInArgs(args, ComponentName.class, 0);
            if (componentNamePosition >= 0) {
                ComponentName componentName = (ComponentName)args[componentNamePosition];
                if (LocalPackageService.getInstance().isCustomInstallPluginPackage(componentName.getPackageName())) {
                    setFakedResult(LocalSearchManager.getSearchableInfo(componentName));
                    return true;
                }
            }
            // Returns false directly, without calling the base beforeInvoke.
            return false;
        }
    }
}
