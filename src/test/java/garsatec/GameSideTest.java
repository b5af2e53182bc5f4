/*
 * J21 to J24, J26 to J28 and J30: the game-side functions, called by name in the stand-in world,
 * read from what a subscribed client receives or what the function returns.
 */
package garsatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import se.krka.kahlua.vm.KahluaTable;
import standin.Game;
import zombie.Lua.LuaManager;
import zombie.characters.Faction;
import zombie.characters.IsoPlayer;
import zombie.inventory.InventoryItem;
import zombie.inventory.ItemContainer;
import zombie.inventory.types.MapItem;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.IsoWorld;
import zombie.iso.areas.SafeHouse;
import zombie.iso.objects.IsoDeadBody;
import zombie.iso.objects.IsoDoor;
import zombie.iso.objects.IsoWorldInventoryObject;
import zombie.network.GameClient;
import zombie.network.ServerOptions;
import zombie.worldMap.WorldMapRemotePlayer;
import zombie.worldMap.WorldMapRemotePlayers;

class GameSideTest {

    /**
     * The house's corner in the test world; the positions below are offsets from it.
     */
    private static final int HX = Game.HX, HY = Game.HY;

    /** A client subscribed to channel c, with what came before dropped. */
    private static Harness.Peer subscribed(String c) throws Exception {
        // The hello and sub are sent without waiting for replies. The wait on anyoneWants and the
        // sleep let the replies arrive, so clearing got drops them and the initial channel values.
        Harness.Peer p = Harness.Peer.raw();
        p.send("{\"t\":\"hello\"}");
        p.send("{\"t\":\"sub\",\"c\":[\"" + c + "\"]}");
        Harness.waitFor("subscribed", () -> KnoxServer.get().anyoneWants(c));
        Thread.sleep(200);
        p.got.clear();
        return p;
    }

    private static boolean quiet(Harness.Peer p, String c) throws Exception {
        // True when nothing for channel c arrives within 400 ms.
        return p.poll(m -> c.equals(m.get("c")), 400) == null;
    }

    private static void at(float x, float y) {
        IsoPlayer.instance.x = x;
        IsoPlayer.instance.y = y;
    }

    private static KahluaTable list(Object... values) {
        KahluaTable t = LuaManager.platform.newTable();
        // Builds a Lua array, with the first value at key 1.
        for (int i = 0; i < values.length; i++) t.rawset(i + 1, values[i]);
        return t;
    }

    private static ItemContainer container(String name) {
        // Each entry of Game.containers pairs a container with its name. An unknown name fails the
        // test.
        for (Object[] c : Game.containers) if (c[1].equals(name)) return (ItemContainer) c[0];
        throw new AssertionError(name);
    }

    @Test
    void qrCodesAreRowsOfOnesAndZeros() throws Exception {
        KahluaTable t = (KahluaTable) Harness.call("GarsaTec_qr", "http://127.0.0.1:7878");
        // Each row is a string of 0s and 1s as long as the row count, so the code is square. 21 is
        // the smallest QR size.
        assertTrue(t.len() >= 21);
        for (int i = 1; i <= t.len(); i++) assertTrue(((String) t.rawget(i)).matches("[01]{" + t.len() + "}"));
        // Text too long for any QR code gives null.
        assertNull(Harness.call("GarsaTec_qr", "x".repeat(8000)));
    }

    @Test
    @SuppressWarnings("unchecked")
    void marksAreAddedPublishedAndRemovedAtTheirPlace() throws Exception {
        MapItem.singleton = new MapItem();
        try (Harness.Peer c = subscribed("marks")) {
            // Success returns null, failure a message. The colour parts map 1, 0.5, 0 to "ff8000",
            // since 0.5*255 rounds to 128, which is 0x80. y 200.25 comes back rounded to 200.3.
            assertNull(Harness.call("GarsaTec_markAdd", "House", null, 100.5, 200.25, 1, 0.5, 0));
            // The text is trimmed, so "  Camp site  " is stored as "Camp site".
            assertNull(Harness.call("GarsaTec_markAdd", null, "  Camp site  ", 300, 400, 0, 0, 1));
            assertEquals("Unknown symbol", Harness.call("GarsaTec_markAdd", "Nope", null, 1, 1, 0, 0, 0));
            assertEquals("Nothing to add", Harness.call("GarsaTec_markAdd", "", " ", 1, 1, 0, 0, 0));
            Harness.call("GarsaTec_marks", list("pen"));
            Map<String, Object> d = c.channel("marks");
            assertEquals(List.of("pen"), d.get("tools"));
            List<Map<String, Object>> marks = (List<Map<String, Object>>) d.get("list");
            assertEquals(Map.of("i", 0.0, "sym", "House", "x", 100.5, "y", 200.3, "c", "ff8000"), marks.get(0));
            assertEquals(Map.of("i", 1.0, "text", "Camp site", "x", 300.0, "y", 400.0, "c", "0000ff"), marks.get(1));
            // Publishing the same marks again sends nothing.
            Harness.call("GarsaTec_marks", list("pen"));
            assertTrue(quiet(c, "marks"));

            // A removal must match both index and position: the wrong position gives "That mark
            // moved", and an index past the end gives "That mark is gone".
            assertEquals("That mark moved", Harness.call("GarsaTec_markRemove", 0, 150, 200.25));
            assertEquals("That mark is gone", Harness.call("GarsaTec_markRemove", 5, 100.5, 200.25));
            assertNull(Harness.call("GarsaTec_markRemove", 0, 100.5, 200.25));
            Harness.call("GarsaTec_marks", list("pen"));
            marks = (List<Map<String, Object>>) c.channel("marks").get("list");
            assertEquals(1, marks.size());
            assertEquals("Camp site", marks.get(0).get("text"));

            MapItem.singleton = null;
            // Without the map item, adding a mark fails with a message.
            assertEquals("The world map isn't ready", Harness.call("GarsaTec_markAdd", "House", null, 1, 1, 0, 0, 0));
        } finally {
            MapItem.singleton = new MapItem();
        }
    }

    @SuppressWarnings("unchecked")
    private static List<String> team(Harness.Peer c) throws Exception {
        Harness.call("GarsaTec_team");
        List<String> names = new ArrayList<>();
        for (Map<String, Object> e : (List<Map<String, Object>>) c.channel("team").get("list")) names.add((String) e.get("u"));
        return names;
    }

    @Test
    void teamMatesFollowTheServersVisibilityOption() throws Exception {
        // Four remote players stand 20 tiles from the house: bob has an empty forename and dave is
        // invisible. alice and dave share a faction with the local player, and carol shares a
        // safehouse.
        WorldMapRemotePlayers.instance.players.clear();
        String[] users = {"alice", "bob", "carol", "dave"};
        for (String u : users) {
            WorldMapRemotePlayer r = new WorldMapRemotePlayer();
            r.username = u;
            r.forename = u.equals("bob") ? "" : "Ms";
            r.x = HX + 20; r.y = HY + 20;
            r.invisible = u.equals("dave");
            WorldMapRemotePlayers.instance.players.add(r);
        }
        Faction.MEMBERS.put("player1", "north");
        Faction.MEMBERS.put("alice", "north");
        Faction.MEMBERS.put("dave", "north");
        SafeHouse.MEMBERS.put("player1", "farm");
        SafeHouse.MEMBERS.put("carol", "farm");
        IsoPlayer bob = new IsoPlayer();
        bob.username = "bob";
        // bob is also a loaded player, so his distance can be changed through x.
        bob.y = HY + 3;
        try (Harness.Peer c = subscribed("team")) {
            at(HX + 2, HY + 3);
            GameClient.client = true;
            ServerOptions.getInstance().mapRemotePlayerVisibility.value = 4;
            // With visibility 4, everyone but the invisible dave is listed, after the local
            // player.
            assertEquals(List.of("local", "alice", "bob", "carol"), team(c));
            ServerOptions.getInstance().mapRemotePlayerVisibility.value = 1;
            // With visibility 1, only the local player is listed.
            assertEquals(List.of("local"), team(c));
            // Others show only when loaded here and in sight.
            ServerOptions.getInstance().mapRemotePlayerVisibility.value = 3;
            GameClient.instance.players.add(bob);
            // 60 tiles away, bob is dropped; at 4 tiles he is back.
            bob.x = HX + 60;
            assertEquals(List.of("local", "alice", "carol"), team(c));
            bob.x = HX + 4;
            assertEquals(List.of("local", "alice", "bob", "carol"), team(c));
            ServerOptions.getInstance().mapRemotePlayerVisibility.value = 2;
            // With visibility 2, only faction and safehouse mates remain, even though bob is near.
            assertEquals(List.of("local", "alice", "carol"), team(c));
        } finally {
            // These game globals are shared with other tests, so they are reset here.
            GameClient.client = false;
            GameClient.instance.players.clear();
            WorldMapRemotePlayers.instance.players.clear();
        }
    }

    @Test
    void deviceTemperaturesAndTheRenderer() throws Exception {
        KahluaTable t = (KahluaTable) Harness.call("GarsaTec_device");
        for (var it = t.iterator(); it.advance(); ) {
            assertTrue(List.of("cpu", "gpu", "bat").contains(it.getKey()));
            double v = (Double) it.getValue();
            // Each reading must be a whole number between 0 and 150.
            assertTrue(v == Math.rint(v) && v > 0 && v < 150, "" + v);
        }
        // The renderer is empty while the property is unset. The property is cleared in finally so
        // later calls see it unset again.
        assertEquals("", Harness.call("GarsaTec_renderer"));
        System.setProperty("zomdroid.renderer", "gl4es");
        try {
            assertEquals("gl4es", Harness.call("GarsaTec_renderer"));
        } finally {
            System.clearProperty("zomdroid.renderer");
        }
    }

    /** Selects the character and has it walk through both rooms and open the house's containers. */
    private static void record(String id) throws Exception {
        Harness.call("GarsaTec_memoryFor", id);
        // The first tick is in the first room and the second in the other room.
        at(HX + 2.5f, HY + 3.5f);
        Harness.call("GarsaTec_memoryTick");
        for (String name : new String[]{"Fridge", "Counter", "Wardrobe"})
            Harness.call("GarsaTec_memorySaw", container(name), name);
        at(HX + 8.5f, HY + 3.5f);
        Harness.call("GarsaTec_memoryTick");
    }

    @Test
    @SuppressWarnings("unchecked")
    void memoryRecordsContainersTheWalkAndTheCarToItsFile() throws Exception {
        record("rec1");
        // A square west of the house gets a body with pockets and a can lying on the floor.
        IsoGridSquare out = IsoWorld.instance.getCell().square(HX - 2, HY + 8, 0);
        IsoDeadBody body = out.add(new IsoDeadBody());
        ItemContainer pockets = body.addContainer("inventorymale");
        pockets.items.add(new InventoryItem("Base.Lighter", "Lighter", "Tool"));
        IsoWorldInventoryObject lying = out.add(new IsoWorldInventoryObject());
        ItemContainer floor = new ItemContainer("floor");
        InventoryItem can = new InventoryItem("Base.Beans", "Beans", "Food");
        can.worldItem = lying;
        can.count = 3;
        can.tex = new zombie.core.textures.Texture("media/textures/Item_Beans.png");
        floor.items.add(can);
        try {
            at(HX - 2.5f, HY + 8.5f);
            Harness.call("GarsaTec_memoryTick");
            Harness.call("GarsaTec_memorySaw", pockets, "");
            Harness.call("GarsaTec_memorySaw", floor, "");
            Harness.call("GarsaTec_memorySaw", container("Trunk"), "Trunk");
            Harness.call("GarsaTec_memoryCar", Game.car);
            Harness.call("GarsaTec_memorySave");
        } finally {
            out.objects.clear();
        }
        File file = Memory.saveFile("memory-rec1.json.gz");
        // The first tick saved already; the save asked for comes after it.
        Harness.waitFor("memory saved", () -> {
            try { return Memory.read(file).contains("TruckBed"); } catch (java.io.IOException e) { return false; }
        });
        Map<String, Object> doc = (Map<String, Object>) Json.parse(Memory.read(file));
        List<String> keys = new ArrayList<>();
        // Each box's first element is its key: "x,y,z:kind" for a square, or "car:" and more for a
        // car part.
        for (List<Object> box : (List<List<Object>>) doc.get("boxes")) keys.add((String) box.get(0));
        String sq = (HX - 2) + "," + (HY + 8) + ",0";
        // Boxes are listed in the order they were seen.
        assertEquals(List.of((HX + 1) + "," + (HY + 1) + ",0:fridge", (HX + 3) + "," + (HY + 1) + ",0:counter",
                (HX + 9) + "," + (HY + 4) + ",0:wardrobe", sq + ":body", sq + ":floor", "car:7:TruckBed"), keys);
        // Box 4 is the floor. Its element 11 holds the items, and each item lists id, name,
        // category, count and the texture's file name without path or extension.
        List<Object> beans = ((List<List<Object>>) ((List<List<Object>>) doc.get("boxes")).get(4).get(11)).get(0);
        assertEquals(List.of("Base.Beans", "Beans", "Food", 3.0, "Item_Beans"), beans);
        List<Object> house = ((List<List<Object>>) doc.get("bld")).get(0);
        assertEquals(List.of((double) HX, (double) HY, 10.0, 6.0, 3.0, 2.0), house.subList(0, 6));
        assertEquals(List.of("1", "2"), ((List<String>) house.get(6)).stream().sorted().toList());
        // Trail points are floored to whole tiles: HX+2.5 gives HX+2, and HX-2.5 gives HX-3.
        assertEquals(List.of((double) HX + 2, (double) HY + 3, (double) HX + 8, (double) HY + 3, (double) HX - 3, (double) HY + 8),
                doc.get("trail"));
        assertEquals(List.of((double) HX - 4, (double) HY + 5, 0.0, "Sedan"), ((List<Object>) doc.get("car")).subList(0, 4));

        // Another character forgets it all; the first one again loads it back.
        Harness.call("GarsaTec_memoryFor", "rec2");
        // rec2 has no memory, so the result table is empty.
        assertFalse(((KahluaTable) Harness.call("GarsaTec_memoryNearest", list("Base.Milk"))).iterator().advance());
        Harness.call("GarsaTec_memoryFor", "rec1");
        // Switching back to rec1 loads its saved memory. Milk comes back with its container, room
        // and town.
        KahluaTable milk = (KahluaTable) ((KahluaTable) Harness.call("GarsaTec_memoryNearest", list("Base.Milk"))).rawget("Base.Milk");
        assertEquals("Fridge", milk.rawget("b"));
        assertEquals("Kitchen", milk.rawget("rm"));
        assertEquals("Muldraugh", milk.rawget("town"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void memoryAnswersSearchesNearestFirstAndTheOverlay() throws Exception {
        record("answers");
        // A crate in the bedroom with an axe-like pair and a second hammer, nearer than the wardrobe's.
        IsoObject crate = IsoWorld.instance.getCell().square(HX + 6, HY + 1, 0).add(new IsoObject("location_crate_01_0"));
        // Containers not named in the call get the name passed to memorySaw, here "Crate".
        ItemContainer box = crate.addContainer("crate");
        for (String[] it : new String[][]{{"Base.HandAxe", "Hand Axe"}, {"Base.AxeHandle", "Axe Handle"}, {"Base.Hammer", "Hammer"}})
            box.items.add(new InventoryItem(it[0], it[1], "Tool"));
        try (Harness.Peer seen = subscribed("seen"); Harness.Peer memory = subscribed("memory")) {
            Harness.call("GarsaTec_memorySaw", box, "Crate");
            at(HX + 6.5f, HY + 2.5f);
            // The number passed is echoed as req. A search for "axe" also matches Axe Handle and
            // Hand Axe.
            Harness.call("GarsaTec_memoryFind", "axe", 3);
            Map<String, Object> d = seen.channel("seen");
            assertEquals(3.0, d.get("req"));
            List<Map<String, Object>> rows = (List<Map<String, Object>>) d.get("r");
            assertEquals(List.of("Axe", "Axe Handle", "Hand Axe"), rows.stream().map(r -> r.get("n")).toList());
            assertEquals("Counter", rows.get(0).get("b"));
            // The player stands east of the counter, so it lies W.
            assertEquals("W", rows.get(0).get("dir"));
            Harness.call("GarsaTec_memoryFind", "hammer", 4);
            rows = (List<Map<String, Object>>) seen.channel("seen").get("r");
            // The crate's hammer comes before the wardrobe's because the crate is nearer.
            assertEquals(List.of("Crate", "Wardrobe"), rows.stream().map(r -> r.get("b")).toList());
            Harness.call("GarsaTec_memoryFind", "cat:food, cooking", 5);
            rows = (List<Map<String, Object>>) seen.channel("seen").get("r");
            // A "cat:" search matches categories. The names are sorted here because only the set
            // of results is checked.
            assertEquals(List.of("Cheese", "Cooking Pot", "Milk"), rows.stream().map(r -> (String) r.get("n")).sorted().toList());

            KahluaTable near = (KahluaTable) Harness.call("GarsaTec_memoryNearest", list("Base.Hammer", "Base.None"));
            assertEquals("Crate", ((KahluaTable) near.rawget("Base.Hammer")).rawget("b"));
            // Ids with nothing remembered have no entry.
            assertNull(near.rawget("Base.None"));
            KahluaTable kinds = (KahluaTable) Harness.call("GarsaTec_memoryKinds", "tool", 2);
            // The second argument caps the result count, with the nearest, the crate, first.
            assertEquals(2, kinds.len());
            assertEquals("Crate", ((KahluaTable) kinds.rawget(1)).rawget("b"));

            Harness.call("GarsaTec_memoryCar", Game.car);
            Harness.call("GarsaTec_memoryOverlay");
            Map<String, Object> o = memory.channel("memory");
            // Four of the house's four containers opened.
            assertEquals(List.of(List.of((double) HX, (double) HY, 10.0, 6.0, 1.0)), o.get("b"));
            assertEquals("Sedan", ((Map<String, Object>) o.get("car")).get("n"));
            // The overlay trail holds only the two ticks from record.
            assertEquals(List.of((double) HX + 2, (double) HY + 3, (double) HX + 8, (double) HY + 3), o.get("tr"));
            Harness.call("GarsaTec_memoryOverlay");
            // An unchanged overlay is not sent again.
            assertTrue(quiet(memory, "memory"));
        } finally {
            // The crate is removed so the house is the same for other tests.
            crate.square.objects.remove(crate);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void thePlanShowsWallsDoorsWindowsFurnitureFloorsAndTheCar() throws Exception {
        // The house's door is on its west wall, at HX, HY+3.
        IsoDoor door = (IsoDoor) IsoWorld.instance.getCell().getGridSquare(HX, HY + 3, 0).objects.stream()
                .filter(o -> o instanceof IsoDoor).findFirst().get();
        try (Harness.Peer c = subscribed("plan")) {
            at(HX + 7.5f, HY + 3.5f);
            door.open = true;
            door.barricaded = true;
            Harness.call("GarsaTec_plan", false);
            Map<String, Object> p = c.channel("plan");
            int ox = ((Double) p.get("x")).intValue(), oy = ((Double) p.get("y")).intValue(), size = ((Double) p.get("w")).intValue();
            // Cell index within the plan: rows are w cells long, starting at the plan's own corner
            // x,y.
            java.util.function.IntBinaryOperator cell = (x, y) -> (y - oy) * size + (x - ox);
            byte[] walls = Base64.getDecoder().decode((String) p.get("c"));
            // Each cell has three bytes in c. The door is read from byte 2 and the walls along the
            // top from byte 1.
            assertEquals(Plan.DOOR_OPEN | Plan.BARRICADED, walls[cell.applyAsInt(HX, HY + 3) * 3 + 2]);

            door.open = false;
            door.barricaded = false;
            Harness.call("GarsaTec_plan", false);
            p = c.channel("plan");
            walls = Base64.getDecoder().decode((String) p.get("c"));
            byte[] things = Base64.getDecoder().decode((String) p.get("o"));
            byte[] floors = Base64.getDecoder().decode((String) p.get("f"));
            assertEquals(Plan.DOOR, walls[cell.applyAsInt(HX, HY + 3) * 3 + 2]);
            assertEquals(Plan.WALL, walls[cell.applyAsInt(HX + 1, HY) * 3 + 1]);
            assertEquals(Plan.WINDOW | Plan.CURTAINS, walls[cell.applyAsInt(HX + 2, HY) * 3 + 1]);
            assertEquals(Plan.DOORWAY, walls[cell.applyAsInt(HX + 5, HY + 3) * 3 + 2]);
            // Furniture bytes combine a kind flag with a number shifted left by 5, so FRIDGE with
            // 2 is FRIDGE | 64.
            assertEquals(Plan.FRIDGE | 2 << 5, things[cell.applyAsInt(HX + 1, HY + 1)]);
            assertEquals(Plan.COUNTER | 2 << 5, things[cell.applyAsInt(HX + 3, HY + 1)]);
            assertEquals(Plan.BED | 1 << 5, things[cell.applyAsInt(HX + 8, HY + 2)]);
            assertEquals(Plan.WARDROBE | 3 << 5, things[cell.applyAsInt(HX + 9, HY + 4)]);
            // Only the floors that FloorArt knows get a slot; a rug wins over the floor under it.
            List<String> fl = (List<String>) p.get("fl");
            // Floor bytes are 1-based indexes into fl, and 0 means no floor art.
            assertEquals("floors_interior_tilesandwood_01_0", fl.get(floors[cell.applyAsInt(HX + 6, HY + 1)] - 1));
            assertEquals("floors_rugs_01_0", fl.get(floors[cell.applyAsInt(HX + 7, HY + 3)] - 1));
            assertEquals(0, floors[cell.applyAsInt(HX + 1, HY + 3)]);
            List<Object> car = ((List<List<Object>>) p.get("v")).get(0);
            assertEquals(List.of((double) HX - 4, (double) HY + 5, 90.0, 4.6, 1.9), car.subList(0, 5));

            Harness.call("GarsaTec_plan", false);
            // An unchanged plan is not sent again.
            assertTrue(quiet(c, "plan"));
        } finally {
            // The door is reset so later tests find it closed and clear.
            door.open = false;
            door.barricaded = false;
        }
    }

    @Test
    void theTreeRoomCheckRunsOnlyForAPlayerInARoom() throws Exception {
        at(HX + 2.5f, HY + 2.5f);
        // Inside the house the check returns false. Outside, and for null, it returns true.
        assertFalse(Tune.TreeRoomCheck.enter(IsoPlayer.instance));
        at(HX - 3.5f, HY + 2.5f);
        assertTrue(Tune.TreeRoomCheck.enter(IsoPlayer.instance));
        assertTrue(Tune.TreeRoomCheck.enter(null));
    }
}
