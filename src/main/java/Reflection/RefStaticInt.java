package Reflection;

import java.lang.reflect.Field;

/** A static field of the real class, bound by the mirror field's name. */
public class RefStaticInt extends RefField {

    public RefStaticInt(Class<?> cls, Field mirrorField) throws NoSuchFieldException {
        super(cls, mirrorField, true);
    }

    public int get() {
        return (Integer) read(null);
    }

    public void set(int value) {
        write(null, value);
    }
}
