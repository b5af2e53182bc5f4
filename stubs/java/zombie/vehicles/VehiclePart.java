/*
 * Stand-in for a part of a vehicle.
 */
package zombie.vehicles;

public class VehiclePart {
    public BaseVehicle vehicle;
    public String id;

    public VehiclePart(BaseVehicle vehicle, String id) { this.vehicle = vehicle; this.id = id; }

    public BaseVehicle getVehicle() { return vehicle; }
    public String getId() { return id; }
}
