/*
 * Stand-in for the game's map square: its objects, properties, room and what the player has seen,
 * in plain fields.
 */
package zombie.iso;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import zombie.core.properties.PropertyContainer;
import zombie.iso.areas.IsoBuilding;
import zombie.iso.areas.IsoRoom;
import zombie.iso.objects.IsoTree;

public class IsoGridSquare {
    public final int x, y, z;
    public final List<IsoObject> objects = new CopyOnWriteArrayList<>();
    public final PropertyContainer properties = new PropertyContainer();
    public IsoRoom room;
    public IsoObject floor;
    public boolean seen = true, canSee = true, stairs;

    public IsoGridSquare(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public List<IsoObject> getObjects() { return objects; }
    public PropertyContainer getProperties() { return properties; }
    public IsoRoom getRoom() { return room; }
    public IsoBuilding getBuilding() { return room == null ? null : room.getBuilding(); }
    public IsoObject getFloor() { return floor; }
    /**
     * Both checks ignore playerNum and share one flag for all players in this stub, while the game
     * keeps what each player can see separately.
     */
    public boolean isSeen(int playerNum) { return seen; }
    public boolean isCanSee(int playerNum) { return canSee; }
    public boolean HasStairs() { return stairs; }

    public IsoTree getTree() {
        for (IsoObject o : objects) if (o instanceof IsoTree) return (IsoTree) o;
        return null;
    }

    /** Puts the object on this square. */
    public <T extends IsoObject> T add(T o) {
        o.square = this;
        objects.add(o);
        return o;
    }
}
