/*
 * Stand-in for the game's factions: username to faction name.
 */
package zombie.characters;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Faction {
    private Faction() {}
    public static final Map<String, String> MEMBERS = new ConcurrentHashMap<>();

    public static boolean isInSameFaction(IsoPlayer player, String username) {
        String mine = MEMBERS.get(player.getUsername());
        return mine != null && mine.equals(MEMBERS.get(username));
    }
}
