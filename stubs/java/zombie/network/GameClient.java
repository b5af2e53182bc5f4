/*
 * Stand-in for the game's network client: whether this game is connected as a client, and the
 * players it has loaded.
 */
package zombie.network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import zombie.characters.IsoPlayer;

public final class GameClient {
    public static boolean client;
    public static final GameClient instance = new GameClient();
    public final List<IsoPlayer> players = new CopyOnWriteArrayList<>();

    public List<IsoPlayer> getPlayers() { return players; }
}
