/*
 * Keeps a live PNG of the player's character for clients that ask for it. frame() runs each game
 * frame and throttles itself to one render every 140 ms. It redresses a shared AnimatedModel when
 * held or worn items change, then queues a Drawer with the game's SpriteRenderer. On the render
 * pass, the Drawer draws the model into a lazily created framebuffer, reads the RGBA pixels back
 * and passes them to encodeLater. A single background thread then turns the newest frame into the
 * PNG kept in png. Any failure sets broken, which stops all further work for the session.
 */
package garsatec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.lwjgl.opengl.GL11;

import zombie.characters.IsoPlayer;
import zombie.core.SpriteRenderer;
import zombie.core.Styles.UIFBOStyle;
import zombie.core.skinnedmodel.advancedanimation.AnimatedModel;
import zombie.core.textures.Texture;
import zombie.core.textures.TextureDraw;
import zombie.core.textures.TextureFBO;
import zombie.inventory.InventoryItem;
import zombie.iso.Vector2;

/**
 * The character, live.
 *
 * <p>A real {@link AnimatedModel} on the player's character, with its clothes and weapons,
 * drawn into a framebuffer and read back as a PNG.</p>
 *
 * <p>The model is the game's own renderer, so the render is prepared from the server's frame
 * hook and the drawing happens inside the game's render pass.</p>
 */
final class Avatar {

    /**
     * Picture size in pixels, shared by the framebuffer, the read-back buffer and encode; 280 by
     * 560 gives 627,200 RGBA bytes per frame.
     */
    static final int W = 280;
    static final int H = 560;
    /**
     * Minimum gap between renders, so at most about seven pictures a second.
     */
    private static final long FRAME_MS = 140;

    private static AnimatedModel model;

    /** One draw handler per renderer state, so a queued draw keeps its own values. */
    private static final Drawer[] drawers = {new Drawer(), new Drawer(), new Drawer()};
    private static TextureFBO fbo;
    private static ByteBuffer pixels;

    /**
     * Written only by the encoder thread and readable from any thread; volatile so readers see the
     * newest finished PNG.
     */
    private static volatile byte[] png;
    private static volatile long pngAt;

    private static volatile boolean broken;
    /**
     * Timing and dressing state, used only from frame().
     */
    private static long nextAt;
    private static long nextExtAt;
    /**
     * Starts at -2, which differs from the -1 that marks an empty hand.
     */
    private static long lastPrimary = -2, lastSecondary = -2;
    private static int lastWorn = -1;
    private static boolean refresh = true;
    /**
     * Degrees in [0, 360); the default 90 gives the direction vector (0, 1) in frame().
     */
    private static volatile float angle = 90f;

    private Avatar() {
    }

    /** The current picture, or {@code null} until the character has been drawn. */
    static byte[] png() {
        return png;
    }

    static boolean available() {
        return !broken;
    }

    /** Sets the direction the figure faces, in degrees. */
    static void setAngle(float degrees) {
        // Normalizes even negative input: -90 gives (-90 + 360) % 360 = 270, and 450 gives 90.
        angle = ((degrees % 360) + 360) % 360;
    }

    /** Force a redress on the next frame. */
    static void refresh() {
        // Read and cleared by frame() on its next run past the throttle.
        refresh = true;
    }

    /** Turns the live picture off for this session, logging only the first failure. */
    private static void fail(String turn, Throwable t) {
        // Only the first failure logs; later ones, from any thread, return here.
        if (broken) {
            return;
        }
        broken = true;
        Log.error(turn + ": the live character picture is off for this session", t);
    }

    /** Called each frame; prepares and queues a render when someone wants the picture. */
    static void frame() {
        // Nothing is prepared unless some client currently wants the avatar.
        if (broken || !KnoxServer.get().anyoneWants("avatar")) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now < nextAt) {
            return;
        }
        // Set before the player check, so with no player the next attempt still waits a full
        // interval.
        nextAt = now + FRAME_MS;

        IsoPlayer player = IsoPlayer.getInstance();
        if (player == null) {
            return;
        }
        try {
            // Built once and kept; later frames only redress it.
            if (model == null) {
                model = new AnimatedModel();
                model.setState("idle");
                model.setIsometric(false);
                model.setAnimate(true);
            }

            // Re-dress the model only when the character visibly changed.
            InventoryItem right = player.getPrimaryHandItem();
            InventoryItem left = player.getSecondaryHandItem();
            // -1 stands for an empty hand, so drawing or putting away an item also counts as a
            // change.
            long r = right == null ? -1 : right.getID();
            long l = left == null ? -1 : left.getID();
            // Only the number of worn items is compared; refresh() forces a redress for any other
            // change.
            int worn = player.getWornItems().size();
            if (refresh || r != lastPrimary || l != lastSecondary || worn != lastWorn) {
                refresh = false;
                lastPrimary = r;
                lastSecondary = l;
                lastWorn = worn;
                model.setCharacter(player);
                model.setState("idle");
            }

            // The angle becomes a unit direction vector: 90 degrees gives (0, 1), and 180 gives
            // (-1, 0).
            double radians = Math.toRadians(angle);
            model.setAngle(new Vector2((float) Math.cos(radians), (float) Math.sin(radians)));

            // Now and then play an idle variation, so the picture is not frozen.
            if (nextExtAt == 0) {
                // The first variation waits six seconds from the first prepared frame; later ones
                // come every five to ten seconds.
                nextExtAt = now + 6000;
            }
            if (now > nextExtAt) {
                nextExtAt = now + 5000 + (long) (Math.random() * 5000);
                model.getActionContext().reportEvent("EventDoExt");
                // A variation number from 1 to 6.
                model.setVariable("Ext", 1 + (int) (Math.random() * 6));
            }

            model.update();
            // Each renderer state has its own drawer, so preparing the next frame does not
            // overwrite values that a queued draw still needs.
            Drawer drawer = drawers[SpriteRenderer.instance.getMainStateIndex()];
            drawer.init();
            // The drawer's render() runs later, on the render pass.
            SpriteRenderer.instance.drawGeneric(drawer);
        } catch (Throwable t) {
            // Any failure while preparing turns the picture off for the session.
            fail("avatar (prepare)", t);
        }
    }

    /**
     * Runs on the render pass, where the game's own generic draws run.
     */
    private static final class Drawer extends TextureDraw.GenericDrawer {
        private float animAngle;
        private boolean rendered;

        /**
         * Runs on the game thread when the draw is queued: it captures the model's rendered angle
         * for render() and has the model prepare its render data.
         */
        void init() {
            animAngle = model.getAnimationPlayer().getRenderedAngle();
            rendered = false;
            model.setOffset(0f, -0.5f, 0f);
            model.renderMain();
        }

        @Override
        public void render() {
            if (broken) {
                return;
            }
            // Saved first, so the screen's viewport can be put back after drawing into the
            // framebuffer, whether or not the draw succeeds.
            int[] viewport = new int[4];
            // Whether the framebuffer is currently bound, so a failure can close exactly what
            // it opened.
            int stage = 0;
            try {
                GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
                if (fbo == null) {
                    // Created once and kept for the rest of the process.
                    fbo = new TextureFBO(new Texture(W, H, 16), true);
                    // Sized to hold exactly one frame, W*H*4 bytes, and allocated once on the
                    // render thread together with the framebuffer.
                    pixels = ByteBuffer.allocateDirect(W * H * 4).order(ByteOrder.nativeOrder());
                }

                // From here until endDrawing, the draw and the read-back target the framebuffer
                // instead of the screen.
                fbo.startDrawing(true, true);
                stage = 1;
                GL11.glEnable(GL11.GL_DEPTH_TEST);
                GL11.glDepthMask(true);
                GL11.glClearDepth(1);

                model.DoRender(0, 0, W, H, 24f, animAngle);

                // clear() sets position to 0 and limit to capacity, so the read and the copy below
                // both cover the whole buffer from the start.
                pixels.clear();
                GL11.glReadPixels(0, 0, W, H, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);

                fbo.endDrawing();
                stage = 0;
                GL11.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
                // Restore the UI pass's render state.
                UIFBOStyle.instance.setupState();
                // Passed to postRender, so the model knows whether this draw completed.
                rendered = true;

                // Copy the pixels and encode them off the render thread.
                byte[] raw = new byte[W * H * 4];
                pixels.get(raw);
                encodeLater(raw);
            } catch (Throwable t) {
                // Leave the screen with this frame's viewport, as it found it.
                if (stage != 0) {
                    // Ends framebuffer drawing only if it was started; errors in this cleanup are
                    // ignored so that the original failure is the one reported.
                    try { fbo.endDrawing(); } catch (Throwable ignored) {}
                }
                try { GL11.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]); } catch (Throwable ignored) {}
                fail("avatar (draw)", t);
            }
        }

        @Override
        public void postRender() {
            try {
                // Runs after this drawer's render(), telling the model whether that draw finished.
                model.postRender(rendered);
            } catch (Throwable t) {
                fail("avatar (finish)", t);
            }
        }
    }

    /** The one frame waiting to be turned into a PNG and the thread that does it. */
    private static final Object encodeLock = new Object();
    /**
     * Holds at most one frame; guarded by encodeLock.
     */
    private static byte[] pendingRaw;
    /**
     * Started on the first frame and left running; as a daemon it does not keep the process alive.
     */
    private static Thread encoder;

    /**
     * Hands the newest frame to a background thread.
     *
     * <p>A frame that has not been encoded yet is replaced by the newer one, so at most one
     * picture waits and the game never waits on the encoder.</p>
     */
    private static void encodeLater(byte[] raw) {
        synchronized (encodeLock) {
            pendingRaw = raw; // replaces, never queues
            if (encoder == null) {
                encoder = new Thread(Avatar::encodeLoop, "garsatec-avatar");
                encoder.setDaemon(true);
                encoder.start();
            }
            // Wakes the encoder if it is waiting for a frame.
            encodeLock.notifyAll();
        }
    }

    private static void encodeLoop() {
        while (true) {
            byte[] raw;
            synchronized (encodeLock) {
                // Waits until a frame arrives; an interrupt ends the thread.
                while (pendingRaw == null) {
                    try {
                        encodeLock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                raw = pendingRaw;
                // Taking and clearing the frame under the lock, then encoding outside it, keeps
                // the render thread's swap in encodeLater short.
                pendingRaw = null;
            }
            try {
                // An encode error is logged and the previous picture stays in place.
                png = encode(raw, W, H);
                pngAt = System.currentTimeMillis();
            } catch (Throwable t) {
                Log.error("avatar picture", t);
            }
        }
    }

    /**
     * Writes RGBA pixels as a PNG.
     *
     * <p>The framebuffer hands the picture over upside down, so every row is flipped on the way,
     * with no scanline filter, and deflated at level 2.</p>
     */
    static byte[] encode(byte[] rgba, int w, int h) {
        // Each row gets one leading filter byte: for 280 pixels that is 1 + 1120 = 1121 bytes per
        // row, 627,760 in total.
        byte[] filtered = new byte[(w * 4 + 1) * h];
        int out = 0;
        // Rows are copied from last to first, which flips the picture vertically.
        for (int y = h - 1; y >= 0; y--) {
            // Filter type 0 stores the row unchanged.
            filtered[out++] = 0;
            System.arraycopy(rgba, y * w * 4, filtered, out, w * 4);
            out += w * 4;
        }

        Deflater deflater = new Deflater(2);
        deflater.setInput(filtered);
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream(filtered.length / 6);
        byte[] buffer = new byte[16 * 1024];
        // Drains the compressor in 16 KB steps until all input is deflated.
        while (!deflater.finished()) {
            compressed.write(buffer, 0, deflater.deflate(buffer));
        }
        // Frees the compressor's native memory.
        deflater.end();

        ByteArrayOutputStream png = new ByteArrayOutputStream(compressed.size() + 64);
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 0x0d, 0x0a, 0x1a, 0x0a}, 0, 8);
        ByteBuffer ihdr = ByteBuffer.allocate(13);
        // Thirteen bytes: width, height, bit depth 8, colour type 6 (RGBA), then default
        // compression, default filtering and no interlace.
        ihdr.putInt(w).putInt(h).put((byte) 8).put((byte) 6).put((byte) 0).put((byte) 0).put((byte) 0);
        chunk(png, "IHDR", ihdr.array());
        chunk(png, "IDAT", compressed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        // Each chunk is a big-endian length, the four-letter type, the data, and a CRC over the
        // type and data but not the length.
        png.write(ByteBuffer.allocate(4).putInt(data.length).array(), 0, 4);
        png.write(name, 0, 4);
        png.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        // The cast keeps the CRC's low 32 bits, which is the whole value.
        png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array(), 0, 4);
    }
}
