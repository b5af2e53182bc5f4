/*
 * Stand-in for the game's texture pack tool: writes packs in the two forms the game ships (the
 * PZPK form with each sheet's PNG length, and the older form with a marker after each PNG), and
 * the small sample pictures in stubs/media. main writes the binary sample media into a folder.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public final class Packs {
    private Packs() {}

    /** One sheet: its picture and, per sprite, x, y, width, height, offset x, y, full width, height. */
    public static final class Sheet {
        public final String name;
        public final BufferedImage image;
        public final Map<String, int[]> sprites = new LinkedHashMap<>();

        public Sheet(String name, BufferedImage image) { this.name = name; this.image = image; }

        public Sheet sprite(String name, int x, int y, int w, int h) {
            sprites.put(name, new int[]{x, y, w, h, 0, 0, w, h});
            return this;
        }
    }

    public static void write(File file, boolean pzpk, List<Sheet> sheets) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (pzpk) { out.write("PZPK".getBytes(StandardCharsets.US_ASCII)); out.write(le(1)); }
        out.write(le(sheets.size()));
        for (Sheet s : sheets) {
            str(out, s.name);
            out.write(le(s.sprites.size()));
            out.write(le(1));
            for (Map.Entry<String, int[]> e : s.sprites.entrySet()) {
                str(out, e.getKey());
                for (int v : e.getValue()) out.write(le(v));
            }
            byte[] png = png(s.image);
            if (pzpk) out.write(le(png.length));
            out.write(png);
            if (!pzpk) out.write(le(0xDEADBEEF));
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream f = new FileOutputStream(file)) { out.writeTo(f); }
    }

    private static byte[] le(int v) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array();
    }

    private static void str(ByteArrayOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.write(le(b.length));
        out.write(b);
    }

    public static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A picture of w by h, filled with one colour per cell of 32 pixels, in the order given. */
    public static BufferedImage tiles(int w, int h, Color... colours) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        for (int i = 0; i < colours.length; i++) {
            g.setColor(colours[i]);
            g.fillRect((i * 32) % w, (i * 32) / w * 32, 32, 32);
        }
        g.dispose();
        return img;
    }

    /** Writes the binary sample media: the texture packs and the loose pictures. */
    public static void main(String[] args) throws IOException {
        File media = new File(args.length > 0 ? args[0] : "stubs/media");
        write(new File(media, "texturepacks/UI2.pack"), true, List.of(
                new Sheet("UI2_0", tiles(64, 32, Color.RED, Color.GREEN))
                        .sprite("Item_Axe", 0, 0, 32, 32).sprite("Item_Hammer", 32, 0, 32, 32)));
        write(new File(media, "texturepacks/UI.pack"), false, List.of(
                new Sheet("UI_0", tiles(32, 32, Color.BLUE)).sprite("Item_Axe", 0, 0, 32, 32)
                        .sprite("Item_Pot", 0, 0, 16, 16)));
        write(new File(media, "texturepacks/Tiles2x.floor.pack"), true, List.of(
                new Sheet("Tiles2x_floor_0", tiles(96, 32, new Color(150, 110, 60), new Color(200, 200, 190),
                        new Color(160, 30, 40)))
                        .sprite("floors_interior_tilesandwood_01_0", 0, 0, 32, 32)
                        .sprite("floors_interior_tilesandwood_01_10", 32, 0, 32, 32)
                        .sprite("floors_rugs_01_0", 64, 0, 32, 32)));
        for (String p : new String[]{"textures/Item_Axe.png", "textures/inventory/Item_Pot.png",
                "ui/LootableMaps/map_house.png", "ui/LootableMaps/map_tree.png", "textures/worldMap/Grass.png"}) {
            File f = new File(media, p);
            f.getParentFile().mkdirs();
            ImageIO.write(tiles(32, 32, Color.ORANGE), "png", f);
        }
    }
}
