/*
 * Stand-in for the Viewpoint mod's build check: whether this game build is supported.
 */
package viewpoint.platform;

public final class BuildPin {
    private BuildPin() {}
    public static boolean ok = true;

    public static boolean supported() { return ok; }
}
