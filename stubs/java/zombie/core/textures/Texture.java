/*
 * Stand-in for the game's texture: a size for a framebuffer, or a name for an item's icon.
 */
package zombie.core.textures;

public class Texture {
    public final int width, height;
    public String name;

    public Texture(int width, int height, int flags) { this.width = width; this.height = height; }
    public Texture(String name) { this(0, 0, 0); this.name = name; }

    public String getName() { return name; }
}
