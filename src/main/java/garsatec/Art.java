/*
 * Indexes the icon sheets stored in two texture packs and serves them to the client, along with
 * single loose PNGs from the media folder. The first call to index() walks each pack's header
 * once. It records every icon's page number and stored values in textures, and every sheet's PNG
 * position in pages, without reading any pixel data. indexJsonGz() turns that table into gzipped
 * JSON and caches it. page(n) reads one sheet's bytes from its pack on each call. looseIcon and
 * media are static and touch none of this state.
 */
package garsatec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * The game's own icons, by name and by number.
 *
 * <p>The client asks once for the index (names, coordinates, revision) and then fetches each
 * page of the sheets separately from the two texture packs below.</p>
 *
 * <p>An id names one icon inside a sheet, not a file.</p>
 */
final class Art {

    /**
     * Created when the class loads; no pack file is opened until index() first runs.
     */
    private static final Art INSTANCE = new Art("UI2.pack", "UI.pack");

    static Art get() { return INSTANCE; }

    /**
     * Order matters: index() keeps the first entry for a name, so an icon in UI2.pack shadows one
     * of the same name in UI.pack.
     */
    private final String[] packs;

    /** An index over these packs under media/texturepacks; FloorArt makes one for the tile packs. */
    Art(String... packs) {
        this.packs = packs;
    }

    /** One sheet's PNG, located by its file, offset and length. */
    private static final class Page {
        final File file;
        /**
         * Position of the PNG's first byte within file; length bytes follow from there.
         */
        final long offset;
        final int length;
        Page(File file, long offset, int length) {
            this.file = file;
            this.offset = offset;
            this.length = length;
        }
    }

    /**
     * Page numbers are positions in this list, and they are what the first value of each textures
     * entry refers to.
     */
    private final List<Page> pages = new ArrayList<>();

    /** atlas id to its page number followed by the eight values the pack stores for it. */
    private final Map<String, int[]> textures = new LinkedHashMap<>();

    /**
     * Set once by indexJsonGz and returned unchanged after that, including the version string
     * computed when it was built.
     */
    private volatile byte[] indexGz;
    private volatile boolean indexed;

    /**
     * Synchronized and guarded by indexed, so the packs are walked at most once per process; a
     * pack that fails is not tried again.
     */
    private synchronized void index() {
        if (indexed) {
            return;
        }
        indexed = true;
        long started = System.currentTimeMillis();
        for (String name : packs) {
            // A missing pack is skipped, and its icons and pages are left out of the index.
            File file = Paths.media("texturepacks/" + name);
            if (!file.isFile()) {
                continue;
            }
            try (RandomAccessFile raf = new RandomAccessFile(file, "r");
                 FileChannel channel = raf.getChannel()) {
                // Maps the whole file read-only; every integer in the pack is read little-endian.
                ByteBuffer map = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size())
                        .order(ByteOrder.LITTLE_ENDIAN);
                byte[] magic = new byte[4];
                map.get(magic);
                // Packs opening with the PZPK tag have an extra header word and store each PNG's
                // length; other packs begin directly with the sheet count and need their PNG
                // lengths found by scanning.
                boolean versioned = "PZPK".equals(new String(magic, StandardCharsets.US_ASCII));
                int sheets;
                if (versioned) {
                    map.getInt();
                    sheets = map.getInt();
                } else {
                    // Rewinds so the four bytes just read as a tag are read again as the sheet
                    // count.
                    map.position(0);
                    sheets = map.getInt();
                }

                // The header rides ahead of its blob, so a sheet is found by walking the header
                // and then jumping, not by scanning pixel data.
                for (int i = 0; i < sheets; i++) {
                    // Sheet name, read only to move past it.
                    readString(map);
                    int count = map.getInt();
                    // A per-sheet value the index does not keep.
                    map.getInt();
                    // The page this sheet takes once it is added below; e.g. 3 when three sheets
                    // from either pack were already recorded.
                    int page = pages.size();
                    for (int t = 0; t < count; t++) {
                        String tile = readString(map);
                        // Entry layout: n[0] is the page, and n[1] to n[8] are the eight integers
                        // stored after the icon's name, in file order.
                        int[] n = new int[9];
                        n[0] = page;
                        for (int j = 1; j < 9; j++) {
                            n[j] = map.getInt();
                        }
                        // A duplicate's values are still read above, keeping the buffer aligned on
                        // the next record, but only the first entry is kept.
                        textures.putIfAbsent(tile, n);
                    }

                    int pngLength;
                    if (versioned) {
                        pngLength = map.getInt();
                    } else {
                        // Without a stored length, the PNG trailer after this position marks the
                        // blob's end.
                        pngLength = pngLength(map, map.position());
                        if (pngLength <= 0) {
                            // No trailer found: the rest of this pack is abandoned, and its later
                            // sheets are not indexed.
                            break;
                        }
                    }
                    // Recorded before skipping, so offset points at the PNG's first byte.
                    pages.add(new Page(file, map.position(), pngLength));
                    map.position(map.position() + pngLength);
                    // In older packs a fixed four-byte marker may follow the PNG. It is stepped
                    // over only when present, so the next sheet header is read from the right
                    // place.
                    if (!versioned && map.remaining() >= 4 && map.getInt(map.position()) == 0xDEADBEEF) {
                        map.position(map.position() + 4);
                    }
                }
            } catch (Exception e) {
                // An error ends only this pack. Entries already added from it stay, and the next
                // pack is still read.
                Log.error("could not read " + file, e);
            }
        }
        Log.info("art index: " + textures.size() + " icons on " + pages.size()
                + " pages, " + (System.currentTimeMillis() - started) + " ms");
    }

    /** Finds the end of a PNG blob by its IEND trailer. */
    private static int pngLength(ByteBuffer map, int from) {
        // Stopping eight bytes short of the limit keeps the four tag bytes and the CRC after them
        // inside the buffer.
        int end = map.limit() - 8;
        // Starts past the eight-byte PNG signature.
        for (int p = from + 8; p <= end; p++) {
            if (map.get(p) == 'I' && map.get(p + 1) == 'E' && map.get(p + 2) == 'N' && map.get(p + 3) == 'D') {
                // A four-byte CRC follows the tag, so the blob ends eight bytes after the tag's
                // first byte; e.g. a tag at from+500 gives a length of 508.
                return p + 8 - from;
            }
        }
        return -1;
    }

    private static String readString(ByteBuffer map) {
        // A four-byte length followed by that many UTF-8 bytes; a negative length throws, which
        // ends indexing of that pack.
        byte[] out = new byte[map.getInt()];
        map.get(out);
        return new String(out, StandardCharsets.UTF_8);
    }

    /** A cheap fingerprint of the packs' sizes and modification times. */
    String version() {
        // Mixes each pack's size and modification second into a 31-multiplier hash. A missing pack
        // adds zeros, so the result changes whenever either pack is replaced, altered or removed.
        long v = 1125899906842597L;
        for (String name : packs) {
            File f = Paths.media("texturepacks/" + name);
            v = 31 * v + (f.isFile() ? f.length() : 0);
            v = 31 * v + (f.isFile() ? f.lastModified() / 1000 : 0);
        }
        return Long.toHexString(v);
    }

    /** The compressed index, built once and reused. */
    byte[] indexJsonGz() throws IOException {
        // Returns the cached bytes without indexing again.
        if (indexGz != null) {
            return indexGz;
        }
        index();
        StringBuilder json = new StringBuilder(textures.size() * 40);
        // The output looks like {"v":"…","pages":2,"tex":{"name":[0,v1,…,v8],…}}, with icons in
        // the order the packs listed them.
        json.append("{\"v\":\"").append(version()).append("\",\"pages\":").append(pages.size())
                .append(",\"tex\":{");
        boolean first = true;
        for (Map.Entry<String, int[]> e : textures.entrySet()) {
            if (!first) {
                json.append(',');
            }
            first = false;
            Json.string(json, e.getKey());
            json.append(":[");
            int[] n = e.getValue();
            // Nine numbers per icon: the page first, then the eight stored values.
            for (int j = 0; j < n.length; j++) {
                if (j > 0) {
                    json.append(',');
                }
                json.append(n[j]);
            }
            json.append(']');
        }
        json.append("}}");

        // Compressed once here, so each request can send the stored bytes as they are.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        indexGz = out.toByteArray();
        return indexGz;
    }

    /** A sprite's page number and its eight stored values, or null when the packs lack it. */
    int[] entry(String name) {
        index();
        return textures.get(name);
    }

    /** One sheet, still the PNG the game shipped. */
    byte[] page(int n) throws IOException {
        index();
        // An out-of-range page number returns null rather than throwing.
        if (n < 0 || n >= pages.size()) {
            return null;
        }
        Page page = pages.get(n);
        // Reopens the pack on every call; readFully throws if the file is now shorter than the
        // recorded sheet.
        byte[] png = new byte[page.length];
        try (RandomAccessFile raf = new RandomAccessFile(page.file, "r")) {
            raf.seek(page.offset);
            raf.readFully(png);
        }
        return png;
    }

    /**
     * A single loose icon, {@code media/textures/<name>.png} or
     * {@code media/textures/inventory/<name>.png}. Only bare names are served, so a request can
     * never walk out of the folder it names.
     */
    static byte[] looseIcon(String name) throws IOException {
        // Accepts only 1 to 96 letters, digits, underscores and hyphens, so the name has no slash
        // or dot and stays one file name; anything else returns null.
        if (name == null || !name.matches("[A-Za-z0-9_\\-]{1,96}")) {
            return null;
        }
        // The plain textures folder is tried first, then inventory, so a name present in both
        // resolves to the first.
        File file = Paths.media("textures/" + name + ".png");
        if (!file.isFile()) {
            file = Paths.media("textures/inventory/" + name + ".png");
        }
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    /**
     * Media the client wants by path. Only {@code ui/} and {@code textures/worldMap/} PNGs are
     * served, and never anything that could leave the media folder.
     */
    static byte[] media(String rel) throws IOException {
        // Rejects null, any "..", any backslash, and any name not ending in .png in any letter
        // case.
        if (rel == null || rel.contains("..") || rel.contains("\\") || !rel.toLowerCase().endsWith(".png")) {
            return null;
        }
        // This prefix check is case-sensitive, unlike the extension check.
        boolean allowed = rel.startsWith("ui/") || rel.startsWith("textures/worldMap/");
        if (!allowed) {
            return null;
        }
        File file = Paths.media(rel);
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }
}
