/*
 * Stand-in for the game's loaded cell: its squares by position, and its vehicles.
 */
package zombie.iso;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import zombie.vehicles.BaseVehicle;

public class IsoCell {
    public final Map<String, IsoGridSquare> squares = new ConcurrentHashMap<>();
    public final Set<BaseVehicle> vehicles = new CopyOnWriteArraySet<>();

    public IsoGridSquare getGridSquare(int x, int y, int z) { return squares.get(x + "," + y + "," + z); }

    /** The square at its position, made when missing. */
    public IsoGridSquare square(int x, int y, int z) {
        return squares.computeIfAbsent(x + "," + y + "," + z, k -> new IsoGridSquare(x, y, z));
    }

    public Set<BaseVehicle> getVehicles() { return vehicles; }
}
