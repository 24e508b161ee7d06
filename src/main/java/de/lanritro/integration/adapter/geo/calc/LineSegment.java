/*
 * Represents an arc between two Coordinates on a sphere and answers length, intersection and
 * containment queries. length works from latitude and longitude in radians. intersect and contains
 * convert the endpoints to VectorPoints and use each endpoint cross product as the normal of its
 * great circle. They then rely on between to tell whether a point on that circle falls within the
 * arc.
 */
package de.lanritro.integration.adapter.geo.calc;

public class LineSegment {

	private static final double RADIUS_GREATCIRCLE_DISTANCE_KM = 6378.137;
	
	public final Coordinate from;
	public final Coordinate to;
	
	
	
	
	public LineSegment(Coordinate from, Coordinate to)
	{
		this.from = from;
		this.to = to;
	}
	
	public double length()
	{
		if (from.equals(to))
		{
			return 0.;
		}
		
		double radLatFrom = Math.toRadians(from.latitude);
		double radLatTo = Math.toRadians(to.latitude);
		double radLongFrom = Math.toRadians(from.longitude);
		double radLongTo = Math.toRadians(to.longitude);
		
		double diff = radLongTo - radLongFrom;
		// r is the cosine of the central angle. Example: two equator points 90° apart in longitude
		// give r = 0, acos gives π/2, and the length is about 10018.75 km.
		double r = Math.sin(radLatFrom) * Math.sin(radLatTo)
				+
				Math.cos(radLatFrom) * Math.cos(radLatTo)
				  *
				  Math.cos(diff)
				;
		// Rounding can push r just past 1 or -1, where acos gives NaN.
		double ret = Math.acos(Math.max(-1., Math.min(1., r)));
		return RADIUS_GREATCIRCLE_DISTANCE_KM * ret;
	}
	
	/**
	 * @return intersection Coordinate or null
	 */
	public Coordinate intersect(LineSegment other)
	{
		VectorPoint aFrom = VectorPoint.from(this.from);
		VectorPoint aTo = VectorPoint.from(this.to);
		VectorPoint bFrom = VectorPoint.from(other.from);
		VectorPoint bTo = VectorPoint.from(other.to);
		
		VectorPoint aNormal = aFrom.crossProduct(aTo).normalize();
		VectorPoint bNormal = bFrom.crossProduct(bTo).normalize();
		
		// Both great circles share only this direction and its inverse, so both candidates are
		// tried below.
		VectorPoint intersection = aNormal.crossProduct(bNormal).normalize();
		
		if(intersection.length() == 0.)
		{
			// same great circle, or a degenerate segment
			
			double normalLength = aNormal.length() * bNormal.length();
			if(normalLength == 0.)
			{
				// degenerate segment
				return null;
			}
			else
			{
				boolean a1 = between(aFrom, aTo, bFrom);
				boolean a2 = between(aFrom, aTo, bTo);
				boolean b1 = between(bFrom, bTo, aFrom);
				boolean b2 = between(bFrom, bTo, aTo);
				
				boolean inside = a1 || a2 || b1 || b2;
				
				if(!inside) 
				{
					return null;
				}
				boolean bInsideA = a1 && a2;  
				boolean aInsideB = b1 && b2;
				
				// On the same circle, only a touch at one shared endpoint yields a point;
				// containment or a real overlap yields null.
				if(aInsideB || bInsideA)
				{
					return null; // one segment contains the other
				}
				
				if(aFrom.equals(bFrom))
				{
					return aFrom.toCoordinate();
				}
				if(aFrom.equals(bTo))
				{
					return aFrom.toCoordinate();
				}
				if(aTo.equals(bFrom))
				{
					return aTo.toCoordinate();
				}
				if(aTo.equals(bTo))
				{
					return aTo.toCoordinate();
				}
				
				// partial overlap
				return null;
			}
		}
		else // normal intersection
		{

			if(between(aFrom, aTo, intersection) && between(bFrom, bTo, intersection))
			{
				return intersection.toCoordinate();
			}

			VectorPoint otherside = intersection.invert();
			if(between(aFrom, aTo, otherside) && between(bFrom, bTo, otherside))
			{
				return otherside.toCoordinate();
			}
		}
			  
		return null;
	}

	public boolean contains(Coordinate point)
	{
		VectorPoint vPoint = VectorPoint.from(point);
		VectorPoint vFrom = VectorPoint.from(from);
		VectorPoint vTo = VectorPoint.from(to);
		VectorPoint vNormal = vFrom.crossProduct(vTo).normalize();
		
		// There is no tolerance here: the point must lie exactly in the arc's plane.
		double dot = Math.signum(vNormal.dotProduct(vPoint));
		if(Math.abs(dot) != 0.)
		{
			return false;
		}
		


		return between(vFrom, vTo, vPoint);
	}
	

	
	/**
	 * rightSide drops points that have no positive dot product with either endpoint, such as the
	 * far half of the circle. d, perpendicular to the normal and the point, splits the circle at
	 * the point. from and to landing on opposite signs means the point lies between them.
	 */
	private boolean between(VectorPoint from, VectorPoint to, VectorPoint intersection)
	{
		VectorPoint normal = from.crossProduct(to).normalize();
		VectorPoint d = normal.crossProduct(intersection);
		
		boolean rightSide =
				Math.signum(from.dotProduct(intersection)) > 0.
				||
				Math.signum(to.dotProduct(intersection)) > 0.
				;
		
		if(!rightSide)
		{
			return false;
		}

		double sFrom = Math.signum(d.dotProduct(from));
		double sTo = Math.signum(d.dotProduct(to));

		
		boolean inCone = sFrom != sTo;
		
		return inCone;
	}
	


	@Override
	public boolean equals(Object obj) {
		if(obj instanceof LineSegment)
		{
			LineSegment other = (LineSegment)obj;
			return from.equals(other.from) && to.equals(other.to);
		}
		else
		{
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Hashing from alone agrees with equals; reversed segments are not equal.
		return from.hashCode();
	}
	
	
	

}
