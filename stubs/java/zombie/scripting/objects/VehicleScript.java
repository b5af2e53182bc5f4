/*
 * Stand-in for the game's vehicle script: the vehicle's size.
 */
package zombie.scripting.objects;

import org.joml.Vector3f;

public class VehicleScript {
    public final Vector3f extents;

    public VehicleScript(Vector3f extents) { this.extents = extents; }
    public Vector3f getExtents() { return extents; }
}
