/*
 * A mutable bean with no logic. Every field has a setter, but the back reference to the stop and
 * the update time have no getter in this class.
 */
package dorlaren.android.ontime.bauers.shared;

import java.util.Date;

/**
 * One route's entry for a stop: the stop's external id and direction on that route, and the last
 * schedule fetched for it.
 */
public class GeoLocatedNameAndExternalSystemId {

	private Long externalSystemId;
	private String name;
	private String direction;
	/**
	 * Refers back to the GeoLocatedStop whose glnsMap lists this entry under a route id, so
	 * entries from several routes can share one stop object.
	 */
	private GeoLocatedStop geoLocatedStop;
	private String formattedSchedule;
	private String formattedNextStopTime;
	/**
	 * The machine time and its display text in formattedNextStopTime are set separately, so
	 * nothing here keeps the two in step.
	 */
	private Date nextStopTime;
	/**
	 * Stamped by whoever stores a fetched schedule; this class never compares or clears it.
	 */
	private Date lastUpdate;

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

	public void setGeoLocatedStop(GeoLocatedStop geoLocatedStop) {
		this.geoLocatedStop = geoLocatedStop;
	}

	public String getFormattedSchedule() {
		return formattedSchedule;
	}

	public void setFormattedSchedule(String formattedSchedule) {
		this.formattedSchedule = formattedSchedule;
	}

	public String getFormattedNextStopTime() {
		return formattedNextStopTime;
	}

	public void setFormattedNextStopTime(String formattedNextStopTime) {
		this.formattedNextStopTime = formattedNextStopTime;
	}

	public Date getNextStopTime() {
		return nextStopTime;
	}

	public void setNextStopTime(Date nextStopTime) {
		this.nextStopTime = nextStopTime;
	}

	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}
}
