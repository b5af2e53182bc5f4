/*
 * Stand-in for the game's room definition: its id, level and rectangles.
 */
package zombie.iso;

import java.util.ArrayList;
import java.util.List;

public class RoomDef {
    public final long id;
    public final int z;
    public final List<RoomRect> rects = new ArrayList<>();

    public RoomDef(long id, int z) { this.id = id; this.z = z; }

    public long getID() { return id; }
    public int getZ() { return z; }
    public List<RoomRect> getRects() { return rects; }

    /** A rectangle of the room; x2 and y2 are one past its last tile. */
    public static class RoomRect {
        public final int x, y, w, h;

        public RoomRect(int x, int y, int w, int h) { this.x = x; this.y = y; this.w = w; this.h = h; }

        public int getX() { return x; }
        public int getY() { return y; }
        public int getX2() { return x + w; }
        public int getY2() { return y + h; }
    }
}
