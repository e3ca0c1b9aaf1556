/*
 * A route as received from the server, plus two bitmaps that the app fills in afterwards. Jackson
 * binds the plain getter and setter pairs. The JsonIgnore pairs keep the bitmaps out of both
 * reading and writing. The class holds data only; drawing the links and stops and fitting the map
 * to the box happen elsewhere.
 */
package dorlaren.android.ontime.bauers.shared;

import android.graphics.Bitmap;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A route with its links (each a run of lat/lon pairs), its stops and its bounding box. The colour
 * parts are null for a route without its own colour. The arrow bitmaps are tinted by the activity
 * and are not part of the JSON.
 */
public class SimpleRoute {

	private Integer routeId;
	private String name;
	private String routeNumber;
	/**
	 * Each colour part is an Integer, so null can mark a missing value. Unboxing any of them
	 * without a null check throws a NullPointerException.
	 */
	private Integer red;
	private Integer green;
	private Integer blue;
	private Integer alpha;
	/**
	 * One inner array per link, each a flat run of lat/lon pairs. An inner array of length 6
	 * therefore holds three points: lat0, lon0, lat1, lon1, lat2, lon2.
	 */
	private double[][] links;
	private SimpleRouteStop[] stops;
	/**
	 * The bounding box is primitive, so a route sent without it has all four edges at 0.
	 */
	private double minLat;
	private double minLon;
	private double maxLat;
	private double maxLon;
	/**
	 * Bitmaps cannot come from JSON. They stay null until the activity tints and sets them.
	 */
	private Bitmap directionUp;
	private Bitmap directionDown;

	public Integer getRouteId() {
		return routeId;
	}

	public void setRouteId(Integer routeId) {
		this.routeId = routeId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRouteNumber() {
		return routeNumber;
	}

	public void setRouteNumber(String routeNumber) {
		this.routeNumber = routeNumber;
	}

	public Integer getRed() {
		return red;
	}

	public void setRed(Integer red) {
		this.red = red;
	}

	public Integer getGreen() {
		return green;
	}

	public void setGreen(Integer green) {
		this.green = green;
	}

	public Integer getBlue() {
		return blue;
	}

	public void setBlue(Integer blue) {
		this.blue = blue;
	}

	public Integer getAlpha() {
		return alpha;
	}

	public void setAlpha(Integer alpha) {
		this.alpha = alpha;
	}

	public double[][] getLinks() {
		return links;
	}

	public void setLinks(double[][] links) {
		this.links = links;
	}

	public SimpleRouteStop[] getStops() {
		return stops;
	}

	public void setStops(SimpleRouteStop[] stops) {
		this.stops = stops;
	}

	public double getMinLat() {
		return minLat;
	}

	public void setMinLat(double minLat) {
		this.minLat = minLat;
	}

	public double getMinLon() {
		return minLon;
	}

	public void setMinLon(double minLon) {
		this.minLon = minLon;
	}

	public double getMaxLat() {
		return maxLat;
	}

	public void setMaxLat(double maxLat) {
		this.maxLat = maxLat;
	}

	public double getMaxLon() {
		return maxLon;
	}

	public void setMaxLon(double maxLon) {
		this.maxLon = maxLon;
	}

	/**
	 * JsonIgnore is on both getter and setter so that Jackson neither writes the bitmap nor
	 * expects it in incoming JSON.
	 */
	@JsonIgnore
	public Bitmap getDirectionUp() {
		return directionUp;
	}

	@JsonIgnore
	public void setDirectionUp(Bitmap directionUp) {
		this.directionUp = directionUp;
	}

	@JsonIgnore
	public Bitmap getDirectionDown() {
		return directionDown;
	}

	@JsonIgnore
	public void setDirectionDown(Bitmap directionDown) {
		this.directionDown = directionDown;
	}
}
