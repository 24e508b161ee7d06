package de.lanritro.integration.adapter.geo.calc;

import java.util.HashSet;
import java.util.Set;

public enum Location
{
	/**
	 * The arguments are, in order: in the segment, on its great circle, and at an endpoint.
	 */
	LEFT(/*in*/false, /*on*/false, /*corner*/false), 
	RIGHT(/*in*/false, /*on*/false, /*corner*/false), 
	BEFORE(/*in*/false, /*on*/true, /*corner*/false), 
	AFTER(/*in*/false, /*on*/true, /*corner*/false), 
	HEAD(/*in*/true, /*on*/true, /*corner*/true), 
	TAIL(/*in*/true, /*on*/true, /*corner*/true), 
	BODY(/*in*/true, /*on*/true, /*corner*/false), 
	OPPOSING(/*in*/false, /*on*/true, /*corner*/false),
	;

	public final boolean inSegment;
	public final boolean coliniear;
	public final boolean corner;
	
	Location(boolean in, boolean on, boolean corner)
	{ 
		this.inSegment = in; this.coliniear = on;	 this.corner = corner;
	}
	
	private final Set<Location> crossing = new HashSet<>(); 

	/**
	 * A constant's constructor cannot refer to constants declared after it, so the crossing pairs
	 * are filled in here, once all constants exist.
	 */
	static 
	{
		LEFT.crossing.add(RIGHT); 
		RIGHT.crossing.add(LEFT);
		AFTER.crossing.add(BEFORE);
		BEFORE.crossing.add(AFTER);
	}
	
	/**
	 * Two positions off the segment can only cross when they are opposite pairs: LEFT with RIGHT,
	 * or BEFORE with AFTER.
	 */
	public boolean crossingPossible(Location other)
	{
		if(this.inSegment || other.inSegment)
		{
			return true;
		}
		return this.crossing.contains(other);
	}

	static Location relate(VectorPoint vFrom, VectorPoint vTo, VectorPoint vPoint)
	{		
		// Endpoints are matched exactly before any sign test, so they never fall into the colinear
		// branches.
		if(vFrom.equals(vPoint)) 
		{
			return TAIL;  
		} 

		if(vTo.equals(vPoint))
		{
			return HEAD;
		}

		// Coordinates are following right-hand-rule: finger (curve) of the right hand points in direction of from->to, while thumb points to point. Thumb is normal of plane spanned by from and to.
		VectorPoint vNormal = vFrom.crossProduct(vTo).normalize();
		double planeDiscriminator = vNormal.dotProduct(vPoint);
		// Within Arc.TOLERANCE of the great circle, the point counts as on it.
		planeDiscriminator = Math.abs(planeDiscriminator) <= Arc.TOLERANCE ? 0. : Math.signum(planeDiscriminator);

		if(planeDiscriminator > 0.) // point on the left side: closer to vNormal then to vNormal.invert()
		{
			return LEFT;
		}
		
		if(planeDiscriminator < 0.) // point on the right side: closer to vNormal.invert() then to vNormal
		{  
			return RIGHT;
		}

		// being here means both from and to are colinear with vPoint

		// Next Best to Thumb: using fingers again: fore- and back finger, relative to Thumb
		VectorPoint vBackward = vTo.crossProduct(vNormal).normalize(); // index finger points from to - towards inside - determined by thumb
		VectorPoint vForward = vFrom.crossProduct(vNormal.invert()).normalize(); // ring finger points from from + towards inside - determined by thumb

		double backwardDiscriminator = Math.signum(vBackward.dotProduct(vPoint)); // is intersection point in front of 'to'?
		double forwardDiscriminator = Math.signum(vForward.dotProduct(vPoint)); // is intersection point behind 'from'

		// A zero sign counts as inside, so points on either limiting plane are classed as BODY.
		boolean inBack = backwardDiscriminator >= 0.;
		boolean inFore = forwardDiscriminator >= 0.;

		if(inBack && inFore)
		{
			return BODY;
		}
		
		if(!inBack && !inFore)
		{
			// On the great circle, but past both ends, on the far arc.
			return OPPOSING;
		}
		
		assert inBack || inFore;
		
		if(inFore)
		{
			return BEFORE;
		}
		return AFTER;
	}
	
	public static Location relate(Coordinate from, Coordinate to, Coordinate point)
	{
		VectorPoint vFrom = VectorPoint.from(from);
		VectorPoint vTo = VectorPoint.from(to);
		
		return relate(vFrom, vTo, point);
	}
	
	public static Location relate(VectorPoint vFrom, VectorPoint vTo, Coordinate point)
	{
		VectorPoint vPoint = VectorPoint.from(point);
		return relate(vFrom, vTo, vPoint);
	}	
};
