/*
 * Stand-in for the game's square flags: the ones the mod reads.
 */
package zombie.iso.SpriteDetails;

public enum IsoFlagType {
    solid, solidtrans, solidfloor,
    WallN, WallNW, WallNTrans, WallW, WallWTrans, DoorWallN, DoorWallW,
    WindowN, windowN, WindowW, windowW,
    HoppableN, TallHoppableN, collideN, HoppableW, TallHoppableW, collideW
}
