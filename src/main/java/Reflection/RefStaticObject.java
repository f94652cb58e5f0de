package Reflection;

import java.lang.reflect.Field;

/** A static field of the real class, bound by the mirror field's name. */
public class RefStaticObject<T> extends RefField {

    public RefStaticObject(Class<?> cls, Field mirrorField) throws NoSuchFieldException {
        super(cls, mirrorField, true);
    }

    @SuppressWarnings("unchecked")
    public T get() {
        return (T) read(null);
    }

    public void set(T value) {
        write(null, value);
    }
}
