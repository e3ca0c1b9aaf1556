/*
 * Base loader that keeps a Throwable from a background load and sorts it: a JSONException counts
 * as fatal, an HTTPForbiddenAccessException as an authorization failure.
 */
package dorlaren.android.ontime.bauers.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;

import org.json.JSONException;

import dorlaren.android.ontime.bauers.remote.HTTPForbiddenAccessException;

public abstract class ExceptionHandlingAsyncLoader extends AsyncTaskLoader<Object> {

	// Keeps an exception thrown during the background load so it can be
	// retrieved later
	private Throwable error = null;

	public ExceptionHandlingAsyncLoader(Context context) {
		super(context);
	}

	public boolean hasFatalException() {
		// Only a JSONException or one of its subclasses counts as fatal.
		return (error != null && (error instanceof JSONException));
	}

	public boolean hasAuthorizationException() {
		return (error != null && (error instanceof HTTPForbiddenAccessException));
	}

	public Throwable getError() {
		return error;
	}

	/**
	 * Passing null clears the error, so both checks return false.
	 */
	public void setError(Throwable error) {
		this.error = error;
	}
}
