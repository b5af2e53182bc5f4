/*
 * Keeps, for the selected character, a record of opened containers and their item counts, the
 * buildings and rooms entered, a thinned walking trail and the last car, and stores it as one gzip
 * JSON file. Game hooks feed it: select switches character and loads that character's file, saw
 * and car record events, and tick samples the player's position and autosaves. find, nearest,
 * kinds and overlay read the same static maps to build answers and publish them through
 * KnoxServer. The methods that touch this working set are synchronized on the class, so the maps,
 * trail array and dirty flag are shared state under one lock, and only the final
 * serialise-and-write runs on its own thread. select must run first: every recorder does nothing
 * while charId is null.
 */
package garsatec;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/** Per-character memory of the containers the player has opened, the
 * trail walked, the buildings entered and the last car used.
 *
 * One gzip JSON file per character in the current save's folder.
 * Units are tiles; a card's distance adds three per floor of height
 * difference.
 *
 * <p>Answers go to the client as search results ("seen") and as a map
 * overlay ("memory"). */
final class Memory {
    /**
     * Cap on remembered containers; box() drops the least recently opened ones once the map grows
     * past it.
     */
    private static final int MAX_BOXES = 4000;
    /**
     * Cap on distinct item types per container; fill() ignores further new types but still adds up
     * more of the types it already took.
     */
    private static final int MAX_KINDS = 60;
    /** Most trail points kept, as flat x,y pairs; thinned 2:1 when full. */
    private static final int MAX_TRAIL = 40000;
    /**
     * Least Manhattan distance from the last recorded point before tick() records another; e.g.
     * last (100,100) and now (103,103) gives 3+3 = 6, so it is recorded.
     */
    private static final int TRAIL_STEP = 6; // tiles
    /** Least time between automatic saves. */
    private static final long SAVE_EVERY_MS = 90_000;

    private Memory() {}

    /** One remembered container: a floor tile, furniture, a body, a
     * vehicle part or a dropped bag. Position is in tiles; bx,by is the
     * building def's corner, MIN_VALUE outside buildings. */
    private static final class Box {
        /**
         * key identifies the box across openings and is its map key; its form depends on the
         * source, e.g. "x,y,z:type", "x,y,z:type#idx" for a later slot, "x,y,z:body",
         * "x,y,z:bag:id", "car:sqlId:partId" or "x,y,z:floor".
         */
        String key, type, name, room;
        int x, y, z, bx = Integer.MIN_VALUE, by;
        /**
         * World age in hours when the box was last opened; answers report the hours since then.
         */
        double at;
        boolean body;
        /**
         * Parallel arrays with one slot per item type: index k means the same type in all five,
         * counts included, and they always have equal length.
         */
        String[] types = new String[0], names = new String[0],
                cats = new String[0], icons = new String[0];
        int[] counts = new int[0];
    }

    /** A building the player has stood in: its def rect, its container
     * count (-1 until counted) and the rooms entered. */
    private static final class Bldg {
        /**
         * total comes from countContainers and stays -1 until a complete count succeeds; roomCount
         * is the def's room count, refreshed on every tick spent inside.
         */
        int x, y, w, h, total = -1, roomCount;
        /**
         * RoomDef ids, as strings, of the rooms the player has stood in; overlay() weighs them
         * against roomCount for buildings with no containers.
         */
        final HashSet<String> rooms = new HashSet<>();
        /**
         * Wall-clock millis of the last count attempt, used to limit recounts to one a minute.
         */
        long countedAt;
        double at;
    }

    /**
     * Insertion order is recency order: box() removes and re-puts a box on each opening, so the
     * first entry is always the next one to evict.
     */
    private static final LinkedHashMap<String, Box> boxes = new LinkedHashMap<>();
    /**
     * Keyed "defX,defY", the same key overlay() builds from a box's bx,by to match boxes to
     * buildings.
     */
    private static final HashMap<String, Bldg> buildings = new HashMap<>();
    /** Flat x,y pairs, one every TRAIL_STEP tiles walked. */
    private static int[] trail = new int[2048];
    /**
     * Number of ints in use in trail, always even; the last point is trail[trailN-2],
     * trail[trailN-1].
     */
    private static int trailN;
    private static int carX, carY, carZ;
    private static String carName;
    /**
     * Negative while no car is known; overlay() and saveNow() leave the car out then.
     */
    private static double carAt = -1;

    /**
     * Set by any change worth saving; saveNow() clears it and writes only when it was set.
     */
    private static boolean dirty;
    /**
     * Wall-clock millis of the last saveNow() call, stamped even when nothing was written, so
     * tick() counts SAVE_EVERY_MS from any attempt.
     */
    private static long savedAt;

    /** Bumped on every content change. */
    private static int version;

    /** Last overlay published; an unchanged one is not sent again. */
    private static String lastOverlay;

    private static final Set<String> failed = new HashSet<>();

    private static void failedOnce(String where, Throwable t) {
        // Logs a failure site only the first time; later failures at the same site stay silent for
        // the rest of the run, because the set is never cleared.
        if (failed.add(where)) Log.error("memory: " + where, t);
    }

    // ---- lifecycle ---------------------------------------------------

    private static String charId;
    private static File file;

    /** Switch to a character: saves the previous one, clears the working
     * set and loads the new character's file. The same id again does
     * nothing. */
    static synchronized void select(String id) {
        // A null, empty or unchanged id leaves everything as it is, so repeated calls cost
        // nothing.
        if (id == null || id.isEmpty() || id.equals(charId)) return;
        // The outgoing character is saved before its data is cleared; saveNow() gathers the box
        // list, building rows and a trail copy up front, so the clearing below does not change
        // what gets written.
        if (charId != null) saveNow();
        charId = id;
        boxes.clear();
        buildings.clear();
        // Only the count is reset: the array keeps its size and is overwritten from the start. The
        // car position fields keep their old values, but carAt -1 hides them.
        trailN = 0;
        carAt = -1;
        carName = null;
        dirty = false;
        version++;
        // file stays null when the save folder cannot be resolved; nothing is then loaded, and
        // saveNow() never writes.
        file = fileFor(id);
        if (file != null && file.isFile()) load(file);
    }

    static synchronized String current() { return charId; }

    /** A file in the current save's garsatec folder, or null when it
     * cannot be resolved. */
    static File saveFile(String name) {
        // Any failure while resolving the folder yields null and is logged once.
        try { return zombie.ZomboidFileSystem.instance.getFileInCurrentSave("garsatec", name); }
        catch (Throwable t) { failedOnce("save folder", t); return null; }
    }

    private static File fileFor(String id) {
        // Characters other than letters, digits, underscore and dash become underscores, so "a
        // b.c" maps to memory-a_b_c.json.gz.
        return saveFile("memory-" + id.replaceAll("[^A-Za-z0-9_-]", "_") + ".json.gz");
    }

    // ---- containers opened -------------------------------------------

    /** A container was opened: remember where it is and what it holds. */
    static synchronized void saw(Object containerObj, String name) {
        // Ignored until a character is selected, and for anything that is not an item container.
        if (charId == null || !(containerObj instanceof zombie.inventory.ItemContainer)) return;
        try {
            zombie.inventory.ItemContainer c = (zombie.inventory.ItemContainer) containerObj;
            String type = c.getType();

            // Floor items are remembered per square.
            if ("floor".equals(type)) {
                // The floor container is split into one box per square by floor(), not keyed like
                // the containers below.
                floor(c); return;
            }
            zombie.iso.IsoGridSquare sq;
            String key;
            boolean body = false;

            Object parent = c.getParent();
            zombie.vehicles.VehiclePart part = c.getVehiclePart();
            zombie.inventory.InventoryItem bag = c.getContainingItem();
            // The branches are tried in this order, so a vehicle part wins over a parent object; a
            // container that matches none of them is not remembered.
            if (part != null && part.getVehicle() != null) {
                zombie.vehicles.BaseVehicle car = part.getVehicle();
                sq = car.getSquare();
                // Keyed by vehicle and part, so the box follows the car: its position is reset to
                // the car's current square at each opening.
                key = "car:" + car.getSqlId() + ":" + part.getId();
            } else if (parent instanceof zombie.iso.objects.IsoDeadBody) {
                sq = ((zombie.iso.objects.IsoDeadBody) parent).getSquare();
                // One box per corpse square; a second body on the same square shares this key.
                key = sq == null ? null : sq.getX() + "," + sq.getY() + "," + sq.getZ() + ":body";
                body = true;
            } else if (parent instanceof zombie.iso.IsoObject) {
                sq = ((zombie.iso.IsoObject) parent).getSquare();
                // Objects with several containers get the slot index in the key.
                int idx = 0;
                zombie.iso.IsoObject furn = (zombie.iso.IsoObject) parent;
                // Finds this container's slot; with several matches the last index wins, and slot
                // 0 adds no suffix, so single-container objects keep plain keys like "x,y,z:type".
                for (int i = 0; i < furn.getContainerCount(); i++)
                    if (furn.getContainerByIndex(i) == c) { idx = i; }
                key = sq == null ? null : sq.getX() + "," + sq.getY() + "," + sq.getZ()
                        + ":" + type + (idx > 0 ? "#" + idx : "");
            } else if (bag != null && bag.getWorldItem() != null) {
                sq = bag.getWorldItem().getSquare();
                key = sq == null ? null : sq.getX() + "," + sq.getY() + "," + sq.getZ()
                        + ":bag:" + bag.getID();
            } else return;
            // Any branch may leave the square or key null; nothing is stored then.
            if (sq == null || key == null) return;

            Box b = box(key, sq, type, name);
            // Set after box(), so a reopened box takes the flag from the current branch.
            b.body = body;
            fill(b, c.getItems());
        } catch (Throwable t) { failedOnce("container", t); }
    }

    /** The floor container spans the squares around the player: one box
     * per square that holds items. */
    private static void floor(zombie.inventory.ItemContainer c) {
        // Groups floor items by the square their world object lies on; items without one are
        // dropped.
        HashMap<zombie.iso.IsoGridSquare,
            ArrayList<zombie.inventory.InventoryItem>> by = new HashMap<>();
        for (zombie.inventory.InventoryItem it : c.getItems()) {
            zombie.iso.objects.IsoWorldInventoryObject wo = it.getWorldItem();
            zombie.iso.IsoGridSquare sq = wo == null ? null : wo.getSquare();
            if (sq != null)
                by.computeIfAbsent(sq, k -> new ArrayList<>()).add(it);
        }
        // Floor boxes next to the player that no longer show any items
        // are forgotten.
        zombie.characters.IsoPlayer me
                = zombie.characters.IsoPlayer.getInstance();
        zombie.iso.IsoGridSquare foot = me == null ? null : me.getCurrentSquare();
        // Only the player's own square and its eight neighbours are checked for old floor boxes
        // that should be forgotten.
        if (foot != null) for (int dy = -1; dy <= 1; dy++)
                for (int dx = -1; dx <= 1; dx++) {
            String key = foot.getX() + dx + "," + (foot.getY() + dy) + ","
                    + foot.getZ() + ":floor";
            Box stale = boxes.get(key);
            // Squares with no box, or with a box holding no kinds, are left alone.
            if (stale == null || stale.types.length == 0) continue;
            boolean seen = false;
            for (zombie.iso.IsoGridSquare sq : by.keySet())
                seen |= sq.getX() == stale.x && sq.getY() == stale.y;
            if (!seen) { boxes.remove(key); dirty = true; }
                }
        for (Map.Entry<zombie.iso.IsoGridSquare,
                ArrayList<zombie.inventory.InventoryItem>> e : by.entrySet()) {
            zombie.iso.IsoGridSquare sq = e.getKey();
            // Each square that still holds items gets its box refreshed or created, with its
            // contents replaced.
            fill(box(sq.getX() + "," + sq.getY() + "," + sq.getZ() + ":floor",
                    sq, "floor", "Floor"), e.getValue());
        }
    }

    /** Get-or-create a box; reopening moves the box to the newest end
     * so the oldest falls off first. A blank name keeps the previous
     * one. */
    private static Box box(String key, zombie.iso.IsoGridSquare sq,
            String type, String name) {
        // Remove-then-put moves an existing box to the newest end. Only a new box bumps version
        // and marks dirty here; position and name updates of a known box do not.
        Box b = boxes.remove(key);
        if (b == null) { b = new Box(); b.key = key; version++; dirty = true; }
        boxes.put(key, b);
        b.x = sq.getX(); b.y = sq.getY(); b.z = sq.getZ();
        b.type = type;
        // A blank name keeps the previous one; a box that never got a name falls back to its
        // container type.
        if (name != null && !name.isEmpty()) b.name = name;
        if (b.name == null) b.name = type;
        zombie.iso.areas.IsoRoom room = sq.getRoom();
        b.room = room == null ? null : room.getName();
        zombie.iso.areas.IsoBuilding building = sq.getBuilding();
        zombie.iso.BuildingDef def = building == null ? null : building.getDef();
        // bx,by record the building def's corner for overlay coverage; outside any building bx is
        // reset to MIN_VALUE and by is left as it was.
        if (def != null) { b.bx = def.getX(); b.by = def.getY(); }
        else { b.bx = Integer.MIN_VALUE; }
        b.at = zombie.GameTime.getInstance().getWorldAgeHours();
        // Evicts from the oldest end until at most MAX_BOXES remain; the box just put sits at the
        // newest end, so it is never the one dropped.
        while (boxes.size() > MAX_BOXES) {
            java.util.Iterator<String> it = boxes.keySet().iterator();
            it.next();
            it.remove();
        }
        return b;
    }

    /** Replace the box's contents with the item kinds (at most
     * MAX_KINDS) and their counts. */
    private static void fill(Box box, List<zombie.inventory.InventoryItem> items) {
        // Insertion order keeps kinds in the order they are first met in the list; meta holds the
        // name, category and icon of the first item of each type.
        LinkedHashMap<String, int[]> cnt = new LinkedHashMap<>();
        HashMap<String, String[]> meta = new HashMap<>();
        for (zombie.inventory.InventoryItem it : items) {
            if (it == null) continue;
            String type = it.getFullType();
            int[] n = cnt.get(type);
            if (n == null) {
                // Once MAX_KINDS types are held, unseen types are skipped while the known ones
                // keep adding up.
                if (cnt.size() >= MAX_KINDS) continue;
                cnt.put(type, n = new int[1]);
                meta.put(type, new String[] {
                        it.getDisplayName(), it.getDisplayCategory(), iconOf(it) });
            }
            // Stacks add their count, and a count below 1 still counts as one item; e.g. items of
            // one type with counts 1, 1 and 0 give 3.
            n[0] += Math.max(1, it.getCount());
        }
        int n = cnt.size();
        String[] types = new String[n], names = new String[n],
                 cats = new String[n], icons = new String[n];
        int[] counts = new int[n];
        int i = 0;
        for (Map.Entry<String, int[]> e : cnt.entrySet()) {
            types[i] = e.getKey();
            String[] m = meta.get(e.getKey());
            // Null display fields fall back to the type for the name and to empty strings
            // otherwise, so these arrays never hold null.
            names[i] = m[0] == null ? e.getKey() : m[0];
            cats[i] = m[1] == null ? "" : m[1];
            icons[i] = m[2] == null ? "" : m[2];
            counts[i] = e.getValue()[0];
            i++;
        }
        // Only a change in types or counts counts as news; new names, categories or icons are
        // stored without marking dirty.
        if (!java.util.Arrays.equals(types, box.types)
                || !java.util.Arrays.equals(counts, box.counts)) {
            version++;
            dirty = true;
        }
        box.types = types; box.names = names; box.cats = cats;
        box.icons = icons; box.counts = counts;
    }

    /** The item's icon as its bare texture name, or null. */
    private static String iconOf(zombie.inventory.InventoryItem it) {
        try {
            zombie.core.textures.Texture t = it.getTex();
            String s = t == null ? null : t.getName();
            if (s == null) return null;
            // Strips any path up to the last slash or backslash and a .png ending, so
            // "a/b/Name.png" becomes "Name".
            s = s.replaceAll("^.*[/\\\\]", "");
            if (s.endsWith(".png")) s = s.substring(0, s.length() - 4);
            return s;
        } catch (Throwable t) { return null; }
    }

    // ---- footprint ---------------------------------------------------

    /** Called every tick: records the trail and the building and room
     * the player stands in, and saves when due. */
    static synchronized void tick() {
        // Nothing is recorded before a character is selected, or while the player is missing or
        // dead.
        if (charId == null) return;
        zombie.characters.IsoPlayer me = zombie.characters.IsoPlayer.getInstance();
        if (me == null || me.isDead()) return;
        try {
            int tx = (int) Math.floor(me.getX());
            int ty = (int) Math.floor(me.getY());
            // The first point is always recorded; after that, only when the Manhattan distance to
            // the last point reaches TRAIL_STEP.
            if (trailN == 0 || Math.abs(tx - trail[trailN - 2])
                    + Math.abs(ty - trail[trailN - 1]) >= TRAIL_STEP) {
                // Growth doubles the array up to MAX_TRAIL*2 ints (2048, 4096, ... 65536, then
                // 80000); once it is that long, a full array is thinned instead.
                if (trailN + 2 > trail.length) {
                    if (trail.length < MAX_TRAIL * 2) {
                        trail = java.util.Arrays.copyOf(trail,
                                Math.min(MAX_TRAIL * 2, trail.length * 2));
                    } else {
                        // Thin older half 2:1, keeping every other pair.
                        int keep = (trailN / 2 / 2) * 2, j = 0;
                        // keep is half the used ints, rounded down to whole pairs. With trailN
                        // 80000, keep is 40000: this loop keeps every second pair of the first
                        // 20000 pairs (10000 pairs), the rest is copied unchanged, and trailN
                        // becomes 60000, leaving room for 10000 new points. Copying in place is
                        // sound because j never gets ahead of i.
                        for (int i = 0; i < keep; i += 4) {
                            trail[j++] = trail[i]; trail[j++] = trail[i + 1];
                        }
                        for (int i = keep; i < trailN; i++) trail[j++] = trail[i];
                        trailN = j;
                    }
                }
                trail[trailN++] = tx; trail[trailN++] = ty;
                // Each new point marks dirty, so any walking of TRAIL_STEP or more makes the next
                // autosave write.
                dirty = true;
            }
            zombie.iso.IsoGridSquare sq = me.getCurrentSquare();
            zombie.iso.areas.IsoRoom room = sq == null ? null : sq.getRoom();
            // The building is taken from the room, so standing on a square with no room records
            // nothing.
            zombie.iso.BuildingDef def = room == null || room.getBuilding() == null
                    ? null : room.getBuilding().getDef();
            if (def != null) {
                // Same key form as the buildings map and the per-building counts in overlay().
                String bkey = def.getX() + "," + def.getY();
                Bldg bl = buildings.get(bkey);
                // A first visit creates the entry from the def's rectangle.
                if (bl == null) {
                    bl = new Bldg();
                    bl.x = def.getX(); bl.y = def.getY();
                    bl.w = def.getW(); bl.h = def.getH();
                    buildings.put(bkey, bl);
                    version++;
                }
                bl.roomCount = def.getRooms().size();
                zombie.iso.RoomDef rd = room.getRoomDef();
                // Set.add returns true only for a new room, so each room bumps version once.
                if (rd != null && bl.rooms.add(Long.toString(rd.getID()))) {
                    version++;
                    dirty = true;
                }
                bl.at = zombie.GameTime.getInstance().getWorldAgeHours();

                // Container count, re-measured at most once a minute.
                long now = System.currentTimeMillis();
                // Counts on the first visit, then again only after 60 s of wall-clock time spent
                // inside, since the scan walks every square of every room.
                if (bl.total < 0 || now - bl.countedAt > 60_000) {
                    bl.countedAt = now;
                    int total = countContainers(def);
                    // -1 means not fully loaded: the old total stays.
                    if (total >= 0 && total != bl.total) {
                        bl.total = total; version++; dirty = true;
                    }
                }
            }
            // Autosave needs both a change and SAVE_EVERY_MS since the last save call.
            if (dirty && System.currentTimeMillis() - savedAt > SAVE_EVERY_MS) saveNow();
        } catch (Throwable t) {
            failedOnce("walk", t);
        }
    }

    /** Count the building's containers, or -1 when any square is not
     * loaded. Items lying on the floor are not counted. */
    private static int countContainers(zombie.iso.BuildingDef def) {
        zombie.iso.IsoCell cell = zombie.iso.IsoWorld.instance.getCell();
        if (cell == null) return -1;
        int total = 0;
        for (zombie.iso.RoomDef rd : def.getRooms()) {
            for (zombie.iso.RoomDef.RoomRect r : rd.getRects()) {
                // The rect ends are exclusive: x runs from getX() up to getX2()-1, and y likewise.
                for (int y = r.getY(); y < r.getY2(); y++) {
                    for (int x = r.getX(); x < r.getX2(); x++) {
                        zombie.iso.IsoGridSquare sq = cell.getGridSquare(x, y, rd.getZ());
                        // One unloaded square makes the whole count unknown, so a partial count
                        // never replaces a total.
                        if (sq == null) return -1;
                        for (int i = 0; i < sq.getObjects().size(); i++) {
                            zombie.iso.IsoObject o = sq.getObjects().get(i);
                            // Items lying on the floor are skipped; every other object adds all of
                            // its containers.
                            if (o == null || o instanceof zombie.iso.objects.IsoWorldInventoryObject)
                                continue;
                            total += o.getContainerCount();
                        }
                    }
                }
            }
        }
        return total;
    }

    // ---- car ---------------------------------------------------------

    /** Remember the player's car: its position and display name. */
    static synchronized void car(Object vehicleObj) {
        if (charId == null || !(vehicleObj instanceof zombie.vehicles.BaseVehicle)) return;
        try {
            zombie.vehicles.BaseVehicle car = (zombie.vehicles.BaseVehicle) vehicleObj;
            carX = (int) Math.floor(car.getX());
            carY = (int) Math.floor(car.getY());
            carZ = (int) Math.floor(car.getZ());
            String script = car.getScriptName();
            // Drops everything up to the last dot, so "Base.Foo" becomes "Foo".
            if (script != null) script = script.replaceFirst("^.*\\.", "");
            String name = script == null ? null
                    : zombie.core.Translator.getTextOrNull("IGUI_VehicleName" + script);
            // Falls back from the translated name to the bare script name, and then to "Car".
            carName = name != null ? name : script != null ? script : "Car";
            carAt = zombie.GameTime.getInstance().getWorldAgeHours();
            // Every call marks a change, even when the car did not move.
            version++;
            dirty = true;
        } catch (Throwable t) { failedOnce("car", t); }
    }

    // ---- towns -------------------------------------------------------

    /** Vanilla towns: name, centre x, y and radius, in tiles. */
    private static final Object[][] TOWNS = {
        { "Muldraugh", 10754, 9926, 1000 },
        { "West Point", 11654, 6864, 1000 },
        { "Riverside", 6450, 5430, 900 },
        { "Rosewood", 8159, 11661, 900 },
        { "March Ridge", 10130, 12801, 800 },
        { "Louisville", 13077, 2238, 2100 },
        { "Valley Station", 13447, 5278, 900 },
        { "Brandenburg", 2056, 6070, 1000 },
        { "Ekron", 634, 9746, 900 },
        { "Irvington", 2427, 14185, 1000 },
        { "Echo Creek", 3589, 10952, 900 },
        { "Fallas Lake", 7253, 8279, 900 },
    };

    /** The town whose circle the point is inside, nearest centre
     * first; null on the roads between. */
    static String townAt(int x, int y) {
        String best = null;
        double bd = Double.MAX_VALUE;
        for (Object[] t : TOWNS) {
            double d = Math.hypot(x - (int) t[1], y - (int) t[2]);
            // A point must lie inside a town's radius, and a point exactly on the edge still
            // counts; where circles overlap, the nearest centre wins.
            if (d <= (int) t[3] && d < bd) { bd = d; best = (String) t[0]; }
        }
        return best;
    }

    // ---- answers -----------------------------------------------------

    /** Common room names -> display labels; other names show
     * capitalised. */
    private static final HashMap<String, String> ROOMS = new HashMap<>();

    /** When set, answers trailOf in place of the stored trails. */
    static volatile Function<String, int[]> devTrail;

    static {
        final String[] P = { "kitchen", "Kitchen", "bedroom", "Bedroom",
            "bathroom", "Bathroom", "livingroom", "Living room", "diningroom", "Dining room",
            "garage", "Garage", "garagestorage", "Garage", "storage", "Storage",
            "storageunit", "Storage unit", "laundry", "Laundry", "hall", "Hall",
            "hallway", "Hall", "office", "Office", "closet", "Closet", "basement", "Basement",
            "shed", "Shed", "kidsbedroom", "Kids' bedroom", "grocery", "Grocery store",
            "grocerystorage", "Grocery store", "pharmacy", "Pharmacy",
            "pharmacystorage", "Pharmacy", "gunstore", "Gun store",
            "gunstorestorage", "Gun store", "policestorage", "Police station",
            "toolstore", "Hardware store", "hardwarestore", "Hardware store",
            "warehouse", "Warehouse", "mechanic", "Mechanic's", "gasstore", "Gas station",
            "gasstation", "Gas station", "restaurant", "Restaurant", "restaurantkitchen", "Restaurant kitchen",
            "bar", "Bar", "motelroom", "Motel room", "classroom", "Classroom",
            "library", "Library", "church", "Church", "medical", "Doctor's office",
            "hospitalroom", "Hospital", "farmstorage", "Farm", "barn", "Barn",
            "camping", "Camping store", "spiffoskitchen", "Spiffo's kitchen",
            "bakery", "Bakery", "liquorstore", "Liquor store", "shoestore", "Shoe store",
            "clothingstore", "Clothing store", "zippeestore", "Zippee Market",
            "fossoil", "Fossoil" };
        // P holds pairs of raw room name and label; the bound i + 1 < P.length drops a trailing
        // unpaired entry.
        for (int i = 0; i + 1 < P.length; i += 2) ROOMS.put(P[i], P[i + 1]);
    }

    static String roomLabel(String room) {
        if (room == null || room.isEmpty()) return null;
        String p = ROOMS.get(room);
        if (p != null) return p;
        // Unknown names only get their first letter raised, e.g. "shop" becomes "Shop".
        return Character.toUpperCase(room.charAt(0)) + room.substring(1);
    }

    /** Compass heading of an offset; empty when closer than three tiles. */
    private static String dir(int dx, int dy) {
        // Offsets under 3 tiles give no heading; dx=2, dy=2 gives 8 < 9, so the result stays
        // empty.
        if (dx * dx + dy * dy < 9) return "";
        String[] c = { "E", "SE", "S", "SW", "W", "NW", "N", "NE" };
        // Angle from east in 45° sectors, with positive dy as south: dx=0, dy=5 gives 90/45 = 2,
        // "S"; dx=3, dy=-3 gives -1, which floorMod turns into 7, "NE".
        return c[Math.floorMod(Math.round(Math.toDegrees(Math.atan2(dy, dx)) / 45), 8)];
    }

    /** Search the remembered items and publish up to 40 matches as
     * "seen": exact names first, then prefixes, then the rest, nearest
     * first within each. "cat:a,b" matches display categories instead. */
    static synchronized void find(String q, int req) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("req", req);
        out.put("q", q == null ? "" : q);
        List<Object> rows = new ArrayList<>();
        zombie.characters.IsoPlayer me = zombie.characters.IsoPlayer.getInstance();
        int px = me == null ? 0 : (int) Math.floor(me.getX());
        int py = me == null ? 0 : (int) Math.floor(me.getY());
        int pz = me == null ? 0 : (int) Math.floor(me.getZ());
        double now = zombie.GameTime.getInstance().getWorldAgeHours();
        // Matching is case-insensitive on the trimmed query; null behaves as empty.
        String text = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
        String cats = null;
        // "cat:a,b" switches to category mode: the rest becomes a comma list, and the word search
        // is turned off.
        if (text.startsWith("cat:")) {
            cats = text.substring(4).trim();
            text = "";
        }
        String[] words = text.isEmpty() ? new String[0] : text.split("\\s+");
        List<Object[]> hits = new ArrayList<>();
        int total = 0;
        // An empty query finds nothing, yet a reply with total 0 is still published.
        if (cats != null || words.length > 0) {
            for (Box b : boxes.values())
                for (int k = 0; k < b.types.length; k++) {
                    String name = b.names[k].toLowerCase(Locale.ROOT);
                    // Words may hit the name, the full type or the category, and every word must
                    // appear somewhere in them.
                    String hay = name + " " + b.types[k].toLowerCase(Locale.ROOT) + " "
                            + b.cats[k].toLowerCase(Locale.ROOT);
                    int rank;
                    if (cats != null) {
                        String cat = b.cats[k].toLowerCase(Locale.ROOT);
                        boolean any = false;
                        for (String c : cats.split(","))
                            any |= !c.trim().isEmpty() && cat.contains(c.trim());
                        if (!any) continue;
                        rank = 1;
                    } else {
                        boolean all = true;
                        for (String w : words) all &= hay.contains(w);
                        if (!all) continue;
                        // Ranks are judged on the whole query, so for "axe" a kind named "Axe"
                        // ranks 3, "Axe Handle" ranks 2 and "Hand Axe" ranks 1.
                        rank = name.equals(text) ? 3 : name.startsWith(text) ? 2 : 1;
                    }
                    // total counts every hit, even those past the 40 rows sent.
                    total++;
                    // Distance runs from the tile centre, plus three per floor apart: a box at
                    // (10,20,1) and the player at (13,24,0) give hypot(2.5, 3.5) ≈ 4.3, plus 3 =
                    // 7.3.
                    double d = Math.hypot(b.x + 0.5 - px, b.y + 0.5 - py)
                            + Math.abs(b.z - pz) * 3;
                    hits.add(new Object[] { rank, d, b, k });
                }
            // Higher rank first, then nearer; each box-kind pair is its own hit, so one box can
            // fill several rows.
            hits.sort((a, c) -> {
                int r = Integer.compare((int) c[0], (int) a[0]);
                return r != 0 ? r : Double.compare((double) a[1], (double) c[1]);
            });
        }
        for (int i = 0; i < hits.size() && i < 40; i++) {
            Object[] h = hits.get(i);
            Box b = (Box) h[2];
            int k = (int) h[3];
            Map<String, Object> w = new LinkedHashMap<>();
            w.put("n", b.names[k]);
            w.put("c", b.counts[k]);
            w.put("t", b.types[k]);
            // Empty icons are left out of the row.
            if (k < b.icons.length && !b.icons[k].isEmpty()) w.put("ic", b.icons[k]);
            w.put("b", b.name);
            String room = roomLabel(b.room);
            if (room != null) w.put("rm", room);
            String town = townAt(b.x, b.y);
            if (town != null) w.put("town", town);
            w.put("x", b.x); w.put("y", b.y); w.put("z", b.z);
            // d is the sorting distance rounded to whole tiles.
            w.put("d", (int) Math.round((double) h[1]));
            String cdir = dir(b.x - px, b.y - py);
            if (!cdir.isEmpty()) w.put("dir", cdir);
            // Hours since the box was last opened, to one decimal, never negative.
            w.put("h", Math.max(0.0, Math.round((now - b.at) * 10) / 10.0));
            if (b.body) w.put("body", true);
            rows.add(w);
        }
        out.put("total", total);
        out.put("r", rows);
        // Published as "seen"; req and the raw query are echoed back unchanged.
        KnoxServer.get().publish("seen", Json.write(out));
    }

    /** One result card for kind k of box b, with distance and heading
     * from the player and the item's category. */
    private static Map<String, Object> where(Box b, int k,
            int px, int py, int pz, double now) {
        Map<String, Object> w = new LinkedHashMap<>();
        w.put("t", b.types[k]);
        w.put("n", b.names[k]);
        w.put("c", b.counts[k]);
        if (k < b.icons.length && !b.icons[k].isEmpty()) w.put("ic", b.icons[k]);
        // Unlike the rows from find(), this card carries the category.
        w.put("cat", b.cats[k]);
        w.put("b", b.name);
        String room = roomLabel(b.room);
        if (room != null) w.put("rm", room);
        String town = townAt(b.x, b.y);
        if (town != null) w.put("town", town);
        w.put("x", b.x); w.put("y", b.y); w.put("z", b.z);
        // Same distance rule as find(), rounded to whole tiles.
        w.put("d", (int) Math.round(Math.hypot(b.x + 0.5 - px, b.y + 0.5 - py)
                + Math.abs(b.z - pz) * 3));
        String cdir = dir(b.x - px, b.y - py);
        if (!cdir.isEmpty()) w.put("dir", cdir);
        w.put("h", Math.max(0.0, Math.round((now - b.at) * 10) / 10.0));
        if (b.body) w.put("body", true);
        return w;
    }

    /** The nearest remembered box for each of the given item types. */
    static synchronized Map<String, Object> nearest(List<String> types) {
        Map<String, Object> out = new LinkedHashMap<>();
        zombie.characters.IsoPlayer me = zombie.characters.IsoPlayer.getInstance();
        int px = me == null ? 0 : (int) Math.floor(me.getX());
        int py = me == null ? 0 : (int) Math.floor(me.getY());
        int pz = me == null ? 0 : (int) Math.floor(me.getZ());
        double now = zombie.GameTime.getInstance().getWorldAgeHours();
        HashMap<String, Object[]> best = new HashMap<>();
        // Duplicates in the requested types collapse into one entry.
        HashSet<String> wanted = new HashSet<>(types);
        for (Box b : boxes.values())
            for (int k = 0; k < b.types.length; k++) {
                if (!wanted.contains(b.types[k])) continue;
                double d = Math.hypot(b.x + 0.5 - px, b.y + 0.5 - py)
                        + Math.abs(b.z - pz) * 3;
                Object[] cur = best.get(b.types[k]);
                // Strict less-than keeps the first box met when distances tie, and boxes iterate
                // from least recently opened, so that one wins.
                if (cur == null || d < (double) cur[0])
                    best.put(b.types[k], new Object[] { d, b, k });
            }
        // Types with no remembered box are absent from the result; key order follows the HashMap,
        // not the request.
        for (Map.Entry<String, Object[]> e : best.entrySet()) {
            Box b = (Box) e.getValue()[1];
            out.put(e.getKey(), where(b, (int) e.getValue()[2], px, py, pz, now));
        }
        return out;
    }

    /** One card per item type whose category contains cat, from its
     * nearest box; nearest first, at most limit. */
    static synchronized List<Object> kinds(String cat, int limit) {
        zombie.characters.IsoPlayer me = zombie.characters.IsoPlayer.getInstance();
        int px = me == null ? 0 : (int) Math.floor(me.getX());
        int py = me == null ? 0 : (int) Math.floor(me.getY());
        int pz = me == null ? 0 : (int) Math.floor(me.getZ());
        double now = zombie.GameTime.getInstance().getWorldAgeHours();
        // A null cat becomes empty, which every category contains, so all kinds qualify.
        String want = cat == null ? "" : cat.toLowerCase(Locale.ROOT);
        HashMap<String, Object[]> best = new HashMap<>();
        for (Box b : boxes.values())
            for (int k = 0; k < b.types.length; k++) {
                if (!b.cats[k].toLowerCase(Locale.ROOT).contains(want)) continue;
                double d = Math.hypot(b.x + 0.5 - px, b.y + 0.5 - py)
                        + Math.abs(b.z - pz) * 3;
                Object[] cur = best.get(b.types[k]);
                if (cur == null || d < (double) cur[0])
                    best.put(b.types[k], new Object[] { d, b, k });
            }
        List<Object[]> all = new ArrayList<>(best.values());
        // Nearest first; a limit of zero or less returns an empty list.
        all.sort((a, c) -> Double.compare((double) a[0], (double) c[0]));
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < all.size() && i < limit; i++) {
            Box b = (Box) all.get(i)[1];
            out.add(where(b, (int) all.get(i)[2], px, py, pz, now));
        }
        return out;
    }

    // ---- push --------------------------------------------------------

    /** Publish the map overlay (buildings with coverage, car, recent
     * trail) when it changed since the last push. */
    static synchronized void overlay() {
        Map<String, Object> out = new LinkedHashMap<>();
        if (charId != null) {
            // Coverage: remembered containers over the building's
            // container count; a building without containers counts as
            // done once all its rooms were entered. Bodies, floor tiles
            // and cars do not count.
            HashMap<String, int[]> per = new HashMap<>();
            // Counted per building corner; bodies, floor boxes, vehicle parts and boxes outside
            // buildings are left out.
            for (Box b : boxes.values())
                if (b.bx != Integer.MIN_VALUE && !b.body && !"floor".equals(b.type)
                        && !b.key.startsWith("car:"))
                    per.computeIfAbsent(b.bx + "," + b.by,
                            k -> new int[1])[0]++;
            List<Object> bs = new ArrayList<>();
            for (Map.Entry<String, Bldg> e : buildings.entrySet()) {
                Bldg bl = e.getValue();
                int[] pc = per.get(e.getKey());
                int m = pc == null ? 0 : pc[0];
                double f;
                // E.g. 6 remembered of 8 counted gives 0.75; more remembered than counted is
                // capped at 1. With no count yet (-1) coverage is 0; with a count of 0 it is 1
                // once the rooms entered reach roomCount, taken as at least one.
                if (bl.total > 0) f = Math.min(1.0, (double) m / bl.total);
                else f = bl.total == 0 && bl.rooms.size()
                        >= Math.max(1, bl.roomCount) ? 1 : 0;
                List<Object> b = new ArrayList<>();
                b.add(bl.x); b.add(bl.y); b.add(bl.w); b.add(bl.h);
                // Each building is sent as [x, y, w, h, fraction], with the fraction rounded to
                // two decimals.
                b.add(Math.round(f * 100) / 100.0);
                bs.add(b);
            }
            out.put("b", bs);

            if (carAt >= 0) {
                Map<String, Object> c = new LinkedHashMap<>();
                c.put("x", carX); c.put("y", carY); c.put("z", carZ);
                c.put("n", carName);
                out.put("car", c);
            }
            // Only the last 1200 values (600 points) of the trail ride
            // the overlay.
            List<Object> tr = new ArrayList<>();
            for (int i = Math.max(0, trailN - 1200); i < trailN; i++) {
                tr.add(trail[i]);
            }
            out.put("tr", tr);
        }

        String body = Json.write(out);
        // Compares the whole JSON text, so an unchanged overlay is not republished; with no
        // character, the empty object is sent once.
        if (body.equals(lastOverlay)) return;
        lastOverlay = body;
        KnoxServer.get().publish("memory", body);
    }

    /** A character's trail as flat x,y pairs: from devTrail when set,
     * the live trail for the current character, else from their file;
     * null when there is none. */
    @SuppressWarnings("unchecked")
    static synchronized int[] trailOf(String id) {
        // devTrail, when set, answers for every id, the current one included.
        if (devTrail != null) return devTrail.apply(id);
        if (id != null && id.equals(charId))
            return java.util.Arrays.copyOf(trail, trailN);
        File f = id == null ? null : fileFor(id);
        if (f == null || !f.isFile()) return null;
        try {
            Object root = Json.parse(read(f));
            if (!(root instanceof Map)
                    || !(((Map<String, Object>) root).get("trail") instanceof List)) return null;
            List<Object> t = (List<Object>) ((Map<String, Object>) root).get("trail");
            // An odd list length drops the last value, so the result stays in x,y pairs; a
            // non-number entry throws and yields null.
            int[] out = new int[t.size() - t.size() % 2];
            for (int i = 0; i < out.length; i++) out[i] = ((Number) t.get(i)).intValue();
            return out;
        } catch (Throwable t) {
            failedOnce("read trail", t);
            return null;
        }
    }

    /** Write the whole working set when it changed: the copies are
     * taken here, the JSON is built, compressed and written on a
     * background thread. */
    static synchronized void saveNow() {
        // Stamped before the checks, so the tick() throttle restarts even when there is nothing to
        // write.
        savedAt = System.currentTimeMillis();
        if (charId == null || file == null || !dirty) return;
        // Cleared now; changes made after this point mark it again for the next save.
        dirty = false;
        File f = file;
        // The box rows, building rows, trail and car row are gathered here under the lock, since
        // fill() replaces a box's arrays one by one; only serialising and writing happen on the
        // thread.
        ArrayList<Box> snap = new ArrayList<>(boxes.values());
        List<Object> bl = new ArrayList<>();
        for (Bldg b : buildings.values()) {
            List<Object> row = new ArrayList<>();
            row.add(b.x); row.add(b.y); row.add(b.w); row.add(b.h);
            row.add(b.total); row.add(b.roomCount);
            row.add(new ArrayList<Object>(b.rooms));
            row.add(Math.round(b.at * 100) / 100.0);
            bl.add(row);
        }
        int[] tr = java.util.Arrays.copyOf(trail, trailN);
        List<Object> car = new ArrayList<>();
        if (carAt >= 0) {
            car.add(carX); car.add(carY); car.add(carZ);
            car.add(carName); car.add(carAt);
        }
        Map<String, Object> doc = snapshot(charId, snap, bl, tr, car);
        // Each save starts its own daemon thread, so a pending write does not hold the JVM open.
        Thread th = new Thread(() -> write(f, Json.write(doc)),
                "garsatec-memory");
        th.setDaemon(true);
        th.start();
    }

    /** The file's form: boxes as rows with kinds nested, buildings as
     * rows, trail as a flat list, car as a row when known. */
    private static Map<String, Object> snapshot(String id,
            List<Box> snap, List<Object> bl,
            int[] tr, List<Object> car) {
        Map<String, Object> doc = new LinkedHashMap<>();
        // The row layouts below are positional, and load() reads the same indexes, so both must
        // change together.
        doc.put("v", 1);
        doc.put("id", id);
        List<Object> outBoxes = new ArrayList<>();
        for (Box b : snap) {
            List<Object> row = new ArrayList<>();
            // Box row: key, x, y, z, type, name, room, bx, by, at, body, kinds.
            row.add(b.key);
            row.add(b.x); row.add(b.y); row.add(b.z);
            row.add(b.type); row.add(b.name);
            row.add(b.room == null ? "" : b.room);
            // Outside buildings bx is written as null and a missing room as "", which load() turns
            // back into MIN_VALUE and null.
            row.add(b.bx == Integer.MIN_VALUE ? null : b.bx);
            row.add(b.by);
            // Hours are kept to two decimals.
            row.add(Math.round(b.at * 100) / 100.0);
            row.add(b.body ? 1 : 0);
            List<Object> kinds = new ArrayList<>();
            for (int i = 0; i < b.types.length; i++) {
                List<Object> k = new ArrayList<>();
                k.add(b.types[i]); k.add(b.names[i]); k.add(b.cats[i]);
                // Kind row: type, name, category, count, icon.
                k.add(b.counts[i]); k.add(b.icons[i]);
                kinds.add(k);
            }
            row.add(kinds);
            outBoxes.add(row);
        }
        doc.put("boxes", outBoxes);
        doc.put("bld", bl);
        List<Object> trail = new ArrayList<>(tr.length);
        for (int t : tr) trail.add(t);
        doc.put("trail", trail);
        // The car key is left out entirely while no car is known.
        if (!car.isEmpty()) doc.put("car", car);
        return doc;
    }

    /** Gzip the JSON to a temp file, then move it over the old one. */
    private static void write(File f, String json) {
        try {
            File dir = f.getParentFile();
            if (dir != null) dir.mkdirs();
            // Writing to a side file first means a failure during compression leaves the old file
            // intact.
            File tmp = new File(f.getPath() + ".tmp");
            try (java.util.zip.GZIPOutputStream out = new java.util.zip.GZIPOutputStream(
                    new java.io.FileOutputStream(tmp))) {
                out.write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            // The old file is deleted first because File.renameTo may not replace an existing file
            // on every platform; either failure is only logged.
            if (f.exists() && !f.delete())
                Log.info("memory: could not replace " + f);
            if (!tmp.renameTo(f))
                Log.info("memory: could not write " + f);
        } catch (Throwable t) { failedOnce("write", t); }
    }

    static String read(File f) throws java.io.IOException {
        try (java.util.zip.GZIPInputStream in = new java.util.zip.GZIPInputStream(
                new java.io.FileInputStream(f))) {
            java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
            byte[] tmp = new byte[16384];
            // Reads until the stream reports no more bytes, holding the whole file in memory.
            for (int n; (n = in.read(tmp)) > 0; ) buf.write(tmp, 0, n);
            return buf.toString("UTF-8");
        }
    }

    // ---- load --------------------------------------------------------

    private static int num(Object o) { return o instanceof Number ? ((Number) o).intValue() : 0; }

    /**
     * Fills the just-cleared working set from a file written by snapshot(), reading the same
     * positional rows. Boxes are put in file order, which brings back the recency order. A
     * malformed field throws and stops the load, keeping whatever was read before it.
     */
    @SuppressWarnings("unchecked")
    private static void load(File f) {
        try {
            Object root = Json.parse(read(f));
            if (!(root instanceof Map)) return;
            Map<String, Object> doc = (Map<String, Object>) root;
            if (doc.get("boxes") instanceof List)
                for (List<Object> row : (List<List<Object>>) doc.get("boxes")) {
                    Box b = new Box();
                    b.key = (String) row.get(0);
                    b.x = num(row.get(1)); b.y = num(row.get(2));
                    b.z = num(row.get(3));
                    b.type = (String) row.get(4);
                    b.name = (String) row.get(5);
                    String room = (String) row.get(6);
                    b.room = room == null || room.isEmpty() ? null : room;
                    // A null corner means outside a building; rows whose icon is missing are still
                    // accepted below.
                    b.bx = row.get(7) == null ? Integer.MIN_VALUE : num(row.get(7));
                    b.by = num(row.get(8));
                    // The time must be a number: a missing one throws and ends the load.
                    b.at = ((Number) row.get(9)).doubleValue();
                    b.body = num(row.get(10)) == 1;
                    List<Object> kinds = (List<Object>) row.get(11);
                    int n = kinds.size();
                    b.types = new String[n]; b.names = new String[n];
                    b.cats = new String[n]; b.counts = new int[n]; b.icons = new String[n];
                    for (int i = 0; i < n; i++) {
                        List<Object> k = (List<Object>) kinds.get(i);
                        b.types[i] = (String) k.get(0);
                        b.names[i] = (String) k.get(1);
                        b.cats[i] = (String) k.get(2);
                        b.counts[i] = num(k.get(3));
                        // The icon may be missing or null.
                        b.icons[i] = k.size() > 4 && k.get(4) != null
                                ? (String) k.get(4) : "";
                    }
                    boxes.put(b.key, b);
                }
            if (doc.get("bld") instanceof List)
                for (List<Object> row : (List<List<Object>>) doc.get("bld")) {
                    Bldg b = new Bldg();
                    b.x = num(row.get(0)); b.y = num(row.get(1));
                    b.w = num(row.get(2)); b.h = num(row.get(3));
                    b.total = num(row.get(4));
                    b.roomCount = num(row.get(5));
                    // Room ids are kept as strings, whatever their JSON type.
                    for (Object r : (List<Object>) row.get(6)) b.rooms.add(String.valueOf(r));
                    b.at = ((Number) row.get(7)).doubleValue();
                    // Re-keyed from the corner, matching the key tick() uses.
                    buildings.put(b.x + "," + b.y, b);
                }
            if (doc.get("trail") instanceof List) {
                List<Object> t = (List<Object>) doc.get("trail");
                int n = t.size() - t.size() % 2;
                // Sized with 256 ints to spare and at least 2048, so walking can resume without
                // growing at once; an odd last value is dropped.
                trail = new int[Math.max(2048, n + 256)];
                for (int i = 0; i < n; i++) trail[i] = num(t.get(i));
                trailN = n;
            }
            if (doc.get("car") instanceof List) {
                List<Object> c = (List<Object>) doc.get("car");
                carX = num(c.get(0)); carY = num(c.get(1)); carZ = num(c.get(2));
                carName = (String) c.get(3);
                carAt = ((Number) c.get(4)).doubleValue();
            }
            // Steps are counted as points, trailN / 2.
            Log.info("memory: " + boxes.size() + " containers, " + buildings.size()
                    + " buildings, " + (trailN / 2) + " steps for this character");
        } catch (Throwable t) { failedOnce("read " + f.getName(), t); }
    }
}
