/*
 * Stand-in for the game's door: its side, and whether it is open or barricaded.
 */
package zombie.iso.objects;

import zombie.iso.IsoObject;

public class IsoDoor extends IsoObject {
    public boolean north, open, barricaded;

    public boolean getNorth() { return north; }
    public boolean IsOpen() { return open; }
    public boolean isBarricaded() { return barricaded; }
}
