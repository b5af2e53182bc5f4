/*
 * Stand-in for the game's item container: its type, what holds it, and its items.
 */
package zombie.inventory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import zombie.iso.IsoObject;
import zombie.vehicles.VehiclePart;

public class ItemContainer {
    public String type;
    public IsoObject parent;
    public VehiclePart vehiclePart;
    public InventoryItem containingItem;
    public final List<InventoryItem> items = new CopyOnWriteArrayList<>();

    public ItemContainer(String type) { this.type = type; }

    public String getType() { return type; }
    public IsoObject getParent() { return parent; }
    public VehiclePart getVehiclePart() { return vehiclePart; }
    public InventoryItem getContainingItem() { return containingItem; }
    public List<InventoryItem> getItems() { return items; }
}
