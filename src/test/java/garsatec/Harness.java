/*
 * Starts the mod once for every test, as the loader does: Main.main under a temporary
 * garsatec.home, in the stand-in world, with the stand-in game's folders and sample media. Then it
 * gives the tests what a player's devices have: HTTP requests, raw-line and WebSocket clients over
 * real sockets, the same from network namespaces that it makes itself for another address, and the
 * GarsaTec_* functions called by name through the stand-in exposer.
 */
package garsatec;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;

import se.krka.kahlua.vm.KahluaTable;
import standin.Game;
import standin.Packs;
import zombie.Lua.LuaManager;

final class Harness {
    private Harness() {}

    static final File HOME;
    /** The port bound at the start; a LAN switch may rebind a later one of the ten. */
    static final int PORT;
    /** The floor sheet of the test's own tile pack: every pixel a colour of its own. */
    static final BufferedImage FLOORS = new BufferedImage(32, 24, BufferedImage.TYPE_INT_ARGB);

    static {
        try {
            HOME = Files.createTempDirectory("garsatec-home").toFile();
            System.setProperty("garsatec.home", HOME.getPath());
            // The sample media, with a floor pack of the test's own, under a temporary garsatec.media.
            Path media = Files.createTempDirectory("garsatec-media");
            Path sample = Paths.get("stubs/media");
            try (Stream<Path> all = Files.walk(sample)) {
                for (Path f : (Iterable<Path>) all::iterator) {
                    Path to = media.resolve(sample.relativize(f).toString());
                    if (Files.isDirectory(f)) Files.createDirectories(to); else Files.copy(f, to);
                }
            }
            for (int y = 0; y < 24; y++)
                for (int x = 0; x < 32; x++) FLOORS.setRGB(x, y, 0xFF000000 | x * 8 << 16 | y * 10 << 8 | 77);
            Packs.write(media.resolve("texturepacks/Tiles2x.floor.pack").toFile(), true, List.of(
                    new Packs.Sheet("floor_test", FLOORS).sprite("floors_interior_tilesandwood_01_0", 0, 0, 20, 24)
                            .sprite("floors_rugs_01_0", 20, 0, 12, 12)));
            System.setProperty("garsatec.media", media.toString());
            Game.folders();
            Game.world();
            Main.main(new String[0]);
            PORT = ((Number) status().rawget("port")).intValue();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Calls a GarsaTec_* function by name, as the game's Lua scripts do. */
    static Object call(String name, Object... args) throws Exception {
        return LuaManager.exposer.call(name, args);
    }

    /** The port bound now. */
    static int port() {
        return ((Number) KnoxServer.get().status().get("port")).intValue();
    }

    static KahluaTable status() throws Exception {
        return (KahluaTable) call("GarsaTec_status");
    }

    static String key() throws Exception {
        Peer c = Peer.raw();
        c.send("{\"t\":\"hello\"}");
        String k = (String) c.next(m -> "hello".equals(m.get("t"))).get("key");
        c.close();
        return k;
    }

    static void waitFor(String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
            Thread.sleep(50);
        }
    }

    // ---- HTTP ----------------------------------------------------------------------------

    static final class Response {
        int code;
        final Map<String, String> headers = new HashMap<>();
        byte[] body;

        String text() { return new String(body, StandardCharsets.UTF_8); }
        String header(String name) { return headers.get(name.toLowerCase(Locale.ROOT)); }
    }

    /** One request on this device; extra lines are whole header lines. */
    static Response get(String path, String... headers) throws IOException {
        return request("GET", path, headers);
    }

    static Response request(String method, String path, String... headers) throws IOException {
        return request(port(), method, path, headers);
    }

    static Response request(int port, String method, String path, String... headers) throws IOException {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.getOutputStream().write(requestText(method, path, headers));
            return parse(s.getInputStream().readAllBytes());
        }
    }

    /** One GET from the network namespace ns, a device of its own on the LAN. */
    static Response remoteGet(String ns, String path) throws Exception {
        Process p = remote(ns);
        p.getOutputStream().write(requestText("GET", path));
        p.getOutputStream().flush();
        byte[] all = p.getInputStream().readAllBytes();
        p.waitFor(10, TimeUnit.SECONDS);
        return parse(all);
    }

    private static byte[] requestText(String method, String path, String... headers) {
        StringBuilder r = new StringBuilder(method + " " + path + " HTTP/1.1\r\nHost: test\r\n");
        for (String h : headers) r.append(h).append("\r\n");
        return r.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static Response parse(byte[] all) {
        Response r = new Response();
        int end = 0;
        while (end + 3 < all.length && !(all[end] == '\r' && all[end + 1] == '\n' && all[end + 2] == '\r' && all[end + 3] == '\n')) end++;
        String[] lines = new String(all, 0, end, StandardCharsets.ISO_8859_1).split("\r\n");
        r.code = Integer.parseInt(lines[0].split(" ")[1]);
        for (int i = 1; i < lines.length; i++) {
            int c = lines[i].indexOf(':');
            r.headers.put(lines[i].substring(0, c).trim().toLowerCase(Locale.ROOT), lines[i].substring(c + 1).trim());
        }
        r.body = java.util.Arrays.copyOfRange(all, Math.min(all.length, end + 4), all.length);
        return r;
    }

    // ---- other devices -------------------------------------------------------------------

    /** The address of this machine as seen from namespace gtN. */
    static String hostIp(String ns) {
        return "10.231." + ns.substring(2) + ".1";
    }

    /** Namespace gtN, with a veth pair to this machine: 10.231.N.1 here, 10.231.N.2 there. */
    static synchronized String ns(int n) throws Exception {
        String ns = "gt" + n, h = "gt" + n + "h", in = "gt" + n + "n";
        String script = "ip netns list | grep -qw " + ns + " || { ip netns add " + ns
                + " && ip link add " + h + " type veth peer name " + in
                + " && ip link set " + in + " netns " + ns
                + " && ip addr add 10.231." + n + ".1/24 dev " + h + " && ip link set " + h + " up"
                + " && ip netns exec " + ns + " ip addr add 10.231." + n + ".2/24 dev " + in
                + " && ip netns exec " + ns + " ip link set " + in + " up"
                + " && ip netns exec " + ns + " ip link set lo up; }";
        Process p = new ProcessBuilder("sh", "-c", script).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("could not make namespace " + ns);
        return ns;
    }

    /** A byte pipe to the server from inside the namespace. */
    private static Process remote(String ns) throws IOException {
        return new ProcessBuilder("ip", "netns", "exec", ns, "socat", "-",
                "TCP:" + hostIp(ns) + ":" + port()).start();
    }

    // ---- clients -------------------------------------------------------------------------

    /** A client of the JSON protocol; a reader thread queues what it receives. */
    abstract static class Peer implements AutoCloseable {
        final BlockingQueue<Map<String, Object>> got = new LinkedBlockingQueue<>();
        volatile boolean ended;

        /** A raw-line client on this device. */
        static Peer raw() throws IOException {
            return raw(port());
        }

        /** A raw-line client on this device, to another port of the server. */
        static Peer raw(int port) throws IOException {
            Socket s = new Socket("127.0.0.1", port);
            return new Lines(s.getInputStream(), s.getOutputStream(), s::close);
        }

        /** A raw-line client from namespace ns. */
        static Peer raw(String ns) throws IOException {
            Process p = remote(ns);
            return new Lines(p.getInputStream(), p.getOutputStream(), p::destroy);
        }

        /** A WebSocket client on this device. */
        static Peer ws() throws IOException {
            return new Ws(new Socket("127.0.0.1", port()));
        }

        abstract void send(String json) throws IOException;

        /** The next message that matches, waiting up to five seconds. */
        Map<String, Object> next(Predicate<Map<String, Object>> match) throws InterruptedException {
            Map<String, Object> m = poll(match, 5000);
            if (m == null) throw new AssertionError("no such message in time");
            return m;
        }

        /** The next message on channel c. */
        @SuppressWarnings("unchecked")
        Map<String, Object> channel(String c) throws InterruptedException {
            return (Map<String, Object>) next(m -> "s".equals(m.get("t")) && c.equals(m.get("c"))).get("d");
        }

        /** The next message that matches within ms, or null. */
        Map<String, Object> poll(Predicate<Map<String, Object>> match, long ms) throws InterruptedException {
            long end = System.currentTimeMillis() + ms;
            for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
                Map<String, Object> m = got.poll(left, TimeUnit.MILLISECONDS);
                if (m != null && match.test(m)) return m;
            }
            return null;
        }

        @SuppressWarnings("unchecked")
        void queue(String text) {
            if (text.isEmpty()) return;
            got.add((Map<String, Object>) Json.parse(text));
        }
    }

    private static final class Lines extends Peer {
        private final OutputStream out;
        private final AutoCloseable closer;

        Lines(InputStream in, OutputStream out, AutoCloseable closer) throws IOException {
            this.out = out;
            this.closer = closer;
            out.write("GARSATEC 1\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            Thread t = new Thread(() -> {
                try {
                    ByteArrayOutputStream line = new ByteArrayOutputStream();
                    for (int b; (b = in.read()) >= 0; ) {
                        if (b != '\n') { line.write(b); continue; }
                        queue(line.toString(StandardCharsets.UTF_8));
                        line.reset();
                    }
                } catch (Exception ignored) { }
                ended = true;
            });
            t.setDaemon(true);
            t.start();
        }

        @Override void send(String json) throws IOException {
            out.write((json + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        @Override public void close() throws Exception { closer.close(); }
    }

    private static final class Ws extends Peer {
        private final Socket socket;
        private final OutputStream out;

        Ws(Socket socket) throws IOException {
            this.socket = socket;
            out = socket.getOutputStream();
            byte[] nonce = new byte[16];
            new SecureRandom().nextBytes(nonce);
            out.write(("GET /ws HTTP/1.1\r\nHost: test\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Key: " + Base64.getEncoder().encodeToString(nonce)
                    + "\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            InputStream in = socket.getInputStream();
            for (int crlf = 0; crlf < 4; ) {
                int b = in.read();
                if (b < 0) throw new IOException("no handshake");
                crlf = (b == '\r' || b == '\n') ? crlf + 1 : 0;
            }
            Thread t = new Thread(() -> {
                try {
                    while (true) {
                        int b0 = in.read(), b1 = in.read();
                        if (b0 < 0 || b1 < 0) break;
                        long len = b1 & 0x7F;
                        if (len == 126) len = (in.read() << 8) | in.read();
                        else if (len == 127) { len = 0; for (int i = 0; i < 8; i++) len = (len << 8) | in.read(); }
                        byte[] data = in.readNBytes((int) len);
                        if ((b0 & 0x0F) == 1) queue(new String(data, StandardCharsets.UTF_8));
                        if ((b0 & 0x0F) == 8) break;
                    }
                } catch (Exception ignored) { }
                ended = true;
            });
            t.setDaemon(true);
            t.start();
        }

        @Override void send(String json) throws IOException {
            byte[] data = json.getBytes(StandardCharsets.UTF_8);
            byte[] mask = {1, 2, 3, 4};
            synchronized (out) {
                out.write(0x81);
                if (data.length < 126) out.write(0x80 | data.length);
                else { out.write(0x80 | 126); out.write(data.length >>> 8); out.write(data.length & 0xFF); }
                out.write(mask);
                for (int i = 0; i < data.length; i++) out.write(data[i] ^ mask[i & 3]);
                out.flush();
            }
        }

        @Override public void close() throws IOException { socket.close(); }
    }
}
