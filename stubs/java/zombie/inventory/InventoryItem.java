/*
 * Stand-in for the game's item: its id, type, names, count, icon and where it lies.
 */
package zombie.inventory;

import zombie.core.textures.Texture;
import zombie.iso.objects.IsoWorldInventoryObject;

public class InventoryItem {
    private static int nextId = 1;

    public final int id = nextId++;
    public String fullType, displayName, displayCategory;
    public int count = 1;
    public Texture tex;
    public IsoWorldInventoryObject worldItem;

    public InventoryItem(String fullType, String displayName, String displayCategory) {
        this.fullType = fullType; this.displayName = displayName; this.displayCategory = displayCategory;
    }

    public int getID() { return id; }
    public String getFullType() { return fullType; }
    public String getDisplayName() { return displayName; }
    public String getDisplayCategory() { return displayCategory; }
    public int getCount() { return count; }
    public Texture getTex() { return tex; }
    public IsoWorldInventoryObject getWorldItem() { return worldItem; }
}
