/*
 * Stand-in for the game's draw commands: only the generic drawer that mods queue.
 */
package zombie.core.textures;

public final class TextureDraw {
    private TextureDraw() {}

    /** Run on the render pass: render() draws, then postRender(). */
    public abstract static class GenericDrawer {
        public abstract void render();
        public void postRender() {}
    }
}
