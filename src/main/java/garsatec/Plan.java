/*
 * Builds a square map of the player's surroundings on the player's level and publishes it as JSON
 * on the "plan" channel. publish gathers a SIZE by SIZE window of squares and decides which are
 * open. It then fills three per-cell byte arrays: square flags plus north and west edges from
 * square and edge, a floor index into a name palette from floorOf, and a furniture code from
 * thing. The arrays go out Base64-encoded together with the vehicle list from cars. last holds the
 * previous JSON so repeats are skipped, and any throwable sets broken and stops publishing for the
 * session.
 */
package garsatec;

import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

import org.joml.Vector3f;

import zombie.characters.IsoPlayer;
import zombie.core.properties.PropertyContainer;
import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.IsoWorld;
import zombie.iso.SpriteDetails.IsoFlagType;
import zombie.iso.objects.IsoCurtain;
import zombie.iso.objects.IsoDoor;
import zombie.iso.objects.IsoThumpable;
import zombie.iso.objects.IsoTree;
import zombie.iso.objects.IsoWindow;
import zombie.iso.objects.IsoWorldInventoryObject;
import zombie.iso.sprite.IsoSprite;
import zombie.vehicles.BaseVehicle;

/**
 * Builds a top-down floor plan around the player: walls, doors, windows,
 * floors, furniture and vehicles, published as JSON on the "plan" channel.
 *
 * The grid is aligned to BLOCK tiles in world space, and a plan identical to
 * the last one is not sent again.
 */
final class Plan {
    private Plan() {
    }

    /** Cells from the player to each edge: a square of size x size. */
    static final int R = 24;
    private static final int BLOCK = 8;
    /**
     * With R=24 and BLOCK=8 the window is 56 cells on a side, 3,136 cells in all. The extra BLOCK
     * absorbs the shift caused by aligning the origin, so at least R cells remain on every side of
     * the player.
     */
    static final int SIZE = 2 * R + BLOCK;

    // Wall edges.
    static final int NONE = 0, WALL = 1, DOOR = 2, DOOR_OPEN = 3,
            WINDOW = 4, WINDOW_OPEN = 5, WINDOW_BROKEN = 6,
            FENCE = 7, DOORWAY = 8, FRAME = 9;
    /**
     * Modifier bits above the base edge values 0 to 9, which fit in the low four bits. For
     * example, a barricaded closed door is 2|16 = 18.
     */
    static final int BARRICADED = 16, CURTAINS = 32;
    // Furniture, keyed off the sprite name.
    static final int BED = 1, SOFA = 2, CHAIR = 3, TABLE = 4, COUNTER = 5,
            SINK = 6, TOILET = 7, BATH = 8, STOVE = 9, FRIDGE = 10,
            SHELF = 11, WARDROBE = 12, WASHER = 13, TV = 14, PLANT = 15, BOX = 16;
    /** Something solid the name could not identify. */
    static final int OTHER = 31;

    /** Name fragments to furniture type; the first match wins. */
    private static final Object[][] FURNITURE = {
            {"drawer", WARDROBE}, {"wardrobe", WARDROBE}, {"dresser", WARDROBE},
            {"locker", WARDROBE}, {"closet", WARDROBE}, {"cabinet", WARDROBE},
            {"dishwasher", WASHER}, {"washer", WASHER}, {"dryer", WASHER}, {"laundry", WASHER},
            {"sink", SINK}, {"toilet", TOILET}, {"urinal", TOILET},
            {"bath", BATH}, {"shower", BATH}, {"tub", BATH},
            {"fridge", FRIDGE}, {"freezer", FRIDGE}, {"refrigerat", FRIDGE}, {"cooled", FRIDGE},
            {"oven", STOVE}, {"stove", STOVE}, {"microwave", STOVE},
            {"barbecue", STOVE}, {"fryer", STOVE}, {"grill", STOVE},
            {"plant", PLANT}, {"fern", PLANT}, {"flower", PLANT}, {"bonsai", PLANT}, {"cactus", PLANT},
            {"couch", SOFA}, {"sofa", SOFA}, {"bed", BED}, {"chair", CHAIR}, {"stool", CHAIR},
            {"seat", CHAIR}, {"bench", CHAIR}, {"pew", CHAIR},
            {"shel", SHELF}, {"bookcase", SHELF}, {"rack", SHELF}, {"display", SHELF},
            {"counter", COUNTER}, {"register", COUNTER},
            {"table", TABLE}, {"desk", TABLE},
            {"television", TV}, {"computer", TV}, {"_tv", TV},
            {"crate", BOX}, {"box", BOX}, {"bin", BOX}, {"garbage", BOX},
            {"dumpster", BOX}, {"trash", BOX}
    };

    private static String last;
    private static boolean broken;

    /**
     * Publishes the plan around the player on the player's level.
     * {@code all} includes squares the player has not seen.
     */
    static void publish(boolean all) {
        if (broken) {
            return;
        }
        try {
            IsoPlayer p = IsoPlayer.getInstance();
            IsoCell cell = IsoWorld.instance == null ? null : IsoWorld.instance.getCell();
            if (p == null || cell == null) {
                return;
            }
            int pn = p.getPlayerNum();
            int cx = (int) Math.floor(p.getX());
            int cy = (int) Math.floor(p.getY());
            int cz = (int) Math.floor(p.getZ());

            // Align the grid origin to BLOCK tiles.
            int ox = Math.floorDiv(cx - R, BLOCK) * BLOCK;
            // For example, cx=100 gives floorDiv(76, 8)*8 = 72, so the window spans 72 to 127 and
            // the player sits at offset 28; cx - ox always lies between 24 and 31. floorDiv keeps
            // negative coordinates right: cx=3 gives -24, where plain division would give -16.
            int oy = Math.floorDiv(cy - R, BLOCK) * BLOCK;

            IsoGridSquare[] sq = new IsoGridSquare[SIZE * SIZE];
            // A square is open when it exists and the player has seen it, or whenever all is set.
            // Only open squares carry flags, floor and furniture.
            boolean[] open = new boolean[SIZE * SIZE];
            for (int gy = 0; gy < SIZE; gy++) {
                for (int gx = 0; gx < SIZE; gx++) {
                    IsoGridSquare s = cell.getGridSquare(ox + gx, oy + gy, cz);
                    sq[gy * SIZE + gx] = s;
                    open[gy * SIZE + gx] = s != null && (all || s.isSeen(pn));
                }
            }

            // Three bytes per cell at index i*3: square flags, then the north edge, then the west
            // edge.
            byte[] walls = new byte[SIZE * SIZE * 3];
            // Floor sprites travel as indices into the "fl" name table.
            byte[] floorIdx = new byte[SIZE * SIZE];
            byte[] thing = new byte[SIZE * SIZE];
            LinkedHashMap<String, Integer> palette = new LinkedHashMap<>();
            for (int gy = 0; gy < SIZE; gy++) {
                for (int gx = 0; gx < SIZE; gx++) {
                    int i = gy * SIZE + gx;
                    IsoGridSquare s = sq[i];
                    if (s == null) {
                        continue;
                    }
                    // An edge is sent when the square on either side of it is open.
                    boolean hasN = open[i] || (gy > 0 && open[i - SIZE]);
                    boolean hasW = open[i] || (gx > 0 && open[i - 1]);
                    // A closed square is still read when an open neighbour shares its north or
                    // west edge, because that edge comes from this square's properties and
                    // objects. The south and east edges of any square are read as the north and
                    // west edges of its neighbours instead.
                    if (!open[i] && !hasN && !hasW) {
                        continue;
                    }
                    PropertyContainer props = s.getProperties();
                    if (open[i]) {
                        walls[i * 3] = (byte) square(s, props, pn, all);
                        String floor = floorOf(s);
                        if (floor != null) {
                            Integer slot = palette.get(floor);
                            // Floor names get slots 1 to 255 in first-seen order, so slot n is
                            // entry n-1 of "fl". 0 means no floor, and once 255 names exist, new
                            // names are left at 0.
                            if (slot == null && palette.size() < 255) {
                                palette.put(floor, slot = palette.size() + 1);
                            }
                            if (slot != null) {
                                // Slot 255 casts to byte -1, but Base64 carries the raw bits, so
                                // it arrives as 255.
                                floorIdx[i] = (byte) (int) slot;
                            }
                        }
                        thing[i] = (byte) thing(s, props);
                    }
                    if (hasN) {
                        walls[i * 3 + 1] = (byte) edge(s, props, true);
                    }
                    if (hasW) {
                        walls[i * 3 + 2] = (byte) edge(s, props, false);
                    }
                }
            }

            // "c", "f" and "o" each cover SIZE*SIZE cells in row-major order from (x, y), so cell
            // (gx, gy) sits at gy*SIZE+gx. For "c" that is 9,408 bytes before encoding.
            String wallsB64 = Base64.getEncoder().encodeToString(walls);
            StringBuilder sb = new StringBuilder(wallsB64.length() * 2 + 512);
            sb.append("{\"x\":").append(ox).append(",\"y\":").append(oy).append(",\"z\":").append(cz)
                    .append(",\"w\":").append(SIZE).append(",\"h\":").append(SIZE)
                    .append(",\"c\":\"").append(wallsB64).append('"');
            sb.append(",\"fl\":[");
            boolean first = true;
            for (String name : palette.keySet()) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                Json.string(sb, name);
            }
            sb.append("],\"f\":\"").append(Base64.getEncoder().encodeToString(floorIdx)).append('"');
            sb.append(",\"o\":\"").append(Base64.getEncoder().encodeToString(thing)).append('"');
            sb.append(",\"v\":").append(cars(cell, ox, oy, SIZE, cz, pn, all)).append('}');
            String json = sb.toString();

            // Nothing changed since the last plan: send nothing.
            if (json.equals(last)) {
                return;
            }
            last = json;
            KnoxServer.get().publish("plan", json);
        } catch (Throwable e) {
            // broken is never cleared here, so every later call returns at once.
            broken = true;
            Log.error("floor plan: off for this session", e);
        }
    }

    /** Every vehicle centred in the window on this level: place, heading, length, width, colour. */
    private static String cars(IsoCell cell, int ox, int oy, int size, int cz, int pn, boolean all) {
        StringBuilder sb = new StringBuilder("[");
        Set<BaseVehicle> vehicles = cell.getVehicles();
        if (vehicles == null) {
            return "[]";
        }
        Vector3f dir = new Vector3f();
        for (BaseVehicle v : vehicles) {
            if (v == null) {
                continue;
            }
            float x = v.getX();
            float y = v.getY();
            // Decide on the centre.
            if (x < ox || y < oy || x >= ox + size || y >= oy + size
                    || (int) Math.floor(v.getZ()) != cz) {
                continue;
            }
            IsoGridSquare vs = v.getSquare();
            // Without all, a vehicle is shown only when the square under it has been seen, and a
            // vehicle with no square is dropped.
            if (!all && (vs == null || !vs.isSeen(pn))) {
                continue;
            }
            v.getForwardVector(dir);
            // Heading is sent in whole degrees.
            double heading = Math.toDegrees(Math.atan2(dir.z, dir.x));
            Vector3f ext = v.getScript() == null ? null : v.getScript().getExtents();
            // Without a vehicle script, the length and width fall back to 4.5 and 1.9. Otherwise
            // the extents' z is the length and x is the width.
            float len = ext == null ? 4.5f : ext.z;
            float wid = ext == null ? 1.9f : ext.x;
            int rgb = hsv(v.getColorHue(), v.getColorSaturation(), v.getColorValue());
            if (sb.length() > 1) {
                sb.append(',');
            }
            // Each entry is [x, y, heading, length, width, "rrggbb"], with positions and sizes
            // rounded to one decimal, so x=105.37 becomes 105.4.
            sb.append('[').append(Math.round(x * 10) / 10.0).append(',').append(Math.round(y * 10) / 10.0)
                    .append(',').append(Math.round(heading)).append(',')
                    .append(Math.round(len * 10) / 10.0).append(',').append(Math.round(wid * 10) / 10.0)
                    .append(",\"").append(String.format("%06x", rgb)).append("\"]");
        }
        return sb.append(']').toString();
    }

    /** HSV to 0xRRGGBB. */
    private static int hsv(float h, float s, float v) {
        // The hue is wrapped into [0, 1) even when it is negative: -0.25 becomes 0.75.
        h = ((h % 1f) + 1f) % 1f;
        // i picks one of six sectors, c is the chroma, x is the intermediate component, and m is
        // added to all three. For example, h=0, s=1, v=1 gives c=1, x=0, m=0 and so 0xFF0000.
        float i = h * 6f, c = v * s, x = c * (1 - Math.abs(i % 2 - 1)), m = v - c;
        float r, g, b;
        switch ((int) i) {
            case 0: r = c; g = x; b = 0; break;
            case 1: r = x; g = c; b = 0; break;
            case 2: r = 0; g = c; b = x; break;
            case 3: r = 0; g = x; b = c; break;
            case 4: r = x; g = 0; b = c; break;
            default: r = c; g = 0; b = x; break;
        }
        return (Math.round((r + m) * 255) << 16)
                | (Math.round((g + m) * 255) << 8)
                | Math.round((b + m) * 255);
    }

    /**
     * The floor sprite to draw for a square: a known rug lying on it, else
     * the floor's own sprite if FloorArt knows it, else null.
     */
    private static String floorOf(IsoGridSquare s) {
        for (int i = 0; i < s.getObjects().size(); i++) {
            String name = spriteName(s.getObjects().get(i));
            // A rug is preferred over the floor under it, and only the first qualifying rug in
            // object order counts.
            if (name != null && name.startsWith("floors_rugs") && FloorArt.has(name)) {
                return name;
            }
        }
        String floor = spriteName(s.getFloor());
        return floor != null && FloorArt.has(floor) ? floor : null;
    }

    private static String spriteName(IsoObject o) {
        IsoSprite sp = o == null ? null : o.getSprite();
        return sp == null ? null : sp.getName();
    }

    /**
     * What occupies this cell, if anything: a bed, a toilet, and so on. Walls,
     * doors and the floor itself are skipped; a solid square with no named
     * furniture reads as OTHER.
     */
    private static int thing(IsoGridSquare s, PropertyContainer props) {
        IsoObject floor = s.getFloor();
        for (int n = 0; n < s.getObjects().size(); n++) {
            IsoObject o = s.getObjects().get(n);
            // Doors, windows, curtains, world inventory objects, trees and the floor object are
            // never read as furniture.
            if (o == null || o == floor || o instanceof IsoDoor || o instanceof IsoWindow
                    || o instanceof IsoCurtain || o instanceof IsoWorldInventoryObject
                    || o instanceof IsoTree) {
                continue;
            }
            String name = spriteName(o);
            // Objects with no sprite name are skipped too, as are sprites named as walls, doors,
            // windows, floors, blends or lighting.
            if (name == null || name.startsWith("walls_") || name.startsWith("fixtures_doors")
                    || name.startsWith("fixtures_windows") || name.startsWith("floors_")
                    || name.startsWith("blends_") || name.startsWith("lighting_")) {
                continue;
            }
            // Match against group name, custom name and sprite name together.
            PropertyContainer op = o.getProperties();
            String custom = op == null ? null : op.get("CustomName");
            String group = op == null ? null : op.get("GroupName");
            // The key joins group, custom name and sprite name in lower case. Group "Fridge",
            // custom "Large" and sprite "x_01" give "fridge_large x_01", and a missing group or
            // custom name is simply left out.
            String key = ((group == null ? "" : group + "_") + (custom == null ? "" : custom)
                    + " " + name).toLowerCase(Locale.ROOT);
            // Table order settles overlaps. A key containing "bedside table" reads as BED, because
            // "bed" is checked before "table".
            for (Object[] entry : FURNITURE) {
                if (key.contains((String) entry[0])) {
                    // Facing goes in the two bits above the type; N is 0.
                    String facing = op == null ? null : op.get("Facing");
                    // Facing N, an unknown facing and a missing facing all encode as 0.
                    int f = "E".equals(facing) ? 1 : "S".equals(facing) ? 2 : "W".equals(facing) ? 3 : 0;
                    // The type takes the low five bits (up to OTHER = 31) and the facing takes
                    // bits 5 and 6. For example, a bed facing S is 1 | 2<<5 = 65.
                    return (int) entry[1] | (f << 5);
                }
            }
        }
        // Trees are left out of OTHER.
        return props != null && (props.has(IsoFlagType.solid) || props.has(IsoFlagType.solidtrans))
                && s.getTree() == null ? OTHER : 0;
    }

    /** Flag bits for one square: present, visible, solid floor, room, stairs, solid, container, tree. */
    private static int square(IsoGridSquare s, PropertyContainer props, int pn, boolean all) {
        // Bit 1 marks the square as present and is always set, so an open square's first byte is
        // never zero.
        int flags = 1;
        // This uses isCanSee, a different test from the isSeen check that decides openness in
        // publish; with all set, both pass.
        if (all || s.isCanSee(pn)) {
            flags |= 2;
        }
        if (props != null && props.has(IsoFlagType.solidfloor)) {
            flags |= 4;
        }
        if (s.getRoom() != null) {
            flags |= 8;
        }
        if (s.HasStairs()) {
            flags |= 16;
        }
        // The tree bit (128) and the solid bit (32) exclude each other, matching thing, which
        // leaves tree squares out of OTHER. 128 stored into a byte becomes -128 but keeps its bit.
        if (s.getTree() != null) {
            flags |= 128;
        } else if (props != null && (props.has(IsoFlagType.solid) || props.has(IsoFlagType.solidtrans))) {
            flags |= 32;
        }
        // Any object on the square with a container.
        for (int o = 0; o < s.getObjects().size(); o++) {
            IsoObject obj = s.getObjects().get(o);
            if (obj != null && obj.getContainerCount() > 0) {
                flags |= 64;
                break;
            }
        }
        return flags;
    }

    /** Edge type on the north or west side of a square, with barricade and curtain bits. */
    private static int edge(IsoGridSquare s, PropertyContainer props, boolean north) {
        // Later property checks override earlier ones: a wall is replaced by a doorway, which is
        // replaced by a window frame, and a fence counts only when none of these matched.
        int base = NONE;
        int extra = 0;
        if (props != null) {
            boolean wall = north
                    ? (props.has(IsoFlagType.WallN) || props.has(IsoFlagType.WallNW) || props.has(IsoFlagType.WallNTrans))
                    : (props.has(IsoFlagType.WallW) || props.has(IsoFlagType.WallNW) || props.has(IsoFlagType.WallWTrans));
            if (wall) {
                base = WALL;
            }
            if (north ? props.has(IsoFlagType.DoorWallN) : props.has(IsoFlagType.DoorWallW)) {
                base = DOORWAY;
            }
            if (north ? (props.has(IsoFlagType.WindowN) || props.has(IsoFlagType.windowN))
                    : (props.has(IsoFlagType.WindowW) || props.has(IsoFlagType.windowW))) {
                base = FRAME;
            }
            // Fences only where nothing else was found.
            if (base == NONE && (north
                    ? (props.has(IsoFlagType.HoppableN) || props.has(IsoFlagType.TallHoppableN) || props.has(IsoFlagType.collideN))
                    : (props.has(IsoFlagType.HoppableW) || props.has(IsoFlagType.TallHoppableW) || props.has(IsoFlagType.collideW)))) {
                base = FENCE;
            }
        }
        // Objects then override the property result, and the last matching door, window or
        // thumpable in object order wins. Barricade and curtain bits accumulate across all of
        // them.
        for (int o = 0; o < s.getObjects().size(); o++) {
            IsoObject obj = s.getObjects().get(o);
            if (obj instanceof IsoDoor d) {
                if (d.getNorth() == north) {
                    base = d.IsOpen() ? DOOR_OPEN : DOOR;
                    if (d.isBarricaded()) {
                        extra |= BARRICADED;
                    }
                }
            } else if (obj instanceof IsoWindow w) {
                if (w.getNorth() == north) {
                    // A smashed, destroyed or glass-removed window is WINDOW_BROKEN whether or not
                    // it is open.
                    boolean broken = w.isSmashed() || w.isDestroyed() || w.isGlassRemoved();
                    base = broken ? WINDOW_BROKEN : (w.IsOpen() ? WINDOW_OPEN : WINDOW);
                    if (w.isBarricaded()) {
                        extra |= BARRICADED;
                    }
                    IsoCurtain c = w.HasCurtains();
                    if (c != null && !c.IsOpen()) {
                        extra |= CURTAINS;
                    }
                }
            } else if (obj instanceof IsoThumpable t) {
                // Thumpable doors, door frames and fences.
                if (t.getNorth() == north) {
                    // A thumpable on this side that is none of door, frame or hoppable keeps the
                    // base already found, but it may still add BARRICADED.
                    if (t.isDoor()) {
                        base = t.IsOpen() ? DOOR_OPEN : DOOR;
                    } else if (t.isDoorFrame()) {
                        base = DOORWAY;
                    } else if (t.isHoppable()) {
                        base = FENCE;
                    }
                    if (t.isBarricaded()) {
                        extra |= BARRICADED;
                    }
                }
            }
        }
        // With no edge at all, any barricade or curtain bits are dropped and 0 is returned.
        if (base == NONE) {
            return NONE;
        }
        return base | extra;
    }
}
