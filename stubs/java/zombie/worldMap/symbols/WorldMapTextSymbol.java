/*
 * Stand-in for a text symbol on the game's world map: translated by key, or plain text.
 */
package zombie.worldMap.symbols;

import zombie.core.Translator;

public class WorldMapTextSymbol extends WorldMapBaseSymbol {
    public String text;
    public boolean translated;

    public String getTranslatedText() { return translated ? Translator.getText(text) : null; }
    public String getUntranslatedText() { return translated ? null : text; }
}
