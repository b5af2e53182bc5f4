/*
 * Stand-in for the game's corpse.
 */
package zombie.iso.objects;

import zombie.iso.IsoObject;

public class IsoDeadBody extends IsoObject {
}
