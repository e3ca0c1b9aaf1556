package dorlaren.android.ontime.bauers.loaders;

import android.content.Context;

import java.util.Date;

import org.json.JSONException;

import dorlaren.android.ontime.bauers.data.ScheduleData;
import dorlaren.android.ontime.bauers.remote.HTTPForbiddenAccessException;
import dorlaren.android.ontime.bauers.shared.SimpleRoute;

/**
 * Loads SimpleRoute data for a user, company location and client through
 * ScheduleData.getSimpleRoutes; failures are kept in this class's own error field.
 */
public class SimpleRoutesDataAsyncLoader extends ExceptionHandlingAsyncLoader {

	private SimpleRoute[] mSimpleRoutes;
	private long startTime;
	private Throwable error = null;
	private String tdsUser;
	private Long companyLocationId;
	private Long clientId;

	/**
	 * Performs an asynchronous load of the SimpleRoutes Data
	 */
	public SimpleRoutesDataAsyncLoader(Context context, String tdsUser, Long companyLocationId, Long clientId) {
		super(context);
		this.tdsUser = tdsUser;
		this.companyLocationId = companyLocationId;
		this.clientId = clientId;
	}

	/**
	 * This is where the bulk of our work is done. This function is called in a
	 * background thread and should generate a new set of data to be published
	 * by the loader.
	 */
	@Override
	public SimpleRoute[] loadInBackground() {
		// Set at the start of each load, so it reflects the latest attempt.
		startTime = new Date().getTime();
		SimpleRoute[] simpleRoutes = null;
		try {
			simpleRoutes = ScheduleData.getSimpleRoutes(tdsUser, companyLocationId, clientId);
			// Reset on success so a stale error is not reported with new routes.
			error = null;
		} catch (Exception e) {
			// On any exception the result stays null and the exception is held for later
			// inspection.
			error = e;
		}

		return simpleRoutes;
	}

	/**
	 * Called when there is new data to deliver to the client. The super class
	 * will take care of delivering it; the implementation here just adds a
	 * little more logic.
	 */
	@Override
	public void deliverResult(final Object simpleRoutes) {
		if (isReset()) {
			// An async query came in while the loader is reset. We
			// don't need the result.
			onReleaseResources(simpleRoutes);
		} else {
			final SimpleRoute[] oldSimpleRoutes = mSimpleRoutes;
			// Only SimpleRoute arrays or null may be delivered; anything else throws on the cast.
			mSimpleRoutes = (SimpleRoute[]) simpleRoutes;

			if (isStarted()) {
				// If the Loader is in a started state, deliver the results to the
				// client. The superclass method does this for us.
				super.deliverResult(simpleRoutes);
			}

			// Invalidate the old data as we don't need it any more.
			if (oldSimpleRoutes != null && oldSimpleRoutes != simpleRoutes) {
				onReleaseResources(oldSimpleRoutes);
			}
		}
	}

	/**
	 * Called when the loader is started. Delivers cached data if there is any
	 * and starts a load when the content changed or nothing is cached yet.
	 */
	@Override
	protected void onStartLoading() {
		if (mSimpleRoutes != null) {
			deliverResult(mSimpleRoutes);
		}
		// A null cache, as after a failed load, makes every start reload.
		if (takeContentChanged() || mSimpleRoutes == null) {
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
		// 'mSimpleRoutes'.
		if (mSimpleRoutes != null) {
			onReleaseResources(mSimpleRoutes);
			mSimpleRoutes = null;
		}

	}

	/**
	 * Called when a load was canceled; releases the data it produced.
	 */
	@Override
	public void onCanceled(Object simpleRoutes) {
		super.onCanceled(simpleRoutes);

		// At this point we can release the resources associated with
		// 'simpleRoutes'
		// if needed.
		onReleaseResources(simpleRoutes);

	}

	/**
	 * Helper method to take care of releasing resources associated with an
	 * actively loaded data set.
	 */
	protected void onReleaseResources(Object simpleRoutes) {
		// Nothing to release for plain arrays.
	}

	@Override
	public boolean hasFatalException() {
		// Only a JSONException is fatal; other errors let the caller retry.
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
