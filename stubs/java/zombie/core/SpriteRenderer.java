/*
 * Stand-in for the game's sprite renderer: generic draws queue here until the render pass of the
 * stand-in game takes them, on the thread that owns the OpenGL context.
 */
package zombie.core;

import java.util.ArrayList;
import java.util.List;

import zombie.core.textures.TextureDraw;

public final class SpriteRenderer {
    public static final SpriteRenderer instance = new SpriteRenderer();

    private final List<TextureDraw.GenericDrawer> queued = new ArrayList<>();
    private int state;

    public synchronized void drawGeneric(TextureDraw.GenericDrawer drawer) { queued.add(drawer); }

    /** The state being filled by the game thread: 0, 1 or 2, moving on each render pass. */
    public synchronized int getMainStateIndex() { return state; }

    /** Takes what was queued since the last render pass. */
    public synchronized List<TextureDraw.GenericDrawer> take() {
        List<TextureDraw.GenericDrawer> out = new ArrayList<>(queued);
        queued.clear();
        state = (state + 1) % 3;
        return out;
    }
}
