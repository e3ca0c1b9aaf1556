/*
 * A bean for one vehicle as deserialised. Every numeric field is boxed, so any of them may arrive
 * null. In MapDisplayVehicle, by contrast, course, lat and lon are primitives. Copying a null
 * course or coordinate from here into those would throw on unboxing unless it is checked first.
 */
package dorlaren.android.ontime.bauers.shared;

/**
 * A vehicle's position as the server sends it: course in degrees, next stop time as text.
 */
public class VehicleOnRoute {

	private Integer vehicleId;
	private String name;
	/**
	 * Degrees as an Integer. A null course has to be handled before it can be used as an int.
	 */
	private Integer course;
	private String displaySignText;
	private Double lat;
	private Double lon;
	private Integer routeId;
	private String routeName;
	private String nextStopName;
	/**
	 * Text as sent, not a Date, so it cannot be compared or sorted as a time without parsing.
	 */
	private String nextStopTime;
	/**
	 * Boxed like the others, so an unknown speed is null rather than 0.
	 */
	private Double speed;

	public Integer getVehicleId() {
		return vehicleId;
	}

	public void setVehicleId(Integer vehicleId) {
		this.vehicleId = vehicleId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getCourse() {
		return course;
	}

	public void setCourse(Integer course) {
		this.course = course;
	}

	public String getDisplaySignText() {
		return displaySignText;
	}

	public void setDisplaySignText(String displaySignText) {
		this.displaySignText = displaySignText;
	}

	public Double getLat() {
		return lat;
	}

	public void setLat(Double lat) {
		this.lat = lat;
	}

	public Double getLon() {
		return lon;
	}

	public void setLon(Double lon) {
		this.lon = lon;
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

	public Double getSpeed() {
		return speed;
	}

	public void setSpeed(Double speed) {
		this.speed = speed;
	}
}
