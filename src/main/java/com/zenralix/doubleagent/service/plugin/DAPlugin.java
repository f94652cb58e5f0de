/*
 * Wraps an object of a class known only at run time and drives its plugin lifecycle through
 * reflection. The constructor resolves the five methods once, and any lookup failure surfaces
 * there as NoSuchMethodException. Each public method then forwards its arguments to the cached
 * Method and casts the result. An exception thrown inside plugin code reaches the caller wrapped
 * in InvocationTargetException.
 */
package com.zenralix.doubleagent.service.plugin;

import Reflection.ReflectUtils;

import android.content.Context;
import android.os.IBinder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DAPlugin {
    private Method attachContext;
    private Method onCreate;
    private Method onDestroy;
    private Method shouldLoadInClient;
    private Method getPluginController;

    private Object delegate;

    public DAPlugin(Object plugin) throws NoSuchMethodException {
        this.delegate = plugin;
        this.attachContext = ReflectUtils.findMethod(plugin, "attachContext", Context.class, String.class);
        this.onCreate = ReflectUtils.findMethod(plugin, "onCreate");
        this.onDestroy = ReflectUtils.findMethod(plugin, "onDestroy");
        // Integer.TYPE looks up a parameter of primitive int, not Integer, so the plugin's method
        // must declare int.
        this.shouldLoadInClient = ReflectUtils.findMethod(plugin, "shouldLoadInClient", Integer.TYPE, String.class);
        this.getPluginController = ReflectUtils.findMethod(plugin, "getPluginController");
    }

    public void attachContext(Context context, String storagePath) throws InvocationTargetException,
            IllegalAccessException {
        attachContext.invoke(delegate, context, storagePath);
    }

    public void onCreate() throws InvocationTargetException,
            IllegalAccessException {
        onCreate.invoke(delegate);
    }

    public void onDestroy() throws InvocationTargetException,
            IllegalAccessException {
        onDestroy.invoke(delegate);
    }

    public boolean shouldLoadInClient(int userId, String processName) throws
            InvocationTargetException,
            IllegalAccessException {
        // The cast unboxes the Boolean returned by invoke. A null result would throw
        // NullPointerException here.
        return (boolean) shouldLoadInClient.invoke(delegate, userId, processName);
    }

    public IBinder getPluginController() throws InvocationTargetException,
            IllegalAccessException {
        // A return value that is not an IBinder throws ClassCastException at this cast.
        return (IBinder) getPluginController.invoke(delegate);
    }
}
