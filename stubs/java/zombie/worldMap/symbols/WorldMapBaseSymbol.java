/*
 * Stand-in for a symbol on the game's world map: position, colour, anchor and rotation.
 */
package zombie.worldMap.symbols;

public class WorldMapBaseSymbol {
    public float x, y, r, g, b, a = 1f;
    public float anchorX, anchorY, rotation;
    public boolean userDefined = true;

    public boolean isUserDefined() { return userDefined; }
    public float getRotation() { return rotation; }
    public void setAnchor(float x, float y) { anchorX = x; anchorY = y; }
}
