/*
 * Stand-in for the game's world object: its square, sprite, properties and containers.
 */
package zombie.iso;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import zombie.core.properties.PropertyContainer;
import zombie.inventory.ItemContainer;
import zombie.iso.sprite.IsoSprite;

public class IsoObject {
    public IsoGridSquare square;
    public IsoSprite sprite;
    public final PropertyContainer properties = new PropertyContainer();
    public final List<ItemContainer> containers = new CopyOnWriteArrayList<>();

    public IsoObject() {}
    public IsoObject(String sprite) { this.sprite = new IsoSprite(sprite); }

    public IsoGridSquare getSquare() { return square; }
    public IsoSprite getSprite() { return sprite; }
    public PropertyContainer getProperties() { return properties; }
    public int getContainerCount() { return containers.size(); }
    public ItemContainer getContainerByIndex(int i) { return containers.get(i); }

    /** A container of this type held by this object. */
    public ItemContainer addContainer(String type) {
        ItemContainer c = new ItemContainer(type);
        c.parent = this;
        containers.add(c);
        return c;
    }
}
