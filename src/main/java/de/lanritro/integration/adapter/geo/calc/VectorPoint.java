package de.lanritro.integration.adapter.geo.calc;

/**
 * A point of the unit sphere as an (x, y, z) vector: x points to latitude 0, longitude 0, y to
 * longitude 90 and z to the north pole. Results of the vector operations need not be of length 1.
 */
public class VectorPoint {
    public static final VectorPoint ORIGIN = new VectorPoint(0, 0, 0);

    public final double x;
    public final double y;
    public final double z;

    public VectorPoint(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static VectorPoint from(Coordinate coordinate) {
        double lat = Math.toRadians(coordinate.latitude);
        double lon = Math.toRadians(coordinate.longitude);
        return new VectorPoint(Math.cos(lat) * Math.cos(lon), Math.cos(lat) * Math.sin(lon), Math.sin(lat));
    }

    /**
     * Takes a vector of any non-zero length.
     */
    public Coordinate toCoordinate() {
        double lat = Math.atan2(z, Math.sqrt(x * x + y * y));
        double lon = Math.atan2(y, x);
        return new Coordinate(Math.toDegrees(lat), Math.toDegrees(lon));
    }

    public VectorPoint crossProduct(VectorPoint other) {
        return new VectorPoint(
                y * other.z - z * other.y,
                z * other.x - x * other.z,
                x * other.y - y * other.x);
    }

    public double dotProduct(VectorPoint other) {
        return x * other.x + y * other.y + z * other.z;
    }

    public VectorPoint add(VectorPoint other) {
        return new VectorPoint(x + other.x, y + other.y, z + other.z);
    }

    public VectorPoint invert() {
        return new VectorPoint(-x, -y, -z);
    }

    public double length() {
        return Math.sqrt(dotProduct(this));
    }

    /**
     * A zero vector has no direction and stays ORIGIN.
     */
    public VectorPoint normalize() {
        double length = length();
        if (length == 0.) {
            return ORIGIN;
        }
        return new VectorPoint(x / length, y / length, z / length);
    }

    /**
     * Compares the components exactly, without tolerance.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof VectorPoint) {
            VectorPoint other = (VectorPoint) obj;
            return x == other.x && y == other.y && z == other.z;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(x) ^ Double.hashCode(y) ^ Double.hashCode(z);
    }
}
