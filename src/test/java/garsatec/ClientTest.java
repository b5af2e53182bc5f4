/*
 * J4 to J8: pairing, live channels, commands, the raw line protocol and away devices, through
 * clients on real sockets, on this device and from network namespaces of their own.
 */
package garsatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import se.krka.kahlua.vm.KahluaTable;
import zombie.Lua.LuaManager;

class ClientTest {

    /**
     * Sends hello, with a pin only when given one, and waits for the next message whose t is
     * hello.
     */
    private static Map<String, Object> hello(Harness.Peer c, String pin) throws Exception {
        c.send(pin == null ? "{\"t\":\"hello\"}" : "{\"t\":\"hello\",\"pin\":\"" + pin + "\"}");
        return c.next(m -> "hello".equals(m.get("t")));
    }

    private static String pin() throws Exception {
        return (String) Harness.status().rawget("pin");
    }

    /**
     * Polls until the queue is empty, so a test that counts queued commands starts from zero.
     */
    private static void drainCommands() throws Exception {
        while (Harness.call("GarsaTec_pollCommand") != null) { }
    }

    @Test
    void thisDevicePairsWithoutThePin() throws Exception {
        // A WebSocket client on this device needs no pin. It gets local true, a 32-hex-digit key
        // and no name.
        try (Harness.Peer c = Harness.Peer.ws()) {
            Map<String, Object> h = hello(c, null);
            assertEquals(true, h.get("ok"));
            assertEquals(true, h.get("local"));
            assertTrue(((String) h.get("key")).matches("[0-9a-f]{32}"));
            assertNull(h.get("name"));
        }
        // A page from another site may not open the socket as this device; the panel's own may.
        for (String origin : new String[]{"http://elsewhere.example", "http://test"}) {
            try (Socket s = new Socket("127.0.0.1", Harness.port())) {
                s.setSoTimeout(5000);
                // A hand-written upgrade request. The key is a fixed base64 nonce, and only the
                // Origin differs between the two tries.
                s.getOutputStream().write(("GET /ws HTTP/1.1\r\nHost: test\r\nOrigin: " + origin
                        + "\r\nUpgrade: websocket\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                String first = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1)).readLine();
                // Only the origin ending in "test" gets 101; the other gets a different first
                // line.
                assertEquals(origin.endsWith("test"), "HTTP/1.1 101 Switching Protocols".equals(first), origin);
            }
        }
    }

    @Test
    void anotherDeviceNeedsThePin() throws Exception {
        String ns = Harness.ns(1);
        try (Harness.Peer c = Harness.Peer.raw(ns)) {
            Map<String, Object> h = hello(c, null);
            assertEquals(false, h.get("ok"));
            assertEquals("pin", h.get("why"));
            // The wrong pin is whichever of 0000 and 0001 differs from the real one, so it can
            // never match by chance.
            assertEquals("wrong", hello(c, pin().equals("0000") ? "0001" : "0000").get("why"));
            h = hello(c, pin());
            assertEquals(true, h.get("ok"));
            assertEquals(false, h.get("local"));
            assertTrue(((String) h.get("key")).matches("[0-9a-f]{32}"));
            assertFalse(((String) h.get("name")).isEmpty());
            // addrs lists the host's address as seen from that namespace, with the server port.
            assertTrue(((List<?>) h.get("addrs")).contains(Harness.hostIp(ns) + ":" + Harness.port()));
        }
    }

    @Test
    void fiveWrongPinsLockThatAddressOnly() throws Exception {
        String wrong = pin().equals("0000") ? "0001" : "0000";
        try (Harness.Peer c = Harness.Peer.raw(Harness.ns(2))) {
            // Five wrong pins in a row trigger the lock. After that, even the right pin gets
            // "locked" rather than "wrong".
            for (int i = 0; i < 5; i++) assertEquals("wrong", hello(c, wrong).get("why"));
            Map<String, Object> h = hello(c, pin());
            assertEquals(false, h.get("ok"));
            assertEquals("locked", h.get("why"));
        }
        // A peer in a different namespace still pairs, so the lock is kept per address.
        try (Harness.Peer other = Harness.Peer.raw(Harness.ns(1))) {
            assertEquals(true, hello(other, pin()).get("ok"));
        }
    }

    @Test
    void liveChannelsReachWhoeverWantsThem() throws Exception {
        // teamtest is published before anyone subscribes. The later sub must still receive this
        // stored value.
        KahluaTable team = LuaManager.platform.newTable();
        team.rawset("n", 1.0);
        Harness.call("GarsaTec_publish", "teamtest", team);
        try (Harness.Peer c = Harness.Peer.ws()) {
            hello(c, null);
            // Having a screen open is not enough; wants stays false until a client subscribes.
            assertFalse((Boolean) Harness.call("GarsaTec_wants", "teamtest"));
            assertTrue((Double) Harness.call("GarsaTec_screens") >= 1);
            c.send("{\"t\":\"sub\",\"c\":[\"teamtest\"]}");
            assertEquals(1.0, c.channel("teamtest").get("n"));
            assertTrue((Boolean) Harness.call("GarsaTec_wants", "teamtest"));

            KahluaTable core = LuaManager.platform.newTable();
            core.rawset("x", 10.5);
            Harness.call("GarsaTec_publish", "core", core);
            // core arrives although this client never subscribed to it. elsewhere, also
            // unsubscribed, does not arrive within 300 ms.
            assertEquals(10.5, c.channel("core").get("x"));
            Harness.call("GarsaTec_publish", "elsewhere", core);
            assertNull(c.poll(m -> "elsewhere".equals(m.get("c")), 300));

            KahluaTable e = LuaManager.platform.newTable();
            e.rawset("what", "boom");
            Harness.call("GarsaTec_event", e);
            // Events are sent as t "e", with the Lua table in d.
            assertEquals("boom", ((Map<?, ?>) c.next(m -> "e".equals(m.get("t"))).get("d")).get("what"));
        }
        // The newest value of core greets a new hello.
        try (Harness.Peer c = Harness.Peer.raw()) {
            hello(c, null);
            assertNotNull(c.channel("core"));
        }
    }

    @Test
    void anUnchangedValueIsNotSentAgainWithinOneAndAHalfSeconds() throws Exception {
        try (Harness.Peer c = Harness.Peer.ws()) {
            hello(c, null);
            c.send("{\"t\":\"sub\",\"c\":[\"repeat\"]}");
            // Gives the server time to register the sub before the first publish.
            Thread.sleep(200);
            KnoxServer.get().publish("repeat", "1");
            assertNotNull(c.poll(m -> "repeat".equals(m.get("c")), 2000));
            KnoxServer.get().publish("repeat", "1");
            // The same value again is held back. A new value goes out at once, and the old value
            // goes out again after 1.6 s.
            assertNull(c.poll(m -> "repeat".equals(m.get("c")), 300));
            KnoxServer.get().publish("repeat", "2");
            assertNotNull(c.poll(m -> "repeat".equals(m.get("c")), 2000));
            Thread.sleep(1600);
            KnoxServer.get().publish("repeat", "2");
            assertNotNull(c.poll(m -> "repeat".equals(m.get("c")), 2000));
        }
    }

    @Test
    void aCommandIsTakenByTheGameAndAnsweredWithTheClientsId() throws Exception {
        drainCommands();
        try (Harness.Peer c = Harness.Peer.ws()) {
            hello(c, null);
            // The args hold a nested array, to check that the JSON-to-Lua conversion keeps its
            // structure.
            c.send("{\"t\":\"cmd\",\"id\":42,\"cmd\":\"ping\",\"args\":{\"a\":[1,\"x\"]}}");
            // The command arrives from the socket asynchronously, so the test waits for the queue.
            Harness.waitFor("command queued", () -> !KnoxServer.get().commands.isEmpty());
            KahluaTable cmd = (KahluaTable) Harness.call("GarsaTec_pollCommand");
            assertEquals("ping", cmd.rawget("cmd"));
            KahluaTable a = (KahluaTable) ((KahluaTable) cmd.rawget("args")).rawget("a");
            // The JSON array [1,"x"] becomes a Lua table with "x" at index 2.
            assertEquals("x", a.rawget(2));
            // The reply uses the game-side id from the queued command. The ack carries the
            // client's own id 42, which parses back as 42.0.
            Harness.call("GarsaTec_reply", cmd.rawget("id"), true, "pong");
            Map<String, Object> ack = c.next(m -> "ack".equals(m.get("t")));
            assertEquals(42.0, ack.get("id"));
            assertEquals(true, ack.get("ok"));
            assertEquals("pong", ack.get("msg"));
        }
    }

    @Test
    void pastSixtyFourQueuedTheOldestIsAnsweredBusy() throws Exception {
        drainCommands();
        try (Harness.Peer c = Harness.Peer.raw()) {
            hello(c, null);
            // 65 commands overflow the 64-slot queue. The oldest, id 1, is dropped and answered
            // busy, and 64 stay queued.
            for (int i = 1; i <= 65; i++) c.send("{\"t\":\"cmd\",\"id\":" + i + ",\"cmd\":\"n\"}");
            Map<String, Object> ack = c.next(m -> "ack".equals(m.get("t")));
            assertEquals(1.0, ack.get("id"));
            assertEquals(false, ack.get("ok"));
            assertEquals("busy", ack.get("msg"));
            assertEquals(64, KnoxServer.get().commands.size());
        } finally {
            // Draining in finally keeps the leftover commands out of later tests.
            drainCommands();
        }
    }

    @Test
    void theRawLineProtocolSpeaksTheSameMessages() throws Exception {
        drainCommands();
        try (Harness.Peer c = Harness.Peer.raw()) {
            assertEquals(true, hello(c, null).get("ok"));
            c.send("{\"t\":\"sub\",\"c\":[\"rawtest\"]}");
            Thread.sleep(200);
            // The payload is already JSON text. Its \n escape must reach the client as a real
            // newline.
            KnoxServer.get().publish("rawtest", "{\"line\":\"a\\nb\"}");
            assertEquals("a\nb", c.channel("rawtest").get("line"));
            c.send("{\"t\":\"cmd\",\"id\":7,\"cmd\":\"raw\"}");
            Harness.waitFor("command queued", () -> !KnoxServer.get().commands.isEmpty());
            KahluaTable cmd = (KahluaTable) Harness.call("GarsaTec_pollCommand");
            // A failed reply produces an ack with ok false.
            Harness.call("GarsaTec_reply", cmd.rawget("id"), false, "no");
            Map<String, Object> ack = c.next(m -> "ack".equals(m.get("t")));
            assertEquals(7.0, ack.get("id"));
            assertEquals(false, ack.get("ok"));
        }
    }

    @Test
    void anAuthedRemoteDeviceIsAllowedAwayOnce() throws Exception {
        File allowed = new File(Harness.HOME, "GarsaTec/away/allowed.txt");
        // nanoTime in base 36 makes the id unique per run, so lines left in allowed.txt by earlier
        // runs don't count.
        String id = "Dev1ce" + Long.toString(System.nanoTime(), 36) + "abcdefghijklmnopqrstuvwxyz";
        try (Harness.Peer local = Harness.Peer.raw(); Harness.Peer remote = Harness.Peer.raw(Harness.ns(1))) {
            hello(local, null);
            // Four requests carry one id: one from this device, one from the remote before its
            // pin, and two after it.
            local.send("{\"t\":\"away\",\"id\":\"" + id + "\"}");
            remote.send("{\"t\":\"away\",\"id\":\"" + id + "\"}");
            hello(remote, pin());
            remote.send("{\"t\":\"away\",\"id\":\"" + id + "\"}");
            remote.send("{\"t\":\"away\",\"id\":\"" + id + "\"}");
            Harness.waitFor("device allowed", () -> allowed.isFile() && Files.readString(allowed.toPath()).contains(id));
            // Gives any duplicate write time to land before the lines are counted.
            Thread.sleep(300);
        }
        assertEquals(1, Files.readAllLines(allowed.toPath()).stream().filter(id::equals).count());
    }
}
