// Stand-in for the Bukkit API: a place in a world, with the way it faces.
package org.bukkit;

public class Location {
    private final World world;
    private final double x, y, z;
    private final float yaw, pitch;

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public World getWorld() { return world; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public float getYaw() { return yaw; }

    public float getPitch() { return pitch; }

    @Override
    public Location clone() { return new Location(world, x, y, z, yaw, pitch); }

    /**
     * Bukkit throws for locations in different worlds; this stub ignores the world.
     */
    public double distance(Location other) {
        return Math.sqrt(Math.pow(x - other.x, 2) + Math.pow(y - other.y, 2) + Math.pow(z - other.z, 2));
    }

    @Override
    public String toString() { return world.getName() + " " + x + " " + y + " " + z; }
}
