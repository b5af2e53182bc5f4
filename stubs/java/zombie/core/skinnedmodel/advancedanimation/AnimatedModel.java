/*
 * Stand-in for the game's animated character model. It keeps what it is told, and DoRender draws
 * a plain figure, a filled shape, into the viewport it is given.
 */
package zombie.core.skinnedmodel.advancedanimation;

import java.util.HashMap;
import java.util.Map;

import org.lwjgl.opengl.GL11;

import zombie.characters.IsoPlayer;
import zombie.iso.Vector2;

public class AnimatedModel {
    public String state;
    public boolean isometric = true, animate;
    public IsoPlayer character;
    public Vector2 angle;
    public final Map<String, Object> variables = new HashMap<>();
    private final ActionContext actionContext = new ActionContext();
    private final AnimationPlayer animationPlayer = new AnimationPlayer();

    public static final class ActionContext {
        public String lastEvent;
        public void reportEvent(String event) { lastEvent = event; }
    }

    public final class AnimationPlayer {
        public float getRenderedAngle() {
            return angle == null ? 0f : (float) Math.atan2(angle.y, angle.x);
        }
    }

    public void setState(String state) { this.state = state; }
    public void setIsometric(boolean isometric) { this.isometric = isometric; }
    public void setAnimate(boolean animate) { this.animate = animate; }
    public void setCharacter(IsoPlayer character) { this.character = character; }
    public void setAngle(Vector2 angle) { this.angle = angle; }
    public void setVariable(String name, int value) { variables.put(name, value); }
    public ActionContext getActionContext() { return actionContext; }
    public AnimationPlayer getAnimationPlayer() { return animationPlayer; }
    /**
     * setOffset, update, renderMain and postRender have empty bodies in this stub, so no animation
     * advances, unlike the game's model, which advances its animation in update.
     */
    public void setOffset(float x, float y, float z) {}
    public void update() {}
    public void renderMain() {}
    public void postRender(boolean rendered) {}

    /** A figure: a head above a body, filled in a skin and a shirt colour, on what is there. */
    public void DoRender(int x, int y, int w, int h, float zoom, float animAngle) {
        // zoom and animAngle are ignored in this stub, so the figure never scales or turns, as the
        // game's model does.
        GL11.glViewport(x, y, w, h);
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glLoadIdentity();
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glLoadIdentity();
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glColor3f(0.2f, 0.4f, 0.8f);
        rect(-0.5f, -0.8f, 0.5f, 0.4f);
        GL11.glColor3f(0.8f, 0.6f, 0.4f);
        rect(-0.25f, 0.45f, 0.25f, 0.9f);
    }

    private static void rect(float x0, float y0, float x1, float y1) {
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glVertex2f(x0, y0); GL11.glVertex2f(x1, y0); GL11.glVertex2f(x1, y1); GL11.glVertex2f(x0, y1);
        GL11.glEnd();
    }
}
