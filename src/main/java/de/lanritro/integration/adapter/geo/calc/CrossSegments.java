/*
 * Intersects two great-circle arcs, a from aFrom to aTo and b from bFrom to bTo, entirely in the
 * constructor: endpoints become vectors, each arc gets a plane normal and a midpoint direction,
 * and then either the coplanar or the crossplanar branch fills the two crossing lists. Each list
 * is filled at most once and holds points inside its own arc that also lie on the other arc,
 * without its own arc's endpoints, sorted by distance from its own start. Results are read
 * afterwards through getCrossingsForA, getCrossingsForB and areCrossing.
 */
package de.lanritro.integration.adapter.geo.calc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CrossSegments {
    public final Coordinate caFrom;
    public final Coordinate caTo;

    public final Coordinate cbFrom;
    public final Coordinate cbTo;

    public final VectorPoint vaFrom;
    public final VectorPoint vaTo;

    public final VectorPoint vbFrom;
    public final VectorPoint vbTo;

    public final VectorPoint vaNormal;
    public final VectorPoint vbNormal;

    /**
     * The normalized sum of the endpoints points to the middle between them and is used to choose
     * which of the two antipodal circle crossings may belong to the arc.
     */
    public final VectorPoint vaMidpoint;
    public final VectorPoint vbMidpoint;

    private final List<Coordinate> aCrossings = new ArrayList<Coordinate>(2);
    private final List<Coordinate> bCrossings = new ArrayList<Coordinate>(2);

    public CrossSegments(Coordinate aFrom, Coordinate aTo, Coordinate bFrom, Coordinate bTo) {
        this.caFrom = aFrom;
        this.caTo = aTo;
        this.cbFrom = bFrom;
        this.cbTo = bTo;

        vaFrom = VectorPoint.from(aFrom);
        vaTo = VectorPoint.from(aTo);
        vbFrom = VectorPoint.from(bFrom);
        vbTo = VectorPoint.from(bTo);

        vaNormal = vaFrom.crossProduct(vaTo);
        vaMidpoint = vaFrom.add(vaTo).normalize();
        vbNormal = vbFrom.crossProduct(vbTo);
        vbMidpoint =  vbFrom.add(vbTo).normalize();

        // Arcs on one great circle can share a whole stretch rather than one point, so that case
        // is decided by endpoint containment.
        if(areCoplanar()) handleCoplanarCase();
        else              handleCrossplanarCase();
    }

    private void handleCrossplanarCase() {
        Coordinate crossing = getCrossingPointCrossplanar();

        if(crossing != null) {
            addToACrossings(crossing);
            addToBCrossings(crossing);
        }
    }

    /**
     * On a shared circle any overlap is bounded by endpoints, so each endpoint lying within the
     * other arc becomes a crossing of that other arc; equal spans and disjoint arcs give none, and
     * if a lies inside b, a's two endpoints become b's crossings while a's list stays empty, and
     * vice versa.
     */
    private void handleCoplanarCase() {
        boolean aFromInB = inArcB(vaFrom);
        boolean aToInB = inArcB(vaTo);
        boolean bFromInA = inArcA(vbFrom);
        boolean bToInA = inArcA(vbTo);

        boolean aInB = aFromInB && aToInB;
        boolean bInA = bFromInA && bToInA;
        boolean notTouching = !aFromInB && !aToInB && !bFromInA && !bToInA;

        if(aInB && bInA) {
            return;
        }
        else if(notTouching) {
            return;
        }
        else if(aInB) {
            addToBCrossings(caFrom, caTo);
            return;
        }
        else if(bInA) {
            addToACrossings(cbFrom, cbTo);
            return;
        }

        // Reached only on partial overlap, where at most one endpoint of each arc lies in the
        // other, so each list receives at most one point and the asserts hold.
        if(aFromInB) { assert aToInB == false; addToBCrossings(caFrom); }
        if(aToInB) { assert aFromInB == false; addToBCrossings(caTo); }
        if(bFromInA) { assert bToInA == false; addToACrossings(cbFrom); }
        if(bToInA) { assert bFromInA == false; addToACrossings(cbTo); }
    }

    public boolean areCoplanar() {
        // Parallel normals, whose cross product is the zero vector, mean both arcs lie on one
        // great circle.
        return VectorPoint.ORIGIN.equals(vaNormal.crossProduct(vbNormal));
    }

    public Coordinate getCrossingPointCrossplanar() {
        // Two distinct great circles meet at two antipodal points along the cross product of their
        // normals; the sign of each midpoint's dot product tells which of the two can fall on that
        // arc.
        VectorPoint crossingCandidate = vaNormal.crossProduct(vbNormal);

        boolean canBeInA = Math.signum(vaMidpoint.dotProduct(crossingCandidate)) > 0;
        boolean canBeInB = Math.signum(vbMidpoint.dotProduct(crossingCandidate)) > 0;
        boolean isOk = canBeInA && canBeInB;
        boolean needsFlip = !canBeInA && !canBeInB;
        // If the candidate faces one midpoint but not the other, its antipode does the reverse, so
        // no point faces both and no crossing exists; a dot product of exactly zero counts as
        // facing away.
        boolean canNeverCross = !isOk && !needsFlip;

        if(canNeverCross) {
            return null;
        }

        VectorPoint crossing;
        if(isOk) {
            crossing = crossingCandidate;
        }
        else { // needsFlip == true
            crossing = crossingCandidate.invert();
        }

        // Facing the midpoint is only necessary; the slice tests confirm the point lies between
        // the endpoints of both arcs.
        boolean isInA = inArcA(crossing);
        boolean isInB = inArcB(crossing);

        if(isInA && isInB) {
            return crossing.toCoordinate();
        }
        return null;
    }

    public boolean inArcA(VectorPoint point) {
        return inSlice(vaFrom, vaTo, point);
    }

    public boolean inArcB(VectorPoint point) {
        return inSlice(vbFrom, vbTo, point);
    }

    /**
     * vBackward lies in the arc's plane at right angles to to, pointing back toward from, and
     * vForward at right angles to from, pointing toward to; non-negative dot products with both
     * put the point between the endpoints, zero counting as inside. Distance from the plane is not
     * tested, so callers pass only points already on the circle.
     */
    private boolean inSlice(VectorPoint from, VectorPoint to, VectorPoint point) {
        if(from.equals(point)) return true;
        if(to.equals(point)) return true;

        VectorPoint vNormal = from.crossProduct(to);
        VectorPoint vBackward = to.crossProduct(vNormal);
        VectorPoint vForward = from.crossProduct(vNormal.invert());

        double backwardDiscriminator = Math.signum(vBackward.dotProduct(point));
        double forwardDiscriminator = Math.signum(vForward.dotProduct(point));

        boolean inBack = backwardDiscriminator >= 0;
        boolean inFore = forwardDiscriminator >= 0;

        return (inBack && inFore);
    }

    private class DistanceComparator implements Comparator<Coordinate> {
        final Coordinate base;

        public DistanceComparator(Coordinate base) {
            this.base = base;
        }

        @Override
        public int compare(Coordinate o1, Coordinate o2) {
            // Orders by LineSegment length from base, so crossings nearest the arc's start come
            // first.
            double distanceA = new LineSegment(base, o1).length();
            double distanceB = new LineSegment(base, o2).length();
            return Double.compare(distanceA, distanceB);
        }
    }

    public List<Coordinate> getCrossingsForA() {
        // Returns a copy, so callers cannot change the stored result.
        return new ArrayList<Coordinate>(aCrossings);
    }

    public List<Coordinate> getCrossingsForB() {
        return new ArrayList<Coordinate>(bCrossings);
    }

    private void addToACrossings(Coordinate ... points) {
        assert aCrossings.isEmpty();

        // Every copy of this arc's own start or end is removed below, so arcs meeting only at a
        // shared endpoint report no crossing: b starting exactly where a ends leaves both lists
        // empty.
        List<Coordinate> pointList = new ArrayList<Coordinate>(points.length);
        Collections.addAll(pointList, points);
        while(pointList.remove(caFrom)) ;
        while(pointList.remove(caTo)) ;

        Collections.sort(pointList, new DistanceComparator(caFrom));

        aCrossings.addAll(pointList);
    }

    private void addToBCrossings(Coordinate ... points) {
        assert bCrossings.isEmpty();

        List<Coordinate> pointList = new ArrayList<Coordinate>(points.length);
        Collections.addAll(pointList, points);
        while(pointList.remove(cbFrom)) ;
        while(pointList.remove(cbTo)) ;

        Collections.sort(pointList, new DistanceComparator(cbFrom));

        bCrossings.addAll(pointList);
    }

    public boolean areCrossing() {
        // Either list counts, since in the coplanar containment case only one of them is filled.
        return aCrossings.isEmpty() == false || bCrossings.isEmpty() == false;
    }
}
