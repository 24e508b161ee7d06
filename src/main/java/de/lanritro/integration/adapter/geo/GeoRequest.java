/*
 * Holds only string constants naming the XML elements and one attribute used by geo requests;
 * being abstract with no other members, the class serves as a shared name table. TAG_GEODECIMAL,
 * TAG_LATITUDE and TAG_LONGITUDE carry the same text as the element names Format's GeoDecimal
 * constant reads and writes.
 */
package de.lanritro.integration.adapter.geo;

/**
 * Basisklasse für alles zum Geo-Adapter gehörende
 */
public abstract class GeoRequest {
	
	public static final String TAG_ADDRESS = "Address";
	public static final String TAG_LAT_LNG= "LatLng";
	public static final String TAG_ORIGIN = "Origin";
	public static final String TAG_DESTINATION = "Destination";
	public static final String TAG_WAYPOINTS = "Waypoints";
	public static final String TAG_WAYPOINT = "Waypoint";
	public static final String TAG_STREET = "Street";
	public static final String TAG_ZIP = "ZIP";
	public static final String TAG_CITY = "City";
	public static final String TAG_COUNTRY = "Country";
	public static final String TAG_ROUTING = "Routing";
	public static final String TAG_GEODECIMAL = "GeoDecimal";
	public static final String TAG_LATITUDE = "Latitude";
	public static final String TAG_LONGITUDE = "Longitude";
	public static final String TAG_LOCATION = "Location";
	
	public static final String TAG_PATH = "Path";
	public static final String TAG_PARAM = "Param";	
	public static final String ATTRIBUTE_NAME = "name";
}
