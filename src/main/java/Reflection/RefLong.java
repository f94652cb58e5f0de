package Reflection;

import java.lang.reflect.Field;

/** An instance field of the real class, bound by the mirror field's name. */
public class RefLong extends RefField {

    public RefLong(Class<?> cls, Field mirrorField) throws NoSuchFieldException {
        super(cls, mirrorField, false);
    }

    public long get(Object receiver) {
        return (Long) read(receiver);
    }

    public void set(Object receiver, long value) {
        write(receiver, value);
    }
}
