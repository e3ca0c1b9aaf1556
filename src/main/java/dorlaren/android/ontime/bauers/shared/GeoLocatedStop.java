package dorlaren.android.ontime.bauers.shared;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A stop on the map, shared by every route that serves it. routes holds the ids of those routes,
 * activeRoutes the ones currently shown, and glnsMap each route's entries for the stop. Stops sort
 * by name, then by position.
 */
public class GeoLocatedStop implements Comparable<GeoLocatedStop> {

	private String name;
	private double lat;
	private double lon;
	private Marker marker;
	private LatLng mLocation;
	private Point screenCoords;
	private List<Integer> routes = new ArrayList<>();
	private ArrayList<Integer> activeRoutes = new ArrayList<>();
	private Map<Integer, List<GeoLocatedNameAndExternalSystemId>> glnsMap = new HashMap<>();

	/**
	 * The key under which a stop is kept once, whichever routes reach it.
	 */
	public static String getKey(String name, double lat, double lon) {
		return name + "|" + lat + "|" + lon;
	}

	@Override
	public int compareTo(GeoLocatedStop other) {
		int result = String.valueOf(name).compareToIgnoreCase(String.valueOf(other.name));
		if (result == 0) {
			result = Double.compare(lat, other.lat);
		}
		if (result == 0) {
			result = Double.compare(lon, other.lon);
		}
		return result;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public Marker getMarker() {
		return marker;
	}

	public void setMarker(Marker marker) {
		this.marker = marker;
	}

	public void setmLocation(LatLng mLocation) {
		this.mLocation = mLocation;
	}

	public void setScreenCoords(Point screenCoords) {
		this.screenCoords = screenCoords;
	}

	public List<Integer> getRoutes() {
		return routes;
	}

	public ArrayList<Integer> getActiveRoutes() {
		return activeRoutes;
	}

	public Map<Integer, List<GeoLocatedNameAndExternalSystemId>> getGlnsMap() {
		return glnsMap;
	}
}
