/*
 * Stand-in for the game's player: position, hands, clothes and who it can see, in plain fields.
 * The square is looked up in the world's cell at the player's position.
 */
package zombie.characters;

import java.util.ArrayList;
import java.util.List;

import zombie.inventory.InventoryItem;
import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoWorld;

public class IsoPlayer {
    /** The main player; players holds the splitscreen players, the main one among them. */
    public static IsoPlayer instance;
    public static final IsoPlayer[] players = new IsoPlayer[4];

    public float x, y, z;
    public boolean dead, invisible;
    public int playerNum;
    public String username = "";
    public final SurvivorDesc descriptor = new SurvivorDesc();
    public InventoryItem primary, secondary;
    public final List<InventoryItem> worn = new ArrayList<>();

    public static IsoPlayer getInstance() { return instance; }

    public float getX() { return x; }
    public float getY() { return y; }
    public float getZ() { return z; }
    public boolean isDead() { return dead; }
    public int getPlayerNum() { return playerNum; }
    public String getUsername() { return username; }
    public SurvivorDesc getDescriptor() { return descriptor; }
    public InventoryItem getPrimaryHandItem() { return primary; }
    public InventoryItem getSecondaryHandItem() { return secondary; }
    public List<InventoryItem> getWornItems() { return worn; }

    public IsoGridSquare getCurrentSquare() {
        IsoCell cell = IsoWorld.instance.getCell();
        return cell == null ? null
                : cell.getGridSquare((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public IsoGridSquare getSquare() { return getCurrentSquare(); }

    public boolean checkCanSeeClient(IsoPlayer other) { return !other.invisible; }

    /** In sight: within thirty tiles on the same level. */
    public boolean CanSee(IsoPlayer other) {
        return (int) other.z == (int) z && Math.hypot(other.x - x, other.y - y) <= 30;
    }
}
