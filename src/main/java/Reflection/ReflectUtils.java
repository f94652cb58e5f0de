package Reflection;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Finds fields and methods on a class or any of its superclasses, made accessible. */
public final class ReflectUtils {

    private ReflectUtils() {
    }

    public static Field findField(Object instance, String name) throws NoSuchFieldException {
        return findField(instance.getClass(), name);
    }

    public static Field findField(String className, String name) throws ClassNotFoundException, NoSuchFieldException {
        return findField(Class.forName(className), name);
    }

    public static Field findField(Class<?> cls, String name) throws NoSuchFieldException {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name + " in " + cls.getName());
    }

    public static Method findMethod(Object instance, String name, Class<?>... parameterTypes)
            throws NoSuchMethodException {
        return findMethod(instance.getClass(), name, parameterTypes);
    }

    public static Method findMethod(Class<?> cls, String name, Class<?>... parameterTypes)
            throws NoSuchMethodException {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException(name + " in " + cls.getName());
    }
}
