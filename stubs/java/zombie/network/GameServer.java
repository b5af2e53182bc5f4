/*
 * Stand-in for the game's server: the map visibility choices, in the order the option counts them.
 */
package zombie.network;

public final class GameServer {
    private GameServer() {}

    public enum MapRemotePlayerVisibility { NONE, FACTION_ONLY, FACTION_AND_VISIBLE_ONLY, ALL }
}
