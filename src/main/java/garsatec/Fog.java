/*
 * Builds the map's fog mask from the walking trail of the selected character: the parts of the
 * world that character has been near are open, the rest stays fogged. maskGz reads the world's size
 * from MapData and the trail from Memory on every call and returns the mask gzipped, or null while
 * there is nothing to show.
 */
package garsatec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * The fog of war over the world map.
 *
 * Format (little-endian), gzipped:
 *   int width, int height (in blocks), int blockSize (tiles per block side)
 *   then width * height bytes, row by row from the north-west corner:
 *   1 where a trail point lies within SIGHT tiles of the block's centre, 0 elsewhere.
 */
final class Fog {
    private Fog() {}

    /** Tiles on each side of one block of the mask. */
    static final int BLOCK = 16;
    /** How far, in tiles, the character sees from each trail point. */
    static final int SIGHT = 40;

    /** The gzipped mask, or null while no character is selected or its trail is empty. */
    static byte[] maskGz() throws IOException {
        String id = Memory.current();
        int[] trail = id == null ? null : Memory.trailOf(id);
        if (trail == null || trail.length < 2) return null;

        int w = (MapData.get().maxX() + BLOCK - 1) / BLOCK;
        int h = (MapData.get().maxY() + BLOCK - 1) / BLOCK;
        byte[] mask = new byte[w * h];
        for (int i = 0; i + 1 < trail.length; i += 2) {
            int x = trail[i], y = trail[i + 1];
            // Only the blocks whose span reaches within SIGHT of the point are tested.
            for (int by = Math.max(0, (y - SIGHT) / BLOCK); by <= Math.min(h - 1, (y + SIGHT) / BLOCK); by++) {
                for (int bx = Math.max(0, (x - SIGHT) / BLOCK); bx <= Math.min(w - 1, (x + SIGHT) / BLOCK); bx++) {
                    double cx = bx * BLOCK + BLOCK / 2.0, cy = by * BLOCK + BLOCK / 2.0;
                    if (Math.hypot(cx - x, cy - y) <= SIGHT) mask[by * w + bx] = 1;
                }
            }
        }

        ByteArrayOutputStream buf = new ByteArrayOutputStream(mask.length / 50 + 64);
        try (GZIPOutputStream gz = new GZIPOutputStream(buf)) {
            for (int v : new int[]{w, h, BLOCK}) {
                gz.write(v & 0xFF); gz.write((v >>> 8) & 0xFF);
                gz.write((v >>> 16) & 0xFF); gz.write((v >>> 24) & 0xFF);
            }
            gz.write(mask);
        }
        return buf.toByteArray();
    }
}
