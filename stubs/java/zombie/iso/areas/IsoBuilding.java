/*
 * Stand-in for the game's building: its definition.
 */
package zombie.iso.areas;

import zombie.iso.BuildingDef;

public class IsoBuilding {
    public BuildingDef def;

    public IsoBuilding(BuildingDef def) { this.def = def; }
    public BuildingDef getDef() { return def; }
}
