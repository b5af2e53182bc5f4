/*
 * Stand-in for the game's sprite: its name.
 */
package zombie.iso.sprite;

public class IsoSprite {
    public String name;

    public IsoSprite(String name) { this.name = name; }
    public String getName() { return name; }
}
