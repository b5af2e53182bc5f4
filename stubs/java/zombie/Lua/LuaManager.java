/*
 * Stand-in for the game's Lua manager: the exposer that publishes Java methods as Lua globals, and
 * the platform that makes tables. Callers invoke a registered function by name, as Lua does.
 */
package zombie.Lua;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import se.krka.kahlua.integration.annotations.LuaMethod;
import se.krka.kahlua.j2se.KahluaTableImpl;
import se.krka.kahlua.vm.KahluaTable;

public final class LuaManager {
    private LuaManager() {}

    public static Exposer exposer = new Exposer();
    public static Platform platform = new Platform();

    public static final class Platform {
        public KahluaTable newTable() { return new KahluaTableImpl(); }
    }

    /** The Lua globals: function name to its method and the object it is called on. */
    public static final class Exposer {
        private final Map<String, Object[]> globals = new ConcurrentHashMap<>();

        /** Registers every global LuaMethod of the object's class under its name. */
        public void exposeGlobalFunctions(Object owner) {
            for (Method m : owner.getClass().getMethods()) {
                LuaMethod lm = m.getAnnotation(LuaMethod.class);
                if (lm != null && lm.global())
                    globals.put(lm.name(), new Object[]{Modifier.isStatic(m.getModifiers()) ? null : owner, m});
            }
        }

        public boolean has(String name) { return globals.containsKey(name); }

        /**
         * Calls a global as a Lua script does: missing arguments are nil, numbers arrive as
         * doubles. Throws IllegalArgumentException for a name nothing registered.
         */
        public Object call(String name, Object... args) throws Exception {
            Object[] g = globals.get(name);
            if (g == null) throw new IllegalArgumentException("no function " + name);
            Method m = (Method) g[1];
            Class<?>[] types = m.getParameterTypes();
            Object[] in = new Object[types.length];
            for (int i = 0; i < in.length; i++) {
                Object a = i < args.length ? args[i] : null;
                if (a instanceof Number && (types[i] == double.class || types[i] == Object.class))
                    a = ((Number) a).doubleValue();
                if (a == null && types[i] == double.class) a = 0.0;
                if (a == null && types[i] == boolean.class) a = false;
                in[i] = a;
            }
            try {
                return m.invoke(g[0], in);
            } catch (java.lang.reflect.InvocationTargetException e) {
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
        }
    }
}
