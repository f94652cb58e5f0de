package Reflection.java.lang;

import Reflection.RefClass;
import Reflection.RefObject;

/** Mirror of {@code java.lang.ClassLoader}. */
public class ClassLoader {
    public static Class<?> Class = RefClass.load(ClassLoader.class, "java.lang.ClassLoader");
    public static RefObject<java.lang.ClassLoader> parent;
}
