/*
 * Stand-in for the game's core: the screen size.
 */
package zombie.core;

public final class Core {
    private static final Core INSTANCE = new Core();
    public int screenWidth = 640, screenHeight = 400;

    public static Core getInstance() { return INSTANCE; }
    public int getScreenWidth() { return screenWidth; }
    public int getScreenHeight() { return screenHeight; }
}
