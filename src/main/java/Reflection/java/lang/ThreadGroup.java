package Reflection.java.lang;

import Reflection.RefClass;
import Reflection.RefObject;

import java.util.List;

/** Mirror of {@code java.lang.ThreadGroup}. */
public class ThreadGroup {
    public static Class<?> Class = RefClass.load(ThreadGroup.class, "java.lang.ThreadGroup");
    public static RefObject<List<java.lang.ThreadGroup>> groups;
    public static RefObject<java.lang.ThreadGroup> parent;
}
