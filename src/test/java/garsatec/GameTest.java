/*
 * J17 and J18: the live character picture and photos, which the stand-in game's frames and render
 * pass make, on its hidden OpenGL window.
 */
package garsatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Game;
import zombie.core.Core;

class GameTest {

    @BeforeAll
    static void open() {
        // The screen is set before Game.open, so the photo test can rely on a 1640 by 320 screen;
        // 1640 is over the 1600 limit, so the photo comes out halved.
        Core.getInstance().screenWidth = 1640;
        Core.getInstance().screenHeight = 320;
        Game.open();
    }

    private static void frame() throws Exception {
        Game.frame();
        Game.render();
        // Each frame is followed by a render, then a short pause before the next poll.
        Thread.sleep(30);
    }

    @Test
    void theCharacterIsDrawnWhileAClientWantsIt() throws Exception {
        // With no client subscribed to "avatar", nothing is drawn yet, so the picture is not
        // available and the request returns 503.
        assertEquals(503, Harness.get("/api/avatar.png").code);
        try (Harness.Peer c = Harness.Peer.ws()) {
            c.send("{\"t\":\"hello\"}");
            c.send("{\"t\":\"sub\",\"c\":[\"avatar\"]}");
            // The picture is only drawn after the server records the subscription, so frames
            // before this point would not produce one.
            Harness.waitFor("subscribed", () -> KnoxServer.get().anyoneWants("avatar"));
            Harness.Response r = Harness.get("/api/avatar.png");
            // Up to 100 frames are run, polling after each, until the server has a drawn picture
            // to serve.
            for (int i = 0; i < 100 && r.code != 200; i++) {
                frame();
                r = Harness.get("/api/avatar.png");
            }
            assertEquals(200, r.code);
            assertEquals("no-store", r.header("Cache-Control"));
            BufferedImage png = ImageIO.read(new ByteArrayInputStream(r.body));
            assertEquals(280, png.getWidth());
            assertEquals(560, png.getHeight());
            // The stand-in figure: a blue body below a skin-coloured head, on nothing.
            assertEquals(0xFF3366CC, png.getRGB(140, 350));
            assertEquals(0xFFCC9966, png.getRGB(140, 70));
            // The top-left corner is fully transparent, so the figure is drawn over nothing.
            assertEquals(0, png.getRGB(5, 5) >>> 24);
        }
    }

    @Test
    void aPhotoIsTakenOnALaterFrameAndServedWithTheKey() throws Exception {
        String id = "shot" + System.nanoTime();
        // A null reply means the request was accepted; a second request while the first is pending
        // is turned away with a message.
        assertNull(Harness.call("GarsaTec_photo", id));
        assertEquals("Still taking the last one", Harness.call("GarsaTec_photo", "other"));
        File file = Memory.saveFile("photos/" + id + ".jpg");
        // The JPEG is written on a later frame, so frames are run until the file exists.
        for (int i = 0; i < 100 && !file.isFile(); i++) frame();
        Harness.waitFor("photo saved", () -> Harness.get("/api/photo?id=" + id).code == 200);
        byte[] jpeg = Files.readAllBytes(file.toPath());
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(jpeg));
        // Wider than 1600, so halved.
        assertEquals(820, img.getWidth());
        assertEquals(160, img.getHeight());
        // The stand-in's screen, upright and in its colours: the kitchen's brown near the top.
        int kitchen = img.getRGB(820 * 9 / 24, 160 * 13 / 36);
        assertTrue(Math.abs((kitchen >> 16 & 0xFF) - 153) < 12 && Math.abs((kitchen >> 8 & 0xFF) - 115) < 12
                && Math.abs((kitchen & 0xFF) - 77) < 12, Integer.toHexString(kitchen));
        int below = img.getRGB(820 * 9 / 24, 150);
        assertTrue((below >> 16 & 0xFF) < 40, Integer.toHexString(below));

        Harness.Response local = Harness.get("/api/photo?id=" + id);
        assertEquals("image/jpeg", local.header("Content-Type"));
        String ns = Harness.ns(1);
        // From another address the photo needs the key: without it the reply is 403, and with it
        // the same bytes come back.
        assertEquals(403, Harness.remoteGet(ns, "/api/photo?id=" + id).code);
        assertEquals(jpeg.length, Harness.remoteGet(ns, "/api/photo?id=" + id + "&k=" + Harness.key()).body.length);

        // Deleting removes the file, and the photo is no longer served (404).
        assertEquals(true, Harness.call("GarsaTec_photoDelete", id));
        assertFalse(file.exists());
        assertEquals(404, Harness.get("/api/photo?id=" + id).code);
    }
}
