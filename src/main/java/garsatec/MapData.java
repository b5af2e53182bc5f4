/*
 * Converts the game's world-map XML and its annotation script into one gzipped binary blob, which
 * is built once on a low-priority daemon thread and kept both in memory and on disk.
 * buildInBackground starts build. build reuses a cache file named after a fingerprint of the
 * source files; otherwise it streams features through scan into a byte buffer, appends the label
 * JSON from labels, patches the feature count, then compresses and caches the result. scan
 * classifies each feature with kindOf and priority and writes it through writeFeature. Callers
 * poll state() and read gzipped() once it reports ready, and maxX and maxY may have grown during
 * the scan.
 */
package garsatec;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import zombie.core.Translator;

/**
 * Exports the world map to one compressed binary blob that the website draws
 * itself.
 *
 * Built once, in the background, and cached on disk under the map files'
 * fingerprint so it is redone only when the map files change. Built and
 * stored gzipped.
 *
 * Coordinates are integer world units, delta-encoded; labels are absolute
 * floats.
 *
 * Format (little-endian):
 *   char[4] "KLM1", int featureCount
 *   then per feature: byte kind, byte geom, short ringCount,
 *                     per ring: int pointCount, first point (int x, int y),
 *                     (pointCount - 1) point deltas (short dx, short dy)
 *             kind: 1 water, 2 forest, 3 primary road, 4 secondary road, 5 other road, 6 trail, 7 rail,
 *                   10 residential, 11 retail, 12 restaurant, 13 industrial,
 *                   14 community, 15 medical, 16 hospitality, 17 other building
 *             geom: 1 polygon, 2 line string
 *   then int labelBytes, UTF-8 JSON: [{t,k,x,y,s,r},...]
 */
final class MapData {
    /**
     * One shared instance, which the static scan method also uses to widen maxX and maxY.
     */
    private static final MapData INSTANCE = new MapData();

    static MapData get() {
        return INSTANCE;
    }

    /**
     * Kind codes written as each feature's first byte. priority splits them by range: 3 and up for
     * lines, and 10 and up for buildings.
     */
    static final int WATER = 1, FOREST = 2, ROAD_PRIMARY = 3, ROAD_SECONDARY = 4,
            ROAD_TERTIARY = 5, TRAIL = 6, RAIL = 7,
            B_RESIDENTIAL = 10, B_RETAIL = 11, B_FOOD = 12, B_INDUSTRIAL = 13,
            B_COMMUNITY = 14, B_MEDICAL = 15, B_HOSPITALITY = 16, B_OTHER = 17;

    /**
     * Side of one map cell in world units. Point coordinates in the XML are offsets within their
     * cell.
     */
    private static final int CELL = 300;
    /**
     * Part of the cache file name, so a blob written under another format number is never reused.
     */
    private static final int FORMAT = 1;

    /**
     * Moves from idle to building and then to ready or error. Nothing resets it, so a failed build
     * is not retried.
     */
    private volatile String state = "idle";
    /**
     * Null until a build or a cache read succeeds. The field is assigned the finished array in one
     * step.
     */
    private volatile byte[] gzipped;
    /** Default world size in world units; grows to cover every cell seen while scanning. */
    private volatile int maxX = 66 * CELL;
    private volatile int maxY = 53 * CELL;

    int maxX() { return maxX; }
    int maxY() { return maxY; }
    String state() { return state; }
    byte[] gzipped() { return gzipped; }

    /**
     * Starts the conversion at most once, because any later call finds the state no longer idle
     * and returns.
     */
    void buildInBackground() {
        if (!"idle".equals(state)) return;
        state = "building";
        Thread t = new Thread(() -> {
            try {
                build();
                state = "ready";
            } catch (Throwable e) {
                state = "error";
                Log.error("map conversion failed", e);
            }
        }, "GarsaTec-map");
        // A daemon thread does not keep the JVM alive, and minimum priority lets other threads run
        // first where the scheduler honours it.
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    private void build() throws IOException {
        File dir = Paths.media("maps/Muldraugh, KY");
        File main = new File(dir, "worldmap.xml");
        File forest = new File(dir, "worldmap-forest.xml");
        File annotations = new File(dir, "worldmap-annotations.lua");
        if (!main.isFile()) throw new IOException("no " + main);

        // Fingerprint from the sizes and modification times of the three source files. The
        // multipliers stop equal values of different files from cancelling each other under XOR.
        // A missing file adds zero, and any change gives a different cache name.
        long stamp = main.length() ^ main.lastModified() ^ forest.length() * 31L
                ^ forest.lastModified() * 17L ^ annotations.length()
                ^ annotations.lastModified() * 13L;
        File cacheFile = new File(new File(Paths.zomboidDir(), "GarsaTec"),
                "map-v" + FORMAT + "-" + Long.toHexString(stamp) + ".bin.gz");
        // An empty cache file is ignored and the blob is rebuilt.
        if (cacheFile.isFile() && cacheFile.length() > 0) {
            gzipped = Files.readAllBytes(cacheFile.toPath());
            Log.info("map loaded from cache (" + (gzipped.length / 1024) + " KB)");
            return;
        }

        long t0 = System.currentTimeMillis();
        // Initial capacity 8 << 20 = 8 MiB; the stream still grows past that if needed.
        ByteArrayOutputStream buf = new ByteArrayOutputStream(8 << 20);
        DataOutputStream ds = new DataOutputStream(buf);
        ds.writeBytes("KLM1");
        ds.writeInt(0); // feature count, patched below
        // A single-element array, so both scan calls add to one running count.
        int[] total = {0};
        scan(main, ds, total);
        // The forest file is optional, and its features follow the main file's in the same stream.
        if (forest.isFile()) scan(forest, ds, total);

        byte[] labels = labels(annotations).getBytes(StandardCharsets.UTF_8);
        // Labels follow all features, prefixed by their byte length.
        writeIntLE(ds, labels.length);
        ds.write(labels);
        ds.flush();

        byte[] raw = buf.toByteArray();
        // writeInt wrote the placeholder big-endian, so the real count overwrites bytes 4 to 7,
        // just after the magic, lowest byte first. For 70000 shapes the bytes are 0x70, 0x11,
        // 0x01, 0x00.
        raw[4] = (byte) total[0];
        raw[5] = (byte) (total[0] >>> 8);
        raw[6] = (byte) (total[0] >>> 16);
        raw[7] = (byte) (total[0] >>> 24);

        // The output buffer starts at a third of the raw size, and the gzip stream uses a 64 << 10
        // = 64 KiB buffer.
        ByteArrayOutputStream gz = new ByteArrayOutputStream(raw.length / 3);
        try (GZIPOutputStream out = new GZIPOutputStream(gz, 64 << 10)) {
            out.write(raw);
        }
        gzipped = gz.toByteArray();

        try {
            // Every earlier map-v*.bin.gz is deleted before the new file is written, so only the
            // current fingerprint stays on disk. An error here loses only the cache, and the blob
            // in memory is still served.
            cacheFile.getParentFile().mkdirs();
            File[] old = cacheFile.getParentFile().listFiles((d, n) ->
                    n.startsWith("map-v") && n.endsWith(".bin.gz"));
            if (old != null) for (File f : old) f.delete();
            // Written beside it and renamed once complete, so a write cut short leaves no
            // truncated blob under the cache name.
            File tmp = new File(cacheFile.getPath() + ".tmp");
            try (OutputStream out = new FileOutputStream(tmp)) {
                out.write(gzipped);
            }
            if (!tmp.renameTo(cacheFile)) throw new IOException("could not rename " + tmp);
        } catch (IOException e) {
            Log.error("could not cache the map", e);
        }
        Log.info("map converted: " + total[0] + " shapes, " + (gzipped.length / 1024) + " KB, "
                + (System.currentTimeMillis() - t0) + " ms");
    }

    // Walks the raw XML bytes tag by tag instead of building a document tree,
    // keeping only the ring currently being read.
    private static void scan(File file, DataOutputStream ds, int[] total) throws IOException {
        byte[] b;
        try (InputStream in = new FileInputStream(file)) {
            b = KnoxServer.readAll(in);
        }
        final int len = b.length;
        // Origin of the current cell, set by each cell tag and applied to every later point.
        int cellX = 0, cellY = 0;
        // Per-feature state, reset at each feature tag and read at the closing feature tag.
        int kind = 0, kindRank = 0;
        int geom = 0;
        List<int[]> rings = new ArrayList<>();
        // Non-null only between a coordinates tag and its closing tag, so points outside one are
        // dropped.
        IntList ring = null;

        int i = 0;
        while (i < len) {
            if (b[i] != '<') { i++; continue; }
            int at = i + 1;
            if (match(b, at, "point ")) {
                // Points are relative to the current cell's origin.
                int x = attrInt(b, at, "x=\"");
                int y = attrInt(b, at, "y=\"");
                // For example, a point x=15 in cell x=2 becomes 2 * 300 + 15 = 615.
                if (ring != null) ring.add(cellX * CELL + x, cellY * CELL + y);
            } else if (match(b, at, "cell ")) {
                cellX = attrInt(b, at, "x=\"");
                cellY = attrInt(b, at, "y=\"");
                // A cell at x=70 widens maxX to 71 * 300 = 21300. The bounds never drop below
                // their defaults.
                INSTANCE.maxX = Math.max(INSTANCE.maxX, (cellX + 1) * CELL);
                INSTANCE.maxY = Math.max(INSTANCE.maxY, (cellY + 1) * CELL);
            } else if (match(b, at, "feature")) {
                rings.clear();
                kind = 0;
                kindRank = 0;
                geom = 0;
            } else if (match(b, at, "geometry ")) {
                String type = attrStr(b, at, "type=\"");
                // Any other geometry type leaves geom at 0, and the feature is then skipped at its
                // end.
                geom = "Polygon".equals(type) ? 1 : "LineString".equals(type) ? 2 : 0;
            } else if (match(b, at, "coordinates>")) {
                ring = new IntList();
            } else if (match(b, at, "/coordinates>")) {
                // A ring with fewer than two points is discarded.
                if (ring != null && ring.size >= 2) rings.add(ring.toArray());
                ring = null;
            } else if (match(b, at, "property ")) {
                // A property that maps to no kind returns 0 and leaves the current kind alone.
                int k = kindOf(attrStr(b, at, "name=\""), attrStr(b, at, "value=\""));
                if (k != 0) {
                    int r = priority(k);
                    // Within one rank the first property seen wins, because a later one must rank
                    // strictly higher to replace it.
                    if (kind == 0 || r > kindRank) { kind = k; kindRank = r; }
                }
            } else if (match(b, at, "/feature>")) {
                if (kind != 0 && geom != 0 && !rings.isEmpty()) {
                    writeFeature(ds, kind, geom, rings);
                    total[0]++;
                }
            }
            // Resumes just after the '<', so the loop walks through the tag's own bytes up to the
            // next '<'.
            i = at;
        }
    }

    // A feature may carry several properties; the highest rank wins regardless of
    // order: buildings outrank roads, trails and rails, which outrank water and forest.
    private static int priority(int kind) {
        // Example: a feature with natural=water followed by building=Medical ends as B_MEDICAL,
        // because rank 3 beats rank 1.
        return kind >= B_RESIDENTIAL ? 3 : kind >= ROAD_PRIMARY ? 2 : 1;
    }

    private static int kindOf(String name, String v) {
        // A missing name or value attribute yields 0, so that property is ignored.
        if (name == null || v == null) return 0;
        switch (name) {
            case "natural":
                return "forest".equals(v) || "wood".equals(v) ? FOREST : "water".equals(v) ? WATER : 0;
            case "water":
                return WATER;
            case "highway":
                switch (v) {
                    case "primary": return ROAD_PRIMARY;
                    case "secondary": return ROAD_SECONDARY;
                    case "trail": return TRAIL;
                    // Every highway value other than primary, secondary and trail maps to the
                    // general road kind.
                    default: return ROAD_TERTIARY;
                }
            case "railway":
                return RAIL;
            case "building":
                switch (v) {
                    case "Residential": return B_RESIDENTIAL;
                    case "RetailAndCommercial": return B_RETAIL;
                    case "RestaurantsAndEntertainment": return B_FOOD;
                    case "Industrial": return B_INDUSTRIAL;
                    case "CommunityServices": return B_COMMUNITY;
                    case "Medical": return B_MEDICAL;
                    case "Hospitality": return B_HOSPITALITY;
                    // Unrecognised building categories still count as buildings.
                    default: return B_OTHER;
                }
            default: return 0;
        }
    }

    // ---- binary writing ------------------------------------------------------

    private static void writeFeature(DataOutputStream ds, int kind, int geom, List<int[]> rings)
            throws IOException {
        ds.writeByte(kind);
        ds.writeByte(geom);
        // The ring count is a 16-bit field, so at most 65535 rings are written, and the loop stops
        // at the same limit.
        writeShortLE(ds, Math.min(rings.size(), 0xFFFF));
        for (int r = 0; r < rings.size() && r < 0xFFFF; r++) {
            int[] p = rings.get(r);
            int n = p.length / 2;
            // Example: the points (600,900), (610,895) and (610,880) write count 3, then 600 and
            // 900, then the deltas 10,-5 and 0,-15.
            writeIntLE(ds, n);
            writeIntLE(ds, p[0]);
            writeIntLE(ds, p[1]);
            for (int k = 1; k < n; k++) {
                // Deltas outside -32768..32767 are clamped to fit the short field, so a step of
                // 40000 is written as 32767.
                writeShortLE(ds, clampShort(p[k * 2] - p[k * 2 - 2]));
                writeShortLE(ds, clampShort(p[k * 2 + 1] - p[k * 2 - 1]));
            }
        }
    }

    private static int clampShort(int v) {
        return Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
    }

    /**
     * Compares bytes to chars directly, so only ASCII patterns can match. Returns false near the
     * buffer's end instead of reading past it.
     */
    private static boolean match(byte[] b, int i, String s) {
        if (i + s.length() > b.length) return false;
        for (int k = 0; k < s.length(); k++) if (b[i + k] != s.charAt(k)) return false;
        return true;
    }

    /**
     * Returns 0 when the attribute is absent. Reads an optional minus sign and then digits up to
     * the first non-digit, so x="12.5" gives 12.
     */
    private static int attrInt(byte[] b, int from, String key) {
        int at = find(b, from, key);
        if (at < 0) return 0;
        boolean neg = false;
        if (b[at] == '-') { neg = true; at++; }
        int v = 0;
        while (at < b.length && b[at] >= '0' && b[at] <= '9') v = v * 10 + (b[at++] - '0');
        return neg ? -v : v;
    }

    private static String attrStr(byte[] b, int from, String key) {
        int at = find(b, from, key);
        if (at < 0) return null;
        int end = at;
        while (end < b.length && b[end] != '"') end++;
        return new String(b, at, end - at, StandardCharsets.UTF_8);
    }

    private static int find(byte[] b, int from, String key) {
        // Stops at the first '>', so a lookup never leaves the tag it starts in. Returns the index
        // just past the key.
        for (int i = from; i < b.length && b[i] != '>'; i++) {
            if (match(b, i, key)) return i + key.length();
        }
        return -1;
    }

    /**
     * Writes the bytes little-endian by hand, because DataOutputStream's own methods write
     * big-endian.
     */
    private static void writeIntLE(DataOutputStream ds, int v) throws IOException {
        ds.write(v & 0xFF); ds.write((v >>> 8) & 0xFF);
        ds.write((v >>> 16) & 0xFF); ds.write((v >>> 24) & 0xFF);
    }

    private static void writeShortLE(DataOutputStream ds, int v) throws IOException {
        ds.write(v & 0xFF); ds.write((v >>> 8) & 0xFF);
    }

    /**
     * Growable buffer of interleaved x, y pairs. size counts pairs, and the array doubles when the
     * next pair would not fit.
     */
    private static final class IntList {
        int[] a = new int[64];
        int size;
        void add(int x, int y) {
            if (size * 2 + 2 > a.length) a = Arrays.copyOf(a, a.length * 2);
            a[size * 2] = x; a[size * 2 + 1] = y; size++;
        }
        /**
         * Trimmed to exactly two ints per point.
         */
        int[] toArray() { return Arrays.copyOf(a, size * 2); }
    }

    // ---- annotations ---------------------------------------------------------
    // Hand-placed labels from the annotations Lua file, matched per symbol block.

    private static final Pattern LABEL = Pattern.compile(
            "addUntranslatedText\\(\"([^\"]+)\",\\s*\"([^\"]*)\",\\s*(-?\\d+(?:\\.\\d+)?),\\s*(-?\\d+(?:\\.\\d+)?)\\)");
    /**
     * In LABEL, group 1 is the text key, group 2 is the second quoted string written as k, and
     * groups 3 and 4 are the coordinates. SCALE and ROT take the first number found in the block.
     */
    private static final Pattern SCALE = Pattern.compile("setScale\\((-?\\d+(?:\\.\\d+)?)\\)");
    private static final Pattern ROT = Pattern.compile("setRotation\\((-?\\d+(?:\\.\\d+)?)\\)");

    private static String labels(File annotations) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (annotations.isFile()) {
            try {
                String src = new String(Files.readAllBytes(annotations.toPath()),
                        StandardCharsets.UTF_8);
                // Splitting on the symbol assignment gives one chunk per symbol block. Chunks with
                // no text call are skipped, and only the first call in a chunk is used.
                for (String part : src.split("symbol = ")) {
                    Matcher t = LABEL.matcher(part);
                    if (!t.find()) continue;
                    Map<String, Object> a = new LinkedHashMap<>();
                    a.put("t", translate(t.group(1)));
                    a.put("k", t.group(2));
                    a.put("x", Double.parseDouble(t.group(3)));
                    a.put("y", Double.parseDouble(t.group(4)));
                    Matcher sc = SCALE.matcher(part);
                    // Scale defaults to 1.0 and rotation to 0.0 when the block sets neither.
                    a.put("s", sc.find() ? Double.parseDouble(sc.group(1)) : 1.0);
                    Matcher ro = ROT.matcher(part);
                    a.put("r", ro.find() ? Double.parseDouble(ro.group(1)) : 0.0);
                    out.add(a);
                }
            } catch (Exception e) {
                // An exception stops the parse, but labels collected before it are still written.
                Log.error("could not read map labels", e);
            }
        }
        // A missing annotations file yields an empty list.
        return Json.write(out);
    }

    private static String translate(String key) {
        try {
            String s = Translator.getText(key, new Object[0]);
            // A null, empty or unchanged translation counts as missing, and so does any error
            // thrown by the translator.
            if (s != null && !s.equals(key) && !s.isEmpty()) return s;
        } catch (Throwable ignored) {
        }
        // Fallback: drop the MapLabel_ prefix, then space out camel case and underscores, so
        // MapLabel_RiverSide_North becomes River Side North.
        String c = key.startsWith("MapLabel_") ? key.substring(9) : key;
        return c.replaceAll("([a-z])([A-Z])", "$1 $2").replace('_', ' ');
    }
}
