/*
 * Reflective wrapper for the client-side part of a plugin. It resolves attachContext and a
 * one-argument onCreate once, then forwards calls to the wrapped object.
 */
package com.zenralix.doubleagent.service.plugin;

import Reflection.ReflectUtils;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DAPluginClient {
    private Object delegate;
    private Method attachContext;
    private Method onCreate;

    public DAPluginClient(Object plugin) throws NoSuchMethodException {
        this.delegate = plugin;
        this.attachContext = ReflectUtils.findMethod(plugin, "attachContext", Context.class, String.class);
        // Unlike DAPlugin, onCreate here takes the process name, so it is looked up with a String
        // parameter.
        this.onCreate = ReflectUtils.findMethod(plugin, "onCreate", String.class);
    }

    public void attachContext(Context context, String storagePath) throws InvocationTargetException,
            IllegalAccessException {
        attachContext.invoke(delegate, context, storagePath);
    }

    public void onCreate(String processName) throws InvocationTargetException,
            IllegalAccessException {
        onCreate.invoke(delegate, processName);
    }

}
