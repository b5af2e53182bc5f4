/*
 * Stand-in for the game's translator: a table of texts that the stand-in game may fill.
 */
package zombie.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Translator {
    private Translator() {}
    public static final Map<String, String> TEXTS = new ConcurrentHashMap<>();

    public static String getTextOrNull(String key) { return TEXTS.get(key); }

    /** The key itself when it has no text, as the game does. */
    public static String getText(String key, Object... args) { return TEXTS.getOrDefault(key, key); }
}
