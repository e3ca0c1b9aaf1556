package dorlaren.android.ontime.bauers.remote;

/**
 * The server could not be reached or answered with something unusable; the load may be tried again.
 */
public class ServerConnectionException extends Exception {

	public ServerConnectionException(Throwable cause) {
		super(cause);
	}

	public ServerConnectionException(String message) {
		super(message);
	}
}
