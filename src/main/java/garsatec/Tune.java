/*
 * Hooks IsoTree.isPlayerInsideARoom so that a true return from enter skips it, and the original
 * runs only for a player whose square has a room.
 */
package garsatec;

import me.zed_0xff.zombie_buddy.Patch;

import zombie.characters.IsoPlayer;
import zombie.iso.IsoGridSquare;

/** Skips IsoTree.isPlayerInsideARoom unless the player stands in a room. */
public final class Tune {

    private Tune() {}

    @Patch(className = "zombie.iso.objects.IsoTree", methodName = "isPlayerInsideARoom")
    public static final class TreeRoomCheck {
        @Patch.OnEnter(skipOn = true)
        public static boolean enter(@Patch.Argument(0) IsoPlayer player) {
            // A null player also skips the original.
            if (player == null) return true;
            IsoGridSquare sq = player.getSquare();
            return sq == null || sq.getRoom() == null; // no room: skip the original check
        }
    }
}
