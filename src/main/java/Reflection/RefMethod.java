package Reflection;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** An instance method of the real class: the mirror field's name, its declared parameter types. */
public class RefMethod<T> {
    private final Method method;

    public RefMethod(Class<?> cls, Field mirrorField) throws NoSuchMethodException {
        method = RefClass.method(cls, mirrorField, false);
    }

    @SuppressWarnings("unchecked")
    public T invoke(Object receiver, Object... args) {
        return (T) RefClass.call(method, receiver, args);
    }
}
