/*
 * A data bean for one stop of a route as deserialised. The coordinates are primitives, so a stop
 * sent without them reads as 0, 0.
 */
package dorlaren.android.ontime.bauers.shared;

/**
 * A stop of a route as the server sends it; direction may be null or "ANY".
 */
public class SimpleRouteStop {

	private Long externalSystemId;
	private String name;
	/**
	 * Besides a named direction, this can be null or the literal "ANY". Code reading it therefore
	 * has two extra cases to handle.
	 */
	private String direction;
	private double lat;
	private double lon;

	public Long getExternalSystemId() {
		return externalSystemId;
	}

	public void setExternalSystemId(Long externalSystemId) {
		this.externalSystemId = externalSystemId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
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
}
