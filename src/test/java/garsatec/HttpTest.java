/*
 * J9 to J16, J19 and J20: the HTTP routes, asked as a browser asks them, from this device and from
 * another address.
 */
package garsatec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;

import standin.Game;
import zombie.characters.IsoPlayer;
import zombie.worldMap.symbols.MapSymbolDefinitions;

/**
 * The tests ask the mod's HTTP server through Harness, either from this device (get, request) or
 * from another address (remoteGet with Harness.ns), and read the JSON bodies with the mod's own
 * Json.parse.
 */
class HttpTest {

    /**
     * Unpacks a whole gzip body in memory, so a compressed answer can be compared byte for byte
     * with a plain one.
     */
    static byte[] gunzip(byte[] gz) throws Exception {
        return new GZIPInputStream(new ByteArrayInputStream(gz)).readAllBytes();
    }

    /**
     * Parses a response body as JSON and casts it to whatever type the caller assigns it to; a
     * wrong target type fails with ClassCastException at the call site, not here.
     */
    @SuppressWarnings("unchecked")
    static <T> T json(Harness.Response r) {
        return (T) Json.parse(r.text());
    }

    @Test
    void thePanelIsServedFromTheWebFolder() throws Exception {
        Harness.Response page = Harness.get("/");
        assertEquals(200, page.code);
        assertEquals("text/html; charset=utf-8", page.header("Content-Type"));
        assertEquals("no-cache", page.header("Cache-Control"));
        // The page must be the panel that opens a WebSocket, not some other file.
        assertTrue(page.text().contains("new WebSocket("));
        // The same file asked for by name, with gzip accepted, comes compressed and unpacks to
        // exactly the bytes served for /.
        Harness.Response gz = Harness.get("/index.html", "Accept-Encoding: gzip, deflate");
        assertEquals("gzip", gz.header("Content-Encoding"));
        assertArrayEquals(page.body, gunzip(gz.body));
        assertEquals(404, Harness.get("/nothing.js").code);
        // A path that climbs out of the web folder gets 404, the same answer as a file that does
        // not exist.
        assertEquals(404, Harness.get("/../pom.xml").code);
        // The panel only answers reads, so a POST gets 405.
        assertEquals(405, Harness.request("POST", "/").code);

        File dir = Files.createTempDirectory("garsatec-web").toFile();
        Files.writeString(new File(dir, "index.html").toPath(), "<p>dev panel</p>");
        // Pointing garsatec.webdir at a temporary folder makes / serve that folder's index.html,
        // with no-store in place of no-cache.
        System.setProperty("garsatec.webdir", dir.getPath());
        try {
            Harness.Response dev = Harness.get("/");
            assertEquals("<p>dev panel</p>", dev.text());
            assertEquals("no-store", dev.header("Cache-Control"));
            assertEquals(404, Harness.get("/other.html").code);
        } finally {
            // The property is cleared in finally, so the other tests get the built-in panel back
            // even when an assertion here fails.
            System.clearProperty("garsatec.webdir");
        }
    }

    @Test
    void aFloorSpriteIsCutFromItsSheet() throws Exception {
        Harness.Response r = Harness.get("/api/art/floor?n=floors_interior_tilesandwood_01_0");
        assertEquals(200, r.code);
        java.awt.image.BufferedImage png = javax.imageio.ImageIO.read(new ByteArrayInputStream(r.body));
        assertEquals(20, png.getWidth());
        assertEquals(24, png.getHeight());
        // The 20 by 24 result must match the sheet's top-left corner pixel for pixel, so
        // floors_interior_tilesandwood_01_0 is cut from x 0, y 0.
        for (int y = 0; y < 24; y++)
            for (int x = 0; x < 20; x++) assertEquals(Harness.FLOORS.getRGB(x, y), png.getRGB(x, y));
        png = javax.imageio.ImageIO.read(new ByteArrayInputStream(Harness.get("/api/art/floor?n=floors_rugs_01_0").body));
        // floors_rugs_01_0 starts at x 20 of the same sheet, just right of the first sprite.
        assertEquals(Harness.FLOORS.getRGB(20, 0), png.getRGB(0, 0));
        Harness.Response miss = Harness.get("/api/art/floor?n=floors_unknown");
        assertEquals(404, miss.code);
        // A miss also carries max-age=3600, so a browser does not ask for the same missing name
        // again for an hour.
        assertEquals("max-age=3600", miss.header("Cache-Control"));
        // A name with a path in front of it, or no name at all, is a miss as well.
        assertEquals(404, Harness.get("/api/art/floor?n=../floors_rugs_01_0").code);
        assertEquals(404, Harness.get("/api/art/floor").code);
    }

    @Test
    void infoTellsWhetherThisAddressNeedsThePin() throws Exception {
        Map<String, Object> local = json(Harness.get("/api/info"));
        assertEquals("Knox Link", local.get("name"));
        assertEquals("1.3.0", local.get("version"));
        assertEquals(false, local.get("needsPin"));
        // The map may still be building when this test runs, so either state passes.
        assertTrue(((String) local.get("map")).matches("building|ready"));
        // The same route asked from another address reports that the PIN is needed.
        Map<String, Object> remote = json(Harness.remoteGet(Harness.ns(1), "/api/info"));
        assertEquals(true, remote.get("needsPin"));
    }

    @Test
    void theMapIsTheKlm1BlobWithItsFeaturesAndLabels() throws Exception {
        // The blob exists only once the background build is done, so the test first waits for
        // mapState to read ready.
        Harness.waitFor("map built", () -> "ready".equals(Harness.status().rawget("mapState")));
        Harness.Response r = Harness.get("/api/map");
        assertEquals(200, r.code);
        assertEquals("gzip", r.header("Content-Encoding"));
        // The unpacked blob is read little-endian: four magic bytes, a feature count, the
        // features, then a length-prefixed UTF-8 JSON array of labels.
        ByteBuffer b = ByteBuffer.wrap(gunzip(r.body)).order(ByteOrder.LITTLE_ENDIAN);
        byte[] magic = new byte[4];
        b.get(magic);
        assertEquals("KLM1", new String(magic, StandardCharsets.US_ASCII));
        int count = b.getInt();
        List<Integer> kinds = new ArrayList<>();
        int firstX = 0, firstY = 0;
        // Each feature is a kind byte, one byte the test skips and a ring count as a short. Each
        // ring is an int n, a first x and y as ints, then (n - 1) * 4 bytes, which are skipped.
        for (int f = 0; f < count; f++) {
            kinds.add((int) b.get());
            b.get();
            int rings = b.getShort();
            for (int ring = 0; ring < rings; ring++) {
                int n = b.getInt();
                int x = b.getInt(), y = b.getInt();
                // This runs for every ring of feature 0, so when that feature has several rings,
                // the point checked is the first point of its last ring.
                if (f == 0) { firstX = x; firstY = y; }
                b.position(b.position() + (n - 1) * 4);
            }
        }
        // Every kind of the sample; water under a medical building counts as the building.
        assertEquals(List.of(1, 3, 4, 5, 10, 15, 6, 7, 11, 2), kinds);
        // The expected values are 35 * 300 + 10 = 10510 and 33 * 300 + 10 = 9910.
        assertEquals(35 * 300 + 10, firstX);
        assertEquals(33 * 300 + 10, firstY);
        byte[] labels = new byte[b.getInt()];
        b.get(labels);
        List<Map<String, Object>> l = (List<Map<String, Object>>) Json.parse(new String(labels, StandardCharsets.UTF_8));
        assertEquals("Standin Town", l.get(0).get("t"));
        assertEquals(2.0, l.get(0).get("s"));
        assertEquals("Long Lake", l.get(1).get("t"));
        assertEquals(15.0, l.get(1).get("r"));

        // Sending the ETag back as If-None-Match gets 304, so a client can keep the copy it
        // already has.
        Harness.Response again = Harness.get("/api/map", "If-None-Match: " + r.header("ETag"));
        assertEquals(304, again.code);
        // The build also writes exactly one map-v1- file under HOME/GarsaTec, and that file holds
        // the same gzip bytes that were served.
        File[] cached = new File(Harness.HOME, "GarsaTec").listFiles((d, n) -> n.startsWith("map-v1-"));
        assertEquals(1, cached.length);
        assertArrayEquals(r.body, Files.readAllBytes(cached[0].toPath()));

        // A label renamed to one of the same length, saved later: the next start rebuilds the map.
        File annotations = Paths.media("maps/Muldraugh, KY/worldmap-annotations.lua");
        long saved = annotations.lastModified();
        Files.writeString(annotations.toPath(),
                Files.readString(annotations.toPath()).replace("Long_Lake", "Deep_Lake"));
        // Setting the modification time 2000 ms past the old one makes the file count as saved
        // later than before.
        annotations.setLastModified(saved + 2000);
        // A fresh MapData acts as the next start: it builds in the background, and the test waits
        // until its state is no longer building.
        MapData restarted = new MapData();
        restarted.buildInBackground();
        Harness.waitFor("map rebuilt", () -> !"building".equals(restarted.state()));
        // The file spells the name with an underscore and the label JSON uses a space, which is
        // why the text replaced and the text expected differ.
        assertTrue(new String(gunzip(restarted.gzipped()), StandardCharsets.UTF_8)
                .contains("\"t\":\"Deep Lake\""));
    }

    @Test
    void theSymbolCatalogueComesFromTheGameOrElseItsScript() throws Exception {
        List<Map<String, Object>> loaded = json(Harness.get("/api/map/symbols"));
        // The tex path comes out without the media/ prefix that the game's definition has.
        assertEquals(Map.of("id", "House", "tex", "ui/LootableMaps/map_house.png", "tab", "Places"), loaded.get(0));
        List<MapSymbolDefinitions.MapSymbolDefinition> defs = new ArrayList<>(MapSymbolDefinitions.getInstance().symbols);
        // With the game's definitions emptied, the route must fall back to reading the script and
        // still give the same list; the copy taken first is put back in finally.
        MapSymbolDefinitions.getInstance().symbols.clear();
        try {
            List<Map<String, Object>> parsed = json(Harness.get("/api/map/symbols"));
            assertEquals(loaded, parsed);
        } finally {
            MapSymbolDefinitions.getInstance().symbols.addAll(defs);
        }
    }

    @Test
    void theArtIndexAndItsPages() throws Exception {
        Harness.Response r = Harness.get("/api/art/index");
        assertEquals("gzip", r.header("Content-Encoding"));
        Map<String, Object> index = (Map<String, Object>) Json.parse(new String(gunzip(r.body), StandardCharsets.UTF_8));
        // The index is gzipped JSON that names two pages and gives a list of nine numbers for each
        // texture name.
        assertEquals(2.0, index.get("pages"));
        Map<String, List<Double>> tex = (Map<String, List<Double>>) index.get("tex");
        // UI2.pack comes first, so its Item_Axe shadows UI.pack's.
        assertEquals(List.of(0.0, 0.0, 0.0, 32.0, 32.0, 0.0, 0.0, 32.0, 32.0), tex.get("Item_Axe"));
        assertEquals(List.of(1.0, 0.0, 0.0, 16.0, 16.0, 0.0, 0.0, 16.0, 16.0), tex.get("Item_Pot"));
        // Both pages must decode as images; page 2, one past the end, and a non-numeric index both
        // give 404.
        for (int page = 0; page < 2; page++) {
            Harness.Response p = Harness.get("/api/art/page?i=" + page);
            assertEquals("image/png", p.header("Content-Type"));
            assertNotNull(javax.imageio.ImageIO.read(new ByteArrayInputStream(p.body)));
        }
        assertEquals(404, Harness.get("/api/art/page?i=2").code);
        assertEquals(404, Harness.get("/api/art/page?i=x").code);
        // An older pack whose last sheet ends the file, with no marker after it, keeps that sheet.
        byte[] pack = Files.readAllBytes(Paths.media("texturepacks/UI.pack").toPath());
        Files.write(Paths.media("texturepacks/Tail.pack").toPath(), java.util.Arrays.copyOf(pack, pack.length - 4));
        assertNotNull(javax.imageio.ImageIO.read(new ByteArrayInputStream(new Art("Tail.pack").page(0))));
    }

    @Test
    void singlePicturesOnlyByCheckedNamesAndPaths() throws Exception {
        assertEquals(200, Harness.get("/api/art/icon?n=Item_Axe").code);
        assertEquals(200, Harness.get("/api/art/icon?n=Item_Pot").code);
        // An encoded ../, a name with its .png extension and an empty name all miss.
        for (String bad : new String[]{"Nothing", "..%2Ftextures%2FItem_Axe", "Item_Axe.png", ""})
            assertEquals(404, Harness.get("/api/art/icon?n=" + bad).code, bad);
        assertEquals(200, Harness.get("/api/art/media?p=ui/LootableMaps/map_house.png").code);
        assertEquals(200, Harness.get("/api/art/media?p=textures/worldMap/Grass.png").code);
        // textures/Item_Axe.png is refused here even though the icon route serves Item_Axe; any ..
        // segment, a missing file and a non-PNG file also give 404.
        for (String bad : new String[]{"textures/Item_Axe.png", "ui/../textures/Item_Axe.png",
                "ui/LootableMaps/none.png", "ui/../../x.png", "ui/x.txt"})
            assertEquals(404, Harness.get("/api/art/media?p=" + bad).code, bad);
    }

    @Test
    void aTrailNeedsTheKeyFromAnotherDevice() throws Exception {
        IsoPlayer p = IsoPlayer.instance;
        // The player's position is saved and put back in finally, because the test moves
        // IsoPlayer.instance.
        float x = p.x, y = p.y;
        try {
            // Selects the memory named hiker; one tick then records the player's position, HX - 2
            // and HY - 2, as the trail's only point.
            Harness.call("GarsaTec_memoryFor", "hiker");
            p.x = Game.HX - 2; p.y = Game.HY - 2;
            Harness.call("GarsaTec_memoryTick");
            String expected = "{\"id\":\"hiker\",\"p\":[" + (Game.HX - 2) + "," + (Game.HY - 2) + "]}";
            assertEquals(expected, Harness.get("/api/trail?id=hiker").text());
            Harness.Response gz = Harness.get("/api/trail?id=hiker", "Accept-Encoding: gzip");
            assertEquals(expected, new String(gunzip(gz.body), StandardCharsets.UTF_8));
            // An id with a space gets its id echoed back with an empty point list, not an error.
            assertEquals("{\"id\":\"bad id\",\"p\":[]}", Harness.get("/api/trail?id=bad+id").text());
            String ns = Harness.ns(1);
            // From another address the trail needs k equal to Harness.key(); no key, or a wrong
            // one, gets 403.
            assertEquals(403, Harness.remoteGet(ns, "/api/trail?id=hiker").code);
            assertEquals(403, Harness.remoteGet(ns, "/api/trail?id=hiker&k=0123").code);
            assertEquals(expected, Harness.remoteGet(ns, "/api/trail?id=hiker&k=" + Harness.key()).text());
        } finally {
            p.x = x; p.y = y;
        }
    }

    @Test
    void theProfileIsForThisDeviceOnly() throws Exception {
        // s=1 asks for a profile over one second, which the reply's summary line repeats.
        Harness.Response r = Harness.get("/api/debug/profile?s=1");
        assertEquals(200, r.code);
        assertTrue(r.text().contains(" samples over 1 s"), r.text());
        assertTrue(r.text().contains("CPU % of one core per Java thread"));
        // Only this device may ask; another address gets 403.
        assertEquals(403, Harness.remoteGet(Harness.ns(1), "/api/debug/profile?s=1").code);
    }
}
