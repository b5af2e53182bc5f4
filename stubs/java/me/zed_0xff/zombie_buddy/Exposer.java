/*
 * Stand-in for the Java-mod loader's exposer: it takes the classes whose global Lua methods the
 * loader publishes to the game's Lua.
 */
package me.zed_0xff.zombie_buddy;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Exposer {
    private Exposer() {}

    /** The classes handed in, in order. */
    public static final List<Class<?>> CLASSES = new CopyOnWriteArrayList<>();

    public static void addClassWithGlobalLuaMethod(Class<?> cls) {
        if (!CLASSES.contains(cls)) CLASSES.add(cls);
    }
}
