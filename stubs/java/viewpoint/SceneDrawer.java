/*
 * Stand-in for the Viewpoint mod's scene drawer: whether it has failed.
 */
package viewpoint;

public final class SceneDrawer {
    private SceneDrawer() {}
    public static boolean failed;
}
