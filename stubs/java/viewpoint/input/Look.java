/*
 * Stand-in for the Viewpoint mod's camera input: the yaw, in radians.
 */
package viewpoint.input;

public final class Look {
    private Look() {}
    public static float yaw;
}
