/*
 * Stand-in for the game's clock: the world's age in hours, set by the stand-in game.
 */
package zombie;

public final class GameTime {
    private static final GameTime INSTANCE = new GameTime();
    public double worldAgeHours;

    public static GameTime getInstance() { return INSTANCE; }
    public double getWorldAgeHours() { return worldAgeHours; }
}
