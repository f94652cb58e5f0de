/*
 * Reflective wrapper for a theme object. It resolves attachContext, which takes resources, a
 * context and a storage path, and onEnable once, then forwards calls to them on the wrapped
 * object.
 */
package com.zenralix.doubleagent.service.plugin;

import Reflection.ReflectUtils;

import android.content.Context;
import android.content.res.Resources;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DATheme {
    private Object delegate;

    private Method attachContext;
    private Method onEnable;

    public DATheme(Object object) throws NoSuchMethodException {
        this.delegate = object;
        this.attachContext = ReflectUtils.findMethod(object, "attachContext", Resources.class, Context.class, String.class);
        // onEnable is looked up with a primitive int first parameter via Integer.TYPE, followed by
        // the process name.
        this.onEnable = ReflectUtils.findMethod(object, "onEnable", Integer.TYPE, String.class);
    }

    public void attachContext(Resources resources, Context context, String storagePath) throws InvocationTargetException, IllegalAccessException {
        attachContext.invoke(delegate, resources, context, storagePath);
    }

    public int onEnable(int sdkInt, String processName) throws InvocationTargetException, IllegalAccessException {
        // The cast unboxes the result of invoke. A null result throws NullPointerException, and a
        // result that is not an Integer throws ClassCastException.
        return (int) onEnable.invoke(delegate, sdkInt, processName);
    }

}
