package Reflection;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

/** A constructor of the real class with the mirror field's declared parameter types. */
public class RefConstructor<T> {
    private final Constructor<?> ctor;

    public RefConstructor(Class<?> cls, Field mirrorField) throws NoSuchMethodException {
        ctor = cls.getDeclaredConstructor(RefClass.paramTypes(mirrorField));
        ctor.setAccessible(true);
    }

    @SuppressWarnings("unchecked")
    public T newInstance(Object... args) {
        try {
            return (T) ctor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw RefClass.rethrow(e);
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
