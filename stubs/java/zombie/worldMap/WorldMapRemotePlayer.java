/*
 * Stand-in for a remote player the game's server sends to the world map.
 */
package zombie.worldMap;

public class WorldMapRemotePlayer {
    public String username, forename = "", surname = "";
    public float x, y;
    public boolean fullData = true, invisible;

    public boolean hasFullData() { return fullData; }
    public boolean isInvisible() { return invisible; }
    public String getUsername() { return username; }
    public String getForename() { return forename; }
    public String getSurname() { return surname; }
    public float getX() { return x; }
    public float getY() { return y; }
}
