package dorlaren.android.ontime.bauers.loaders;

import android.content.Context;

import java.util.Date;

import org.json.JSONException;

import dorlaren.android.ontime.bauers.data.ScheduleData;
import dorlaren.android.ontime.bauers.remote.HTTPForbiddenAccessException;
import dorlaren.android.ontime.bauers.shared.ClientLocation;

/**
 * Loads one ClientLocation through ScheduleData.validateClient off the main thread; a failure
 * yields a null result and is kept in this class's own error field, which shadows the base class
 * field.
 */
public class ClientLocationAsyncLoader extends ExceptionHandlingAsyncLoader {

	private ClientLocation mClientLocation;
	private long startTime;
	private Throwable error = null;
	private String clientName;
	private Long companyLocationId;
	private String tdsUser;

	public ClientLocationAsyncLoader(Context context, String clientName, Long companyLocationId, String tdsUser) {
		super(context);
		this.clientName = clientName;
		this.companyLocationId = companyLocationId;
		this.tdsUser = tdsUser;
	}

	@Override
	public ClientLocation loadInBackground() {
		// Taken at the start of every load, so getStartTime reports when the latest load began,
		// not when it finished.
		startTime = new Date().getTime();
		ClientLocation clientLocation = null;
		try {
			clientLocation = ScheduleData.validateClient(clientName, companyLocationId, tdsUser);
			// Clearing on success keeps a stale error from an earlier failed load from being
			// reported with fresh data.
			error = null;
		} catch (Exception e) {
			// Any exception is swallowed here and the result stays null; callers must check
			// getError or hasFatalException rather than rely on a thrown exception.
			error = e;
		}

		return clientLocation;
	}

	/**
	 * Called when there is new data to deliver to the client. The super class
	 * will take care of delivering it; the implementation here just adds a
	 * little more logic.
	 */
	@Override
	public void deliverResult(final Object clientLocation) {
		if (isReset()) {
			// An async query came in while the loader is reset. We
			// don't need the result.
			onReleaseResources(clientLocation);
		} else {
			final ClientLocation oldClientLocation = mClientLocation;
			// The cast assumes only ClientLocation results reach this loader; any other type
			// throws ClassCastException.
			mClientLocation = (ClientLocation) clientLocation;

			if (isStarted()) {
				// If the Loader is in a started state, deliver the results to the
				// client. The superclass method does this for us.
				super.deliverResult(clientLocation);
			}

			// Invalidate the old data as we don't need it any more.
			if (oldClientLocation != null && oldClientLocation != clientLocation) {
				onReleaseResources(oldClientLocation);
			}
		}
	}

	/**
	 * Called when the loader is started. Delivers cached data if there is any
	 * and starts a load when the content changed or nothing is cached yet.
	 */
	@Override
	protected void onStartLoading() {
		if (mClientLocation != null) {
			deliverResult(mClientLocation);
		}
		// A null cache forces a load, so a load that ended in an error (null result) is retried on
		// every start.
		if (takeContentChanged() || mClientLocation == null) {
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
		// 'mClientLocation'.
		if (mClientLocation != null) {
			onReleaseResources(mClientLocation);
			mClientLocation = null;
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
		// Nothing to release for plain data objects.
	}

	@Override
	public boolean hasFatalException() {
		// Only a JSONException counts as fatal; network and other exceptions do not.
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

	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

}
