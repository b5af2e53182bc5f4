/*
 * Stand-in for the game's window: its side, state, barricade and curtains.
 */
package zombie.iso.objects;

import zombie.iso.IsoObject;

public class IsoWindow extends IsoObject {
    public boolean north, open, smashed, destroyed, glassRemoved, barricaded;
    public IsoCurtain curtains;

    public boolean getNorth() { return north; }
    public boolean IsOpen() { return open; }
    public boolean isSmashed() { return smashed; }
    public boolean isDestroyed() { return destroyed; }
    public boolean isGlassRemoved() { return glassRemoved; }
    public boolean isBarricaded() { return barricaded; }
    public IsoCurtain HasCurtains() { return curtains; }
}
