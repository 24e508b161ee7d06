/*
 * Decodes coordinate lists from XML elements and encodes them back, with one enum constant per
 * element layout; parseOne picks the constant whose name equals the element's name, so an element
 * called GeoE5 is read by GeoE5. Every decoded value passes through Coordinate and is thus rounded
 * to 1e-5 degree. parse concatenates the results of several elements in order, and the private
 * list helper drops nulls, which turns a point that cannot be decoded into an empty result.
 */
package de.lanritro.integration.adapter.geo.calc;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lese einen XML-Elemente und decodiere es als Koordinaten.
 * entweder als:
 * <ul>
 * <li>GeoDecimal, <br/> format="<pre>
 * &lt;GeoDecimal&gt;
 * &lt;Latitude>1.2345&lt;/Latitude>
 * &lt;Longitude&gt;5.4321&lt;/Longitude&gt;
 * &lt;/GeoDecimal></pre>"</li>
 * <li>GeoE5, <br/> format="<pre>
 * &lt;GeoE5&gt;
 * &lt;Latitude>123450&lt;/Latitude>
 * &lt;Longitude&gt;543210&lt;/Longitude&gt;
 * &lt;/GeoE5></pre>"</li>
 * <li>GoogleLine,</li>
 * <li>GooglePoint,</li>
 * <li>PtvLine, oder</li>
 * <li>PtvPoint.</li>
 * </ul>
 */
public enum Format {
    GeoDecimal {
        @Override
        public List<Coordinate> listFromXml(Element element) {
            // A missing Latitude or Longitude child makes element() return null, and the following
            // getTextTrim call then throws NullPointerException.
            Element eLat = element.element(LATITUDE);
            Element eLong = element.element(LONGITUDE);

            String sLat = eLat.getTextTrim();
            String sLong = eLong.getTextTrim();

            double nLat = Double.parseDouble(sLat);
            double nLong = Double.parseDouble(sLong);

            return list(new Coordinate(nLat, nLong));
        }

		@Override
		public List<Element> xmlFromList(List<Coordinate> list) {
			List<Element> result = new LinkedList<Element>();
			// Locale.US fixes the decimal point to '.', which Double.parseDouble in listFromXml
			// reads back; trailing zeros are dropped, so 52.5 is written as 52.5, and values
			// within ±180 stay below 1000, where no grouping separator appears.
			NumberFormat format = NumberFormat.getInstance(Locale.US);
			// Coordinates hold 1e-5 degree, which needs five fraction digits, not the default three.
			format.setMaximumFractionDigits(5);
			for(Coordinate coord : list) {
				String sLat = format.format(coord.latitude);
				String sLong = format.format(coord.longitude);
				Element geo = makeSimpelGeo(name(), sLat, sLong);

				result.add(geo);
			}
			return result;
		}
    },
    GeoE5 {
        @Override
        public List<Coordinate> listFromXml(Element element) {
            Element eLat = element.element(LATITUDE);
            Element eLong = element.element(LONGITUDE);

            String sLat = eLat.getTextTrim();
            String sLong = eLong.getTextTrim();

            // Values are integers in units of 1e-5 degree, e.g. 5252000 for 52.52; Long.parseLong
            // rejects any fraction.
            long nLat = Long.parseLong(sLat);
            long nLong = Long.parseLong(sLong);

            return list(new Coordinate(nLat, nLong));
        }
        
		@Override
		public List<Element> xmlFromList(List<Coordinate> list) {
			List<Element> result = new LinkedList<Element>();
			Coordinate coord;
			for(Iterator<Coordinate> iter = list.iterator(); iter.hasNext();) {
				coord =  iter.next();
				String sLat = Long.toString(coord.latE5);
				String sLong = Long.toString(coord.longE5);

				Element geo = makeSimpelGeo(name(), sLat, sLong);
				result.add(geo);
			}
	
			return result;
		}
    },
    GooglePoint {
        @Override
        public List<Coordinate> listFromXml(Element element) {
            String line = element.getTextTrim();
            // The decoded values are taken as absolute E5 values, not as deltas as in GoogleLine.
            List<Long> parts = GoogleHelper.decode(line);
            Coordinate coord;

            if(parts.size() < 2) {
                LOGGER.warn("GooglePoint contains less than 2 parts. Coordinate will be ignored.");
                // A null coordinate is dropped by list, so the returned list is then empty.
                coord = null;
            }
            else {
                if(parts.size() > 2) {
                    LOGGER.warn("GooglePoint contains more than 2 parts. Only first two parts will be used.");
                }
                long nLat = parts.get(0);
                long nLong = parts.get(1);
                coord = new Coordinate(nLat, nLong);
            }
            return list(coord);
        }

		@Override
		public List<Element> xmlFromList(List<Coordinate> list) {
			List<Element> result = new LinkedList<Element>();
			Coordinate coord;
			for(Iterator<Coordinate> iter = list.iterator(); iter.hasNext();) {
				coord =  iter.next();
				// Writes the two absolute E5 values, the layout listFromXml expects.
				List<Long> parts =  Arrays.asList(coord.latE5, coord.longE5);
				String encoded = GoogleHelper.encode(parts);
				Element geo = DocumentHelper.createElement(name());
				geo.setText(encoded);

				result.add(geo);
			}
			return result;
		}
    },
    GoogleLine {
        @Override
        public List<Coordinate> listFromXml(Element element) {
            String line = element.getTextTrim();
            // Each pair is a delta from the previous point, starting at ORIGIN: values 5252000,
            // 1340500, 100, -200 give 52.52/13.405 and then 52.521/13.403.
            List<Long> values = GoogleHelper.decode(line);
            List<Coordinate> result = new ArrayList<Coordinate>(values.size() / 2);

            if(values.size() % 2 != 0) {
                LOGGER.warn("GoogleLine contains an odd number of parts. Last part will be ignored.");
            }

            Coordinate last = Coordinate.ORIGIN;
            // Starting at i=1 and stepping by two stops before an unpaired last value, so an odd
            // count ignores it.
            for(int i=1;i<values.size();i+=2) {
                long deltaLat = values.get(i - 1);
                long deltaLong = values.get(i);

                long nLong = last.longE5 + deltaLong;
                long nLat = last.latE5 + deltaLat;

                last = new Coordinate(nLat, nLong);
                result.add(last);
            }
            return result;
        }
        
		@Override
		public List<Element> xmlFromList(List<Coordinate> list) {
           
            // Mirrors listFromXml: the first delta is taken from ORIGIN, so the first pair holds
            // absolute values, and the whole list goes into one element.
            List<Long> parts = new LinkedList<Long>();
            Coordinate last = Coordinate.ORIGIN;
            for(Iterator<Coordinate> iter = list.iterator(); iter.hasNext();) {
            	Coordinate coord = iter.next();
            	parts.add(coord.latE5 - last.latE5);
                parts.add(coord.longE5 - last.longE5);
                last = coord;
            }
            String encoded = GoogleHelper.encode(parts);
			Element geo = DocumentHelper.createElement(name());
			geo.setText(encoded);
			return list(geo);
		}        
    },
    PtvPoint {
        @Override
        public List<Coordinate> listFromXml(Element element) {
            // The X and Y children hold metres, converted to degrees by ptvToCoordinate.
            Element eX = element.element(X);
            Element eY = element.element(Y);

            String sX = eX.getTextTrim();
            String sY = eY.getTextTrim();

            return list(ptvToCoordinate(sX, sY));
        }
        
		@Override
        public List<Element> xmlFromList(List<Coordinate> list) {
			throw new Error("Not yet implemented.");
        }

    },
    PtvLine {

        @Override
        public List<Coordinate> listFromXml(Element element) {
            String eText = element.getTextTrim();
            // Splits on commas with surrounding whitespace and takes values as X,Y pairs, e.g.
            // "1000, 2000,3000,4000" gives two points; empty text splits into one empty string, so
            // it logs the odd-count warning and yields an empty list.
            String[] parts = eText.split("\\s*,\\s*");

            if(parts.length % 2 != 0) {
                LOGGER.warn("PtvLine contains an odd number of parts. Last part will be ignored.");
            }

            List<Coordinate> result = new ArrayList<Coordinate>(parts.length / 2);
            for(int i=1;i<parts.length;i+=2) {
                String p1 = parts[i-1].trim();
                String p2 = parts[i].trim();
                Coordinate coord = ptvToCoordinate(p1, p2);
                result.add(coord);
            }
            return result;
        }
        
		@Override
        public List<Element> xmlFromList(List<Coordinate> list) {
			throw new Error("Not yet implemented.");
        }
    };

    private static final String LATITUDE = "Latitude";
    private static final String LONGITUDE = "Longitude";

    private static final String X = "X";
    private static final String Y = "Y";

    private static final double PTV_RADIUS_M = 6.371E6;

    private static final Logger LOGGER = LoggerFactory.getLogger(Format.class);

    public abstract List<Coordinate> listFromXml(Element element);
    
    /**
     * GeoDecimal, GeoE5 and GooglePoint return one element per coordinate, GoogleLine one element
     * for the whole list.
     */
    public abstract List<Element> xmlFromList(List< Coordinate> list);    

    /**
     * valueOf throws IllegalArgumentException for an element name matching no constant; a null
     * element yields an empty list, so parse tolerates null entries.
     */
    public static List<Coordinate> parseOne(Element element) {
        if(element != null) {
            String name = element.getName();
            Format format = Format.valueOf(name);
            return format.listFromXml(element);
        }
        else {
            return new ArrayList<Coordinate>();
        }
    }

    public static List<Coordinate> parse(Element ... elements) {
        return parse(Arrays.asList(elements));
    }

    public static List<Coordinate> parse(Iterable<Element> elements) {
        List<Coordinate> result = new LinkedList<Coordinate>();
        for(Element element : elements) {
            result.addAll(parseOne(element));
        }
        return result;
    }

    /**
     * Collects the non-null arguments into a new list, letting decoders pass a possibly null
     * coordinate.
     */
    private static <T> List<T> list(T ... elements) {
        List<T> result = new LinkedList<T>();
        for(T element : elements) {
            if(element != null) result.add(element);
        }
        return result;
    }
    
    /**
     * Builds the layout shared by GeoDecimal and GeoE5, whose Latitude and Longitude children
     * carry the names listFromXml looks up.
     */
    private static Element makeSimpelGeo(String name, String latitude, String longitude) {
		Element geo = DocumentHelper.createElement(name);
		geo.addElement(LATITUDE).setText(latitude);
		geo.addElement(LONGITUDE).setText(longitude);
    	
    	return geo;
    }

    // converts PTV Mercator metres into degrees
    private static Coordinate ptvToCoordinate(String sX, String sY) {
        double nX = Double.parseDouble(sX);
        double nY = Double.parseDouble(sY);

        // Inverse spherical Mercator on radius PTV_RADIUS_M: longitude is x/R radians and latitude
        // 2·atan(e^(y/R)) − π/2, written here as 2·(atan − π/4); y = 0 gives atan(1) = π/4 and
        // thus latitude 0.
        final double rho = 180 / Math.PI;
        double nLong = nX * rho / PTV_RADIUS_M;
        double nLat = 2 * rho * (Math.atan(Math.exp(nY / PTV_RADIUS_M)) - Math.PI / 4);

        return new Coordinate(nLat, nLong);
    }
}
