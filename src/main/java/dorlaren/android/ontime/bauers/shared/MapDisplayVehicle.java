/*
 * Pairs a vehicle's latest reported values with the two markers drawn for it. MarkerAnimation
 * reads the markers from here to move and turn them. All state is plain fields with accessors and
 * no checks, so callers fill it in and keep it consistent.
 */
package dorlaren.android.ontime.bauers.shared;

import com.google.android.gms.maps.model.Marker;

/**
 * A vehicle as drawn on the map: its last known data and its two arrow markers, of which the one
 * that fits the course is shown.
 */
public class MapDisplayVehicle {

	private Integer vehicleId;
	private String assetName;
	/**
	 * A primitive int in degrees, so an unset course reads as 0. MarkerAnimation shows the up
	 * marker for a course below 180 and the down marker above 180. At exactly 180 it hides both.
	 */
	private int course;
	private String displaySignText;
	/**
	 * Primitives, so a vehicle whose position was never set sits at 0, 0 rather than being null.
	 */
	private double lat;
	private double lon;
	/**
	 * Boxed, so a missing location time stays null and must be checked before unboxing.
	 */
	private Long locTime;
	private Integer routeId;
	private String routeName;
	private String nextStopName;
	private String nextStopTime;
	private Double speed;
	/**
	 * Both markers are moved to the same position together. Only their rotation and visibility
	 * differ, the down one turned 180 degrees from the up one.
	 */
	private Marker upMarker;
	private Marker downMarker;

	public Integer getVehicleId() {
		return vehicleId;
	}

	public void setVehicleId(Integer vehicleId) {
		this.vehicleId = vehicleId;
	}

	public String getAssetName() {
		return assetName;
	}

	public void setAssetName(String assetName) {
		this.assetName = assetName;
	}

	public int getCourse() {
		return course;
	}

	public void setCourse(int course) {
		this.course = course;
	}

	public void setDisplaySignText(String displaySignText) {
		this.displaySignText = displaySignText;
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

	public Long getLocTime() {
		return locTime;
	}

	public void setLocTime(Long locTime) {
		this.locTime = locTime;
	}

	public Integer getRouteId() {
		return routeId;
	}

	public void setRouteId(Integer routeId) {
		this.routeId = routeId;
	}

	public String getRouteName() {
		return routeName;
	}

	public void setRouteName(String routeName) {
		this.routeName = routeName;
	}

	public String getNextStopName() {
		return nextStopName;
	}

	public void setNextStopName(String nextStopName) {
		this.nextStopName = nextStopName;
	}

	public String getNextStopTime() {
		return nextStopTime;
	}

	public void setNextStopTime(String nextStopTime) {
		this.nextStopTime = nextStopTime;
	}

	public void setSpeed(Double speed) {
		this.speed = speed;
	}

	public Marker getUpMarker() {
		return upMarker;
	}

	public void setUpMarker(Marker upMarker) {
		this.upMarker = upMarker;
	}

	public Marker getDownMarker() {
		return downMarker;
	}

	public void setDownMarker(Marker downMarker) {
		this.downMarker = downMarker;
	}
}
