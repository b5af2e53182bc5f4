/*
 * Stand-in for the symbols of the game's world map: a list that counts its changes.
 */
package zombie.worldMap.symbols;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WorldMapSymbols {
    public final List<WorldMapBaseSymbol> symbols = new CopyOnWriteArrayList<>();
    public long modificationCount;

    public static String getDefaultTextLayerID() { return "text-note"; }

    public long getModificationCount() { return modificationCount; }
    public int getSymbolCount() { return symbols.size(); }
    public WorldMapBaseSymbol getSymbolByIndex(int i) { return symbols.get(i); }
    public void invalidateLayout() {}

    /**
     * This stub drops anchorX, anchorY and scale, so the symbol keeps anchor 0,0, while the game's
     * call stores them on the symbol.
     */
    public WorldMapTextureSymbol addTexture(String id, float x, float y, float anchorX, float anchorY,
                                            float scale, float r, float g, float b, float a) {
        WorldMapTextureSymbol s = new WorldMapTextureSymbol();
        s.symbolID = id;
        return add(s, x, y, r, g, b, a);
    }

    public WorldMapTextSymbol addUntranslatedText(String text, String layer, float x, float y,
                                                  float r, float g, float b, float a) {
        WorldMapTextSymbol s = new WorldMapTextSymbol();
        s.text = text;
        return add(s, x, y, r, g, b, a);
    }

    private <T extends WorldMapBaseSymbol> T add(T s, float x, float y, float r, float g, float b, float a) {
        s.x = x; s.y = y; s.r = r; s.g = g; s.b = b; s.a = a;
        symbols.add(s);
        modificationCount++;
        return s;
    }

    public void removeSymbolByIndex(int i) {
        symbols.remove(i);
        modificationCount++;
    }
}
