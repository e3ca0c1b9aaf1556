package dorlaren.android.ontime.bauers.loaders;

import android.content.Context;

import java.util.Date;

import org.json.JSONException;

import dorlaren.android.ontime.bauers.data.ScheduleData;
import dorlaren.android.ontime.bauers.remote.HTTPForbiddenAccessException;
import dorlaren.android.ontime.bauers.shared.VehicleOnRoute;

/**
 * Loads vehicle positions for the selected routes; unlike the other loaders it returns an empty
 * array, not null, when nothing is queried or the query fails.
 */
public class VehiclePositionAsyncLoader extends ExceptionHandlingAsyncLoader {

	private VehicleOnRoute[] mVehicles;
	private long startTime;
	private Throwable error = null;
	private int[] selectedRoutes;
	private Long companyLocationId;
	private String tdsUser;

	public VehiclePositionAsyncLoader(Context context, int[] selectedRoutes, String tdsUser, Long companyLocationId) {
		super(context);
		this.selectedRoutes = selectedRoutes;
		this.companyLocationId = companyLocationId;
		this.tdsUser = tdsUser;
	}

	/**
	 * This is where the bulk of our work is done. This function is called in a
	 * background thread and should generate a new set of data to be published
	 * by the loader.
	 */
	@Override
	public VehicleOnRoute[] loadInBackground() {
		startTime = new Date().getTime();
		// Starting from an empty array means no selected routes, or a failed query, yields zero
		// vehicles instead of null.
		VehicleOnRoute[] vehicles = new VehicleOnRoute[0];
		try {
			// An empty selection skips the remote call entirely; a null selectedRoutes throws here
			// and is captured as the error.
			if (selectedRoutes.length > 0) {
				vehicles = ScheduleData.getVehicleRoutes(selectedRoutes, tdsUser, companyLocationId);
			}
			// Cleared even when the query was skipped, so an empty selection never reports an
			// error.
			error = null;
		} catch (Exception e) {
			error = e;
		}

		return vehicles;
	}

	/**
	 * Called when there is new data to deliver to the client. The super class
	 * will take care of delivering it; the implementation here just adds a
	 * little more logic.
	 */
	@Override
	public void deliverResult(final Object vehicles) {
		if (isReset()) {
			// An async query came in while the loader is reset. We
			// don't need the result.
			onReleaseResources(vehicles);
		} else {
			final VehicleOnRoute[] oldVehicles = mVehicles;
			// Only VehicleOnRoute arrays may be delivered here.
			mVehicles = (VehicleOnRoute[]) vehicles;

			if (isStarted()) {
				// If the Loader is in a started state, deliver the results to the
				// client. The superclass method does this for us.
				super.deliverResult(vehicles);
			}

			// Invalidate the old data as we don't need it any more.
			if (oldVehicles != null && oldVehicles != vehicles) {
				onReleaseResources(oldVehicles);
			}
		}
	}

	/**
	 * Called when the loader is started. Delivers cached data if there is any
	 * and starts a load when the content changed or nothing is cached yet.
	 */
	@Override
	protected void onStartLoading() {
		if (mVehicles != null) {
			deliverResult(mVehicles);
		}
		// The cache is never null after a load, since failures return an empty array, so later
		// starts reload only when content changed.
		if (takeContentChanged() || mVehicles == null) {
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
		// 'mVehicles'.
		if (mVehicles != null) {
			onReleaseResources(mVehicles);
			mVehicles = null;
		}

	}

	/**
	 * Called when a load was canceled; releases the data it produced.
	 */
	@Override
	public void onCanceled(Object vehicles) {
		super.onCanceled(vehicles);

		// At this point we can release the resources associated with
		// 'vehicles' if needed.
		onReleaseResources(vehicles);

	}

	/**
	 * Helper method to take care of releasing resources associated with an
	 * actively loaded data set.
	 */
	protected void onReleaseResources(Object vehicleRoutes) {
		// Nothing to release for plain arrays.
	}

	@Override
	public boolean hasFatalException() {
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
	 * Takes effect on the next load only; it does not start one.
	 */
	public void setSelectedRoutes(int[] selectedRoutes) {
		this.selectedRoutes = selectedRoutes;

	}

}
