package Reflection;

import java.lang.reflect.Field;

/** An instance field of the real class, bound by the mirror field's name. */
public class RefObject<T> extends RefField {

    public RefObject(Class<?> cls, Field mirrorField) throws NoSuchFieldException {
        super(cls, mirrorField, false);
    }

    @SuppressWarnings("unchecked")
    public T get(Object receiver) {
        return (T) read(receiver);
    }

    public void set(Object receiver, T value) {
        write(receiver, value);
    }
}
