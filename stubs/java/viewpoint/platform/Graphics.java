/*
 * Stand-in for the Viewpoint mod's graphics settings: the frame-generation toggle.
 */
package viewpoint.platform;

public final class Graphics {
    private Graphics() {}
    public static final Toggle FRAME_GENERATION = new Toggle();

    public static final class Toggle {
        public boolean value;
        public boolean get() { return value; }
    }
}
