/*
 * Stand-in for an item lying on the ground.
 */
package zombie.iso.objects;

import zombie.iso.IsoObject;

public class IsoWorldInventoryObject extends IsoObject {
}
