package Reflection;

import java.lang.reflect.Field;

/** An instance field of the real class, bound by the mirror field's name. */
public class RefInt extends RefField {

    public RefInt(Class<?> cls, Field mirrorField) throws NoSuchFieldException {
        super(cls, mirrorField, false);
    }

    public int get(Object receiver) {
        return (Integer) read(receiver);
    }

    public void set(Object receiver, int value) {
        write(receiver, value);
    }
}
