/*
 * Hooks the app-widget service. Most methods have a String package argument at a fixed index
 * swapped for the hosted package before the real call. Widget updates are dropped, and
 * getAppWidgetIds always returns an empty array. The handler set widens from SDK 21 on.
 */
package com.zenralix.doubleagent.client.hook;

import android.content.Context;
import android.os.Build;
import android.os.IInterface;

import com.zenralix.doubleagent.client.DAClient;

import java.lang.reflect.Method;

public class IAppWidgetServiceHook extends BinderHook {
    public static final String SERVICE_NAME = Context.APPWIDGET_SERVICE;

    protected IAppWidgetServiceHook(Context context, IInterface target) {
        super(context, target, SERVICE_NAME);
    }

    @Override
    protected void registerMethodHooks() {
        // startListening carries its package at index 1, while every other swapping method carries
        // it at index 0.
        mHandlers.put("startListening", new modifyPackageName(1));

        mHandlers.put("allocateAppWidgetId", new modifyPackageName(0));
        mHandlers.put("hasBindAppWidgetPermission", new modifyPackageName(0));
        mHandlers.put("setBindAppWidgetPermission", new modifyPackageName(0));
        mHandlers.put("bindAppWidgetIdIfAllowed", new modifyPackageName(0));
        mHandlers.put("updateAppWidget", new updateAppWidget());
        mHandlers.put("getAppWidgetIds", new getAppWidgetIds());
        if (Build.VERSION.SDK_INT >= 21) {
            mHandlers.put("stopListening", new modifyPackageName(0));
            mHandlers.put("deleteAppWidgetId", new modifyPackageName(0));
            mHandlers.put("deleteHost", new modifyPackageName(0));
            mHandlers.put("getAppWidgetViews", new modifyPackageName(0));
            mHandlers.put("getAppWidgetIdsForHost", new modifyPackageName(0));
            mHandlers.put("createAppWidgetConfigIntentSender", new modifyPackageName(0));
            mHandlers.put("updateAppWidgetIds", new modifyPackageName(0));
            mHandlers.put("updateAppWidgetOptions", new modifyPackageName(0));
            mHandlers.put("getAppWidgetOptions", new modifyPackageName(0));
            mHandlers.put("partiallyUpdateAppWidgetIds", new modifyPackageName(0));
            mHandlers.put("notifyAppWidgetViewDataChanged", new modifyPackageName(0));
            mHandlers.put("getAppWidgetInfo", new modifyPackageName(0));
            // Reassigning these names replaces the entries put above with equivalent handlers.
            mHandlers.put("hasBindAppWidgetPermission", new modifyPackageName(0));
            mHandlers.put("setBindAppWidgetPermission", new modifyPackageName(0));
            mHandlers.put("bindAppWidgetId", new modifyPackageName(0));
            mHandlers.put("bindRemoteViewsService", new modifyPackageName(0));
            mHandlers.put("unbindRemoteViewsService", new modifyPackageName(0));
            // updateAppWidgetProvider is answered with null and never reaches the service.
            mHandlers.put("updateAppWidgetProvider", new updateAppWidget());
        }
    }

    @Override
    protected boolean shouldRegisterHooks() {
        return true;
    }

    static class modifyPackageName extends HookedMethodHandler {
        private int startIndex;

        public modifyPackageName(int startIndex) {
            this.startIndex = startIndex;
        }

        @Override
        protected boolean beforeInvoke(Object object, Method method, Object[] args, Context context) {
            // The swap happens only when the slot exists and holds a String; a null package is
            // left unchanged.
            if (args != null && args.length > startIndex && args[startIndex] instanceof String) {
                args[startIndex] = DAClient.getHostedPackage();
            }
            return super.beforeInvoke(object, method, args, context);
        }
    }

    static class updateAppWidget extends HookedMethodHandler {
        @Override
        protected boolean beforeInvoke(Object object, Method method, Object[] args, Context context) {
            // Returns null without calling the service, so the update never reaches it.
            setFakedResult(null);
            return true;
        }
    }

    static class getAppWidgetIds extends HookedMethodHandler {
        @Override
        protected boolean beforeInvoke(Object object, Method method, Object[] args, Context context) {
            // Returns a new empty array, never null.
            setFakedResult(new int[0]);
            return true;
        }
    }
}
