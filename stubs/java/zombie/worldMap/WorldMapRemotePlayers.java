/*
 * Stand-in for the game's list of remote players on the world map.
 */
package zombie.worldMap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class WorldMapRemotePlayers {
    public static final WorldMapRemotePlayers instance = new WorldMapRemotePlayers();
    public final List<WorldMapRemotePlayer> players = new CopyOnWriteArrayList<>();

    public List<WorldMapRemotePlayer> getPlayers() { return players; }
}
