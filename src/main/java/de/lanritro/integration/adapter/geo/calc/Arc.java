package de.lanritro.integration.adapter.geo.calc;

public class Arc {
    /**
     * Coordinates are rounded to 1e-5 degree, so a point of the great circle may lie up to this
     * angle (in radians, about 1 m) off it.
     */
    static final double TOLERANCE = Math.toRadians(1e-5);

    private final Coordinate cFrom;
    private final Coordinate cTo;

    private final VectorPoint vFrom;
    private final VectorPoint vTo;

    private final VectorPoint vNormal;
    private final VectorPoint vBackward;
    private final VectorPoint vForward;

    public Arc(Coordinate from, Coordinate to) {
        this.cFrom = from;
        this.cTo = to;

        vFrom = VectorPoint.from(cFrom);
        vTo = VectorPoint.from(cTo);

        // vNormal is the cross product of the two end vectors. vBackward and vForward are built
        // from it, so the signs of their dot products bound the arc from each end.
        vNormal = vFrom.crossProduct(vTo);
        vBackward = vTo.crossProduct(vNormal);
        vForward = vFrom.crossProduct(vNormal.invert());
    }

    public boolean isColinear(Coordinate point) {
        VectorPoint p = VectorPoint.from(point);
        return isColinear(p);
    }

    public boolean isColinear(VectorPoint point) {
        double discriminator = vNormal.dotProduct(point);

        // The dot product with the normal is the sine of the point's angle off the circle, times
        // the normal's length.
        return Math.abs(discriminator) <= TOLERANCE * vNormal.length();
    }

    public boolean inSlice(Coordinate point) {
        VectorPoint p = VectorPoint.from(point);
        return inSlice(p);
    }

    public boolean inSlice(VectorPoint point) {
        // End points are accepted by equality before any sign test is made.
        if(vFrom.equals(point)) return true;
        if(vTo.equals(point)) return true;

        double backwardDiscriminator = Math.signum(vBackward.dotProduct(point));
        double forwardDiscriminator = Math.signum(vForward.dotProduct(point));

        // A zero sign on either test counts as inside, so points lying on a bounding plane belong
        // to the slice.
        boolean inBack = backwardDiscriminator >= 0;
        boolean inFore = forwardDiscriminator >= 0;

        return (inBack && inFore);
    }
}
