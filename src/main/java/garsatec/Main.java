/*
 * Starts the Knox server, then registers the LuaBridge functions with the game's Lua exposer and,
 * when it is present, a second exposer found by reflection. Exposure runs even when the start
 * fails, so the Lua functions exist either way.
 */
package garsatec;

import zombie.Lua.LuaManager;

/**
 * Entry point: starts the server and exposes the Lua functions.
 */
public class Main {

    public static void main(String[] args) {
        try {
            KnoxServer.get().start();
        } catch (Throwable t) {
            Log.error("could not start the server", t);
        }
        exposeLuaFunctions();
    }

    /** Publish the GarsaTec_* functions into the running game. */
    static void exposeLuaFunctions() {
        try {
            // When no exposer exists yet, nothing is registered and nothing is logged.
            if (LuaManager.exposer != null) {
                LuaManager.exposer.exposeGlobalFunctions(new LuaBridge());
                Log.info("Lua functions ready");
            }
        } catch (Throwable t) {
            Log.error("could not add the Lua functions", t);
        }
        // Also register them with the zombie_buddy exposer, when it is present.
        try {
            // Any error, including the class being absent, is ignored, so this step never affects
            // the game's own registration.
            Class.forName("me.zed_0xff.zombie_buddy.Exposer")
                    .getMethod("addClassWithGlobalLuaMethod", Class.class)
                    .invoke(null, LuaBridge.class);
        } catch (Throwable ignored) { }
    }
}
