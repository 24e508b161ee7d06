/*
 * Represents a point in degrees at a fixed precision of 1e-5 degree; both constructors end in the
 * long one, so every instance keeps the integer E5 values and the degrees derived from them
 * together. Equality, hashing and Format's output all rest on this rounding.
 */
package de.lanritro.integration.adapter.geo.calc;

public class Coordinate {
    public static final Coordinate ORIGIN = new Coordinate(0l, 0l);
    private static final double E5 = 100000;

    public final double latitude;
    public final double longitude;

    public final long latE5;
    public final long longE5;

    public Coordinate(double latitude, double longitude) {
        // Rounds to the nearest 1e-5 degree, e.g. 52.520008 becomes 5252001 and so 52.52001; note
        // that int arguments select the long constructor, so new Coordinate(52, 13) means 0.00052
        // and 0.00013 degrees.
        this(Math.round(latitude * E5), Math.round(longitude * E5));
    }

    public Coordinate(long latitude, long longitude) {
        this.longE5 = longitude;
        this.latE5 = latitude;

        this.longitude = longitude / E5;
        this.latitude = latitude / E5;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof Coordinate) {
            Coordinate other = (Coordinate) obj;
            // Both sides come from E5 values through the same division, so coordinates built from
            // equal E5 values compare equal.
            return latitude == other.latitude && longitude == other.longitude;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // the hashcode may only be composed of information that is
        // used when checking for equality.
        return Double.hashCode(latitude) ^ Double.hashCode(longitude);
    }

    @Override
    public String toString() {
        return "Lat: "+latitude+"  Long: "+longitude;
    }
}
