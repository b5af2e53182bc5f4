/*
 * Stand-in for a picture symbol on the game's world map.
 */
package zombie.worldMap.symbols;

public class WorldMapTextureSymbol extends WorldMapBaseSymbol {
    public String symbolID;

    public String getSymbolID() { return symbolID; }
}
