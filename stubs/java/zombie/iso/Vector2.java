/*
 * Stand-in for the game's 2D vector.
 */
package zombie.iso;

public class Vector2 {
    public float x, y;

    public Vector2(float x, float y) { this.x = x; this.y = y; }
}
