/*
 * Serves the game's floor and rug sprites, one at a time, from its tile texture packs. The packs
 * are walked by an Art made for them, so the pack reading is Art's own; png cuts one sprite's
 * rectangle out of its sheet and writes it as a PNG.
 */
package garsatec;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/** Floor sprites by name, for the floor plan. */
final class FloorArt {
    private FloorArt() {}

    /** The floor pack first, so its sprites shadow any of the same name in the main tile pack. */
    private static final Art TILES = new Art("Tiles2x.floor.pack", "Tiles2x.pack");

    /** Whether the tile packs hold a sprite of this name. */
    static boolean has(String name) {
        return name != null && TILES.entry(name) != null;
    }

    /** The sprite as a PNG of its own size, or null for an unknown, null or malformed name. */
    static byte[] png(String name) {
        // Sprite names are letters, digits, '_' and '-', like floors_interior_tilesandwood_01_0.
        if (name == null || !name.matches("[A-Za-z0-9_\\-]{1,96}")) return null;
        int[] n = TILES.entry(name);
        if (n == null) return null;
        try {
            byte[] page = TILES.page(n[0]);
            if (page == null) return null;
            BufferedImage sheet = ImageIO.read(new ByteArrayInputStream(page));
            // n[1] to n[4] are the sprite's x, y, width and height on its sheet.
            BufferedImage sprite = sheet.getSubimage(n[1], n[2], n[3], n[4]);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(sprite, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }
}
