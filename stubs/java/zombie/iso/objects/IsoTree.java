/*
 * Stand-in for the game's tree.
 */
package zombie.iso.objects;

import zombie.iso.IsoObject;

public class IsoTree extends IsoObject {
}
