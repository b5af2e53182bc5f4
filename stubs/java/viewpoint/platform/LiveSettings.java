/*
 * Stand-in for the Viewpoint mod's live settings: keeps what it is given.
 */
package viewpoint.platform;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LiveSettings {
    private LiveSettings() {}
    public static final Map<String, String> VALUES = new ConcurrentHashMap<>();

    static void put(String key, String value) { VALUES.put(key, value); }
}
