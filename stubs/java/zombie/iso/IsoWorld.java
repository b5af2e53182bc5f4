/*
 * Stand-in for the game's world: the loaded cell.
 */
package zombie.iso;

public final class IsoWorld {
    public static final IsoWorld instance = new IsoWorld();
    public IsoCell cell;

    public IsoCell getCell() { return cell; }
}
