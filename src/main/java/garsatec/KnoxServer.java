/*
 * Runs one TCP listener that serves the panel's static files and a set of GET endpoints, and turns
 * long-lived connections into clients that speak a JSON protocol, either as WebSocket frames after
 * an upgrade on "/ws" or as bare newline-terminated lines when the first line starts with
 * "GARSATEC ". bind() owns the listening sockets: it also starts a UDP discovery responder and, in
 * LAN mode, a loopback-only away port. publish() and event() push frames into each authed Client's
 * outgoing buffers, and a per-client writer thread drains them. Incoming "cmd" messages become
 * Command objects in a shared queue, and reply(id) routes the answer back to the sending client.
 * start() must run before the settings methods do anything, because config stays null until then.
 */
package garsatec;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

/**
 * The whole server.
 *
 * One socket serves the panel over HTTP and upgrades "/ws" to a WebSocket
 * running a small JSON protocol; a line starting with "GARSATEC " gets the
 * same protocol as plain newline-separated lines.
 *
 * Loopback connections need no PIN. Connections from other devices (LAN mode)
 * must send the PIN in their hello; wrong guesses are rate-limited per address.
 */
final class KnoxServer {

    /**
     * Reported by status(), discovery replies, /api/info and every hello answer.
     */
    static final String VERSION = "1.3.0";
    /**
     * Single shared instance; the constructor is private, so every caller goes through here.
     */
    static KnoxServer get() { return INSTANCE; }

    private static final KnoxServer INSTANCE = new KnoxServer();

    /**
     * Null until start() loads it; setLan, newPin and status check for that before touching it.
     */
    private Config config;
    private volatile ServerSocket serverSocket;
    /**
     * Port actually bound, which may sit above config.port; -1 while nothing is bound, and
     * status() reads "running" from it being positive.
     */
    private volatile int boundPort = -1;
    /**
     * Set when all ten ports fail and cleared on each bind, then shown to the panel as "error".
     */
    private volatile String startError;

    /**
     * Copy-on-write so that publishing threads can iterate while connection threads add and remove
     * clients without locking.
     */
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    /**
     * Last JSON sent on each channel, so a client that has just authenticated or subscribed gets
     * the current value at once.
     */
    private final Map<String, String> latest = new ConcurrentHashMap<>();
    /**
     * Filled by "cmd" messages and capped at 64 entries, with the oldest dropped and answered
     * "busy"; each entry's id is the key that reply() takes.
     */
    final ConcurrentLinkedQueue<Command> commands = new ConcurrentLinkedQueue<>();
    /**
     * Server command id to the client that sent it; reply() removes the entry, so each command is
     * answered at most once.
     */
    private final Map<Integer, Client> commandOwners = new ConcurrentHashMap<>();
    /**
     * Server-side ids start at 1 and never reuse the id a client chose, so two clients sending the
     * same id cannot clash.
     */
    private final AtomicInteger nextCommandId = new AtomicInteger(1);

    /**
     * Per IP: slot 0 counts wrong PINs and slot 1 holds the epoch second until which the address
     * is locked.
     */
    private final Map<String, int[]> failedPins = new ConcurrentHashMap<>();

    /** Cached static assets, gzipped once. */
    private final Map<String, byte[][]> staticCache = new ConcurrentHashMap<>();

    /**
     * One queued request from a client: the server-assigned id, the command name and its argument
     * map, which is empty when the client sent none.
     */
    static final class Command {
        final int id;
        final String name;
        final Map<String, Object> args;
        Command(int id, String name, Map<String, Object> args) {
            this.id = id; this.name = name; this.args = args;
        }
    }

    private KnoxServer() {}

    // Lifecycle

    /** Open the door. Safe to call more than once. */
    synchronized void start() {
        // After a failed bind serverSocket is still null, so calling start() again reloads config
        // and retries.
        if (serverSocket != null) return;
        config = Config.load();
        // The listener comes up before the map build starts, so /api/map can answer 503 with the
        // build state in the meantime.
        bind();
        MapData.get().buildInBackground();
    }

    /** (Re)bind for the current config.lan. Frees the old socket first. */
    synchronized void bind() {
        // Closing first frees the old port, which matters when rebinding to the same number after
        // a LAN toggle.
        closeServerSocket();
        startError = null;
        int want = config.port;
        InetAddress target;
        try { target = config.lan ? null  // null = all interfaces
                                   : InetAddress.getLoopbackAddress(); }
        catch (Exception e) { target = null; }
        // Keeps only the last failure, which goes into startError.
        IOException last = null;
        // Tries ten consecutive ports; with config.port 8080 that is 8080 through 8089, and the
        // first free one wins.
        for (int p = want; p < want + 10; p++) {
            try {
                ServerSocket s = new ServerSocket();
                s.setReuseAddress(true);                    // allow rebinding right after a close
                // A null target binds the wildcard address, which is LAN mode; the backlog is 16
                // pending connections.
                s.bind(target == null ? new InetSocketAddress(p) : new InetSocketAddress(target, p), 16);
                serverSocket = s;
                boundPort = p;
                // The accept thread captures this exact socket, so its loop ends when this socket
                // closes even if the field already points at a newer one.
                Thread t = new Thread(() -> acceptLoop(s), "GarsaTec-accept");
                t.setDaemon(true);
                t.start();
                // Discovery uses the same number as a UDP port, so a device that finds the service
                // knows which TCP port to open.
                if (config.lan) startDiscovery(p);
                Log.info("listening on port " + p + (config.lan
                         ? " (Wi-Fi devices allowed, PIN required)" : " (this device only)"));
                // The away port exists only while LAN mode is on; switching to this-device-only
                // tears it down.
                if (config.lan) startAway(); else stopAway();
                return;
            } catch (IOException e) { last = e; }
        }
        // Every port failed, so status() reports not running and the error text.
        boundPort = -1;
        startError = "No free port near " + want + (last == null ? "" : ": " + last.getMessage());
        Log.error(startError, null);
    }

    private void closeServerSocket() {
        // The field is cleared before closing, so no reader picks up a socket that is about to
        // close; the close ends its accept loop quietly, because isClosed() is then true.
        ServerSocket s = serverSocket;
        serverSocket = null;
        if (s != null) try { s.close(); } catch (IOException ignored) {}
        // The discovery socket is closed too, which makes its receive() throw and its thread
        // return.
        DatagramSocket d = discovery;
        discovery = null;
        if (d != null) d.close();
    }

    /**
     * While LAN mode is on, also listen on a random loopback-only port that Away publishes
     * for access from away from home. Connections on that port need no PIN.
     */

    private volatile ServerSocket awaySocket;
    /**
     * -1 means no away listener; isLocal and isAway compare a socket's local port against this
     * value.
     */
    private volatile int awayPort = -1;

    private void startAway() {
        // Nothing is opened when Away reports itself unavailable.
        if (!Away.available()) return;
        try {
            // A later call reuses the existing socket and port, and only hands the port to
            // Away.start again.
            if (awaySocket == null) {
                ServerSocket s = new ServerSocket();
                // loopback only
                s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 16);
                awaySocket = s;
                // Binding port 0 lets the OS pick a free ephemeral port, read back here.
                awayPort = s.getLocalPort();
                Thread t = new Thread(() -> acceptLoop(s), "GarsaTec-away-accept");
                t.setDaemon(true);
                t.start();
            }
            // Called on every startAway, including when the socket already existed.
            Away.start(awayPort);
        } catch (IOException e) {
            Log.error("away from home: no local port", e);
        }
    }

    private void stopAway() {
        // Away is stopped before its socket closes, so Away is no longer given a port that is
        // going away.
        Away.stop();
        ServerSocket s = awaySocket;
        awaySocket = null;
        if (s != null) try { s.close(); } catch (IOException ignored) {}
        // Reset so that isAway stops matching any connection.
        awayPort = -1;
    }

    /**
     * Listens for "GARSATEC?" over UDP and answers with our name and port.
     *
     * If it can't bind we say so and the address still works: discovery is a
     * convenience, never a requirement.
     */
    private volatile DatagramSocket discovery;

    private void startDiscovery(int port) {
        try {
            // Created unbound so that SO_REUSEADDR can be set before the bind.
            DatagramSocket d = new DatagramSocket(null);
            d.setReuseAddress(true);
            d.bind(new InetSocketAddress(port));
            discovery = d;
            Thread t = new Thread(() -> {
                // One buffer serves every packet; each new DatagramPacket resets the length to the
                // full 256 bytes.
                byte[] buf = new byte[256];
                while (!d.isClosed()) {
                    try {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        d.receive(p);
                        // Only the bytes actually received are decoded, not the stale rest of the
                        // shared buffer.
                        String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                        if (!msg.startsWith("GARSATEC?")) continue;
                        Map<String, Object> here = new LinkedHashMap<>();
                        here.put("t", "garsatec");
                        here.put("name", hostName());
                        // Read when the reply is built, so the answer carries the port currently
                        // bound; numbers go into the map as double, as elsewhere in this file.
                        here.put("port", (double) boundPort);
                        here.put("version", VERSION);
                        byte[] out = Json.write(here).getBytes(StandardCharsets.UTF_8);
                        // The answer goes back to the sender's own address and port.
                        d.send(new DatagramPacket(out, out.length, p.getAddress(), p.getPort()));
                    } catch (Exception e) {
                        // A failure on a closed socket ends the thread; any other failure drops
                        // only that packet.
                        if (d.isClosed()) return;
                    }
                }
            }, "GarsaTec-discovery");
            t.setDaemon(true);
            t.start();
        } catch (Exception e) {
            // Failure here is logged and not propagated, so bind() still succeeds.
            Log.info("network discovery unavailable (" + e.getMessage() + "); the address still works");
        }
    }

    private static String hostName() {
        // Tries the Windows and Unix host environment variables, then the resolver's local host
        // name.
        String h = System.getenv("COMPUTERNAME");
        if (h == null || h.isEmpty()) h = System.getenv("HOSTNAME");
        if (h == null || h.isEmpty()) {
            try { h = InetAddress.getLocalHost().getHostName(); } catch (Exception e) { h = ""; }
        }
        // "localhost" or an empty result is replaced by the OS name; "Game" is used only when that
        // property is missing.
        if (h == null || h.isEmpty() || h.equalsIgnoreCase("localhost")) {
            h = System.getProperty("os.name", "Game");
        }
        return h;
    }

    // Settings changed from the panel

    void setLan(boolean lan) {
        // Does nothing before start() or when the mode is unchanged, so no needless rebind
        // happens.
        if (config == null || config.lan == lan) return;
        config.lan = lan;
        config.save();
        // drop every remote client before rebinding
        for (Client c : clients) if (!c.local) c.close();
        // Remote clients are closed first because bind() would otherwise leave them connected
        // across a change of mode.
        bind();
    }

    void newPin() {
        if (config == null) return;
        // Local clients keep their connection; the loop below closes only the remote ones, which
        // must send a hello with the new PIN again.
        config.pin = Config.newPin();
        config.save();
        Away.forgetDevices();        // a reset pin must let nobody back in, paired or not
        for (Client c : clients) if (!c.local) c.close();    // everyone remote re-earns their key
    }

    Map<String, Object> status() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("version", VERSION);
        // boundPort is -1 after a failed bind, which makes running false and leaves urls empty.
        m.put("running", boundPort > 0);
        m.put("port", (double) boundPort);
        m.put("lan", config != null && config.lan);
        m.put("pin", config == null ? "" : config.pin);
        m.put("error", startError == null ? "" : startError);
        int viewers = 0;
        // Counts only clients that passed hello; connections still waiting for a PIN are not
        // screens.
        for (Client c : clients) if (c.authed) viewers++;
        m.put("screens", (double) viewers);
        m.put("away", Away.running());
        List<String> urls = new ArrayList<>();
        if (boundPort > 0) {
            // LAN addresses come first, in rank order, with the loopback URL always last.
            if (config.lan) for (String a : lanAddresses()) urls.add("http://" + a + ":" + boundPort);
            urls.add("http://127.0.0.1:" + boundPort);
        }
        m.put("urls", urls);
        // The map build state, so the panel can show progress before /api/map answers 200.
        m.put("mapState", MapData.get().state());
        return m;
    }

    static List<String> lanAddresses() {
        List<String> out = new ArrayList<>();
        try {
            // getNetworkInterfaces may return null when there are none.
            Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
            if (ifs == null) return out;
            for (NetworkInterface i : Collections.list(ifs)) {
                try {
                    // An interface that throws while being inspected is skipped by the inner catch
                    // and does not end the scan.
                    if (!i.isUp() || i.isLoopback() || i.isVirtual()) continue;
                    String nm = (i.getDisplayName() + " " + i.getName()).toLowerCase(Locale.ROOT);
                    // Adapters whose name marks them as virtual, container or tunnel adapters are
                    // skipped even when the OS does not flag them as virtual.
                    if (nm.contains("vethernet") || nm.contains("virtual") || nm.contains("vmware")
                            || nm.contains("docker") || nm.contains("wsl") || nm.contains("tailscale")) continue;
                    for (InetAddress a : Collections.list(i.getInetAddresses())) {
                        // Only routable IPv4 addresses are kept; IPv6 and 169.254.x.x link-local
                        // addresses are dropped.
                        if (!(a instanceof Inet4Address) || a.isLoopbackAddress() || a.isLinkLocalAddress()) continue;
                        out.add(a.getHostAddress());
                    }
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
        // List.sort is stable, so 192.168.x.x comes before 10.x, then 172.x, then the rest, with
        // interface order kept inside each group.
        out.sort((a, b) -> Integer.compare(rank(a), rank(b)));
        return out;
    }

    private static int rank(String a) {
        // Lower ranks sort first; the prefixes are matched as text only.
        if (a.startsWith("192.168.")) return 0;
        if (a.startsWith("10.")) return 1;
        if (a.startsWith("172.")) return 2;
        return 3;
    }

    // Publish 

    private final Map<String, Long> sentAt = new ConcurrentHashMap<>();

    /** Remember the newest json for a channel and send it to whoever asked. */
    private static final long SAME_AGAIN_MS = 1500;      // re-sending an UNCHANGED payload sooner than this is pointless

    /**
     * The json is embedded into the frame unescaped, so it must already be valid JSON text.
     */
    void publish(String channel, String json) {
        // latest is always updated, even when sending is skipped, so later hellos and
        // subscriptions see the newest value.
        String prev = latest.put(channel, json);
        long now = System.currentTimeMillis();
        // An identical payload at t=0 and again at t=1000 sends nothing the second time, because
        // 1000 < 1500; a third at t=1600 goes out. A changed payload always goes out.
        if (json.equals(prev)) {
            Long last = sentAt.get(channel);
            if (last != null && now - last < SAME_AGAIN_MS) return;
        }
        sentAt.put(channel, now);
        String frame = "{\"t\":\"s\",\"c\":" + quote(channel) + ",\"d\":" + json + "}";
        for (Client c : clients) {
            // offer() replaces any unsent frame for this channel, so a slow client gets only the
            // newest value.
            if (c.authed && c.wants(channel)) c.offer(channel, frame);
        }
    }

    /** One-shot events : everyone gets them, whether subscribed or not. */
    void event(String json) {
        // Sent with offerOnce, so events queue in order and are never merged, unlike channel
        // values.
        String frame = "{\"t\":\"e\",\"d\":" + json + "}";
        for (Client c : clients) if (c.authed) c.offerOnce(frame);
    }

    /**
     * Lets a producer skip work no authed client would receive; "core" counts as wanted by every
     * authed client.
     */
    boolean anyoneWants(String channel) {
        for (Client c : clients) if (c.authed && c.wants(channel)) return true;
        return false;
    }

    /**
     * Same count as status() "screens": only authed clients.
     */
    int screenCount() {
        int n = 0;
        for (Client c : clients) if (c.authed) n++;
        return n;
    }

    /** Tell whoever sent a command the answer. */
    void reply(int id, boolean ok, String msg) {
        // requestIds is cleared through clientIdFor before the null check, so its entry is removed
        // even when the owner has already gone.
        Client c = commandOwners.remove(id);
        int requestId = clientIdFor(id);
        if (c == null) return;

        // The ack carries the id the client sent, not the server id, so the client can match it to
        // its own request.
        StringBuilder s = new StringBuilder("{\"t\":\"ack\",\"id\":").append(requestId)
                .append(",\"ok\":").append(ok);
        if (msg != null && !msg.isEmpty()) { s.append(",\"msg\":"); Json.string(s, msg); }
        s.append('}');
        c.offerOnce(s.toString());
    }

    /** Server command id to the id the client sent with the command. */
    private final Map<Integer, Integer> requestIds = new ConcurrentHashMap<>();

    /**
     * Produces a JSON string literal, quotes included, through Json.string.
     */
    private static String quote(String s) {
        StringBuilder out = new StringBuilder();
        Json.string(out, s);
        return out.toString();
    }

    // Accepting

    private void acceptLoop(ServerSocket s) {
        // One thread per accepted connection; an accept failure is logged only while the socket is
        // still open, so a deliberate close ends the loop silently.
        while (!s.isClosed()) {
            try {
                Socket sock = s.accept();
                Thread t = new Thread(() -> handle(sock), "GarsaTec-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!s.isClosed()) Log.error("accept failed", e);
            }
        }
    }

    /**
     * Reads one request line and decides among the raw line protocol, a WebSocket upgrade and a
     * single HTTP GET answered with Connection: close.
     */
    private void handle(Socket sock) {
        try {
            sock.setTcpNoDelay(true);
            sock.setSoTimeout(15000);       // give a slow client 15s to speak, not forever
            BufferedInputStream in = new BufferedInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();

            String requestLine = readLine(in);
            // The peer closed before sending anything.
            if (requestLine == null) { sock.close(); return; }

            if (requestLine.startsWith("GARSATEC ")) {        // raw line protocol: no HTTP, no WebSocket handshake
                // A raw client may stay idle indefinitely; its writer's periodic newline keeps the
                // line active.
                sock.setSoTimeout(0);
                Client c = new Client(sock, in, out, true);
                clients.add(c);
                // run() blocks this connection thread until the client disconnects.
                c.run();
                return;
            }

            Map<String, String> headers = new HashMap<>();
            String line;
            // Header names are lowercased so that lookups below are case-insensitive; a repeated
            // header keeps its last value.
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                // Lines with no colon, or with one at position 0, are ignored.
                if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                        line.substring(colon + 1).trim());
            }

            String[] parts = requestLine.split(" ");
            // Anything but GET, or a request line with no target, gets 405 and the connection is
            // closed.
            if (parts.length < 2 || !"GET".equals(parts[0])) {
                send(out, 405, "text/plain", "GET only".getBytes(StandardCharsets.UTF_8), false, null);
                sock.close();
                return;
            }
            String path = parts[1];
            int q = path.indexOf('?');
            if (q >= 0) path = path.substring(0, q);        // the query is read from parts[1] by query()
            // Any Accept-Encoding that contains "gzip" enables compressed bodies where a route
            // supports them.
            boolean gzip = headers.getOrDefault("accept-encoding", "").contains("gzip");

            // Only "/ws" with an Upgrade: websocket header is upgraded; "/ws" without it falls
            // through to the static handler.
            if ("/ws".equals(path) && "websocket".equalsIgnoreCase(headers.getOrDefault("upgrade", ""))) {
                upgrade(sock, in, out, headers);
                return;                          // upgrade() owns the socket from here
            }

            // A null from gzipped() means the map is not built yet, so the client is told to retry
            // after 2 s.
            if ("/api/map".equals(path)) {
                byte[] mapz = MapData.get().gzipped();
                if (mapz == null) {
                    // not built yet: report the build state
                    send(out, 503, "application/json",
                            ("{\"state\":" + quote(MapData.get().state()) + "}").getBytes(StandardCharsets.UTF_8),
                            false, "Retry-After: 2\r\n");
                } else {
                    // The ETag joins the content hash in hex with the byte length, so a rebuilt
                    // map gets a new tag and a matching If-None-Match receives an empty 304.
                    String etag = "\"" + Integer.toHexString(Arrays.hashCode(mapz)) + "-" + mapz.length + "\"";
                    if (etag.equals(headers.get("if-none-match"))) {
                        send(out, 304, "application/octet-stream", new byte[0], false, "ETag: " + etag + "\r\n");
                    } else {
                        // already gzipped
                        send(out, 200, "application/octet-stream", mapz, true,
                                "Cache-Control: no-cache\r\nETag: " + etag + "\r\n");
                    }
                }
            } else if ("/api/map/fog".equals(path)) {
                // 404 until there is fog data; never cached
                byte[] fog = Fog.maskGz();
                // Null means no fog data exists yet, which is reported as 404.
                if (fog == null) {
                    send(out, 404, "text/plain", "no fog data".getBytes(StandardCharsets.UTF_8), false, null);
                } else {
                    send(out, 200, "application/octet-stream", fog, true,
                            "Cache-Control: no-store\r\n");
                }
            } else if ("/api/debug/profile".equals(path)) {
                // thread sampling profile for s seconds (1..60, default 10); this device only
                if (!isLocal(sock)) {
                    send(out, 403, "text/plain", "only from this device".getBytes(StandardCharsets.UTF_8), false, null);
                } else {
                    // s=0 becomes 1, s=500 becomes 60, and a missing or non-numeric s keeps 10.
                    int secs = 10;
                    try {
                        String v = query(parts[1], "s");
                        if (v != null) secs = Math.max(1, Math.min(60, Integer.parseInt(v)));
                    } catch (Exception ignored) {}
                    String prof;
                    try {
                        // Blocks this connection thread for the whole sampling window; the socket
                        // has its 15 s read timeout, but nothing is read from it meanwhile.
                        prof = Profiler.sample(secs * 1000L, 20);
                    } catch (InterruptedException e) {
                        prof = "interrupted";
                    }
                    send(out, 200, "text/plain; charset=utf-8",
                            prof.getBytes(StandardCharsets.UTF_8), false, "Cache-Control: no-store\r\n");
                }
            } else if ("/api/art/icon".equals(path)) {
                // A missing n reaches Art.looseIcon as null; a null result becomes 404.
                byte[] png = Art.looseIcon(query(parts[1], "n"));
                if (png == null) {
                    send(out, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), false, null);
                } else {
                    send(out, 200, "image/png", png, false, "Cache-Control: max-age=86400\r\n");
                }
            } else if ("/api/avatar.png".equals(path)) {
                // no key needed
                byte[] png = Avatar.png();
                if (png != null) {
                    send(out, 200, "image/png", png, false, "Cache-Control: no-store\r\n");
                } else {
                    // 503 when Avatar reports itself available but has no picture yet, 410 when it
                    // does not.
                    send(out, Avatar.available() ? 503 : 410, "text/plain",
                            "no picture".getBytes(StandardCharsets.UTF_8), false, "Cache-Control: no-store\r\n");
                }
            } else if ("/api/art/floor".equals(path)) {
                // A miss is still cacheable for an hour, unlike the other art 404s.
                byte[] png = FloorArt.png(query(parts[1], "n"));
                if (png == null) {
                    send(out, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), false,
                            "Cache-Control: max-age=3600\r\n");
                } else {
                    send(out, 200, "image/png", png, false, "Cache-Control: max-age=86400\r\n");
                }
            } else if ("/api/photo".equals(path)) {
                // needs the session key unless local
                byte[] jpg = keyOk(sock, parts[1]) ? Photo.get(query(parts[1], "id")) : null;
                if (jpg == null) {
                    // 403 without a valid key, 404 when there is no photo
                    send(out, keyOk(sock, parts[1]) ? 404 : 403, "text/plain",
                            "no photo".getBytes(StandardCharsets.UTF_8), false, "Cache-Control: no-store\r\n");
                } else {
                    // private keeps shared caches from storing a photo that the key protects.
                    send(out, 200, "image/jpeg", jpg, false, "Cache-Control: private, max-age=86400\r\n");
                }
            } else if ("/api/trail".equals(path)) {
                // a player's trail as a flat list of numbers; needs the session key unless local
                if (!keyOk(sock, parts[1])) {
                    // Remote requests without the right k parameter are refused before any trail
                    // lookup.
                    send(out, 403, "text/plain", "PIN first".getBytes(StandardCharsets.UTF_8), false, null);
                } else {
                    String id = query(parts[1], "id");
                    // Only ids of 1 to 40 letters, digits, '_' or '-' are looked up; anything else
                    // answers with an empty list.
                    int[] t = id != null && id.matches("[A-Za-z0-9_-]{1,40}")
                            ? Memory.trailOf(id) : null;
                    // Capacity is a guess of about six characters per number plus room for the
                    // wrapper.
                    StringBuilder s = new StringBuilder(t == null ? 32 : t.length * 6 + 32)
                            .append("{\"id\":").append(quote(id == null ? "" : id))
                            .append(",\"p\":[");
                    if (t != null) for (int i = 0; i < t.length; i++) s.append(i == 0 ? "" : ",").append(t[i]);
                    s.append("]}");
                    byte[] body = s.toString().getBytes(StandardCharsets.UTF_8);
                    // Compressed only when the client accepts gzip; the Content-Encoding header
                    // follows the same flag.
                    if (gzip) {
                        ByteArrayOutputStream buf = new ByteArrayOutputStream(body.length / 3 + 64);
                        try (GZIPOutputStream g = new GZIPOutputStream(buf)) { g.write(body); }
                        body = buf.toByteArray();
                    }
                    send(out, 200, "application/json", body, gzip, "Cache-Control: no-store\r\n");
                }
            } else if ("/api/map/symbols".equals(path)) {
                // map symbol definitions, cached for an hour
                String json;
                try { json = Marks.definitions(); } catch (Throwable t) { json = "[]"; }    // any failure gives an empty list
                send(out, 200, "application/json", json.getBytes(StandardCharsets.UTF_8), false,
                        "Cache-Control: max-age=3600\r\n");
            } else if ("/api/art/index".equals(path)) {
                // The index arrives gzipped and is sent with Content-Encoding gzip as returned.
                send(out, 200, "application/json", Art.get().indexJsonGz(), true,
                        "Cache-Control: max-age=3600\r\n");
            } else if ("/api/art/page".equals(path)) {
                byte[] png = null;
                // A missing or non-numeric i, or any failure while loading the page, ends in 404.
                try { png = Art.get().page(Integer.parseInt(query(parts[1], "i"))); } catch (Exception ignored) {}
                if (png == null) {
                    send(out, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), false, null);
                } else {
                    send(out, 200, "image/png", png, false, "Cache-Control: max-age=86400\r\n");
                }
            } else if ("/api/art/media".equals(path)) {
                byte[] png = Art.media(query(parts[1], "p"));
                if (png == null) {
                    send(out, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), false, null);
                } else {
                    send(out, 200, "image/png", png, false, "Cache-Control: max-age=86400\r\n");
                }
            } else if ("/api/info".equals(path)) {
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("name", "Knox Link");
                info.put("version", VERSION);
                // A PIN is needed only from the LAN; this device and the away port get false.
                info.put("needsPin", !isLocal(sock) && !isAway(sock));
                // readable before any PIN
                info.put("map", MapData.get().state());
                send(out, 200, "application/json", Json.write(info).getBytes(StandardCharsets.UTF_8), false,
                        "Cache-Control: no-store\r\n");
            } else {
                // Every other path is treated as a panel file.
                serveStatic(out, path, gzip);
            }
            // One response per connection; the socket is always closed afterwards.
            out.flush();
            sock.close();
        } catch (SocketTimeoutException e) {
            // A client silent past the 15 s timeout is dropped without a response.
            try { sock.close(); } catch (IOException ignored) {}
        } catch (Exception e) {
            // Any other failure also just closes the socket; nothing is logged.
            try { sock.close(); } catch (IOException ignored) {}
        }
    }

    // Static files : the panel

    private void serveStatic(OutputStream out, String path, boolean gzip) throws IOException {
        // The root maps to the panel's entry page.
        if (path.equals("/") || path.isEmpty()) path = "/index.html";
        // Paths containing ".." or a backslash are refused with 404 before either the file system
        // or the classpath is touched.
        if (path.contains("..") || path.contains("\\")) {
            send(out, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), false, null);
            return;
        }

        byte[] body;
        byte[] bodyGz = null;
        // When the garsatec.webdir system property is set, files come straight from that directory
        // and nothing is cached in memory.
        String dev = System.getProperty("garsatec.webdir");
        if (dev != null) {
            File f = new File(dev, path.substring(1));
            if (!f.isFile()) {
                send(out, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), false, null);
                return;
            }
            // Read from disk on every request, so edits show up on reload.
            body = Files.readAllBytes(f.toPath());
            // dev: never a stale panel
            send(out, 200, contentType(path), body, false, "Cache-Control: no-store\r\n");
            return;
        }
        // Each path is read and compressed once; later requests reuse both byte arrays.
        byte[][] cached = staticCache.get(path);
        if (cached == null) {
            // Packaged files live under "/web" on the classpath; a path that is not found gives
            // 404 and is not cached.
            try (InputStream in = KnoxServer.class.getResourceAsStream("/web" + path)) {
                if (in == null) {
                    send(out, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), false, null);
                    return;
                }
                body = readAll(in);
            }
            String type = contentType(path);
            // Only text-like types and TTF fonts are compressed; PNG, WOFF2 and icons are sent as
            // stored.
            if (type.startsWith("text/") || type.contains("javascript") || type.contains("json")
                    || type.contains("svg") || type.equals("font/ttf")) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                try (GZIPOutputStream g = new GZIPOutputStream(buf)) { g.write(body); }
                bodyGz = buf.toByteArray();
            }
            // Slot 0 holds the raw body and slot 1 the gzipped body, or null when the type is not
            // compressed.
            cached = new byte[][]{ body, bodyGz };
            staticCache.put(path, cached);
        }
        String type = contentType(path);
        // index.html is always revalidated so a new panel shows at once; other files may be cached
        // for five minutes.
        String cache = path.equals("/index.html") ? "Cache-Control: no-cache\r\n"
                                                  : "Cache-Control: max-age=300\r\n";
        // The gzipped copy goes out only when the client accepts gzip and one exists.
        if (gzip && cached[1] != null) send(out, 200, type, cached[1], true, cache);
        else send(out, 200, type, cached[0], false, cache);
    }

    /**
     * Returns the URL-decoded value of the first key=value pair whose key matches exactly, or null
     * when there is no query, no match or the value fails to decode.
     */
    private static String query(String target, String key) {
        int q = target.indexOf('?');
        if (q < 0) return null;
        for (String kv : target.substring(q + 1).split("&")) {
            int eq = kv.indexOf('=');
            // eq > 0 skips pairs with an empty key; a bare "key" with no '=' never matches.
            if (eq > 0 && kv.substring(0, eq).equals(key)) {
                try { return URLDecoder.decode(kv.substring(eq + 1), "UTF-8"); }
                catch (Exception e) { return null; }
            }
        }
        return null;
    }

    /**
     * Chosen by file suffix, ignoring case; unknown suffixes are served as
     * application/octet-stream.
     */
    private static String contentType(String p) {
        String s = p.toLowerCase(Locale.ROOT);
        if (s.endsWith(".html")) return "text/html; charset=utf-8";
        if (s.endsWith(".css")) return "text/css; charset=utf-8";
        if (s.endsWith(".js")) return "text/javascript; charset=utf-8";
        if (s.endsWith(".json") || s.endsWith(".webmanifest")) return "application/json; charset=utf-8";
        if (s.endsWith(".svg")) return "image/svg+xml";
        if (s.endsWith(".png")) return "image/png";
        if (s.endsWith(".ico")) return "image/x-icon";
        if (s.endsWith(".woff2")) return "font/woff2";
        if (s.endsWith(".ttf")) return "font/ttf";
        if (s.endsWith(".txt")) return "text/plain; charset=utf-8";
        return "application/octet-stream";
    }

    // HTTP out 

    private static void send(OutputStream out, int code, String type, byte[] body,
                             boolean gzip, String extraHeaders) throws IOException {
        // Only five codes have their own reason phrase; 403, 410 and any others carry "Error".
        String status = code == 200 ? "OK" : code == 304 ? "Not Modified" : code == 404 ? "Not Found"
                : code == 503 ? "Service Unavailable" : code == 405 ? "Method Not Allowed" : "Error";
        StringBuilder h = new StringBuilder();
        h.append("HTTP/1.1 ").append(code).append(' ').append(status).append("\r\n");
        h.append("Content-Type: ").append(type).append("\r\n");
        h.append("Content-Length: ").append(body.length).append("\r\n");
        if (gzip) h.append("Content-Encoding: gzip\r\n");
        if (extraHeaders != null) h.append(extraHeaders);
        // nosniff makes browsers keep the Content-Type given instead of guessing from the bytes.
        h.append("X-Content-Type-Options: nosniff\r\n");
        // The connection is closed after every response, so Content-Length alone frames the body.
        h.append("Connection: close\r\n\r\n");
        // The headers are ASCII, so ISO-8859-1 maps each character to one byte.
        out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
    }

    /**
     * Reads bytes up to LF, dropping every CR, so both CRLF and bare LF end a line.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream(128);
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n') break;
            if (b != '\r') line.write(b);
            // A line longer than 8192 bytes aborts the request with an IOException.
            if (line.size() > 8192) throw new IOException("header line too long");
        }
        // Null only at end of stream with nothing read; a partial last line is still returned, and
        // an empty line before EOF returns "".
        if (b == -1 && line.size() == 0) return null;
        return line.toString("ISO-8859-1");
    }

    /**
     * Reads until read() returns 0 or less and returns everything gathered.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // WebSocket

    private void upgrade(Socket sock, InputStream in, OutputStream out,
                         Map<String, String> headers) throws Exception {
        // Without Sec-WebSocket-Key no handshake answer can be computed, so the connection is
        // dropped.
        String key = headers.get("sec-websocket-key");
        if (key == null) { sock.close(); return; }
        // A browser names the page that opens the socket; one from another site is dropped too, so
        // a web page cannot pass as this device. Clients that send no Origin are not browsers.
        String origin = headers.get("origin");
        if (origin != null && !origin.replaceFirst("^[A-Za-z]+://", "")
                .equalsIgnoreCase(headers.getOrDefault("host", ""))) { sock.close(); return; }
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        // The accept value is Base64 of SHA-1 over the client key joined with the fixed GUID the
        // WebSocket handshake defines.
        byte[] acc = sha.digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.write(("HTTP/1.1 101 Switching Protocols\r\n"
                + "Upgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + Base64.getEncoder().encodeToString(acc) + "\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        // An open WebSocket may stay silent for long stretches; the writer's 15 s ping keeps it
        // alive.
        sock.setSoTimeout(0);
        // raw=false selects WebSocket framing for both reading and writing.
        Client c = new Client(sock, in, out, false);
        clients.add(c);
        c.run();
    }

    /** Loopback on any port except the away port counts as this device. */
    private boolean isLocal(Socket s) {
        // While no away listener exists awayPort is -1, which no local port matches, so every
        // loopback connection counts as this device.
        return s.getInetAddress().isLoopbackAddress() && s.getLocalPort() != awayPort;
    }

    /** Loopback on the away port: no PIN, but key-protected requests still need the key. */
    private boolean isAway(Socket s) {
        // Clients arriving on the away port skip the PIN in hello but still need k for keyOk
        // routes, because isLocal is false for them.
        return s.getInetAddress().isLoopbackAddress() && s.getLocalPort() == awayPort;
    }

    /** A random key per process, handed out on a successful hello and checked by keyOk. */
    private final String sessionKey = newKey();

    /**
     * 16 random bytes written as 32 lowercase hex digits; the key changes with every process, so a
     * restart invalidates earlier keys.
     */
    private static String newKey() {
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        StringBuilder s = new StringBuilder(32);
        // The & 0xff keeps a negative byte such as -1 printing as "ff" rather than a sign-extended
        // value.
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    /** Local requests, or any request carrying this process's key as k. */
    private boolean keyOk(Socket s, String path) {
        // Only isLocal passes without a key; away-port and LAN requests must present k.
        if (isLocal(s)) return true;
        String k = query(path, "k");
        // MessageDigest.isEqual compares the whole arrays rather than stopping at the first
        // differing byte.
        return k != null && MessageDigest.isEqual(
                k.getBytes(StandardCharsets.UTF_8), sessionKey.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Per address: after five wrong PINs, locked for a minute.
     */
    private boolean pinLocked(String ip) {
        // Locked while the stored unlock second lies in the future; a missing entry means not
        // locked.
        int[] a = failedPins.get(ip);
        return a != null && a[1] > System.currentTimeMillis() / 1000L;
    }
    private void pinFailed(String ip) {
        // Five wrong guesses lock the address: the fifth, at epoch second 1000, resets the count
        // to 0 and locks until second 1060.
        int[] a = failedPins.computeIfAbsent(ip, k -> new int[2]);
        a[0]++;
        // The counter restarts after each lock, so another five wrong guesses are needed for the
        // next minute-long lock.
        if (a[0] >= 5) { a[0] = 0; a[1] = (int) (System.currentTimeMillis() / 1000L) + 60; }
    }

    // The clients

    private final class Client {
        /**
         * One connection; run() reads on the connection thread while a second thread writes, and
         * the two meet only through the synchronized buffers below and the lock on out.
         */
        final Socket socket;
        final InputStream in;
        final OutputStream out;
        /**
         * raw selects line framing instead of WebSocket frames; local is fixed when the connection
         * is created.
         */
        final boolean raw, local;
        final String ip;
        /**
         * False until a successful hello; publish, event and the sub, away and cmd messages all
         * require it.
         */
        volatile boolean authed;
        volatile boolean closed;
        /**
         * Replaced as a whole set, never changed in place, so publishing threads see either the
         * old set or the new one.
         */
        volatile Set<String> subs = Collections.emptySet();

        /**
         * Keyed by channel, so a newer frame replaces an unsent older one; guarded by this
         * object's lock.
         */
        private final LinkedHashMap<String, String> pending = new LinkedHashMap<>();
        /**
         * One-shot frames such as acks, events and hello answers, sent in order before channel
         * frames.
         */
        private final ArrayDeque<String> once = new ArrayDeque<>();

        Client(Socket s, InputStream in, OutputStream out, boolean raw) {
            this.socket = s; this.in = in; this.out = out; this.raw = raw;
            // Computed once here; a LAN client never becomes local later.
            this.local = KnoxServer.this.isLocal(s);
            this.ip = s.getInetAddress().getHostAddress();
        }

        /**
         * "core" goes to every authed client without a subscription.
         */
        boolean wants(String channel) { return "core".equals(channel) || subs.contains(channel); }

        /** Latest value only : channels coalesce, they don't queue. */
        void offer(String channel, String frame) {
            // notifyAll wakes the writer waiting in writeLoop so the frame goes out at once.
            synchronized (this) { pending.put(channel, frame); notifyAll(); }
        }

        void offerOnce(String frame) {
            synchronized (this) {
                // Beyond 200 queued the oldest is dropped, so the queue never holds more than 201
                // frames.
                if (once.size() > 200) once.pollFirst();
                once.addLast(frame); notifyAll();
            }
        }

        void run() {
            // The writer starts before reading, so a hello answer can be sent as soon as it is
            // queued.
            Thread writer = new Thread(this::writeLoop, "GarsaTec-ws-out");
            writer.setDaemon(true);
            writer.start();
            try {
                // Reading runs on the connection's own thread and returns on EOF, a close frame or
                // an oversize message.
                readLoop();
            } catch (Exception e) {
                // gone
            } finally {
                // Any end of reading closes the client, which also stops the writer.
                close();
            }
        }

        void close() {
            // The flag makes repeated calls from the reader, the writer or the settings methods
            // harmless.
            if (closed) return;
            closed = true;
            // Removed from the shared list so that publishers stop offering to it.
            clients.remove(this);
            // Wakes a writer blocked in wait(), which then sees closed and returns.
            synchronized (this) { notifyAll(); }
            // Closing the socket unblocks the reader, whose read then fails.
            try { socket.close(); } catch (IOException ignored) {}
        }

        private void writeLoop() {
            try {
                // Each pass takes everything queued under the lock, then writes outside it so
                // offer() never waits on network I/O.
                while (!closed) {
                    List<String> frames = new ArrayList<>();
                    synchronized (this) {
                        // wake at least every 15s so an idle connection gets a ping;
                        // frames go out as soon as offer() signals
                        long deadline = System.currentTimeMillis() + 15_000;
                        // Waits until a frame arrives, the client closes or the 15 s deadline
                        // passes; a spurious wakeup just waits for the remaining time.
                        while (!closed && pending.isEmpty() && once.isEmpty()) {
                            long wait = deadline - System.currentTimeMillis();
                            // Deadline reached with nothing queued; the batch below stays empty.
                            if (wait <= 0) break;
                            wait(wait);
                        }
                        // Queued frames are dropped once the client is closed.
                        if (closed) return;
                        while (!once.isEmpty()) frames.add(once.pollFirst());
                        // Channel frames follow the one-shot frames, in the order their channels
                        // were first queued.
                        frames.addAll(pending.values());
                        pending.clear();
                    }
                    // An idle 15 s sends a WebSocket ping, or a bare newline on a raw connection.
                    if (frames.isEmpty()) { frame(9, new byte[0]); continue; }
                    for (String f : frames) frame(1, f.getBytes(StandardCharsets.UTF_8));
                    // Text frames are not flushed one by one; a single flush sends the whole
                    // batch.
                    out.flush();
                }
            } catch (Exception e) { close(); }
        }

        private void frame(int opcode, byte[] data) throws IOException {
            // Raw mode has no frames: text becomes one line, ping becomes an empty line, and pong
            // and close write nothing.
            if (raw) {
                synchronized (out) {
                    if (opcode == 1) out.write(data);
                    // Each message ends with a newline, so JSON sent on a raw connection must not
                    // contain a raw line break.
                    if (opcode == 1 || opcode == 9) out.write('\n');
                    if (opcode != 1) out.flush();
                }
                return;
            }
            // Locking on out keeps the reader's pong and close frames from splicing into a frame
            // the writer is sending.
            synchronized (out) {
                int len = data.length;
                // FIN is always set; outgoing messages are never fragmented, and server frames are
                // sent unmasked.
                out.write(0x80 | opcode);
                // Payload length: up to 125 fits in the first byte, 126 adds two bytes and 127
                // adds eight.
                if (len < 126) out.write(len);
                else if (len < 65536) { out.write(126); out.write(len >>> 8); out.write(len & 0xFF); }
                else {
                    // 300 bytes is written as 126, 0x01, 0x2C; 70000 bytes takes the eight-byte
                    // form with the value in the lowest three bytes.
                    out.write(127);
                    for (int i = 7; i >= 0; i--) out.write((int) (((long) len >>> (8 * i)) & 0xFF));
                }
                out.write(data);
                // Control frames are flushed at once; text frames wait for the batch flush in
                // writeLoop.
                if (opcode != 1) out.flush();
            }
        }

        private void readLoop() throws Exception {
            // Raw lines are split on LF with CR dropped; empty lines are ignored, and a line over
            // 1 MiB ends the connection.
            if (raw) {
                ByteArrayOutputStream line = new ByteArrayOutputStream(256);
                int b;
                while (!closed && (b = in.read()) >= 0) {
                    if (b == '\n') { if (line.size() > 0) onMessage(line.toString("UTF-8")); line.reset(); }
                    else if (b != '\r') { line.write(b); if (line.size() > 1 << 20) return; }
                }
                return;
            }
            // Gathers fragments until a FIN frame completes the message.
            ByteArrayOutputStream msg = new ByteArrayOutputStream();
            while (!closed) {
                int b0 = in.read(); if (b0 < 0) return;
                int b1 = in.read(); if (b1 < 0) return;
                // Only FIN and the opcode are read from the first byte; the reserved bits are
                // ignored.
                boolean fin = (b0 & 0x80) != 0;
                int opcode = b0 & 0x0F;
                boolean masked = (b1 & 0x80) != 0;
                long len = b1 & 0x7F;
                // Extended lengths are big-endian: 126 reads two more bytes and 127 reads eight.
                if (len == 126) len = (in.read() << 8) | in.read();
                else if (len == 127) { len = 0; for (int i = 0; i < 8; i++) len = (len << 8) | in.read(); }
                // Any frame over 1 MiB ends the connection before the payload is allocated.
                if (len > 1 << 20) return;
                byte[] mask = new byte[4];
                // Client frames carry a four-byte mask; an unmasked frame is accepted and read as
                // is.
                if (masked) readFully(mask);
                byte[] data = new byte[(int) len];
                readFully(data);
                // Byte i is XORed with mask byte i mod 4.
                if (masked) for (int i = 0; i < data.length; i++) data[i] ^= mask[i & 3];

                // A close frame is answered with an empty close frame, then reading stops and
                // run() closes the socket.
                if (opcode == 8) { try { frame(8, new byte[0]); } catch (IOException ignored) {} return; }
                // A ping's payload is echoed back in a pong.
                if (opcode == 9) { frame(10, data); continue; }
                // Text (1) and continuation (0) frames are gathered; binary and pong frames are
                // read and discarded.
                if (opcode == 1 || opcode == 0) {
                    msg.write(data);
                    // The message is decoded only when complete, so a UTF-8 character split across
                    // fragments stays intact.
                    if (fin) { String s = msg.toString("UTF-8"); msg.reset(); onMessage(s); }
                }
            }
        }

        /**
         * Loops until the buffer is full; a short read would otherwise leave the frame stream
         * misaligned.
         */
        private void readFully(byte[] buf) throws IOException {
            int off = 0;
            while (off < buf.length) {
                int r = in.read(buf, off, buf.length - off);
                if (r < 0) throw new IOException("eof");
                off += r;
            }
        }

        private void onMessage(String text) {
            Map<String, Object> msg;
            // Input that is not valid JSON, or is JSON but not an object, is ignored without a
            // reply.
            try { Object o = Json.parse(text); if (!(o instanceof Map)) return; msg = (Map<String, Object>) o; }
            catch (Exception e) { return; }

            // Messages with a missing or unknown "t" match no case and are ignored.
            switch (String.valueOf(msg.get("t"))) {
                case "hello": {
                    // A missing pin counts as empty, which asks for a PIN and is not a failed
                    // guess.
                    String supplied = msg.get("pin") == null ? "" : String.valueOf(msg.get("pin"));
                    boolean ok; String why = "";
                    // This device and the away port skip the PIN check and the lockout.
                    if (local || KnoxServer.this.isAway(socket)) {
                        ok = true;    // this device or the away port: no PIN
                    } else synchronized (KnoxServer.this.failedPins) {
                        // One guess at a time, so parallel connections cannot slip past the lock
                        // or lose a count.
                        if (KnoxServer.this.pinLocked(ip)) {
                            ok = false; why = "locked";
                        } else if (supplied.equals(config.pin)) {
                            // A correct PIN clears the address's failure count.
                            ok = true; KnoxServer.this.failedPins.remove(ip);
                        } else {
                            ok = false;
                            // "pin" asks the client to prompt for a PIN; "wrong" reports a bad
                            // guess, which counts toward the lockout.
                            why = supplied.isEmpty() ? "pin" : "wrong";
                            // an empty PIN is a request for one, not a failed guess
                            if (!supplied.isEmpty()) KnoxServer.this.pinFailed(ip);
                        }
                    }
                    // A later failed hello sets authed back to false on the same connection.
                    authed = ok;
                    StringBuilder h = new StringBuilder("{\"t\":\"hello\",\"ok\":").append(ok)
                            .append(",\"version\":").append(KnoxServer.quote(VERSION))
                            .append(",\"local\":").append(local);
                    // Failure carries the reason; success carries the session key that keyOk
                    // accepts as k.
                    if (!ok) h.append(",\"why\":").append(KnoxServer.quote(why));
                    else h.append(",\"key\":").append(KnoxServer.quote(sessionKey));
                    if (ok && !local) {                 // remote devices also get the pairing details
                        String id = Away.id();
                        if (id != null) h.append(",\"away\":").append(KnoxServer.quote(id));
                        h.append(",\"name\":").append(KnoxServer.quote(KnoxServer.hostName()))
                         .append(",\"addrs\":[");
                        List<String> addrs = KnoxServer.lanAddresses();
                        for (int a = 0; a < addrs.size(); a++)
                            h.append(a == 0 ? "" : ",")
                             .append(KnoxServer.quote(addrs.get(a) + ":" + boundPort));
                        h.append(']');
                    }
                    h.append('}');
                    // Queued with offerOnce, so the answer goes out before any channel values
                    // queued below.
                    offerOnce(h.toString());
                    // Until a sub message arrives subs is empty, so this sends only "core" right
                    // after hello.
                    if (ok) {
                        // a fresh screen shouldn't sit empty until the next tick.
                        for (Map.Entry<String, String> e : latest.entrySet())
                            if (wants(e.getKey())) offer(e.getKey(),
                                    "{\"t\":\"s\",\"c\":" + KnoxServer.quote(e.getKey())
                                    + ",\"d\":" + e.getValue() + "}");
                    }
                    break;
                }
                case "sub": {
                    // Subscriptions from unauthenticated clients are ignored silently.
                    if (!authed) return;
                    Set<String> ns = new HashSet<>();
                    Object c = msg.get("c");
                    if (c instanceof List) for (Object s : (List<?>) c) ns.add(String.valueOf(s));
                    Set<String> old = subs;
                    // The new list replaces the old set completely; a missing or non-list "c"
                    // unsubscribes from everything except "core".
                    subs = ns;
                    // a channel just switched on : don't make it wait for the next tick
                    for (String ch : ns) if (!old.contains(ch)) {
                        // Only newly added channels get their latest value now; channels already
                        // subscribed wait for the next publish.
                        String d = latest.get(ch);
                        if (d != null) offer(ch, "{\"t\":\"s\",\"c\":" + KnoxServer.quote(ch)
                                + ",\"d\":" + d + "}");
                    }
                    break;
                }
                case "away": {
                    if (!authed || local) return;    // remote devices only
                    Object id = msg.get("id");
                    // Requires an authed remote client; the id is passed on as text.
                    if (id != null) Away.allow(String.valueOf(id));
                    break;
                }
                case "cmd": {
                    // Commands from unauthenticated clients, or with no "cmd" field, are ignored
                    // without an ack.
                    if (!authed) return;
                    Object cmd = msg.get("cmd");
                    if (cmd == null) return;
                    Object args = msg.get("args");
                    // Only a Double id is kept; any other type, or a missing id, is answered as id
                    // 0.
                    int clientId = msg.get("id") instanceof Double ? ((Double) msg.get("id")).intValue() : 0;
                    // The owner and the client's id are recorded before the command is queued, so
                    // a reply that comes at once still finds them.
                    int id = nextCommandId.getAndIncrement();
                    commandOwners.put(id, this);
                    requestIds.put(id, clientId);
                    commands.add(new Command(id, String.valueOf(cmd),
                            args instanceof Map ? (Map<String, Object>) args : new HashMap<>()));
                    // Capped at 64: the 65th command pushes out the oldest one, whose sender gets
                    // ok false with "busy".
                    if (commands.size() > 64) {
                        Command dropped = commands.poll();
                        if (dropped != null) reply(dropped.id, false, "busy");
                    }
                    break;
                }
            }
        }
    }

    /**
     * Removes and returns the client's own id for a server command id, or 0 when none was
     * recorded.
     */
    int clientIdFor(int commandId) {
        Integer id = requestIds.remove(commandId);
        return id == null ? 0 : id;
    }
}
