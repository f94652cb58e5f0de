package Reflection;

import java.lang.reflect.Field;

/** An instance field of the real class, bound by the mirror field's name. */
public class RefBoolean extends RefField {

    public RefBoolean(Class<?> cls, Field mirrorField) throws NoSuchFieldException {
        super(cls, mirrorField, false);
    }

    public boolean get(Object receiver) {
        return (Boolean) read(receiver);
    }

    public void set(Object receiver, boolean value) {
        write(receiver, value);
    }
}
