/*
 * Captures the game screen on request and keeps the resulting JPEGs on disk, with a small
 * in-memory cache. A web-thread call to take books an id in pending. The render loop calls frame
 * every frame, and once enough frames and time have passed it queues a Drawer through
 * SpriteRenderer. On the render thread that drawer reads back the default framebuffer and starts a
 * daemon thread running save, which flips, downscales, encodes, writes and caches the image. get
 * and delete serve and remove photos by id, and any capture failure sets broken, which every stage
 * checks.
 */
package garsatec;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

import zombie.core.Core;
import zombie.core.SpriteRenderer;
import zombie.core.textures.TextureDraw;

/**
 * Render-thread half of the photo service. A photo request rides the render
 * queue. On failure the feature disables itself for the rest of the session
 * and the page is told why.
 */
final class Photo {
    private Photo() {
    }

    /** Wider screens are halved before encoding. */
    private static final int MAX_W = 1600;
    private static final int QUALITY = 88;
    /** Queued frames to wait after the request lands. */
    private static final int WAIT_FRAMES = 4;
    /** Minimum wall-clock wait after the request lands. */
    private static final int WAIT_MS = 300;

    /**
     * Id of the booked request, set by take and cleared by frame. While it is non-null a capture
     * is still waiting, and take refuses a second request.
     */
    private static volatile String pending;
    /**
     * Set once by fail and never cleared, so take, frame and render all stop for the rest of the
     * session.
     */
    private static volatile boolean broken;
    private static int frames;
    private static long bookedAt;
    private static final class Drawer extends TextureDraw.GenericDrawer {
        volatile String id;

        @Override
        public void render() {
            String id = this.id;
            if (id == null || broken) {
                return;
            }
            // Clearing the id makes the command single-shot, so a later render of the same drawer
            // without a new id does nothing.
            this.id = null;
            boolean rebound = false;
            int prevFbo = 0;
            try {
                int w = Core.getInstance().getScreenWidth();
                int h = Core.getInstance().getScreenHeight();
                if (w <= 0 || h <= 0) {
                    return;
                }
                prevFbo = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
                // Read from the default framebuffer, then restore the previous
                // read binding.
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, 0);
                // Tracks whether the read binding is currently swapped, so the catch block
                // restores it only when an exception struck between the two binds.
                rebound = true;
                ByteBuffer direct = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
                // RGBA rows are always a multiple of four bytes, so an alignment of 4 adds no row
                // padding and the buffer holds exactly w*h*4 bytes.
                GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 4);
                GL11.glReadPixels(0, 0, w, h, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, direct);
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, prevFbo);
                rebound = false;
                byte[] pixels = new byte[w * h * 4];
                direct.get(pixels);
                // Encoding and the disk write run off the render thread. As a daemon, this thread
                // does not keep the process alive on exit.
                Thread t = new Thread(() -> save(id, pixels, w, h), "garsatec-photo");
                t.setDaemon(true);
                t.start();
            } catch (Throwable e) {
                if (rebound) {
                    try {
                        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, prevFbo);
                    } catch (Throwable ignored) {
                    }
                }
                fail("photo (read)", e);
            }
        }
    }

    /** One drawer per render state. */
    private static final Drawer[] drawers = {new Drawer(), new Drawer(), new Drawer()};

    /** Accept a request from the web thread; null, or a reason. */
    static String take(String id) {
        if (broken) {
            return "Photos don't work with this game's graphics";
        }
        if (!validId(id)) {
            return "Bad photo id";
        }
        if (pending != null) {
            return "Still taking the last one";
        }
        frames = 0;
        bookedAt = System.currentTimeMillis();
        pending = id;
        return null;
    }

    /** Called once per render frame. True when this frame is used up by a capture. */
    static boolean frame() {
        String id = pending;
        if (id == null) {
            return false;
        }
        if (broken) {
            // Drop the request once photos are off.
            pending = null;
            return true;
        }
        frames++;
        // Both waits must pass. At 60 frames a second, for example, four frames take about 67 ms,
        // so the 300 ms floor decides; at a very low frame rate the frame count decides instead.
        // Until both pass, the frame is not used up.
        if (frames < WAIT_FRAMES || System.currentTimeMillis() - bookedAt < WAIT_MS) {
            return false;
        }
        pending = null;
        try {
            // Each main state index has its own drawer, so an id queued into one render state does
            // not overwrite the id in a drawer another state still holds.
            Drawer d = drawers[SpriteRenderer.instance.getMainStateIndex()];
            d.id = id;
            SpriteRenderer.instance.drawGeneric(d);
        } catch (Throwable e) {
            fail("photo (queue)", e);
        }
        return true;
    }

    private static void fail(String what, Throwable e) {
        if (!broken) {
            broken = true;
            Log.error(what + ": photos are off for this session", e);
        }
    }

    // --- background: downscale and write the bytes --------------------------

    private static void save(String id, byte[] rgba, int w, int h) {
        try {
            // Halving is the only scaling. A 1920x1080 screen becomes 960x540, while 3840x2160
            // becomes 1920x1080, which is still above MAX_W. With an odd width or height, the
            // integer division drops the last column or row.
            int div = w > MAX_W ? 2 : 1;
            int outW = w / div;
            int outH = h / div;
            // The read-back is bottom-up, so rows flip while converting RGBA->RGB.
            byte[] rgb = new byte[outW * outH * 3];
            for (int y = 0; y < outH; y++) {
                for (int x = 0; x < outW; x++) {
                    int r = 0, g = 0, b = 0;
                    for (int dy = 0; dy < div; dy++) {
                        // Source rows count from the bottom. With h=1080 and div=2, output row 0
                        // averages source rows 1079 and 1078, which turns the bottom-up read-back
                        // upright.
                        int src = ((h - 1 - (y * div + dy)) * w + x * div) * 4;
                        for (int dx = 0; dx < div; dx++) {
                            r += rgba[src] & 0xff;
                            g += rgba[src + 1] & 0xff;
                            b += rgba[src + 2] & 0xff;
                            src += 4;
                        }
                    }
                    int n = div * div;
                    int o = (y * outW + x) * 3;
                    rgb[o] = (byte) (r / n);
                    rgb[o + 1] = (byte) (g / n);
                    rgb[o + 2] = (byte) (b / n);
                }
            }
            byte[] jpeg = Jpeg.encode(rgb, outW, outH, QUALITY);
            File f = fileOf(id);
            if (f == null) {
                return;
            }
            File dir = f.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(jpeg);
            }
            synchronized (cache) {
                cache.put(id, jpeg);
            }
            Log.info("photo " + id + ": " + outW + "x" + outH + ", " + (jpeg.length / 1024) + " KB");
        } catch (Throwable e) {
            Log.error("photo " + id, e);
        }
    }

    // --- files + the page's "existing photos" cache -------------------------

    /** Ids become file names; this is the whole of the path-traversal defence. */
    static boolean validId(String id) {
        // Allows 1 to 80 letters, digits, underscores and hyphens, so dots and path separators can
        // never appear in an id.
        return id != null && id.matches("[A-Za-z0-9_-]{1,80}");
    }

    /** The file for a photo id; null for an invalid id. */
    static File fileOf(String id) {
        if (!validId(id)) {
            return null;
        }
        return Memory.saveFile("photos" + File.separator + id + ".jpg");
    }

    /**
     * Access-ordered map (third argument true) capped at six entries: the seventh put evicts the
     * least recently read or written photo. The map is not thread-safe, so every use locks on it.
     */
    private static final Map<String, byte[]> cache = new LinkedHashMap<String, byte[]>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, byte[]> e) {
            return size() > 6;
        }
    };

    static byte[] get(String id) {
        // dev is read once into a local, so a concurrent change cannot slip in between the null
        // test and the call. With dev set, the cache and files are never touched.
        Function<String, byte[]> fake = dev;
        if (!validId(id)) {
            return null;
        }
        if (fake != null) {
            return fake.apply(id);
        }
        synchronized (cache) {
            byte[] hit = cache.get(id);
            if (hit != null) {
                return hit;
            }
        }
        try {
            File f = fileOf(id);
            if (f == null || !f.isFile()) {
                return null;
            }
            byte[] bytes = Files.readAllBytes(f.toPath());
            synchronized (cache) {
                cache.put(id, bytes);
            }
            return bytes;
        } catch (Throwable e) {
            return null;
        }
    }

    static boolean delete(String id) {
        if (!validId(id)) {
            return false;
        }
        // The cache entry goes first, so get does not keep serving the photo from memory once the
        // file is gone. The result is false when the file was absent or could not be removed.
        synchronized (cache) {
            cache.remove(id);
        }
        File f = fileOf(id);
        return f != null && f.delete();
    }

    /** When set, serves photo bytes in place of the cache and files. */
    static volatile Function<String, byte[]> dev;
}
