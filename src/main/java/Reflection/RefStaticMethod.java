package Reflection;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** A static method of the real class: the mirror field's name, its declared parameter types. */
public class RefStaticMethod<T> {
    private final Method method;

    public RefStaticMethod(Class<?> cls, Field mirrorField) throws NoSuchMethodException {
        method = RefClass.method(cls, mirrorField, true);
    }

    @SuppressWarnings("unchecked")
    public T invoke(Object... args) {
        return (T) RefClass.call(method, null, args);
    }
}
