/*
 * Holds up to a fixed number of reusable objects in an array used as a stack, so acquire returns
 * the most recently released object first. A static helper also registers an
 * OverrideMethodHandler's transport with BinderHook for a class name and method name.
 */
package com.zenralix.multidroid.client.hook;

import com.zenralix.doubleagent.client.hook.BinderHook;

public class ObjectPool<T> {
    public static void registerHookHandler(String className, String methodName, OverrideMethodHandler handler) {
        BinderHook.registerOverrideMethodHandler(className,
                methodName,
                handler.getTransport());
    }

    private final Object[] elements;

    private int size;

    /**
     * Returns null when the pool is empty; otherwise it pops the top element and clears its slot
     * so the pool no longer references it.
     */
    public T acquire() {
        T instance = null;
        if (size > 0) {
            final int lastPooledInstanceIdx = size - 1;
            instance = (T) elements[lastPooledInstanceIdx];
            elements[lastPooledInstanceIdx] = null;
            size--;
        }
        return instance;
    }

    public boolean release(T instance) {
        boolean pooled = false;
        boolean contains = false;
        // The duplicate check compares by identity (==), not equals, so an equal but distinct
        // object can still be pooled, while releasing the same object twice throws.
        for (int i = 0; i < size; i++) {
            if (elements[i] == instance) {
                contains = true;
                break;
            }
        }

        if (contains) {
            throw new IllegalStateException("Already in the pool!");
        }
        // When the pool is full the object is not stored and false is returned; with maxPoolSize 2
        // and two objects held, a third release returns false.
        if (size < elements.length) {
            elements[size] = instance;
            size++;
            pooled = true;
        }

        return pooled;
    }

    public ObjectPool(int maxPoolSize) {
        if (maxPoolSize <= 0) {
            throw new IllegalArgumentException("The max pool size must be > 0");
        }
        this.elements = new Object[maxPoolSize];
    }
}
