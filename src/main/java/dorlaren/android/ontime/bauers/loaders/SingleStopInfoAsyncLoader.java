package dorlaren.android.ontime.bauers.loaders;

import android.content.Context;

import java.util.Date;

import org.json.JSONException;

import dorlaren.android.ontime.bauers.data.ScheduleData;
import dorlaren.android.ontime.bauers.remote.HTTPForbiddenAccessException;
import dorlaren.android.ontime.bauers.shared.FormattedStopSchedule;

/**
 * Loads the formatted schedule for one route and stop; direction and the offsets are carried for
 * callers but are not part of the query.
 */
public class SingleStopInfoAsyncLoader extends ExceptionHandlingAsyncLoader {

	// We hold a reference to the Loader's data here.
	private FormattedStopSchedule[] mFormattedStopSchedule = null;
	private Throwable error = null;
	private long startTime;
	private Integer routeId;
	private Long stopId;
	private String direction;
	private int stopOffset;
	private int routeOffset;
	private int glnsOffset;
	private String tdsUser;
	private Long companyLocationId;

	/**
	 * Performs an asynchronous load of the schedule for a single stop.
	 */
	public SingleStopInfoAsyncLoader(Context context, Integer routeId, Long stopId, String direction, int stopOffset, int routeOffset, int glnsOffset, String tdsUser, Long companyLocationId) {
		super(context);
		this.routeId = routeId;
		this.stopId = stopId;
		this.direction = direction;
		this.stopOffset = stopOffset;
		this.routeOffset = routeOffset;
		this.glnsOffset = glnsOffset;
		this.tdsUser = tdsUser;
		this.companyLocationId = companyLocationId;
	}

	/**
	 * This is where the bulk of our work is done. This function is called in a
	 * background thread and should generate a new set of data to be published
	 * by the loader.
	 */
	@Override
	public FormattedStopSchedule[] loadInBackground() {
		startTime = new Date().getTime();
		FormattedStopSchedule[] formattedStopSchedule = null;
		try {
			// Only routeId, stopId, tdsUser and companyLocationId are sent; direction and the
			// three offsets do not affect the result.
			formattedStopSchedule = ScheduleData.getFormattedStopInfoForSingleStop(routeId, stopId, tdsUser, companyLocationId);
			// Clearing here keeps a previous failure from being reported with this result.
			error = null;
		} catch (Exception e) {
			// Any exception leaves a null result and is kept for getError.
			error = e;
		}

		return formattedStopSchedule;
	}

	/**
	 * Called when there is new data to deliver to the client. The super class
	 * will take care of delivering it; the implementation here just adds a
	 * little more logic.
	 */
	@Override
	public void deliverResult(final Object formattedStopSchedule) {
		if (isReset()) {
			onReleaseResources(formattedStopSchedule);
		} else {
			final FormattedStopSchedule[] oldFormattedStopSchedule = mFormattedStopSchedule;
			// The cast requires a FormattedStopSchedule array or null.
			mFormattedStopSchedule = (FormattedStopSchedule[]) formattedStopSchedule;

			if (isStarted()) {
				// If the Loader is in a started state, deliver the results to the
				// client. The superclass method does this for us.
				super.deliverResult(formattedStopSchedule);
			}

			// Invalidate the old data as we don't need it any more.
			if (oldFormattedStopSchedule != null && oldFormattedStopSchedule != formattedStopSchedule) {
				onReleaseResources(oldFormattedStopSchedule);
			}
		}
	}

	/**
	 * Called when the loader is started. Delivers cached data if there is any
	 * and starts a load when the content changed or nothing is cached yet.
	 */
	@Override
	protected void onStartLoading() {
		if (mFormattedStopSchedule != null) {
			deliverResult(mFormattedStopSchedule);
		}
		// Reloads on each start while nothing is cached, which includes after a failed load.
		if (takeContentChanged() || mFormattedStopSchedule == null) {
			forceLoad();
		}
	}

	/**
	 * Called when the loader is stopped.
	 */
	@Override
	protected void onStopLoading() {
		// Attempt to cancel the current load task if possible.
		cancelLoad();

	}

	/**
	 * Called when the loader is reset and will no longer be used. Releases the
	 * held data.
	 */
	@Override
	protected void onReset() {
		// Ensure the loader has been stopped.
		onStopLoading();

		// At this point we can release the resources associated with
		// 'mFormattedStopSchedule'.
		if (mFormattedStopSchedule != null) {
			onReleaseResources(mFormattedStopSchedule);
			mFormattedStopSchedule = null;
		}

	}

	/**
	 * Called when a load was canceled; releases the data it produced.
	 */
	@Override
	public void onCanceled(Object formattedStopSchedule) {
		super.onCanceled(formattedStopSchedule);

		// At this point we can release the resources associated with
		// 'formattedStopSchedule'
		// if needed.
		onReleaseResources(formattedStopSchedule);

	}

	/**
	 * Helper method to take care of releasing resources associated with an
	 * actively loaded data set.
	 */
	protected void onReleaseResources(Object formattedStopSchedule) {
		// Nothing to release for plain arrays.
	}

	@Override
	public boolean hasFatalException() {
		// Fatal means JSONException only.
		return (error != null && (error instanceof JSONException));
	}

	@Override
	public boolean hasAuthorizationException() {
		return (error != null && (error instanceof HTTPForbiddenAccessException));
	}

	@Override
	public Throwable getError() {
		return error;
	}

	@Override
	public void setError(Throwable error) {
		this.error = error;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * Stores new query values for the next load; it starts no load and leaves direction unchanged.
	 */
	public void updateParms(Integer routeId,
			Long stopId,
			int stopOffset, int routeOffset, int glnsOffset) {

		this.routeId = routeId;
		this.stopId = stopId;
		this.stopOffset = stopOffset;
		this.routeOffset = routeOffset;
		this.glnsOffset = glnsOffset;

	}

	public int getStopOffset() {
		return stopOffset;
	}

	public int getRouteOffset() {
		return routeOffset;
	}

	public int getGlnsOffset() {
		return glnsOffset;
	}

	public Integer getRouteId() {
		return routeId;
	}

	public Long getStopId() {
		return stopId;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

}
