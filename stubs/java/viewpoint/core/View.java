/*
 * Stand-in for the Viewpoint mod's view: whether it is on, and its vertical field of view in
 * radians.
 */
package viewpoint.core;

public final class View {
    private View() {}
    public static boolean enabled;
    public static float frameFovY;
}
