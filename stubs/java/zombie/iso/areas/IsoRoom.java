/*
 * Stand-in for the game's room: its name, building and definition.
 */
package zombie.iso.areas;

import zombie.iso.RoomDef;

public class IsoRoom {
    public String name;
    public IsoBuilding building;
    public RoomDef def;

    public IsoRoom(String name, IsoBuilding building, RoomDef def) {
        this.name = name; this.building = building; this.def = def;
    }

    public String getName() { return name; }
    public IsoBuilding getBuilding() { return building; }
    public RoomDef getRoomDef() { return def; }
}
