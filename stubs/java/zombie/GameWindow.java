/*
 * Stand-in for the game's window: only the frame rate the profiler reads.
 */
package zombie;

public final class GameWindow {
    private GameWindow() {}
    public static volatile float averageFPS;
}
