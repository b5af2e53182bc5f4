/*
 * Stand-in for the game's map item: the one that holds the player's map symbols.
 */
package zombie.inventory.types;

import zombie.worldMap.symbols.WorldMapSymbols;

public class MapItem {
    /** Null until the game has made the world map's item. */
    public static MapItem singleton;
    public final WorldMapSymbols symbols = new WorldMapSymbols();

    public static MapItem getSingleton() { return singleton; }
    public WorldMapSymbols getSymbols() { return symbols; }
}
