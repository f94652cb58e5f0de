package Reflection;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** A field of the real class, bound by the mirror field's name; static or instance as the Ref type says. */
abstract class RefField {
    private final Field field;

    RefField(Class<?> cls, Field mirrorField, boolean isStatic) throws NoSuchFieldException {
        field = ReflectUtils.findField(cls, mirrorField.getName());
        if (Modifier.isStatic(field.getModifiers()) != isStatic) {
            throw new NoSuchFieldException((isStatic ? "static " : "instance ") + mirrorField.getName());
        }
    }

    final Object read(Object receiver) {
        try {
            return field.get(receiver);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    final void write(Object receiver, Object value) {
        try {
            field.set(receiver, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
