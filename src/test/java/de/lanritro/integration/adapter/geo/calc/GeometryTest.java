/*
 * Unit tests of the spherical primitives: LineSegment length in km, LineSegment.intersect with
 * another segment, and Location.relate, which places a point against a directed segment from its
 * tail to its head.
 */
package de.lanritro.integration.adapter.geo.calc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class GeometryTest {

    private static LineSegment segment(double fromLat, double fromLon, double toLat, double toLon) {
        return new LineSegment(new Coordinate(fromLat, fromLon), new Coordinate(toLat, toLon));
    }

    @Test
    void lengthOnTheGreatCircle() {
        // One degree along the equator or along a meridian is the same 111.319 km, since the earth
        // is treated as a sphere.
        assertEquals(111.319, segment(0, 0, 0, 1).length(), 0.001);
        assertEquals(111.319, segment(0, 0, 1, 0).length(), 0.001);
        assertEquals(0., segment(52.5, 13.4, 52.5, 13.4).length());
        // a quarter of the meridian
        assertEquals(10018.754, segment(0, 0, 90, 0).length(), 0.001);
    }

    @Test
    void intersect() {
        assertEquals(new Coordinate(0., 1.), segment(0, 0, 0, 2).intersect(segment(-1, 1, 1, 1)));
        // the great circles cross, but not within both segments
        assertNull(segment(0, 0, 0, 2).intersect(segment(-1, 3, 1, 3)));
        // This meridian segment runs from latitude 1 to 2 and never reaches the equator, so the
        // result is null.
        assertNull(segment(0, 0, 0, 2).intersect(segment(1, 1, 2, 1)));
        // a shared end point on one great circle
        assertEquals(new Coordinate(0., 2.), segment(0, 0, 0, 2).intersect(segment(0, 2, 0, 4)));
        // one inside the other on a great circle
        assertNull(segment(0, 0, 0, 4).intersect(segment(0, 1, 0, 2)));
        // A zero-length segment has no great circle to cross, so it gives no intersection.
        assertNull(segment(0, 0, 0, 0).intersect(segment(0, 0, 0, 2)));
    }

    @Test
    void relateToASegment() {
        Coordinate from = new Coordinate(0., 0.);
        Coordinate to = new Coordinate(0., 10.);
        // Looking from 0,0 eastward to 0,10, north is LEFT and south is RIGHT.
        assertEquals(Location.LEFT, Location.relate(from, to, new Coordinate(1., 5.)));
        assertEquals(Location.RIGHT, Location.relate(from, to, new Coordinate(-1., 5.)));
        assertEquals(Location.BODY, Location.relate(from, to, new Coordinate(0., 5.)));
        // the midpoint of 52.4,13.2 - 52.6,13.7, rounded to 1e-5 degree
        assertEquals(Location.BODY, Location.relate(new Coordinate(52.4, 13.2), new Coordinate(52.6, 13.7), new Coordinate(52.50026, 13.44943)));
        assertEquals(Location.TAIL, Location.relate(from, to, from));
        assertEquals(Location.HEAD, Location.relate(from, to, to));
        // On the same great circle, 0,15 lies 5 degrees past the head and is BEFORE, while 0,-5
        // lies 5 degrees behind the tail and is AFTER.
        assertEquals(Location.BEFORE, Location.relate(from, to, new Coordinate(0., 15.)));
        assertEquals(Location.AFTER, Location.relate(from, to, new Coordinate(0., -5.)));
        // 0,-175 is exactly the antipode of the segment's midpoint 0,5, and the expected result
        // for it is OPPOSING.
        assertEquals(Location.OPPOSING, Location.relate(from, to, new Coordinate(0., -175.)));
    }
}
