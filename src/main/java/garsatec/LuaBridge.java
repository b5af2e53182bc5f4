/*
 * Exposes static functions to Lua as globals so game scripts can push state and events into
 * KnoxServer, poll and answer its queued commands, and drive the Marks, Team, Memory, Photo and
 * Avatar helpers. Values are reshaped as they cross: Java maps and lists become Kahlua tables
 * through toLua, whole numbers become doubles, and Lua doubles are cast back to int or float on
 * the way in. Optional Viewpoint classes are reached only by reflection, with the fields and
 * methods found cached in static fields, so a missing class yields nil or false rather than an
 * error. Most wrappers catch Throwable and report through failedOnce, so a broken subsystem is
 * logged once rather than every frame.
 */
package garsatec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.krka.kahlua.integration.annotations.LuaMethod;
import se.krka.kahlua.vm.KahluaTable;

import zombie.Lua.LuaManager;

/**
 * Bridge between the Java side of the mod and the Lua side.
 *
 * Every function here is exposed to Lua as a global called GarsaTec_*.
 */
public final class LuaBridge {

    /**
     * Cleared on the first publish so that the arrival of game state is logged once, not on every
     * call.
     */
    private static volatile boolean firstPublish = true;

    // --- the mode ----------------------------------------------------------

    /** Always true. */
    @LuaMethod(name = "GarsaTec_isServer", global = true)
    public static boolean isServer() {
        return true;
    }

    // --- the state and the commands ----------------------------------------

    /** Game → Knox: a value, written as JSON and published under this name. */
    @LuaMethod(name = "GarsaTec_publish", global = true)
    public static void publish(String name, Object value) {
        // A null name is dropped silently, before the first-publish check, so it neither publishes
        // nor counts as the first publish.
        if (name == null) return;
        if (firstPublish) {
            firstPublish = false;
            Log.info("receiving game state from Lua");
        }
        // Serialisation or publish failures are caught and logged on every call, unlike the
        // failedOnce wrappers below, so a bad value never throws back into the Lua script.
        try {
            KnoxServer.get().publish(name, Json.write(value));
        } catch (Throwable t) {
            Log.error("publish " + name, t);
        }
    }

    /** An event from the Lua side, written as JSON. */
    @LuaMethod(name = "GarsaTec_event", global = true)
    public static void event(Object value) {
        try {
            KnoxServer.get().event(Json.write(value));
        } catch (Throwable t) { Log.error("event", t); }
    }

    /** Whether anything on the Knox side wants this kind, so the Lua side can stay quiet. */
    @LuaMethod(name = "GarsaTec_wants", global = true)
    public static boolean wants(String kind) {
        // There is no try here, so an exception from anyoneWants reaches the Lua caller.
        return KnoxServer.get().anyoneWants(kind);
    }

    /** How many screens are watching. */
    @LuaMethod(name = "GarsaTec_screens", global = true)
    public static double screens() {
        // Returned as a double because Lua numbers are doubles.
        return KnoxServer.get().screenCount();
    }

    /** The next command as an {id, cmd, args} table, or nil when nothing is waiting. */
    @LuaMethod(name = "GarsaTec_pollCommand", global = true)
    public static KahluaTable pollCommand() {
        // poll takes at most one command off the queue and returns null when it is empty, so Lua
        // drains the queue by calling until it gets nil.
        KnoxServer.Command c = KnoxServer.get().commands.poll();
        if (c == null) return null;
        KahluaTable table = LuaManager.platform.newTable();
        // The id goes out as a double, so 7 becomes 7.0, and reply casts it back to int; Lua
        // should hand it back unchanged.
        table.rawset("id", (double) c.id);
        table.rawset("cmd", c.name);
        // args is converted recursively, so nested maps and lists arrive as nested tables.
        table.rawset("args", toLua(c.args));
        return table;
    }

    /** Answer a command, with what it did. */
    @LuaMethod(name = "GarsaTec_reply", global = true)
    public static void reply(double id, boolean ok, String message) {
        // The cast truncates: 7.0 becomes 7, and a fractional id such as 7.9 would also become 7.
        KnoxServer.get().reply((int) id, ok, message);
    }

    // --- state with the host -----------------------------------------------

    /** The server's status, as a Lua table. */
    @LuaMethod(name = "GarsaTec_status", global = true)
    public static KahluaTable status() {
        // The cast assumes status() yields a Map, which toLua turns into a table; any other type
        // throws ClassCastException to the Lua caller.
        return (KahluaTable) toLua(KnoxServer.get().status());
    }

    /** Turn the LAN mode on or off. */
    @LuaMethod(name = "GarsaTec_setLan", global = true)
    public static void setLan(boolean on) {
        KnoxServer.get().setLan(on);
    }

    /** Roll a fresh PIN. */
    @LuaMethod(name = "GarsaTec_newPin", global = true)
    public static void newPin() {
        KnoxServer.get().newPin();
    }

    // --- the QR code --------------------------------------------------------

    /** The QR code for {@code text} as a table of rows, or nil. */
    @LuaMethod(name = "GarsaTec_qr", global = true)
    public static KahluaTable qr(String text) {
        String[] rows = Qr.rows(text);
        if (rows == null) return null;
        KahluaTable table = LuaManager.platform.newTable();
        // Lua arrays start at 1, so rows[0] is stored under key 1, and a 21-row code fills keys 1
        // through 21.
        for (int i = 0; i < rows.length; i++) table.rawset(i + 1, rows[i]);
        return table;
    }

    // --- failures, marks, players and the device -----------------------------

    /** Log a failure once, then stay quiet. */
    private static final java.util.Set<String> failed =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * add returns true only the first time a label is seen, so each label is logged once for the
     * life of the process however often it fails; the concurrent set keeps this correct across
     * threads.
     */
    private static void failedOnce(String what, Throwable t) {
        if (failed.add(what)) Log.error(what, t);
    }

    /** Sync the map marks. */
    @LuaMethod(name = "GarsaTec_marks", global = true)
    public static void marks(Object tools) {
        try {
            Marks.sync(tools);
        } catch (Throwable t) {
            failedOnce("map marks", t);
        }
    }

    /** Add a map mark. Returns what Marks.add returns, or an error message when it throws. */
    @LuaMethod(name = "GarsaTec_markAdd", global = true)
    public static String markAdd(String symbolId, String text, double x,
                                 double y, double r, double g, double b) {
        // The Lua doubles are narrowed to float. A thrown error becomes a fixed message, so the
        // Lua side always gets a string back.
        try {
            return Marks.add(symbolId, text, (float) x, (float) y, (float) r,
                    (float) g, (float) b);
        } catch (Throwable t) {
            failedOnce("add mark", t);
            return "Could not add it";
        }
    }

    /** Remove a map mark. Returns what Marks.remove returns, or an error message when it throws. */
    @LuaMethod(name = "GarsaTec_markRemove", global = true)
    public static String markRemove(double index, double x, double y) {
        try {
            // index is truncated to int, so an index of 3.9 removes the mark at index 3.
            return Marks.remove((int) index, (float) x, (float) y);
        } catch (Throwable t) {
            failedOnce("erase mark", t);
            return "Could not erase it";
        }
    }

    /** Sync the other players. */
    @LuaMethod(name = "GarsaTec_team", global = true)
    public static void team() {
        try {
            Team.sync();
        } catch (Throwable t) {
            failedOnce("other players", t);
        }
    }

    /** The device temperatures as a Lua table; empty when they cannot be read. */
    @LuaMethod(name = "GarsaTec_device", global = true)
    public static KahluaTable device() {
        try {
            return (KahluaTable) toLua(Device.temps());
        } catch (Throwable t) {
            failedOnce("device temperatures", t);
            // A fresh empty table on failure lets the Lua side iterate over the result without a
            // nil check.
            return LuaManager.platform.newTable();
        }
    }

    /** The zomdroid.renderer property, or "" when it is not set. */
    @LuaMethod(name = "GarsaTec_renderer", global = true)
    public static String renderer() {
        String r = System.getProperty("zomdroid.renderer");
        return r == null ? "" : r;
    }

    // --- Viewpoint ----------------------------------------------------------

    /**
     * Whether Viewpoint is not supported on this build or has failed.
     * Best effort: false when neither can be checked.
     */
    @LuaMethod(name = "GarsaTec_viewpointOff", global = true)
    public static boolean viewpointOff() {
        try {
            // The lookup runs only once because the flag is set before the reflection calls. If a
            // class is missing, the cached members stay null and every later call falls through to
            // false.
            if (!viewpointLooked) {
                viewpointLooked = true;
                // failed is found with getDeclaredField and setAccessible because it need not be
                // public; it is read with a null receiver, so it must be a static boolean.
                java.lang.reflect.Field field = Class.forName("viewpoint.SceneDrawer")
                        .getDeclaredField("failed");
                field.setAccessible(true);
                viewpointFailed = field;
                viewpointSupported = Class.forName("viewpoint.platform.BuildPin")
                        .getMethod("supported");
            }
            // An unsupported build takes precedence: when supported() returns false the function
            // reports off at once, and otherwise the failed field decides.
            if (viewpointSupported != null
                    && !((Boolean) viewpointSupported.invoke(null))) return true;
            return viewpointFailed != null && viewpointFailed.getBoolean(null);
        } catch (Throwable t) {
            // Any reflection or cast error reports Viewpoint as not off.
            return false;
        }
    }
    private static java.lang.reflect.Field viewpointFailed;
    private static java.lang.reflect.Method viewpointSupported;
    private static boolean viewpointLooked;

    /** Viewpoint's camera yaw in degrees, or nil when Viewpoint is off or missing. */
    @LuaMethod(name = "GarsaTec_viewYaw", global = true)
    public static Double viewYaw() {
        try {
            // As in viewpointOff, the lookup is tried once. A missing class leaves viewpointYaw
            // null, and the function returns nil from then on.
            if (!yawLooked) {
                yawLooked = true;
                viewpointYaw = Class.forName("viewpoint.input.Look").getField("yaw");
                // viewpointEnabled is shared with viewFov, which looks it up itself when this
                // function has not filled it.
                viewpointEnabled = Class.forName("viewpoint.core.View").getField("enabled");
            }
            if (viewpointYaw == null || viewpointEnabled == null
                    || !viewpointEnabled.getBoolean(null)) return null;
            // yaw is read as radians and converted, so 1.5708 gives about 90.0.
            return Math.toDegrees(viewpointYaw.getFloat(null));
        } catch (Throwable t) {
            return null;
        }
    }

    /** Viewpoint's vertical field of view in degrees, or nil when Viewpoint is off or missing. */
    @LuaMethod(name = "GarsaTec_viewFov", global = true)
    public static Double viewFov() {
        try {
            // There is no looked-up flag here, so while frameFovY has not been found the lookup is
            // repeated on every call.
            if (viewpointFovY == null) {
                viewpointFovY = Class.forName("viewpoint.core.View").getField("frameFovY");
                if (viewpointEnabled == null)
                    viewpointEnabled = Class.forName("viewpoint.core.View").getField("enabled");
            }
            // When Viewpoint is disabled the ternary yields nil, and any error during the reads
            // lands in the catch and also yields nil.
            return viewpointEnabled.getBoolean(null)
                    ? Math.toDegrees(viewpointFovY.getFloat(null)) : null;
        } catch (Throwable t) {
            return null;
        }
    }
    private static java.lang.reflect.Field viewpointYaw;
    private static java.lang.reflect.Field viewpointEnabled;
    private static java.lang.reflect.Field viewpointFovY;
    private static boolean yawLooked;

    /**
     * Turn Viewpoint's third-person camera on or off, for seated or on foot.
     * Returns whether the value was written.
     */
    @LuaMethod(name = "GarsaTec_viewpointThird", global = true)
    public static boolean viewpointThird(boolean on, boolean seated) {
        // seated chooses the setting key, and the flag is sent as the text true or false because
        // viewpointPut carries only strings.
        return viewpointPut(seated ? "camera.thirdPersonSeated"
                : "camera.thirdPersonOnFoot", on ? "true" : "false");
    }

    /**
     * Write a Viewpoint setting. Only the lod.*, memory.pack*, corpses.*,
     * memory.corpseMiB and graphics.frameGeneration keys are accepted.
     */
    @LuaMethod(name = "GarsaTec_viewpointSetting", global = true)
    public static boolean viewpointSetting(String key, String value) {
        if (key == null || value == null) return false;
        // Prefix checks admit whole groups, for example lod.distance or memory.packSize, while the
        // last two keys must match exactly. Anything else, such as camera.thirdPersonSeated, is
        // refused here and can be reached only through viewpointThird.
        if (!key.startsWith("lod.") && !key.startsWith("memory.pack")
                && !key.startsWith("corpses.") && !key.equals("memory.corpseMiB")
                && !key.equals("graphics.frameGeneration")) return false;
        return viewpointPut(key, value);
    }

    /**
     * Viewpoint's frame-generation toggle, or nil when frame generation is
     * unavailable or Viewpoint does not have it.
     */
    @LuaMethod(name = "GarsaTec_frameGen", global = true)
    public static Boolean frameGen() {
        try {
            // Looked up once. The toggle is the value of a static field, and get is found on its
            // runtime class and invoked on that object.
            if (!frameGenLooked) {
                frameGenLooked = true;
                frameGenToggle = Class.forName("viewpoint.platform.Graphics")
                        .getField("FRAME_GENERATION").get(null);
                frameGenGet = frameGenToggle.getClass().getMethod("get");
                frameGenWhyNot = Class.forName("viewpoint.upscale.FrameGeneration")
                        .getMethod("unavailable");
            }
            // Any non-null result from unavailable() means frame generation cannot be used, so nil
            // is returned before the toggle is read.
            if (frameGenToggle == null || frameGenWhyNot.invoke(null) != null) return null;
            return (Boolean) frameGenGet.invoke(frameGenToggle);
        } catch (Throwable t) {
            // A missing class or method, or a non-Boolean result, yields nil, and the lookup is
            // not retried after the first attempt.
            return null;
        }
    }
    private static Object frameGenToggle;
    private static java.lang.reflect.Method frameGenGet;
    private static java.lang.reflect.Method frameGenWhyNot;
    private static boolean frameGenLooked;

    /** Write one live setting. */
    private static java.lang.reflect.Method viewpointPut;
    private static boolean viewpointPut(String key, String value) {
        try {
            // Scans the declared methods for a put that takes two Strings and makes it accessible.
            // When none exists nothing is cached, so the scan repeats on the next call.
            if (viewpointPut == null) {
                for (java.lang.reflect.Method m : Class.forName("viewpoint.platform.LiveSettings")
                        .getDeclaredMethods()) {
                    if (m.getName().equals("put") && m.getParameterCount() == 2
                            && m.getParameterTypes()[0] == String.class
                            && m.getParameterTypes()[1] == String.class) {
                        m.setAccessible(true);
                        viewpointPut = m;
                    }
                }
            }
            if (viewpointPut == null) return false;
            // put is invoked with a null receiver, so it must be static. Failures for every key
            // share one failedOnce label, so only the first is logged.
            viewpointPut.invoke(null, key, value);
            return true;
        } catch (Throwable t) {
            failedOnce("Viewpoint setting", t);
            return false;
        }
    }

    // --- memory -------------------------------------------------------------

    /** Select the memory for this save. */
    @LuaMethod(name = "GarsaTec_memoryFor", global = true)
    public static void memoryFor(String save) {
        // Errors are logged once under the load label and never reach Lua.
        try { Memory.select(save); } catch (Throwable t) { failedOnce("memory (load)", t); }
    }

    @LuaMethod(name = "GarsaTec_plan", global = true)
    public static void plan(boolean all) {
        // There is no guard here, or in memorySaw, memoryTick and memoryCar, so their exceptions
        // reach the Lua caller.
        Plan.publish(all);
    }

    @LuaMethod(name = "GarsaTec_memorySaw", global = true)
    public static void memorySaw(Object container, String name) {
        Memory.saw(container, name);
    }

    @LuaMethod(name = "GarsaTec_memoryTick", global = true)
    public static void memoryTick() {
        Memory.tick();
    }

    /** Pass the car to memory. */
    @LuaMethod(name = "GarsaTec_memoryCar", global = true)
    public static void memoryCar(Object vehicle) {
        Memory.car(vehicle);
    }

    @LuaMethod(name = "GarsaTec_memoryFind", global = true)
    public static void memoryFind(String query, double req) {
        // req is truncated to int, so 10.7 becomes request 10.
        try { Memory.find(query, (int) req); }
        catch (Throwable t) { failedOnce("memory (find)", t); }
    }

    @LuaMethod(name = "GarsaTec_memoryOverlay", global = true)
    public static void memoryOverlay() {
        try { Memory.overlay(); }
        catch (Throwable t) { failedOnce("memory (map)", t); }
    }

    @LuaMethod(name = "GarsaTec_memoryNearest", global = true)
    public static KahluaTable memoryNearest(Object names) {
        try {
            List<String> types = new ArrayList<>();
            // Only the array part, keys 1 to len, is read. Nil slots are skipped and other values
            // are stringified, so a Lua number 5 arrives as 5.0, and a non-table argument gives an
            // empty list.
            if (names instanceof KahluaTable t)
                for (int i = 1; i <= t.len(); i++) {
                    Object v = t.rawget(i);
                    if (v != null) types.add(String.valueOf(v));
                }
            return (KahluaTable) toLua(Memory.nearest(types));
        } catch (Throwable t) {
            failedOnce("memory (nearest)", t);
            return LuaManager.platform.newTable();
        }
    }

    @LuaMethod(name = "GarsaTec_memoryKinds", global = true)
    public static KahluaTable memoryKinds(String cat, double limit) {
        try {
            // limit is truncated to int, like req in memoryFind; a failure is logged once and gives
            // an empty table.
            return (KahluaTable) toLua(Memory.kinds(cat, (int) limit));
        } catch (Throwable t) {
            failedOnce("memory (kinds)", t);
            return LuaManager.platform.newTable();
        }
    }

    /** Save the memory now. */
    @LuaMethod(name = "GarsaTec_memorySave", global = true)
    public static void memorySave() {
        try { Memory.saveNow(); } catch (Throwable t) { failedOnce("memory (save)", t); }
    }

    // --- photos ---------------------------------------------------------------

    /** Take a photo. Returns what Photo.take returns, or an error message when it throws. */
    @LuaMethod(name = "GarsaTec_photo", global = true)
    public static String photo(String id) {
        try {
            // As in markAdd, a thrown error becomes fixed text, so the Lua side always receives a
            // string.
            return Photo.take(id);
        } catch (Throwable t) { failedOnce("photo", t); return "Could not take it"; }
    }

    @LuaMethod(name = "GarsaTec_photoFrame", global = true)
    public static boolean photoFrame() {
        // There is no guard, so an exception from Photo.frame reaches Lua.
        return Photo.frame();
    }

    /** Whether the thread notes have been queued. */
    private static boolean tidsQueued;

    /** Delete a photo. */
    @LuaMethod(name = "GarsaTec_photoDelete", global = true)
    public static boolean photoDelete(String id) {
        try {
            return Photo.delete(id);
        } catch (Throwable t) { failedOnce("delete photo", t); return false; }
    }

    // --- avatar ---------------------------------------------------------------

    /** Draw the avatar's next frame. */
    @LuaMethod(name = "GarsaTec_avatar", global = true)
    public static void avatar() {
        // The flag is set before the work, so the thread noting is never retried, even if queueing
        // the draw throws.
        if (!tidsQueued) {
            tidsQueued = true;
            // Once: note this thread, and the render thread through a queued draw.
            Profiler.noteThread();
            try {
                // The render body runs later, when the sprite renderer processes the queued draw.
                // Errors from queueing are swallowed so that Avatar.frame still runs.
                zombie.core.SpriteRenderer.instance.drawGeneric(new zombie.core.textures.TextureDraw.GenericDrawer() {
                    @Override
                    public void render() { Profiler.noteThread(); }
                });
            } catch (Throwable ignored) { }
        }
        Avatar.frame();
    }

    /** Refresh the avatar. */
    @LuaMethod(name = "GarsaTec_avatarRefresh", global = true)
    public static void avatarRefresh() {
        Avatar.refresh();
    }

    /** Set the avatar's angle, in degrees. */
    @LuaMethod(name = "GarsaTec_avatarAngle", global = true)
    public static void avatarAngle(double degrees) {
        Avatar.setAngle((float) degrees);
    }

    // --- helpers ------------------------------------------------------------

    /** Convert maps and lists into Lua tables (dropping nil values) and Integer/Long/Float into doubles. */
    static Object toLua(Object o) {
        // Map values are converted recursively and nil results dropped, so a key mapped to null is
        // absent from the table; keys are used as they are, not converted.
        if (o instanceof Map<?, ?> map) {
            KahluaTable t = LuaManager.platform.newTable();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                Object v = toLua(e.getValue());
                if (v != null) t.rawset(e.getKey(), v);
            }
            return t;
        }
        // List elements fill keys from 1 upward, and null elements are skipped without leaving a
        // gap, so [a, null, b] becomes {1=a, 2=b}.
        if (o instanceof List<?> list) {
            KahluaTable t = LuaManager.platform.newTable();
            int i = 1;
            for (Object v : list) {
                Object cv = toLua(v);
                if (cv != null) t.rawset(i++, cv);
            }
            return t;
        }
        // Kahlua numbers are doubles, so Integer, Long and Float are widened, while Double,
        // String, Boolean and any other object pass through unchanged.
        if (o instanceof Integer || o instanceof Long || o instanceof Float) {
            return ((Number) o).doubleValue();
        }
        return o;
    }
}
