/*
 * Stand-in for the game's catalogue of map symbols, which the game fills from its definitions
 * script and the stand-in game fills by hand.
 */
package zombie.worldMap.symbols;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MapSymbolDefinitions {
    private static final MapSymbolDefinitions INSTANCE = new MapSymbolDefinitions();
    public final List<MapSymbolDefinition> symbols = new CopyOnWriteArrayList<>();

    public static MapSymbolDefinitions getInstance() { return INSTANCE; }

    public int getSymbolCount() { return symbols.size(); }
    public MapSymbolDefinition getSymbolByIndex(int i) { return symbols.get(i); }

    public MapSymbolDefinition getSymbolById(String id) {
        for (MapSymbolDefinition s : symbols) if (s.id.equals(id)) return s;
        return null;
    }

    public static final class MapSymbolDefinition {
        public final String id, texturePath, tab;

        public MapSymbolDefinition(String id, String texturePath, String tab) {
            this.id = id; this.texturePath = texturePath; this.tab = tab;
        }

        public String getId() { return id; }
        public String getTexturePath() { return texturePath; }
        public String getTab() { return tab; }
    }
}
