/*
 * Stand-in for the game's player-built object: a door, a door frame or a fence.
 */
package zombie.iso.objects;

import zombie.iso.IsoObject;

public class IsoThumpable extends IsoObject {
    public boolean north, door, doorFrame, hoppable, open, barricaded;

    public boolean getNorth() { return north; }
    public boolean isDoor() { return door; }
    public boolean isDoorFrame() { return doorFrame; }
    public boolean isHoppable() { return hoppable; }
    public boolean IsOpen() { return open; }
    public boolean isBarricaded() { return barricaded; }
}
