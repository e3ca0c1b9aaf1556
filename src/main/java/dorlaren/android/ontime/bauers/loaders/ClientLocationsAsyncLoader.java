package dorlaren.android.ontime.bauers.loaders;

import android.content.Context;

import java.util.Date;

import org.json.JSONException;

import dorlaren.android.ontime.bauers.data.ScheduleData;
import dorlaren.android.ontime.bauers.remote.HTTPForbiddenAccessException;
import dorlaren.android.ontime.bauers.shared.ClientLocation;

/**
 * Loads the client locations for a company through ScheduleData.getClientLocations; errors are
 * captured in this class's own error field rather than thrown.
 */
public class ClientLocationsAsyncLoader extends ExceptionHandlingAsyncLoader {

	private ClientLocation[] mClientLocations;
	private long startTime;
	private Throwable error = null;
	private Long companyId;
	private String tdsUser;

	public ClientLocationsAsyncLoader(Context context, Long companyId, String tdsUser) {
		super(context);
		this.companyId = companyId;
		this.tdsUser = tdsUser;
	}

	@Override
	public ClientLocation[] loadInBackground() {
		// Recorded when the background load begins, and reset by every load.
		startTime = new Date().getTime();
		ClientLocation[] clientLocations = null;
		try {
			clientLocations = ScheduleData.getClientLocations(companyId, tdsUser);
			// Reset on success so a previous failure is not reported alongside the new result.
			error = null;
		} catch (Exception e) {
			// The exception is kept and a null array is returned, so null means the load failed.
			error = e;
		}

		return clientLocations;
	}

	/**
	 * Called when there is new data to deliver to the client. The super class
	 * will take care of delivering it; the implementation here just adds a
	 * little more logic.
	 */
	@Override
	public void deliverResult(final Object clientLocations) {
		if (isReset()) {
			// An async query came in while the loader is reset. We
			// don't need the result.
			onReleaseResources(clientLocations);
		} else {
			final ClientLocation[] oldClientLocations = mClientLocations;
			// Only ClientLocation arrays may be delivered here; other types fail the cast.
			mClientLocations = (ClientLocation[]) clientLocations;

			if (isStarted()) {
				// If the Loader is in a started state, deliver the results to the
				// client. The superclass method does this for us.
				super.deliverResult(clientLocations);
			}

			// Invalidate the old data as we don't need it any more.
			if (oldClientLocations != null && oldClientLocations != clientLocations) {
				onReleaseResources(oldClientLocations);
			}
		}
	}

	/**
	 * Called when the loader is started. Delivers cached data if there is any
	 * and starts a load when the content changed or nothing is cached yet.
	 */
	@Override
	protected void onStartLoading() {
		if (mClientLocations != null) {
			deliverResult(mClientLocations);
		}
		// With a null cache, which also follows a failed load, every start triggers a new load.
		if (takeContentChanged() || mClientLocations == null) {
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
		// 'mClientLocations'.
		if (mClientLocations != null) {
			onReleaseResources(mClientLocations);
			mClientLocations = null;
		}

	}

	/**
	 * Called when a load was canceled; releases the data it produced.
	 */
	@Override
	public void onCanceled(Object clientLocations) {
		super.onCanceled(clientLocations);

		// At this point we can release the resources associated with
		// 'clientLocations' if needed.
		onReleaseResources(clientLocations);

	}

	/**
	 * Helper method to take care of releasing resources associated with an
	 * actively loaded data set.
	 */
	protected void onReleaseResources(Object clientLocations) {
		// Nothing to release for plain arrays.
	}

	@Override
	public boolean hasFatalException() {
		// Fatal means a JSONException; a forbidden response is reported separately by
		// hasAuthorizationException.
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

}
