/*
 * Stand-in for the Viewpoint mod's frame generation: null when it can be used, else the reason.
 */
package viewpoint.upscale;

public final class FrameGeneration {
    private FrameGeneration() {}
    public static String whyNot;

    public static String unavailable() { return whyNot; }
}
