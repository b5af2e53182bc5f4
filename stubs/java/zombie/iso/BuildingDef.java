/*
 * Stand-in for the game's building definition: its rectangle and rooms.
 */
package zombie.iso;

import java.util.ArrayList;
import java.util.List;

public class BuildingDef {
    public int x, y, w, h;
    public final List<RoomDef> rooms = new ArrayList<>();

    public BuildingDef(int x, int y, int w, int h) { this.x = x; this.y = y; this.w = w; this.h = h; }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getW() { return w; }
    public int getH() { return h; }
    public List<RoomDef> getRooms() { return rooms; }
}
