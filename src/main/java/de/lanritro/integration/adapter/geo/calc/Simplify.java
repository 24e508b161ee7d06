/*
 * Thins a coordinate list by recursive splitting: keep both ends, then find the interior point
 * farthest from the great circle through them. That point is kept, and each half is split again,
 * only if its distance exceeds the cut-off in kilometres. simplifyPercent derives the cut-off from
 * the largest distance between any two points.
 */
package de.lanritro.integration.adapter.geo.calc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Simplify {

	public static List<Coordinate> simplifyPercent(List<Coordinate> coords, double cutOffPercent)
	{
		double cutOff = determinCutOff(coords, cutOffPercent);
		return simplifyKilometers(coords, cutOff);
	}



	public static List<Coordinate> simplifyKilometers(List<Coordinate> coords, double cutOff)
	{
		// Alters the caller's list in place.
		removeDupplicates(coords);
		int size = coords.size();
		List<Coordinate> result = new ArrayList<>(size);
		if(!coords.isEmpty())
		{
		    result.add(coords.get(0));
		    result.addAll(simplifySegment(cutOff, coords, 0, size - 1));
		    if(size > 1)
		    {
		        result.add(coords.get(size-1));
		    }
		}
		return result;
	}

	private static void removeDupplicates(List<Coordinate> coords)
	{
		if(coords.isEmpty())
		{
			return;
		}
		Iterator<Coordinate> it = coords.iterator();
		Coordinate prev = it.next();
		while(it.hasNext())
		{
			Coordinate current = it.next();
			if(prev.equals(current))
			{
				it.remove();
			}
			prev = current;
		}
	}

	private static List<Coordinate> simplifySegment(double cutOff, List<Coordinate> coords, int start, int stop)
	{
		// Returns only kept points strictly between start and stop; a distance equal to cutOff is
		// dropped.
		assert(start <= stop);
		
		Coordinate cStart = coords.get(start);
		Coordinate cStop = coords.get(stop);
		int splitIndex = start;
		double distance = 0.;
		for(int i = start + 1; i < stop; i++)
		{
			double d = distance(cStart, cStop, coords.get(i));

			if(d > distance)
			{
				distance = d;
				splitIndex = i;
			}
		}

		List<Coordinate> ret = new ArrayList<>(coords.size());
		if(distance > cutOff)
		{
			ret.addAll(simplifySegment(cutOff, coords, start, splitIndex));
			ret.add(coords.get(splitIndex));
			ret.addAll(simplifySegment(cutOff, coords, splitIndex, stop));
		}

		return ret;
	}

	private static double determinCutOff(List<Coordinate> coords, double cutOffPercent)
	{
		double max = 0.;
		for(int i = 0; i < coords.size(); i++)
		{
			for(int k = i + 1; k < coords.size(); k++)
			{
				LineSegment segment = new LineSegment(coords.get(i), coords.get(k));
				double d = segment.length();
				max = Math.max(max, d);
			}
		}
		// The factor is used as a fraction: a largest span of 200 km with 0.05 gives 10 km. Every
		// pair is compared.
		return max * cutOffPercent;
	}

	private static double distance(Coordinate cFrom, Coordinate cTo, Coordinate cPoint)
	{
		VectorPoint vFrom = VectorPoint.from(cFrom);
		VectorPoint vTo = VectorPoint.from(cTo);
		VectorPoint vPoint = VectorPoint.from(cPoint);
		VectorPoint vNormal = vFrom.crossProduct(vTo).normalize();

		Coordinate cA;
		Coordinate cB;
		// A normal equal to the origin spans no circle, so the nearer endpoint is measured
		// instead.
		if(VectorPoint.ORIGIN.equals(vNormal))
		{
			cA = cFrom;
			cB = cTo;
		}
		else
		{
			// vCrossing is the circle point nearest to vPoint's direction, or its antipode. The
			// shorter of the two lengths is therefore the distance to the whole great circle, not
			// only to the arc.
			VectorPoint vTangentNormal = vPoint.crossProduct(vNormal).normalize();
			VectorPoint vCrossing = vNormal.crossProduct(vTangentNormal).normalize();
			cA = vCrossing.toCoordinate();
			cB = vCrossing.invert().toCoordinate();

		}

		LineSegment a = new LineSegment(cPoint, cA);
		LineSegment b = new LineSegment(cPoint, cB);

		return Math.min(a.length(), b.length());
	}




}
