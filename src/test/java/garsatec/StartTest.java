/*
 * J1 to J3: the start as the loader makes it, the settings the game changes, and discovery.
 */
package garsatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import se.krka.kahlua.vm.KahluaTable;
import zombie.Lua.LuaManager;

/**
 * Checks the running mod: its settings file, the port it bound, the Lua functions it published,
 * settings changes made through those functions, and UDP discovery.
 */
class StartTest {

    /**
     * Reads HOME/GarsaTec/server.properties from disk on every call, so assertions see what the
     * mod saved rather than what it holds in memory.
     */
    private static Properties settings() throws Exception {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(new File(Harness.HOME, "GarsaTec/server.properties"))) {
            p.load(in);
        }
        return p;
    }

    @Test
    void startCreatesTheSettingsBindsAndExposesTheFunctions() throws Exception {
        Properties p = settings();
        assertEquals("7878", p.getProperty("port"));
        assertEquals("true", p.getProperty("lan"));
        assertTrue(p.getProperty("pin").matches("\\d{4}"));
        // The server may end up on any port from 7878 to 7887, so the other tests use Harness.PORT
        // or Harness.port() rather than 7878.
        assertTrue(Harness.PORT >= 7878 && Harness.PORT < 7888, "port " + Harness.PORT);
        assertTrue(LuaManager.exposer.has("GarsaTec_status"));
        // LuaBridge must be handed to the loader's exposer, which is how the loader learns which
        // global Lua methods to publish.
        assertTrue(me.zed_0xff.zombie_buddy.Exposer.CLASSES.contains(LuaBridge.class));
        assertTrue(((String) Harness.status().rawget("mapState")).matches("building|ready"));
    }

    @Test
    void malformedSettingsKeepTheDefaultsAndGetAFreshPin() throws Exception {
        File home = Files.createTempDirectory("garsatec-config").toFile();
        File file = new File(home, "GarsaTec/server.properties");
        file.getParentFile().mkdirs();
        // Each value is bad in its own way: a non-numeric port, an upper-case FALSE and a PIN
        // containing a letter. The port falls back to 7878, FALSE still reads as false, and the
        // PIN is replaced by four fresh digits that are written back.
        try (FileWriter w = new FileWriter(file)) { w.write("port=abc\nlan=FALSE\npin=12a\n"); }
        Config c;
        try {
            // garsatec.home is switched only around Config.load and then set back to Harness.HOME,
            // not cleared, because the rest of the suite reads its files there.
            System.setProperty("garsatec.home", home.getPath());
            c = Config.load();
        } finally {
            System.setProperty("garsatec.home", Harness.HOME.getPath());
        }
        assertEquals(7878, c.port);
        assertFalse(c.lan);
        assertTrue(c.pin.matches("\\d{4}"));
        // The file is read as ISO-8859-1, the encoding Properties files are stored in.
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains("pin=" + c.pin));
    }

    @Test
    void theGameReadsAndChangesTheSettings() throws Exception {
        KahluaTable s = Harness.status();
        assertEquals("1.3.0", s.rawget("version"));
        assertEquals(true, s.rawget("running"));
        assertEquals((double) Harness.port(), s.rawget("port"));
        assertEquals(true, s.rawget("lan"));
        assertEquals(settings().getProperty("pin"), s.rawget("pin"));
        assertEquals("", s.rawget("error"));
        KahluaTable urls = (KahluaTable) s.rawget("urls");
        // The last URL listed is the loopback address with the bound port.
        assertEquals("http://127.0.0.1:" + Harness.port(), urls.rawget(urls.len()));
        assertEquals(true, Harness.call("GarsaTec_isServer"));

        String ns = Harness.ns(1);
        String pin = (String) s.rawget("pin");
        // A remote client signs in with the PIN and a local one without it, so the test can show
        // that the PIN change ends only the remote client.
        try (Harness.Peer remote = Harness.Peer.raw(ns); Harness.Peer local = Harness.Peer.raw()) {
            remote.send("{\"t\":\"hello\",\"pin\":\"" + pin + "\"}");
            assertEquals(true, remote.next(m -> "hello".equals(m.get("t"))).get("ok"));
            local.send("{\"t\":\"hello\"}");
            local.next(m -> "hello".equals(m.get("t")));

            // A new PIN: saved, remote clients dropped, this device kept.
            Harness.call("GarsaTec_newPin");
            String fresh = settings().getProperty("pin");
            assertEquals(fresh, Harness.status().rawget("pin"));
            assertNotEquals(pin, fresh);
            Harness.waitFor("remote client dropped", () -> remote.ended);
            assertFalse(local.ended);
        }

        // LAN off: saved, this device only; back on: others reach it again.
        try (Harness.Peer remote = Harness.Peer.raw(ns)) {
            remote.send("{\"t\":\"hello\",\"pin\":\"" + settings().getProperty("pin") + "\"}");
            remote.next(m -> "hello".equals(m.get("t")));
            Harness.call("GarsaTec_setLan", false);
            assertEquals("false", settings().getProperty("lan"));
            Harness.waitFor("remote client dropped", () -> remote.ended);
            // With LAN off, the other address cannot reach the server at all, so the request
            // throws instead of returning a status code.
            assertThrows(Exception.class, () -> Harness.remoteGet(ns, "/api/info"));
            assertEquals(200, Harness.get("/api/info").code);
        } finally {
            // LAN is switched back on in finally, so later tests can still reach the server from
            // other addresses.
            Harness.call("GarsaTec_setLan", true);
        }
        assertEquals("true", settings().getProperty("lan"));
        assertEquals(200, Harness.remoteGet(ns, "/api/info").code);
    }

    @Test
    void discoveryAnswersWithNamePortAndVersion() throws Exception {
        try (DatagramSocket d = new DatagramSocket()) {
            // The 5 s timeout makes the test fail rather than hang when no answer comes.
            d.setSoTimeout(5000);
            byte[] ask = "GARSATEC?".getBytes(StandardCharsets.UTF_8);
            // Discovery listens on UDP at the same port number as the HTTP server, and the
            // question is the text GARSATEC?.
            d.send(new DatagramPacket(ask, ask.length, InetAddress.getLoopbackAddress(), Harness.port()));
            DatagramPacket p = new DatagramPacket(new byte[512], 512);
            d.receive(p);
            @SuppressWarnings("unchecked")
            Map<String, Object> m = (Map<String, Object>) Json.parse(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
            assertEquals("garsatec", m.get("t"));
            assertEquals((double) Harness.port(), m.get("port"));
            assertEquals("1.3.0", m.get("version"));
            assertFalse(((String) m.get("name")).isEmpty());
        }
    }
}
