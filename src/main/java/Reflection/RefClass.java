package Reflection;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Binds a mirror class to the real (often hidden) class it names: every static field of the mirror
 * whose type is one of the Ref types is filled with a Ref bound to the real member of the same name.
 * A member the running platform lacks leaves its field null, and so does a whole missing class.
 */
public final class RefClass {

    private RefClass() {
    }

    /** Binds the mirror's Ref fields; returns the real class, or null when the platform lacks it. */
    public static Class<?> load(Class<?> mirror, String className) {
        Class<?> real;
        try {
            real = Class.forName(className, false, RefClass.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
        return load(mirror, real);
    }

    private static Class<?> load(Class<?> mirror, Class<?> real) {
        for (Field field : mirror.getDeclaredFields()) {
            Class<?> type = field.getType();
            if (!Modifier.isStatic(field.getModifiers()) || type.getPackage() != RefClass.class.getPackage()
                    || !type.getSimpleName().startsWith("Ref")) {
                continue;
            }
            try {
                Object ref = type.getConstructor(Class.class, Field.class).newInstance(real, field);
                field.setAccessible(true);
                field.set(null, ref);
            } catch (InvocationTargetException e) {
                // The member is missing (or not reachable) on this platform: the field stays null.
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot bind " + mirror.getName() + "." + field.getName(), e);
            }
        }
        return real;
    }

    /** The method named like the mirror field, with its declared parameter types; static or not as asked. */
    static Method method(Class<?> cls, Field mirrorField, boolean isStatic) throws NoSuchMethodException {
        Method method = ReflectUtils.findMethod(cls, mirrorField.getName(), paramTypes(mirrorField));
        if (Modifier.isStatic(method.getModifiers()) != isStatic) {
            throw new NoSuchMethodException((isStatic ? "static " : "instance ") + mirrorField.getName());
        }
        return method;
    }

    static Object call(Method method, Object receiver, Object[] args) {
        try {
            return method.invoke(receiver, args);
        } catch (InvocationTargetException e) {
            throw rethrow(e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The parameter types the mirror field declares; none declared means no parameters. */
    static Class<?>[] paramTypes(Field mirrorField) throws NoSuchMethodException {
        MethodParams params = mirrorField.getAnnotation(MethodParams.class);
        if (params != null) {
            return params.value();
        }
        MethodReflectionParams names = mirrorField.getAnnotation(MethodReflectionParams.class);
        if (names == null) {
            return new Class<?>[0];
        }
        Class<?>[] types = new Class<?>[names.value().length];
        for (int i = 0; i < types.length; i++) {
            try {
                types[i] = typeOf(names.value()[i]);
            } catch (ClassNotFoundException e) {
                throw new NoSuchMethodException(mirrorField.getName() + ": " + e.getMessage());
            }
        }
        return types;
    }

    private static Class<?> typeOf(String name) throws ClassNotFoundException {
        switch (name) {
            case "int": return int.class;
            case "long": return long.class;
            case "boolean": return boolean.class;
            case "float": return float.class;
            case "double": return double.class;
            case "byte": return byte.class;
            case "short": return short.class;
            case "char": return char.class;
            default:
                if (name.endsWith("[]")) {
                    return java.lang.reflect.Array.newInstance(typeOf(name.substring(0, name.length() - 2)), 0)
                            .getClass();
                }
                return Class.forName(name, false, RefClass.class.getClassLoader());
        }
    }

    /** The cause of a failed reflective call, as the caller would have seen it from a direct call. */
    static RuntimeException rethrow(InvocationTargetException e) {
        Throwable cause = e.getCause();
        if (cause instanceof RuntimeException) {
            return (RuntimeException) cause;
        }
        if (cause instanceof Error) {
            throw (Error) cause;
        }
        return new RuntimeException(cause);
    }
}
