/*
 * Stand-in for the game itself, doing the host's part and no more: it sets up a small world with
 * the stand-in classes, loads the mod as the Java-mod loader does (garsatec.Main.main), then runs
 * frames about ten a second, calling by name the GarsaTec_* functions that the game's Lua scripts
 * call, answering the clients' commands, and running the queued GenericDrawers in its render pass
 * on a hidden GLFW window that owns the OpenGL context.
 */
package standin;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;

import se.krka.kahlua.vm.KahluaTable;
import zombie.Lua.LuaManager;
import zombie.ZomboidFileSystem;
import zombie.characters.IsoPlayer;
import zombie.core.Core;
import zombie.core.SpriteRenderer;
import zombie.core.Translator;
import zombie.core.textures.Texture;
import zombie.core.textures.TextureDraw;
import zombie.inventory.InventoryItem;
import zombie.inventory.ItemContainer;
import zombie.inventory.types.MapItem;
import zombie.iso.BuildingDef;
import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.IsoWorld;
import zombie.iso.RoomDef;
import zombie.iso.SpriteDetails.IsoFlagType;
import zombie.iso.areas.IsoBuilding;
import zombie.iso.areas.IsoRoom;
import zombie.iso.objects.IsoCurtain;
import zombie.iso.objects.IsoDoor;
import zombie.iso.objects.IsoWindow;
import zombie.scripting.objects.VehicleScript;
import zombie.vehicles.BaseVehicle;
import zombie.vehicles.VehiclePart;
import zombie.worldMap.symbols.MapSymbolDefinitions;

public final class Game {
    private Game() {}

    /** The house's north-west corner, in Muldraugh; it is ten tiles wide and six deep. */
    public static final int HX = 10600, HY = 10000;
    public static final String SAVE = "standin";

    public static IsoPlayer player, second;
    public static BaseVehicle car;
    public static BuildingDef house;
    /** Each container the player opens on the walk, and the name the game's script gives it. */
    public static final List<Object[]> containers = new ArrayList<>();
    /** The walk: a loop from the car through the door, the kitchen and the bedroom. */
    private static final float[][] PATH = {
        {HX - 3.5f, HY + 3.5f}, {HX + 0.5f, HY + 3.5f}, {HX + 2.5f, HY + 2.5f}, {HX + 6.5f, HY + 3.5f},
        {HX + 8.5f, HY + 3.5f}, {HX + 6.5f, HY + 3.5f}, {HX + 0.5f, HY + 3.5f}};

    private static long window;
    private static int frame, leg;
    private static final Set<Object> near = new HashSet<>();

    /** Points the game's folders at garsatec.home (or the stand-in cache dir) and the sample media. */
    public static void folders() {
        String home = System.getProperty("garsatec.home");
        if (home != null) ZomboidFileSystem.instance.cacheDir = home;
        ZomboidFileSystem.instance.currentSave =
                new File(ZomboidFileSystem.instance.cacheDir, "Saves/Sandbox/" + SAVE);
        ZomboidFileSystem.instance.mediaRoot = System.getProperty("standin.media", "stubs/media");
    }

    /** The player in a house of two rooms, its furniture and containers, a car, a second player. */
    public static void world() {
        IsoCell cell = new IsoCell();
        IsoWorld.instance.cell = cell;
        for (int y = HY - 5; y <= HY + 10; y++)
            for (int x = HX - 6; x <= HX + 14; x++) cell.square(x, y, 0).properties.flags.add(IsoFlagType.solidfloor);

        house = new BuildingDef(HX, HY, 10, 6);
        IsoBuilding building = new IsoBuilding(house);
        room(cell, building, new RoomDef(1, 0), "kitchen", HX, "floors_interior_tilesandwood_01_10");
        room(cell, building, new RoomDef(2, 0), "bedroom", HX + 5, "floors_interior_tilesandwood_01_0");
        for (int x = HX; x < HX + 10; x++) {
            cell.square(x, HY, 0).properties.flags.add(IsoFlagType.WallN);
            cell.square(x, HY + 6, 0).properties.flags.add(IsoFlagType.WallN);
        }
        for (int y = HY; y < HY + 6; y++)
            for (int x : new int[]{HX, HX + 5, HX + 10}) cell.square(x, y, 0).properties.flags.add(IsoFlagType.WallW);
        // The door in the west wall, a doorway between the rooms, a curtained window to the north.
        IsoGridSquare doorSq = cell.square(HX, HY + 3, 0);
        doorSq.properties.flags.add(IsoFlagType.DoorWallW);
        IsoDoor door = doorSq.add(new IsoDoor());
        door.sprite = new zombie.iso.sprite.IsoSprite("fixtures_doors_01_0");
        cell.square(HX + 5, HY + 3, 0).properties.flags.add(IsoFlagType.DoorWallW);
        IsoGridSquare windowSq = cell.square(HX + 2, HY, 0);
        windowSq.properties.flags.add(IsoFlagType.WindowN);
        IsoWindow window = windowSq.add(new IsoWindow());
        window.north = true;
        window.sprite = new zombie.iso.sprite.IsoSprite("fixtures_windows_01_0");
        window.curtains = windowSq.add(new IsoCurtain());

        IsoObject fridge = thing(cell, HX + 1, HY + 1, "appliances_refrigeration_01_0", "GroupName", "Fridge", "S");
        fill(fridge.addContainer("fridge"), "Fridge", "Base.Milk", "Milk", "Food", "Base.Cheese", "Cheese", "Food");
        IsoObject counter = thing(cell, HX + 3, HY + 1, "fixtures_counters_01_0", "CustomName", "Counter", "S");
        fill(counter.addContainer("counter"), "Counter", "Base.Axe", "Axe", "Tool", "Base.Pot", "Cooking Pot", "Cooking");
        thing(cell, HX + 8, HY + 2, "furniture_bedding_01_0", "CustomName", "Bed", "E");
        IsoObject wardrobe = thing(cell, HX + 9, HY + 4, "furniture_storage_01_0", "CustomName", "Wardrobe", "W");
        fill(wardrobe.addContainer("wardrobe"), "Wardrobe", "Base.Shirt", "Shirt", "Clothing", "Base.Hammer", "Hammer", "Tool");
        cell.square(HX + 7, HY + 3, 0).add(new IsoObject("floors_rugs_01_0"));

        car = new BaseVehicle();
        car.x = HX - 4; car.y = HY + 5; car.sqlId = 7; car.scriptName = "Base.CarNormal";
        car.script = new VehicleScript(new Vector3f(1.9f, 1.5f, 4.6f));
        car.hue = 0.6f; car.saturation = 0.5f; car.value = 0.7f; car.heading = (float) (Math.PI / 2);
        cell.vehicles.add(car);
        ItemContainer trunk = new ItemContainer("TruckBed");
        trunk.vehiclePart = new VehiclePart(car, "TruckBed");
        fill(trunk, "Trunk", "Base.Wrench", "Wrench", "Tool");
        Translator.TEXTS.put("IGUI_VehicleNameCarNormal", "Sedan");

        player = new IsoPlayer();
        player.x = PATH[0][0]; player.y = PATH[0][1];
        player.username = "player1";
        player.descriptor.forename = "Sam"; player.descriptor.surname = "Reed";
        player.primary = new InventoryItem("Base.Torch", "Torch", "Tool");
        second = new IsoPlayer();
        second.playerNum = 1; second.x = HX + 4; second.y = HY + 8; second.username = "player2";
        second.descriptor.forename = "Kate"; second.descriptor.surname = "Ash";
        IsoPlayer.instance = player;
        IsoPlayer.players[0] = player;
        IsoPlayer.players[1] = second;

        MapItem.singleton = new MapItem();
        MapSymbolDefinitions.getInstance().symbols.clear();
        MapSymbolDefinitions.getInstance().symbols.add(new MapSymbolDefinitions.MapSymbolDefinition(
                "House", "media/ui/LootableMaps/map_house.png", "Places"));
        MapSymbolDefinitions.getInstance().symbols.add(new MapSymbolDefinitions.MapSymbolDefinition(
                "Tree", "media/ui/LootableMaps/map_tree.png", ""));
    }

    private static void room(IsoCell cell, IsoBuilding building, RoomDef def, String name, int x0, String floor) {
        def.rects.add(new RoomDef.RoomRect(x0, HY, 5, 6));
        house.rooms.add(def);
        IsoRoom room = new IsoRoom(name, building, def);
        for (int y = HY; y < HY + 6; y++)
            for (int x = x0; x < x0 + 5; x++) {
                IsoGridSquare s = cell.square(x, y, 0);
                s.room = room;
                s.floor = s.add(new IsoObject(floor));
            }
    }

    private static IsoObject thing(IsoCell cell, int x, int y, String sprite, String key, String value, String facing) {
        IsoObject o = cell.square(x, y, 0).add(new IsoObject(sprite));
        o.properties.values.put(key, value);
        o.properties.values.put("Facing", facing);
        o.properties.flags.add(IsoFlagType.solid);
        return o;
    }

    /** Items as type, display name, category triples. */
    private static void fill(ItemContainer c, String name, String... items) {
        for (int i = 0; i < items.length; i += 3) {
            InventoryItem it = new InventoryItem(items[i], items[i + 1], items[i + 2]);
            it.tex = new Texture("media/textures/Item_" + items[i + 1].replace(" ", "") + ".png");
            c.items.add(it);
        }
        containers.add(new Object[]{c, name});
    }

    /** A hidden window as large as Core's screen, with its OpenGL context current on this thread. */
    public static void open() {
        if (!GLFW.glfwInit()) throw new IllegalStateException("no display for the window");
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        window = GLFW.glfwCreateWindow(Core.getInstance().getScreenWidth(), Core.getInstance().getScreenHeight(),
                "stand-in game", 0, 0);
        if (window == 0) throw new IllegalStateException("no OpenGL window");
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
    }

    /** Calls a Lua global by name, as the game's scripts do. */
    public static Object call(String name, Object... args) throws Exception {
        return LuaManager.exposer.call(name, args);
    }

    /** One frame of the game's scripts: publish, record, answer commands. */
    public static void frame() throws Exception {
        // The first frame selects the memory named after the save, before any tick records a
        // point.
        if (frame++ == 0) call("GarsaTec_memoryFor", SAVE);
        walk();
        KahluaTable core = LuaManager.platform.newTable();
        core.rawset("x", (double) player.x);
        core.rawset("y", (double) player.y);
        core.rawset("z", (double) player.z);
        call("GarsaTec_publish", "core", core);
        call("GarsaTec_memoryTick");
        call("GarsaTec_avatar");
        call("GarsaTec_photoFrame");
        // frame has already been incremented, so these calls run on frames 1, 11, 21 and so on,
        // which is once a second at ten frames a second.
        if (frame % 10 == 1) {
            call("GarsaTec_marks", LuaManager.platform.newTable());
            call("GarsaTec_team");
            call("GarsaTec_plan", false);
            call("GarsaTec_memoryOverlay");
        }
        if (Math.hypot(car.x - player.x, car.y - player.y) < 3) call("GarsaTec_memoryCar", car);
        for (Object[] c : containers) {
            ItemContainer box = (ItemContainer) c[0];
            IsoGridSquare at = box.parent != null ? box.parent.square : car.getSquare();
            boolean by = at != null && Math.hypot(at.x + 0.5 - player.x, at.y + 0.5 - player.y) < 3;
            // near holds the containers within 3 tiles, so memorySaw fires once when the player
            // comes close and fires again only after the player has left. The trunk has no parent,
            // so it uses the car's square.
            if (by && near.add(box)) call("GarsaTec_memorySaw", box, c[1]);
            if (!by) near.remove(box);
        }
        commands();
    }

    /** Half a tile a frame towards the next point of the walk. */
    private static void walk() {
        float[] to = PATH[(leg + 1) % PATH.length];
        float dx = to[0] - player.x, dy = to[1] - player.y, d = (float) Math.hypot(dx, dy);
        if (d <= 0.5f) { player.x = to[0]; player.y = to[1]; leg = (leg + 1) % PATH.length; return; }
        player.x += dx / d * 0.5f;
        player.y += dy / d * 0.5f;
    }

    /** Each waiting command calls the function of its name with args.a, and is answered. */
    private static void commands() throws Exception {
        KahluaTable c;
        while ((c = (KahluaTable) call("GarsaTec_pollCommand")) != null) {
            Object id = c.rawget("id");
            Object a = ((KahluaTable) c.rawget("args")).rawget("a");
            // Arguments are copied from the 1-based Lua array args.a; anything that is not a table
            // gives no arguments. A failure is answered with the exception's message, or with the
            // exception itself when it has no message.
            Object[] args = new Object[a instanceof KahluaTable ? ((KahluaTable) a).len() : 0];
            for (int i = 0; i < args.length; i++) args[i] = ((KahluaTable) a).rawget(i + 1);
            try {
                Object result = call("GarsaTec_" + c.rawget("cmd"), args);
                call("GarsaTec_reply", id, true, json(result));
            } catch (Exception e) {
                call("GarsaTec_reply", id, false, String.valueOf(e.getMessage() == null ? e : e.getMessage()));
            }
        }
    }

    /** The mod's own JSON writer, as the game's scripts would print a value. */
    private static String json(Object value) throws Exception {
        java.lang.reflect.Method write = Class.forName("garsatec.Json").getDeclaredMethod("write", Object.class);
        write.setAccessible(true);
        return (String) write.invoke(null, value);
    }

    /** The render pass: the rooms plainly, the players, then every queued GenericDrawer. */
    public static void render() {
        int w = Core.getInstance().getScreenWidth(), h = Core.getInstance().getScreenHeight();
        GL11.glViewport(0, 0, w, h);
        GL11.glClearColor(0.1f, 0.12f, 0.1f, 1f);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glLoadIdentity();
        GL11.glOrtho(HX - 8, HX + 16, HY + 12, HY - 6, -1, 1);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glLoadIdentity();
        GL11.glColor3f(0.6f, 0.45f, 0.3f);
        quad(HX, HY, HX + 5, HY + 6);
        GL11.glColor3f(0.75f, 0.75f, 0.7f);
        quad(HX + 5, HY, HX + 10, HY + 6);
        GL11.glColor3f(0.3f, 0.4f, 0.9f);
        quad(car.x - 1, car.y - 2.3f, car.x + 1, car.y + 2.3f);
        GL11.glColor3f(1f, 0.9f, 0.2f);
        for (IsoPlayer p : new IsoPlayer[]{player, second}) quad(p.x - 0.4f, p.y - 0.4f, p.x + 0.4f, p.y + 0.4f);
        for (TextureDraw.GenericDrawer d : SpriteRenderer.instance.take()) {
            d.render();
            d.postRender();
        }
        GLFW.glfwSwapBuffers(window);
        GLFW.glfwPollEvents();
    }

    private static void quad(float x0, float y0, float x1, float y1) {
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glVertex2f(x0, y0); GL11.glVertex2f(x1, y0); GL11.glVertex2f(x1, y1); GL11.glVertex2f(x0, y1);
        GL11.glEnd();
    }

    public static void main(String[] args) throws Exception {
        Core.getInstance().screenWidth = 1280;
        Core.getInstance().screenHeight = 720;
        folders();
        world();
        open();
        garsatec.Main.main(args);
        while (!GLFW.glfwWindowShouldClose(window)) {
            long next = System.currentTimeMillis() + 100;
            frame();
            render();
            // Sleeps for whatever is left of the 100 ms since the frame began, so a slow frame
            // starts the next one at once.
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
        }
    }
}
