/*
 * Stand-in for the game's UI render state: setupState puts back what the UI pass expects.
 */
package zombie.core.Styles;

import org.lwjgl.opengl.GL11;

public final class UIFBOStyle {
    public static final UIFBOStyle instance = new UIFBOStyle();

    public void setupState() { GL11.glDisable(GL11.GL_DEPTH_TEST); }
}
