package dorlaren.android.ontime.bauers.loaders;

import android.content.Context;

import java.util.Date;
import java.util.List;

import org.json.JSONException;

import dorlaren.android.ontime.bauers.data.ScheduleData;
import dorlaren.android.ontime.bauers.remote.HTTPForbiddenAccessException;
import dorlaren.android.ontime.bauers.shared.ForecastingUpdateResponse;

/**
 * Loads ForecastingUpdateResponse entries for the stored route ids; errors are captured in this
 * class's own error field.
 */
public class ForecastingUpdateRequestInfoAsyncLoader extends ExceptionHandlingAsyncLoader {

	// We hold a reference to the Loader's data here.
	private ForecastingUpdateResponse[] mForecastingUpdateResponses = null;
	private Throwable error = null;
	private long startTime;
	private List<Integer> routeId;
	private Long stopId;
	private int stopOffset;
	private String tdsUser;
	private Long companyLocationId;

	/**
	 * Performs an asynchronous load of forecasting update responses.
	 */
	public ForecastingUpdateRequestInfoAsyncLoader(Context context, List<Integer> routeId, Long stopId, int stopOffset, String tdsUser, Long companyLocationId) {
		super(context);
		this.routeId = routeId;
		this.stopId = stopId;
		this.stopOffset = stopOffset;
		this.tdsUser = tdsUser;
		this.companyLocationId = companyLocationId;
	}

	/**
	 * This is where the bulk of our work is done. This function is called in a
	 * background thread and should generate a new set of data to be published
	 * by the loader.
	 */
	@Override
	public ForecastingUpdateResponse[] loadInBackground() {
		startTime = new Date().getTime();
		ForecastingUpdateResponse[] forecastingUpdateResponse = null;
		try {
			// Only routeId, tdsUser and companyLocationId reach the query; stopId and stopOffset
			// are kept but not sent, and the two false flags and the 3 are fixed for every load.
			forecastingUpdateResponse = ScheduleData.getForecastingUpdateResponse(routeId, false,
					false, 3, tdsUser, companyLocationId);
			// Cleared on success so an earlier failure does not outlive a good result.
			error = null;
		} catch (Exception e) {
			// The exception is stored and null returned, so a null result signals failure.
			error = e;
		}

		return forecastingUpdateResponse;
	}

	/**
	 * Called when there is new data to deliver to the client. The super class
	 * will take care of delivering it; the implementation here just adds a
	 * little more logic.
	 */
	@Override
	public void deliverResult(final Object forecastingUpdateResponses) {
		if (isReset()) {
			onReleaseResources(forecastingUpdateResponses);
		} else {
			final ForecastingUpdateResponse[] oldForecastingUpdateResponses = mForecastingUpdateResponses;
			// The cast requires a ForecastingUpdateResponse array or null.
			mForecastingUpdateResponses = (ForecastingUpdateResponse[]) forecastingUpdateResponses;

			if (isStarted()) {
				// If the Loader is in a started state, deliver the results to the
				// client. The superclass method does this for us.
				super.deliverResult(forecastingUpdateResponses);
			}

			// Invalidate the old data as we don't need it any more.
			if (oldForecastingUpdateResponses != null && oldForecastingUpdateResponses != forecastingUpdateResponses) {
				onReleaseResources(oldForecastingUpdateResponses);
			}
		}
	}

	/**
	 * Called when the loader is started. Delivers cached data if there is any
	 * and starts a load when the content changed or nothing is cached yet.
	 */
	@Override
	protected void onStartLoading() {
		if (mForecastingUpdateResponses != null) {
			deliverResult(mForecastingUpdateResponses);
		}
		// Forces a load when content changed or nothing is cached, including after a failed load.
		if (takeContentChanged() || mForecastingUpdateResponses == null) {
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
		// 'mForecastingUpdateResponses'.
		if (mForecastingUpdateResponses != null) {
			onReleaseResources(mForecastingUpdateResponses);
			mForecastingUpdateResponses = null;
		}

	}

	/**
	 * Called when a load was canceled; releases the data it produced.
	 */
	@Override
	public void onCanceled(Object forecastingUpdateResponses) {
		super.onCanceled(forecastingUpdateResponses);

		// At this point we can release the resources associated with
		// 'forecastingUpdateResponses'
		// if needed.
		onReleaseResources(forecastingUpdateResponses);

	}

	/**
	 * Helper method to take care of releasing resources associated with an
	 * actively loaded data set.
	 */
	protected void onReleaseResources(Object forecastingUpdateResponses) {
		// Nothing to release for plain arrays.
	}

	@Override
	public boolean hasFatalException() {
		// Only JSONException is treated as fatal.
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
	 * Changes take effect on the next load only; routeOffset and glnsOffset are accepted but not
	 * stored.
	 */
	public void updateParms(List<Integer> routeId, Long stopId, int stopOffset,
			int routeOffset, int glnsOffset) {

		this.routeId = routeId;
		this.stopId = stopId;
		this.stopOffset = stopOffset;

	}

	public int getStopOffset() {
		return stopOffset;
	}

	public List<Integer> getRouteId() {
		return routeId;
	}

	public Long getStopId() {
		return stopId;
	}

	public void setStopId(Long stopId) {
		this.stopId = stopId;
	}

}
