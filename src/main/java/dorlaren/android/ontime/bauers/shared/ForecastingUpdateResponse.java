package dorlaren.android.ontime.bauers.shared;

/**
 * The schedules of one route's stops; none when the route has nothing left to run.
 */
public class ForecastingUpdateResponse {

	private Integer routeId;
	private FormattedStopSchedule[] stopSchedules;

	public Integer getRouteId() {
		return routeId;
	}

	public void setRouteId(Integer routeId) {
		this.routeId = routeId;
	}

	public FormattedStopSchedule[] getStopSchedules() {
		return stopSchedules;
	}

	public void setStopSchedules(FormattedStopSchedule[] stopSchedules) {
		this.stopSchedules = stopSchedules;
	}
}
