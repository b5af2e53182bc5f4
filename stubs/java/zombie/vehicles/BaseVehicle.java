/*
 * Stand-in for the game's vehicle: position, heading, colour and script, in plain fields.
 */
package zombie.vehicles;

import org.joml.Vector3f;

import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoWorld;
import zombie.scripting.objects.VehicleScript;

public class BaseVehicle {
    public float x, y, z;
    /** Heading in radians, from east towards south. */
    public float heading;
    public int sqlId;
    public String scriptName;
    public VehicleScript script;
    public float hue, saturation, value;

    public float getX() { return x; }
    public float getY() { return y; }
    public float getZ() { return z; }
    public int getSqlId() { return sqlId; }
    public String getScriptName() { return scriptName; }
    public VehicleScript getScript() { return script; }
    public float getColorHue() { return hue; }
    public float getColorSaturation() { return saturation; }
    public float getColorValue() { return value; }

    public Vector3f getForwardVector(Vector3f out) {
        return out.set((float) Math.cos(heading), 0f, (float) Math.sin(heading));
    }

    public IsoGridSquare getSquare() {
        IsoCell cell = IsoWorld.instance.getCell();
        return cell == null ? null : cell.getGridSquare((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }
}
