/*
 * Stand-in for the game's curtain.
 */
package zombie.iso.objects;

import zombie.iso.IsoObject;

public class IsoCurtain extends IsoObject {
    public boolean open;

    public boolean IsOpen() { return open; }
}
