package Reflection.java.lang;

import Reflection.RefClass;
import Reflection.RefInt;
import Reflection.RefObject;

/** Mirror of {@code java.lang.ThreadGroup}. */
public class ThreadGroupN {
    public static Class<?> Class = RefClass.load(ThreadGroupN.class, "java.lang.ThreadGroup");
    public static RefObject<java.lang.ThreadGroup[]> groups;
    public static RefInt ngroups;
    public static RefObject<java.lang.ThreadGroup> parent;
}
