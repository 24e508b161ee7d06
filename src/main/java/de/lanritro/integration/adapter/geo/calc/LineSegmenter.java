/*
 * Splits a polyline into runs that lie inside, outside or on the boundary of a polygon on the
 * sphere. The constructor fixes the order: copy both lists, drop consecutive duplicates, pick a
 * reference point outside the still-open polygon, close it, insert every crossing into both lists,
 * then classify. Each polyline piece is judged by its midpoint, using a crossing-count test toward
 * the reference point. Neighbouring pieces on the same side are joined into one list.
 */
package de.lanritro.integration.adapter.geo.calc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LineSegmenter 
{
	public enum IOE
	{
		Inside,
		Outside,
		Edge
		;
	};
	
	private List<Coordinate> polyline;
	private List<Coordinate> polygon;
	private Coordinate outsidePoint;
	private Map<IOE, List<List<Coordinate>>> result = new EnumMap<>(IOE.class);
	/**
	 * Side reported for pieces whose midpoint lies on the boundary; the Edge list only fills when
	 * this is Edge.
	 */
	private IOE returnInteadOfEdge;
	
	public LineSegmenter(List<Coordinate> polyline, List<Coordinate> polygon, IOE edgeAs)
	{
		this.polygon = new ArrayList<>(polygon);
		this.polyline = new ArrayList<>(polyline);
		this.returnInteadOfEdge = edgeAs;
		
		removeConsecutiveDuplicates(this.polyline);
		removeConsecutiveDuplicates(this.polygon);
		
		outsidePoint = findOutsidePoint(this.polygon);
		// Closing after findOutsidePoint keeps the first vertex from counting twice in the
		// average.
		this.polygon.add(this.polygon.get(0)); // close polygon
		
		preparePolylineAndPolygon();
		doSegmentation();
	}
	
	public Map<IOE, List<List<Coordinate>>> getResults()
	{
		return result;
	}
	
	public List<Coordinate> finalPolyline()
	{
		return polyline;
	}
	
	public List<Coordinate> finalPolygon()
	{
		return polygon;
	}
	
	
	/**
	 * Keeps the first of each run of equal neighbours, so [A, A, B, A] becomes [A, B, A].
	 */
	private static <T> void removeConsecutiveDuplicates(List<T> list)
	{
		if(list.isEmpty())
		{
			return;
		}
		Iterator<T> it = list.iterator();
		T previous = it.next();
		while(it.hasNext())
		{
			T current = it.next();
			if(previous.equals(current))
			{
				it.remove();
			}
			else
			{
				previous = current;
			}
		}
	}

	private void doSegmentation()
	{
		result.put(IOE.Inside, new ArrayList<>());
		result.put(IOE.Outside, new ArrayList<>());
		result.put(IOE.Edge, new ArrayList<>());
		List<Coordinate> currentList = new ArrayList<>();
		// Needs at least two polyline points. Joined pieces A-B and B-C give [A, B, B, C], which
		// duplicate removal turns into [A, B, C].
		IOE currentSide = findSide(polyline.get(0), polyline.get(1));
		currentList.add(polyline.get(0));
		currentList.add(polyline.get(1));

		for(int i = 1; i < polyline.size() - 1; i++)
		{
			Coordinate c1 = polyline.get(i);
			Coordinate c2 = polyline.get(i + 1);

			IOE side = findSide(c1, c2);
			if(currentSide != side)
			{
				removeConsecutiveDuplicates(currentList);
				result.get(currentSide).add(currentList);
				currentList = new ArrayList<>();
				currentSide = side;
			}

			currentList.add(c1);
			currentList.add(c2);
		}
		removeConsecutiveDuplicates(currentList);
		result.get(currentSide).add(currentList);
	}


	private IOE findSide(Coordinate c1, Coordinate c2)
	{
		VectorPoint t1 = VectorPoint.from(c1);
		VectorPoint t2 = VectorPoint.from(c2);
		Coordinate midPoint = t1.add(t2).normalize().toCoordinate();
		IOE side = pointInPolygon(midPoint);
		if(side == IOE.Edge)
		{
			return returnInteadOfEdge;
		}

		return side;
	}

	private IOE pointInPolygon(Coordinate point)
	{
		long count = 0;
		
		double delta = new LineSegment(point, VectorPoint.from(outsidePoint).invert().toCoordinate()).length();
		
		Coordinate referencePoint;
		// Within 0.001 km of the antipode of outsidePoint, the point and outsidePoint are nearly
		// antipodal and the arc between them is ill-defined, so the reference is nudged.
		if(delta < 0.001)
		{
			referencePoint = VectorPoint.from(outsidePoint).add(new VectorPoint(0, 0, 0.00001)).toCoordinate();
		}
		else
		{
			referencePoint = outsidePoint;
		}
		
		
		for(int pgi = 0; pgi < polygon.size() - 1; pgi++)
		{
			Coordinate pg1 = polygonCoordinate(pgi);
			Coordinate pg2 = polygonCoordinate(pgi+1);
			CrossSegments cs = new CrossSegments(point, referencePoint, pg1, pg2);
			
			Arc pgArc = new Arc(pg1,  pg2);
			if(pgArc.isColinear(point))
			{
				if(pgArc.inSlice(point))
				{
					return IOE.Edge;
				}
			}
			
			
			if(cs.areCrossing())
			{
				// is crossing at end-point of that section, count as one only
				for(Coordinate c: cs.getCrossingsForA())
				{ 
					// A crossing at pg1 is skipped because that vertex is pg2 of the previous
					// edge, so a vertex hit counts once.
					if(!pg1.equals(c))
						count++;
				}
			}
		}
		
		
		if((count % 2) == 0)
		{
			return IOE.Outside;
		}
		else
		{
			return IOE.Inside;
		}
	}
	
	
	public static Coordinate findOutsidePoint(List<Coordinate> openPolygon)
	{
		VectorPoint temp = VectorPoint.ORIGIN;
		for(Coordinate coord: openPolygon)
		{
			temp = temp.add(VectorPoint.from(coord));
		}
		temp = temp.normalize();
		return temp.invert().toCoordinate();
	}
	
	
	private void preparePolylineAndPolygon()
	{
		for(int pli = 0; pli < polyline.size() - 1; pli++)
		{
			for(int pgi = 0; pgi < polygon.size() - 1; pgi++)
			{
				Coordinate plFrom = polyline.get(pli);
				Coordinate plTo = polyline.get(pli + 1);
				Coordinate pgFrom = polygonCoordinate(pgi);
				Coordinate pgTo = polygonCoordinate(pgi + 1);
				
				CrossSegments segments = new CrossSegments(plFrom, plTo, pgFrom, pgTo);
				if(segments.areCrossing())
				{
					List<Coordinate> plCrossings = segments.getCrossingsForA();
					List<Coordinate> pgCrossings = segments.getCrossingsForB();
					// The crossings are reversed, then each is inserted at pli + 1, so crossings
					// [X, Y] give plFrom, X, Y, plTo. The loops read size() afresh, so later
					// polygon edges test the shortened piece from plFrom to X.
					Collections.reverse(plCrossings);
					Collections.reverse(pgCrossings);
					for(Coordinate c: plCrossings)
					{
						polyline.add(pli + 1, c); // place at right spot, write downs are reversed
					}
					for(Coordinate c: pgCrossings)
					{
						polygon.add(pgi + 1, c); // place at right spot, write downs are reversed
					}
				}
			}
		}
	}
	
	private Coordinate polygonCoordinate(int index)
	{ 
		// Adding 2 * size wraps small negative indexes: with size 5, index -1 gives 4.
		return polygon.get((index + 2 * polygon.size()) % polygon.size());  
	} // wrap-around, closing the polygon

}
